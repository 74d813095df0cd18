/*
 * Sets the level of column dimensions to '1' where it is '0', a single space or empty. This
 * applies to detail templates (type DET) used for statistic or analysis, in both the live template
 * tables and their backup tables. Matching template ids are gathered with a raw query. Batch
 * updates then run on the dimension-set and layout child tables, live templates first and backups
 * after, each update in its own new transaction. Finally the data caches of fpm_template and
 * fpm_template_bak are cleared so later loads read the updated rows.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

/**
 * 统计、分析用途的明细模板及其备份：列维度level为空或0时升级为1
 *
 */
public class DetailTemplateDimSetLevelUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(DetailTemplateDimSetLevelUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[DetailTemplateDimSetLevelUpgradeServiceImpl] >>>> 统计附表、综合统计查询-明细模板level升级任务开始... ");
        String detailTemplateSql = "select fid from t_fpm_templateinfo where ftemplatetype ='DET' and ftemplateuses in ('statistic','analysis')  ";
        String detailTemplateBakSql = "select fid from t_fpm_templateinfo_bak where ftemplatetype ='DET' and ftemplateuses in ('statistic','analysis')  ";

        // Only rows with ftype 'col' are changed. The fid parameter is bound once per template id
        // in the batch.
        String updateDimSetSql = "update t_fpm_template_dimset set flevel = '1' where fid =? and ftype = 'col' and (flevel = '0' or flevel = ' ' or flevel = '')";
        String updateDimSetBakSql = "update t_fpm_templatebak_dimset set flevel = '1' where fid =? and ftype = 'col' and (flevel = '0' or flevel = ' ' or flevel = '')";

        // Layout rows must have both ftype and fdimtype equal to 'col' before fdimlevel is
        // changed.
        String updateLayoutSql = "update t_fpm_template_layout set fdimlevel = '1' where fid =? and ftype = 'col'  and fdimtype  = 'col' and (fdimlevel  = '0' or fdimlevel = ' ' or fdimlevel = '')";
        String updateLayoutBakSql = "update t_fpm_templatebak_layout set fdimlevel = '1' where fid =? and ftype = 'col'  and fdimtype  = 'col' and (fdimlevel  = '0' or fdimlevel = ' ' or fdimlevel = '')";

        //获取符合条件的模版id
        Set<Long> detailTemplateIdSet = new HashSet<>(1024);
        // try-with-resources closes the DataSet even if reading a row throws. The HashSet removes
        // duplicate ids.
        try (DataSet dataSet = DB.queryDataSet("queryDetailTemplate", DBRouteConst.TMC, detailTemplateSql)) {
            while (dataSet.hasNext()) {
                Row checkIsOpenRow = dataSet.next();
                Long id = checkIsOpenRow.getLong("fid");
                detailTemplateIdSet.add(id);
            }
        }

        // With no matching templates, both live-table updates are skipped. Each id becomes a
        // one-element parameter array for the fid placeholder.
        if (detailTemplateIdSet.size() != 0) {
            List<Object[]> list = new ArrayList<>(detailTemplateIdSet.size());
            for (Long id : detailTemplateIdSet) {
                Object[] param = {id};
                list.add(param);
            }
            // The dimension-set and layout updates run in separate transactions, so if one fails
            // and rolls back, the other is not undone.
            update(updateDimSetSql,list,"updateDimSet");
            update(updateLayoutSql,list,"updateLayout");
        }
        //获取符合条件的备份模版id
        Set<Long> detailTemplateBakIdSet = new HashSet<>(1024);
        try (DataSet dataSet = DB.queryDataSet("queryDetailTemplateBak", DBRouteConst.TMC, detailTemplateBakSql)) {
            while (dataSet.hasNext()) {
                Row checkIsOpenRow = dataSet.next();
                Long id = checkIsOpenRow.getLong("fid");
                detailTemplateBakIdSet.add(id);
            }
        }

        // The backup tables follow the same rules, using their own id set and their own pair of
        // transactions.
        if (detailTemplateBakIdSet.size() != 0) {
            List<Object[]> list = new ArrayList<>(detailTemplateBakIdSet.size());
            for (Long id : detailTemplateBakIdSet) {
                Object[] param = {id};
                list.add(param);
            }
            update(updateDimSetBakSql,list,"updateDimSetBak");
            update(updateLayoutBakSql,list,"updateLayoutBak");
        }
        //清除模板实体缓存
        DynamicObjectType templateBakType = EntityMetadataCache.getDataEntityType("fpm_template_bak");
        DynamicObjectType templateType = EntityMetadataCache.getDataEntityType("fpm_template");

        TmcDataServiceHelper.removeCache(templateBakType);
        TmcDataServiceHelper.removeCache(templateType);

        logger.info("[DetailTemplateDimSetLevelUpgradeServiceImpl] >>>> 统计附表、综合统计查询-明细模板level升级任务结束");
    }

    private void update(String sql, List<Object[]> list, String tag) {
        // The tag names the transaction and appears in the error log. The caught exception is only
        // logged, so updateData carries on with the next statement.
        try (TXHandle h = TX.requiresNew(tag)) {
            try {
                DB.executeBatch(DBRouteConst.TMC, sql, list);
            } catch (Exception e) {
                h.markRollback();
                logger.error(String.format("DetailTemplateDimSetLevelUpgradeService %s error", tag), e);
            }
        }
    }

}
