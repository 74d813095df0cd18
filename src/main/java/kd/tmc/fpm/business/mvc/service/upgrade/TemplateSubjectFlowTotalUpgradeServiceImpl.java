/*
 * Runs a one-off data upgrade that turns on the subject flow total flag for detail templates whose
 * total row is open and whose subject dimension is neither open nor placed on the page.
 * beforeExecuteSqlWithResult wraps upgradeTemplate in a new transaction and reports the outcome.
 * upgradeTemplate pages through detail templates by ascending fid, narrows each page with
 * checkSubjectOpen and checkTotalRowOpen, and passes the remaining ids to updateTotalRows. The
 * paging state is only the local maxId, so each page's query depends on the ids read from the page
 * before it.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class TemplateSubjectFlowTotalUpgradeServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(TemplateSubjectFlowTotalUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level stays "warning" on both success and failure; only the success flag and error
        // info tell a failure apart.
        result.setEl("warning");
        long beginTime = System.currentTimeMillis();
        boolean withExc = false;
        // Any exception from the upgrade is caught inside this transaction block, so it is
        // recorded in the result instead of leaving the method.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                result.setLog("start upgrade... ");
                //实现升级逻辑
                this.upgradeTemplate();
                result.setLog("end upgrade... ");

            } catch (Exception e) {
                withExc = true;
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.info(e.getMessage());
                logger.info(result.getErrorInfo());
            } finally {
                // Elapsed time is logged on both paths; withExc only chooses the message text.
                long endTime = System.currentTimeMillis();
                if (withExc) {
                    result.setLog(String.format("TemplateSubjectFlowTotalUpgradeService Exception take up time ：%sms", endTime - beginTime));
                } else {
                    result.setLog(String.format("TemplateSubjectFlowTotalUpgradeService no Exception take up time ：%sms", endTime - beginTime));
                }
            }
        }
        return result;
    }

    /**
     * Loops until a page query returns no rows. Pages whose templates are all filtered out still
     * move the loop forward, because maxId is raised before any filtering.
     */
    public void upgradeTemplate() {
        // 预算参数有明细参数，不能修改“科目流量合计行”参数
        String queryNoExpendSubjectSql = "select distinct a.fid from t_fpm_template_dimset a, t_fpm_dimadd b where a.fdimid = b.fid and a.fdimbdtype = 'fpm_dimension' and b.fbasedata  = 'Subjects' and (a.fisopen  = '1' or a.ftype = 'page') and a.fid in (%s)";
        // 查询打开合计行参数
        String queryOpenTotalsSql = "select distinct a.fid from t_fpm_template_dimset a where a.ftotalrow = '1' and a.fid in (%s)";
        // Unlike the first query, this one has no open or page condition, so it returns every
        // subject dimension row of the templates still left.
        String querySubjectCol = "select distinct a.fid, a.fentryid from t_fpm_template_dimset a, t_fpm_dimadd b where a.fdimid = b.fid and a.fdimbdtype = 'fpm_dimension' and b.fbasedata  = 'Subjects'  and a.fid in (%s)";

        long maxId = 0;
        // Keyset paging: fid is ordered ascending and the next page starts after the largest fid
        // seen, e.g. a page holding fids 101 to 200 makes the next query ask for fid > 200.
        String querySql = "select top 100 fid  from t_fpm_templateinfo where fid > ? and ftemplatetype = 'DET' order by fid";
        // 按 fid 分页查询模板，每页 100 条
        while (true) {
            try (DataSet template = DB.queryDataSet("selectTemplate", DBRouteConst.TMC, querySql, new Object[]{maxId})) {
                // 无模板
                if (template.isEmpty()) {
                    logger.info("TemplateSubjectFlowTotalUpgradeService template update end");
                    return;
                }
                List<Long> templateIds = new ArrayList<>(16);
                while (template.hasNext()) {
                    Row next = template.next();
                    Long fid = next.getLong("fid");
                    maxId = Math.max(fid, maxId);
                    templateIds.add(fid);
                }
                // 无模板
                if (templateIds.isEmpty()) {
                    logger.info("TemplateSubjectFlowTotalUpgradeService template update end");
                    return;
                }
                // 科目流量参数没打开或者明细时不能修改参数
                Set<Long> subjectOpenTemplateId = checkSubjectOpen(queryNoExpendSubjectSql, templateIds);
                if (!CollectionUtils.isEmpty(subjectOpenTemplateId)) {
                    // 除去科目流量打开或科目为明细流量状态的参数
                    templateIds.removeIf(subjectOpenTemplateId::contains);
                    // 无模板
                    if (CollectionUtils.isEmpty(templateIds)) {
                        continue;
                    }
                }
                // 合计行模板
                Set<Long> totalRowOpenTemplateId = checkTotalRowOpen(queryOpenTotalsSql, templateIds);
                // No template in this page has its total row open, so there is nothing to update;
                // continue goes to the next page with maxId already advanced.
                if (CollectionUtils.isEmpty(totalRowOpenTemplateId)) {
                    continue;
                }
                // Keeps only templates with the total row open, e.g. remaining ids [1, 2, 3] with
                // the total row open on {2} leave [2].
                templateIds.removeIf(i -> !totalRowOpenTemplateId.contains(i));
                // 无模板
                if (CollectionUtils.isEmpty(templateIds)) {
                    continue;
                }
                updateTotalRows(querySubjectCol, templateIds);
            }
        }
    }

    /**
     * Sets fsubjectflowtotal to 1 on the subject dimension rows of the given templates, in a
     * transaction of its own.
     */
    private void updateTotalRows(String querySubjectCol, List<Long> templateIds) {
        String queryTemplateIdAndEntryId = String.format(querySubjectCol, templateIds.stream().map(Object::toString).collect(java.util.stream.Collectors.joining(",")));
        try (DataSet templateIdAndEntryId = DB.queryDataSet("queryTemplateIdAndEntryId", DBRouteConst.TMC, queryTemplateIdAndEntryId)) {
            Map<Long, Long> entryIdMap = new HashMap<>(16);
            while (templateIdAndEntryId.hasNext()) {
                Row checkIsOpenRow = templateIdAndEntryId.next();
                Long id = checkIsOpenRow.getLong("fid");
                Long entryId = checkIsOpenRow.getLong("fentryid");
                if (Objects.nonNull(id) && Objects.nonNull(entryId)) {
                    // The map is keyed by template id, so when a template has several subject
                    // rows, the last one read replaces the earlier ones and only that entry is
                    // updated.
                    entryIdMap.put(id, entryId);
                }
            }
            // Each page gets a separate transaction, so marking it for rollback affects only this
            // page's batch.
            try (TXHandle batchTx = TX.requiresNew("delTipsData")) {
                // 更新表头维度设置表
                String sql = "update t_fpm_template_dimset set fsubjectflowtotal=1 where fid=? and fentryid = ? ";
                try {
                    List<Object[]> list = new ArrayList<>(10);
                    for (Map.Entry<Long, Long> entry : entryIdMap.entrySet()) {
                        Object[] param = {entry.getKey(), entry.getValue()};
                        list.add(param);
                    }
                    DB.executeBatch(DBRouteConst.TMC, sql, list);
                } catch (Exception ex) {
                    // The error is logged and not rethrown, so the paging loop in upgradeTemplate
                    // goes on with the next page.
                    batchTx.markRollback();
                    logger.error("TemplateSubjectFlowTotalUpgradeService template update error", ex);
                }
            }
        }
    }

    /**
     * Returns the ids from idList whose subject dimension is open or on the page; an empty set
     * means none. The numeric ids are joined with commas straight into the IN list, so idList must
     * not be empty, which every caller checks first.
     */
    private Set<Long> checkSubjectOpen(String queryNoExpendSubjectSql, List<Long> idList) {
        Set<Long> result = new HashSet<>(idList.size());
        String formatSql = String.format(queryNoExpendSubjectSql, idList.stream().map(Object::toString).collect(java.util.stream.Collectors.joining(",")));
        try (DataSet checkSubjectIsOpen = DB.queryDataSet("checkSubjectIsOpen", DBRouteConst.TMC, formatSql)) {
            while (checkSubjectIsOpen.hasNext()) {
                Row checkIsOpenRow = checkSubjectIsOpen.next();
                Long id = checkIsOpenRow.getLong("fid");
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Works like checkSubjectOpen but returns the ids whose total row flag is '1'.
     */
    private Set<Long> checkTotalRowOpen(String queryCheckTotalRowOpenSql, List<Long> idList) {
        Set<Long> result = new HashSet<>(idList.size());
        String formatSql = String.format(queryCheckTotalRowOpenSql, idList.stream().map(Object::toString).collect(java.util.stream.Collectors.joining(",")));
        try (DataSet checkTotalRowOpen = DB.queryDataSet("checkTotalRowOpen", DBRouteConst.TMC, formatSql)) {
            while (checkTotalRowOpen.hasNext()) {
                Row checkIsOpenRow = checkTotalRowOpen.next();
                Long id = checkIsOpenRow.getLong("fid");
                result.add(id);
            }
        }
        return result;
    }
}
