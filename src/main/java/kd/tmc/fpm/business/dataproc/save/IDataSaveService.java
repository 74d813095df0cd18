package kd.tmc.fpm.business.dataproc.save;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.db.DBRoute;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.dataproc.save.domain.SqlEntity;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;

/**
 * 数据保存服务类
 */
public interface IDataSaveService {

    /**
     * 抽象保存规则，如果有报错，返回MessageInfo
     *
     * @param dataList 需要保存的数据源
     * @param params   业务参数包装对象
     * @param <T>      数据源类
     * @param <P>      业务参数类
     * @return 放回异常
     */
    public <T, P> FpmOperateResult<Void> saveEntryData(List<T> dataList, P params);

    /**
     * 抽象保存规则，如果有报错，直接抛出BusinessException
     *
     * @param dataList 需要保存的数据源
     * @param params   业务参数包装对象
     * @param <T>      数据源类
     * @param <P>      业务参数类
     */
    public <T, P> FpmOperateResult<Void> saveEntryDataThrow(List<T> dataList, P params);


    /**
     * 抽象保存规则，如果有报错，放回MessageInfo
     *
     * @param dataList                 需要保存的数据源
     * @param params                   业务参数包装对象
     * @param isTransactionCommitAtEnd 是否在保存完成后提交事务
     * @param <T>                      数据源类
     * @param <P>                      业务参数类
     */
    <T, P> FpmOperateResult<Void> saveEntryData(DBRoute dbRoute, List<T> dataList, P params, boolean isTransactionCommitAtEnd);


    /**
     * 数据保存
     *
     * @param entity
     * @param <T>
     * @return
     */
    <T> FpmOperateResult<Void> saveEntity(T entity);

    /**
     * 数据保存
     *
     * @param entityList
     * @param <T>
     * @return
     */
    <T> FpmOperateResult<Void> saveEntityList(List<T> entityList);

    /**
     * 数据保存
     *
     * @param entityList
     * @param <T>
     * @return
     */
    <T> FpmOperateResult<Void> saveEntityList(DBRoute dbRoute, List<T> entityList);

    /**
     * 实体批量保存数据行
     *
     * @param dataList
     * @param params
     * @param <T>
     * @param <P>
     * @return
     */
    <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(List<T> dataList, P params);


    /**
     * 实体批量保存数据行
     *
     * @param dataList
     * @param params
     * @param <T>
     * @param <P>
     * @return
     */
    <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(DBRoute dbRoute, List<T> dataList, P params);

    /**
     * 数据更新
     *
     * @param entity
     * @param <T>
     */
    <T> FpmOperateResult<UpdateResult> updateEntity(T entity, Consumer<Set<String>> inPropNames);

    /**
     * 数据更新
     *
     * @param entityList
     * @param <T>
     */
    <T> FpmOperateResult<UpdateResult> updateEntityList(List<T> entityList, Consumer<Set<String>> inPropNames);

    /**
     * 数据更新
     *
     * @param entityList
     * @param <T>
     */
    <T> FpmOperateResult<UpdateResult> updateEntityList(DBRoute dbRoute, List<T> entityList, Consumer<Set<String>> inPropNames);

    /**
     * 自定义更新, 抽象 SQL，复杂逻辑可以根据SqlInfo 的参数填充
     *
     * @param sqlEntity
     * @param <T>
     */
    <T> FpmOperateResult<UpdateResult> update(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> dataParamFillBack);

    /**
     * 自定义更新, 抽象 SQL，复杂逻辑可以根据SqlInfo 的参数填充
     *
     * @param sqlEntity
     * @param entityList
     * @param dataParamFillBackService
     * @param <T>
     * @return
     */
    <T> FpmOperateResult<UpdateResult> update(Constants sqlEntity, List<T> entityList, DataParamFillBack<T, List<Object>> dataParamFillBackService);


    /**
     * 自定义更新, 抽离 SQL，复杂逻辑可以根据SqlInfo 的参数填充
     *
     * @param sqlEntity
     * @param <T>
     */
    <T> void updateAndCheckResult(Constants sqlEntity, List<T> dataList, DataParamFillBack<T, List<Object>> dataParamFillBack);


    /**
     * 自定义更新, 抽离 SQL，复杂逻辑可以根据SqlInfo 的参数填充
     *
     * @param sqlEntity
     * @param <T>
     */
    <T> void updateAndCheckResult(SqlInfo sqlEntity, List<T> dataList, DataParamFillBack<T, List<Object>> dataParamFillBack);


    /**
     * 自定义更新, 抽离 SQL，复杂逻辑可以根据SqlInfo 的参数填充
     *
     * @param sqlEntity
     * @param <T>
     */
    <T> FpmOperateResult<UpdateResult> updateSingle(Constants sqlEntity, T data, DataParamFillBack<T, List<Object>> dataParamFillBack);

    /**
     * 自定义更新, 抽象 SQL，复杂逻辑可以根据SqlInfo 的参数填充
     *
     * @param sqlEntity
     * @param <T>
     */
    <T> FpmOperateResult<UpdateResult> updateInTransaction(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> dataParamFillBack);

    /**
     * 自定义更新, 抽象 SQL，复杂逻辑可以根据SqlInfo 的参数填充
     *
     * @param constants
     * @param entityList
     * @param dataParamFillBack
     * @param <T>
     * @return
     */
    <T> FpmOperateResult<UpdateResult> updateInTransaction(Constants constants, List<T> entityList, DataParamFillBack<T, List<Object>> dataParamFillBack);


    /**
     * 批量更新通用方法
     *
     * @param needToExecuteRecords 待执行的SQL数据实体类
     * @param sqlInfo              SQL信息
     * @param <T>                  使用该方法执行SQL的数据实体类的参数填充
     * @return 执行SQL更新操作的结果
     */
    <T> UpdateResult updateBySqlInfo(SqlInfo sqlInfo, List<T> needToExecuteRecords,
                                     DataParamFillBack<T, List<Object>> params);

    /**
     * 批量更新通用方法
     *
     * @param sql
     * @param needToExecuteRecords 待执行的SQL数据实体类
     * @param biConsumer           使用该方法执行SQL的数据实体类的参数填充
     * @param <T>                  执行SQL更新操作的结果
     * @return
     */
    default <T> UpdateResult updateBySql(String sql, List<T> needToExecuteRecords,
                                         DataParamFillBack<T, List<Object>> biConsumer) {
        // SqlInfo has only one abstract method, so the raw SQL is wrapped in a lambda. It inherits
        // the default getDbRoute, so SQL passed this way always runs on DBRouteConst.TMC.
        return updateBySqlInfo(() -> sql, needToExecuteRecords, biConsumer);
    }


    /**
     * 设置jdbcTemplate 批量执行的每批数量
     *
     * @param size
     */
    void batchExecuteSize(int size);


    /**
     * Each constant holds a fixed update with '?' placeholders. The DataParamFillBack must add
     * values to the List<Object> in placeholder order and count. In
     * CONTROL_OCCUPY_HOLD_REPORT_DATA_UPDATE the first ? is added to fholdlockamt, the second is
     * fentryid, the third is a base value and the fourth is subtracted from it. The row changes
     * only if the check stays at or above 0: base 100, flockamt 20, frealamt 30, fholdlockamt 10,
     * fholdrealamt 5 and amount 30 leaves 5, so one row updates. An amount of 40 leaves -5, so
     * zero rows update.
     */
    enum Constants {
        /**
         * 更新合并报表的编制数状态为编制中
         */
        SUM_RECORD_STATUS_UPDATE("update t_fpm_reportplansum set fplanstatus=? where fid=?"),
        /**
         * 报表状态更新
         */
        REPORT_STATUS_UPDATE("update t_fpm_report set fplanstatus=? where fid=?"),
        /**
         * 报表状态和单据状态更新
         */
        REPORT_BILL_STATUS_UPDATE("update t_fpm_report set fplanstatus=?,fbillstatus=? where fid=?"),
        /**
         * 合并报表下游自己特有的核定额度更新
         */
        SUM_REPORT_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?,fplanreferenceamt=? where fentryid=?"),
        /**
         * Unlike SUM_REPORT_REPORT_DATA_UPDATE, this also sets flockamt and frealamt. That makes
         * six values before fentryid, seven parameters in all.
         */
        SUM_REPORT_REPORT_DATA_UPDATE_BY_SDK("update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?,fplanreferenceamt=?,flockamt=?,frealamt=? where fentryid=?"),
        /**
         * 调整
         */
        SUM_REPORT_REPORT_DATA_UPDATE_BY_ADJUST("update t_fpm_reportdatamain set fplanamt=? where fentryid=?"),
        /**
         * 更新合并报表的汇总表状态
         */
        SUM_REPORT_SUM_RECORD_STATUS_UPDATE("update t_fpm_report_sumrecord set fsumstatus=? where fid=? and fsumorgreportid=?"),

        /**
         * 最后一次更新上一阶段审批报告真实值
         */
        LAST_STAGE_REPORT_DATA_PLAN_AMT_UPDATE("update t_fpm_reportdatamain set fplanamt=forgplanamt where fentryid=?"),

        /**
         * 更新非清零末一级的上一阶段审批报告明细核定额度
         */

        SUM_REPORT_APPROVAL_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fplanamt=? ,forgplanamt=? where fentryid=?"),

        /**
         * 更新上一级报表已经更新的数据为无效
         */
        REPORT_DATA_EFFECTIVE_UPDATE("update t_fpm_reportdatamain set feffectflag=? where fid=?"),

        /**
         * 更新合并报表编制数信息
         */
        SUM_RECORD_REPORT_COUNT_UPDATE("update t_fpm_reportplansum set fsubplannum=?,fsubsumplannum=?,freportedplannum=?,funreportedplannum=? where fid=?"),

        /**
         * 合并报表下游提交报表
         */
        SUM_REPORT_SUBMIT_STATUS_UPDATE("update t_fpm_report set fbillstatus=? where fid=?"),

        /**
         * 生成组织核定额度
         */
        REPORT_DATA_ORG_PLAN_AMT_UPDATE("update t_fpm_reportdatamain set fplanamt=forgplanamt where fid=?"),

        /**
         * 更新计划执行记录主表
         */
        CONTROL_PLAN_EXECUTE_RECORD_UPDATE("update t_fpm_executeplan set fdeleteflag=?,fexecuteoperatorstatus=?, faclremainamt=? where fid=? and fexecuteoperatorstatus=? and fdeleteflag=?"),

        /**
         * 更新计划执行记录子表
         */
        CONTROL_PLAN_EXECUTE_RECORD_E_UPDATE("update t_fpm_executeplan_e set frelaterecordid=?,foriginalrecordid=?  where fid=?"),

        /**
         * 更新报表预占金额
         */
        CONTROL_OCCUPY_HOLD_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdlockamt=fholdlockamt+?  where fentryid=? and ? -flockamt-frealamt-fholdlockamt-fholdrealamt-? >= 0"),

        /**
         * 更新报表预占转正式预占金额
         */
        CONTROL_OCCUPY_RELATE_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdlockamt=fholdlockamt+?,fholdrealamt=fholdrealamt+? where fentryid=?"),

        /**
         * 更新报表回滚
         */
        CONTROL_ROLLBACK_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdlockamt=fholdlockamt-?,fholdrealamt=fholdrealamt-?  where fentryid=?"),

        /**
         * 更新报表占用确认
         */
        CONTROL_OCCUPY_CONFIRM_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set flockamt=flockamt+?,frealamt=frealamt+?,fholdlockamt=fholdlockamt-?,fholdrealamt=fholdrealamt-?  where fentryid=?"),

        /**
         * 更新报表占用事务回复预占
         */
        CONTROL_ACT_HOLD_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdrealamt=fholdrealamt+?,fholdlockamt=fholdlockamt+?  where fentryid=? "),


        /**
         * 检测日志修复结果状态更新
         */
        INSPECTION_LOG_REPAIR_RESULT_UPDATE("update t_fpm_inspection_log set frepairresult=? where fid=? "),

        /**
         * 一致性检测日志分录修复结果状态更新
         */
        INSPECTION_CONSISTENCY_LOG_ENTRY_REPAIR_RESULT_UPDATE("update t_fpm_inspect_log_cons set frepairresult=?  where fid=? "),

        /**
         * 执行记录不存在检测日志分录修复结果状态更新
         */
        INSPECTION_BILL_NOT_EXIST_LOG_ENTRY_REPAIR_RESULT_UPDATE("update t_fpm_inspect_log_record set frepairresult=?  where fid=? and fexecrecordid=? "),

        /**
         * 上报结果汇总报表方案快照更新
         */
        REPORT_SUMMARY_PARAM_CONFIG_SNAPSHOT_UPDATE("update t_fpm_report set fsummaryconfigsnpid = ? where fid = ?");


        /**
         * Set once by a constructor and never changed here.
         */
        private String sql;
        /**
         * Stays null for constants built with the one-argument constructor. getDbRoute resolves
         * that case.
         */
        private DBRoute dbRoute;

        /**
         * The route comes before the SQL, the reverse of how the constants are written.
         */
        Constants(DBRoute dbRoute, String sql) {
            this.sql = sql;
            this.dbRoute = dbRoute;
        }

        /**
         * Leaves dbRoute null, so the route is chosen by getDbRoute's fallback.
         */
        Constants(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return this.sql;
        }

        /**
         * A null route falls back to DBRouteConst.TMC, the same default SqlInfo uses. Every
         * constant declared above takes this path.
         */
        public DBRoute getDbRoute() {
            if (Objects.isNull(dbRoute)) {
                return DBRouteConst.TMC;
            }
            return this.dbRoute;
        }
    }


    /**
     * 定制数据库连接的执行语句
     */
    interface SqlInfo {

        /**
         * The only abstract method, which lets callers pass a lambda, as updateBySql does.
         */
        String getSql();

        /**
         * Override to run the statement on another database route; without an override it runs on
         * TMC.
         */
        default DBRoute getDbRoute() {
            return DBRouteConst.TMC;
        }
    }

}
