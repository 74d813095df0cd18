/*
 * Fills in the remaining actual-occupation amount (faclremainamt) of budget execution records in
 * t_fpm_executeplan as a one-off data upgrade. updateData opens a required transaction, and
 * doUpgrade streams completed, non-deleted 'A' records and passes them on in batches of
 * getBatchSize, each batch in its own new transaction. For each batch, the 'F' release records
 * that point at those records through originalrecordid are loaded, and a running remainder is
 * written back to the 'A' record and to each of its releases. A shared LogStr gathers log and
 * error text, and any recorded error makes updateData throw KDBizException at the end. The whole
 * run is skipped once a record with the UPDATE operation value exists.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

/**
 * 实占记录需要补充实占的剩余占用字段
 */
public class ExecutePlanRecordActUpdateUpgradeServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(ExecutePlanRecordActUpdateUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        // One LogStr is passed through every step; batches that fail only record into it and do
        // not stop the run.
        LogStr logStr = new LogStr();
        logStr.appendLog("begin execute IUpgradeService" + getClass().getName());
        inTransaction(logStr);
        logStr.appendLog("end execute IUpgradeService" + getClass().getName());
        // Throws only after the whole run has finished, so batches that committed before or after
        // a failing one keep their updates; the message is the accumulated error text.
        if (!logStr.isSuccess()) {
            throw new KDBizException(logStr.getErrorInfo());
        }
    }

    protected void doUpgrade(LogStr logStr, List<ExecuteRecord> executeRecordList) {
        if (isEmpty(executeRecordList)) {
            logger.info("没有需要更新的数据。");
            return;
        }
        //需要数据变更的集合
        List<Long> originalRecordIds = executeRecordList.stream().map(ExecuteRecord::getId).collect(Collectors.toList());
        // A single query covers the whole batch, and grouping by originalRecordId keys each list
        // of releases by the id of the 'A' record it belongs to.
        List<ExecuteRecord> allReleaseRecordList = this.getReleaseRecordList(logStr, originalRecordIds);
        Map<Long, List<ExecuteRecord>> originalIdRecordMap = allReleaseRecordList.stream().collect(Collectors.groupingBy(ExecuteRecord::getOriginalRecordId));
        //筛选实占记录
        List<ExecuteRecord> actRecordList = executeRecordList.stream().filter(p -> Objects.equals(p.getPlanExecuteOp(), "A")).collect(Collectors.toList());
        if (isEmpty(actRecordList)) {
            logger.info("没有可升级的实占记录。");
            logStr.appendLog("no actual execute record.");
            return;
        }
        List<ExecuteRecord> updatedList = new ArrayList<>(actRecordList.size());
        for (ExecuteRecord executeRecord : actRecordList) {
            // The remainder starts from the full occupied amount, and each release then adds its
            // realAmt in creation order; for example, realAmt 100 with release amounts -30 then
            // -20 gives 70 after the first and 50 after the second.
            executeRecord.setAclRemainAmt(executeRecord.getRealAmt());
            // The 'A' record is added before its remainder is final, but batchUpdate reads
            // getAclRemainAmt only after the loop, so its row receives the value left after the
            // last release (50 in the example).
            updatedList.add(executeRecord);
            List<ExecuteRecord> releaseRecordList = originalIdRecordMap.get(executeRecord.getId());
            if (isEmpty(releaseRecordList)) {
                continue;
            }
            // The sort reorders the grouped list in place, and that order decides which
            // intermediate remainder each release stores.
            releaseRecordList.sort(Comparator.comparing(ExecuteRecord::getCreateTime));
            releaseRecordList.forEach(
                    releaseRecord -> {
                        // Each release stores the remainder as it stands just after itself; a
                        // release with a null realAmt leaves the remainder unchanged but still
                        // receives it.
                        executeRecord.updateAclRemainAmt(releaseRecord.getRealAmt());
                        releaseRecord.setAclRemainAmt(executeRecord.getAclRemainAmt());
                        updatedList.add(releaseRecord);
                    }
            );
        }
        // Every 'A' record of the batch and every matched release is written in one batch, setting
        // faclremainamt by fid.
        batchUpdate("update t_fpm_executeplan set faclremainamt=? where fid=?", updatedList,
                (t, d) -> {
                    d.add(t.getAclRemainAmt());
                    d.add(t.getId());
                });
    }

    /**
     * 获取交付操作为实占、操作状态为C的执行记录；已存在调整记录时返回 null
     */
    protected DataSet getDataSet(LogStr logStr) {
        // The run is skipped when any fpm_executeplan record carries the UPDATE operation value,
        // and the null return tells doUpgrade to stop.
        if (QueryServiceHelper.exists("fpm_executeplan",
                new QFilter[]{new QFilter("planexecuteop", "=", PlanExecuteOpType.UPDATE.getValue())})){
            logStr.appendLog("actual update ExecuteRecord is generated.");
            return null;
        }
        // The left join with t_fpm_executeplan_e supplies frelaterecordid and foriginalrecordid,
        // and only records with op 'A', status 'C' and deleteflag '0' are read.
        String sql = "select a.fid as fid,a.fbillno as fbillno,a.fplanexecuteop as fplanexecuteop,b.frelaterecordid as frelaterecordid,b.foriginalrecordid as foriginalrecordid,a.faclremainamt as faclremainamt,a.frealamt as frealamt,a.fcreatetime as fcreatetime from t_fpm_executeplan a left join t_fpm_executeplan_e b on a.fid=b.fid where a.fdeleteflag='0' and a.fplanexecuteop='A' and a.fexecuteoperatorstatus='C' ";
        logStr.appendLog(sql);
        // The returned DataSet is closed by the try-with-resources in doUpgrade(LogStr).
        return DB.queryDataSet("ExecutePlanRecordActUpdateUpgradeServiceImpl", DBRoute.of("tmc"), sql);
    }

    /**
     * Maps the aliased SQL columns onto an ExecuteRecord; the stored faclremainamt is read, but
     * doUpgrade overwrites it with realAmt.
     */
    protected ExecuteRecord convert(Row row) {
        return new ExecuteRecord().setId(row.getLong("fid"))
                .setBillNo(row.getString("fbillno"))
                .setPlanExecuteOp(row.getString("fplanexecuteop"))
                .setRelateRecordId(row.getLong("frelaterecordid"))
                .setOriginalRecordId(row.getLong("foriginalrecordid"))
                .setAclRemainAmt(row.getBigDecimal("faclremainamt"))
                .setRealAmt(row.getBigDecimal("frealamt"))
                .setCreateTime(row.getDate("fcreatetime"));
    }

    /**
     * 查询实占的返还记录
     *
     * @param logStr            日志
     * @param originalRecordIds 初始记录id集合
     * @return /
     */
    private List<ExecuteRecord> getReleaseRecordList(LogStr logStr, List<Long> originalRecordIds) {
        // The query goes through the fpm_executeplan entity, so the fields and filter use entity
        // field names instead of the table column names used in the SQL.
        String selectFields = String.join(",", "id", "billno", "planexecuteop", "relaterecordid",
                "originalrecordid", "realamt", "createtime");
        //实占返还记录
        QFilter qFilter = new QFilter("originalrecordid", "in", originalRecordIds)
                .and(new QFilter("planexecuteop", "=", "F"))
                .and(new QFilter("executeoperatorstatus", "=", "C"))
                .and(new QFilter("deleteflag", "=", "0"));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_executeplan",
                selectFields, new QFilter[]{qFilter});
        List<ExecuteRecord> executeRecordList = convertDc(dynamicObjectCollection);
        logStr.appendLog("queried act release record size:" + executeRecordList.size());

        logger.info("查询条件：{}，查询到的实占返还记录条数：{}", qFilter, executeRecordList.size());
        return executeRecordList;
    }

    /**
     * Releases start with a zero remainder here, which doUpgrade replaces with the running
     * remainder of their 'A' record; a null or empty result gives an empty list, and the grouping
     * then finds no releases.
     */
    private List<ExecuteRecord> convertDc(DynamicObjectCollection dynamicObjectCollection) {
        if (isEmpty(dynamicObjectCollection)) {
            return Collections.emptyList();
        }
        return dynamicObjectCollection
                .stream()
                .map(dy -> new ExecuteRecord().setId(dy.getLong("id"))
                        .setBillNo(dy.getString("billno"))
                        .setPlanExecuteOp(dy.getString("planexecuteop"))
                        .setRelateRecordId(dy.getLong("relaterecordid"))
                        .setOriginalRecordId(dy.getLong("originalrecordid"))
                        .setAclRemainAmt(BigDecimal.ZERO)
                        .setRealAmt(dy.getBigDecimal("realamt"))
                        .setCreateTime(dy.getDate("createtime")))
                .collect(Collectors.toList());
    }

    /**
     * Reads the rows one at a time instead of loading them all: a batch is flushed each time
     * dataList reaches getBatchSize, and the leftover is flushed after the loop.
     */
    protected void doUpgrade(LogStr logStr) {
        try (DataSet dataSet = getDataSet(logStr)) {
            // null means the guard in getDataSet found an UPDATE record, so nothing is written.
            if (dataSet == null) {
                return;
            }

            int totalSize = 0;
            int batchSize = getBatchSize();
            List<ExecuteRecord> dataList = new ArrayList<>(batchSize);
            while (dataSet.hasNext()) {
                totalSize++;
                Row row = dataSet.next();
                dataList.add(convert(row));

                if (dataList.size() == batchSize) {
                    inNewTransaction(logStr, totalSize, dataList);
                    // The same list object is reused, which works because the batch has been fully
                    // processed before clear runs.
                    dataList.clear();
                }
            }
            // When the row count is an exact multiple of the batch size, the list is empty here
            // and inNewTransaction returns at once, as it does when there were no rows at all.
            inNewTransaction(logStr, totalSize, dataList);
        }
    }

    protected void batchUpdate(String sql, List<ExecuteRecord> entityList, BiConsumer<ExecuteRecord, List<Object>> biConsumer) {
        if (isEmpty(entityList)) {
            return;
        }
        List<Object[]> execParams = new ArrayList<>(entityList.size());
        int count = 0;
        int index = 0;
        // Counts placeholders only to presize each parameter list: the faclremainamt update gives
        // 2, and index moves one past each hit so the same '?' is not found again.
        while ((index = sql.indexOf("?", index)) != -1) {
            count++;
            index++;
        }
        // The consumer must add values in placeholder order, and each record becomes one Object[]
        // row of the batch.
        for (ExecuteRecord t : entityList) {
            List<Object> list = new ArrayList<>(count);
            biConsumer.accept(t, list);
            execParams.add(list.toArray());
        }
        DB.executeBatch(DBRoute.of("tmc"), sql, execParams);
    }

    public void inNewTransaction(LogStr logStr, int totalSize, List<ExecuteRecord> dataList) {
        if (isEmpty(dataList)) {
            return;
        }
        // The batch number is integer division of the rows seen so far: with a batch size of 1000,
        // 1000 rows give 1, and a final partial batch at 2500 rows gives 2.
        String message = "current total size: " + totalSize + ","
                + "the batch of " + totalSize / getBatchSize() + " will upgrade "
                + ",current batch size:" + dataList.size();
        logStr.appendLog(message);
        // requiresNew gives each batch its own transaction, so on failure only this batch is
        // rolled back; the error is recorded and the loop in doUpgrade moves on to the next batch.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                doUpgrade(logStr, dataList);
            } catch (Exception e) {
                logStr.appendErrorInfo(message + "has exception, message: " + e.getMessage() + "caused:" + getStackTraceMessage(e));
                txHandle.markRollback();
            }
        }
    }

    /**
     * 批处理数量
     *
     * @return /
     */
    protected int getBatchSize() {
        // Rows per batch. A subclass can override it, and both the flushing in doUpgrade and the
        // batch number in the log depend on it.
        return 1000;
    }

    public static boolean isEmpty(Collection coll) {
        return coll == null || coll.isEmpty();
    }

    /**
     * Collects two text channels under the keys 'log' and 'errorInfo', creating each builder on
     * first append; recording an error sets success to false, which only setSuccess can change
     * back.
     */
    protected static class LogStr {
        private Map<String, StringBuilder> messageMap = new HashMap<>(16);
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        private String el;
        private boolean success = true;

        public LogStr() {
        }

        public void appendErrorInfo(String message) {
            this.appendMessage(message, this.getStringBuilder("errorInfo"));
            this.success = false;
        }

        public void appendLog(String message) {
            this.appendMessage(message, this.getStringBuilder("log"));
        }

        public String getLog() {
            StringBuilder stringBuilder = this.messageMap.get("log");
            // A channel that was never written to yields an empty string rather than null.
            return Objects.isNull(stringBuilder) ? "" : stringBuilder.toString();
        }

        public String getErrorInfo() {
            StringBuilder stringBuilder = this.messageMap.get("errorInfo");
            return Objects.isNull(stringBuilder) ? "" : stringBuilder.toString();
        }

        public String getEl() {
            return this.el;
        }

        public void setEl(String el) {
            this.el = el;
        }

        public boolean isSuccess() {
            return this.success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        private StringBuilder getStringBuilder(String key) {
            return this.messageMap.computeIfAbsent(key, (k) -> {
                return new StringBuilder();
            });
        }

        private void appendMessage(String message, StringBuilder stringBuilder) {
            // Each entry reads: the formatted time, '---', the epoch milliseconds, '---', the
            // message, and then CRLF.
            stringBuilder.append(this.simpleDateFormat.format(new Date())).append("---").append(System.currentTimeMillis()).append("---").append(message).append("\r\n");
        }
    }

    /**
     * Mutable holder for one execution record row; setters return this so convert and convertDc
     * can build it in one chained expression.
     */
    static class ExecuteRecord {
        /**
         * 执行记录id
         */
        private Long id;
        /**
         * 编号
         */
        private String billNo;
        /**
         * 交付操作：A预算占用；F预算返还
         */
        private String planExecuteOp;
        /**
         * 关联单据行ID
         */
        private Long relateRecordId;
        /**
         * 原始执行记录id
         */
        private Long originalRecordId;
        /**
         * 实占剩余占用数
         */
        private BigDecimal aclRemainAmt;
        /**
         * 交付的金额数据
         */
        private BigDecimal realAmt;
        /**
         * 记录的创建时间
         */
        private Date createTime;

        public Long getId() {
            return id;
        }

        public ExecuteRecord setId(Long id) {
            this.id = id;
            return this;
        }

        public String getBillNo() {
            return billNo;
        }

        public ExecuteRecord setBillNo(String billNo) {
            this.billNo = billNo;
            return this;
        }

        public String getPlanExecuteOp() {
            return planExecuteOp;
        }

        public ExecuteRecord setPlanExecuteOp(String planExecuteOp) {
            this.planExecuteOp = planExecuteOp;
            return this;
        }

        public Long getRelateRecordId() {
            return relateRecordId;
        }

        public ExecuteRecord setRelateRecordId(Long relateRecordId) {
            this.relateRecordId = relateRecordId;
            return this;
        }

        public Long getOriginalRecordId() {
            return originalRecordId;
        }

        public ExecuteRecord setOriginalRecordId(Long originalRecordId) {
            this.originalRecordId = originalRecordId;
            return this;
        }

        public BigDecimal getAclRemainAmt() {
            return aclRemainAmt;
        }

        public ExecuteRecord setAclRemainAmt(BigDecimal aclRemainAmt) {
            this.aclRemainAmt = aclRemainAmt;
            return this;
        }

        /**
         * 更新剩余占用数
         */
        public void updateAclRemainAmt(BigDecimal diffAmt) {
            // A null amount is ignored, and the current remainder must already be set, as
            // doUpgrade does by first assigning realAmt.
            if (diffAmt == null) {
                return;
            }
            this.aclRemainAmt = aclRemainAmt.add(diffAmt);
        }

        public BigDecimal getRealAmt() {
            return realAmt;
        }

        public ExecuteRecord setRealAmt(BigDecimal realAmt) {
            this.realAmt = realAmt;
            return this;
        }

        public Date getCreateTime() {
            return createTime;
        }

        public ExecuteRecord setCreateTime(Date createTime) {
            this.createTime = createTime;
            return this;
        }
    }

    /**
     * 在事务中执行，出错时记录错误信息并回滚
     *
     * @param logStr logStr
     */
    private void inTransaction(LogStr logStr) {
        // Wraps the whole run in a required transaction while batch writes happen in their own new
        // transactions; an exception escaping doUpgrade, such as from the guard query or the row
        // stream, is recorded and rolls back this outer transaction.
        try (TXHandle txHandle = TX.required()) {
            try {
                this.doUpgrade(logStr);
            } catch (Exception e) {
                logStr.appendErrorInfo(e.getMessage() + "caused:" + getStackTraceMessage(e));
                txHandle.markRollback();
            }
        }
    }

    /**
     * 获取异常的全部堆栈信息
     *
     * @param e Throwable
     */
    public static String getStackTraceMessage(Throwable e) {
        // Builds 'class:message' followed by one line for each stack frame of this throwable;
        // frames of its causes are not added.
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName()).append(':');
        sb.append(e.getMessage()).append('\n');
        StackTraceElement[] stackArray = e.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

}
