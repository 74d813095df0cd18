/*
 * Deletes report-fill bills ("fpm_report") together with related reports still in saved status,
 * and unlinks the income/expense collection bills ("fpm_inoutcollect") that point at them. For
 * each selected row, process loads the full report and gathers its own bill number. It also
 * gathers the bill numbers of saved reports found by three helpers, which link by parent template,
 * own template or shared parent template, each limited to the same organization and the report's
 * earliest period. After the loop, one delete removes every gathered bill number, then two batch
 * statements drop the relation rows and reset the apply status of the referencing collection
 * bills. The three helpers repeat the same period-resolution steps and return null whenever a step
 * finds nothing.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 填报删除服务
 */
public class ReportProcessDeleteService extends AbstractTmcBizOppService {

    /**
     * Takes a single parameter, the report id; process binds one id per batch entry.
     */
    private static final String DEL_COLLECT_RELATE_REPORT_SQL = "delete t_fpm_collectrelatereport where frelateplanreportid = ?";

    /**
     * Parameters are bound in order: the apply-status code first, then the collection bill id.
     */
    private static final String UPDATE_IN_OUT_COLLECT_SQL = "update t_fpm_inoutcollect set fapplystatus = ? where fid = ?";

    @Override
    public List<String> getSelector() {
        // Adds the fields that process reads from the passed-in rows; billno is taken straight
        // from the row rather than from the reloaded report.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        //待删除的单据编号
        Set<String> delBillNoSet = new HashSet<>(8);
        //需删除收支归集关联关系的填报id
        Set<Long> delCollectRelateReportIdSet = new HashSet<>(8);
        // Ids of collection bills whose apply status is set back to not-applied once the reports
        // are gone.
        Set<Long> updateInOutCollectIdSet = new HashSet<>(8);
        // The sets deduplicate, so a bill number reached through several rows or helpers is
        // deleted once, and a collection bill linked to several deleted reports is updated once.
        for (DynamicObject row : dynamicObjects) {
            //加载填报单据
            DynamicObject reportPlan =
                    TmcDataServiceHelper.loadSingle(row.getPkValue(), "fpm_report");
            // The selected row's own bill number is added unconditionally, so it is deleted even
            // when all three helpers return null.
            delBillNoSet.add(row.getString("billno"));

            List<String> saveParentReportBillNos = getSaveParentReportBillNo(reportPlan);
            // The helpers signal "nothing found" with null rather than an empty list, hence the
            // Optional guard before addAll.
            Optional.ofNullable(saveParentReportBillNos).ifPresent(delBillNoSet::addAll);

            List<String> saveSubReportBillNos = getSaveSubReportBillNos(reportPlan);
            Optional.ofNullable(saveSubReportBillNos).ifPresent(delBillNoSet::addAll);
            //获取保存状态的同级填报单据
            List<String> saveSameLevelReportBillNos = getSavaSameLevelReportBillNos(reportPlan);
            Optional.ofNullable(saveSameLevelReportBillNos).ifPresent(delBillNoSet::addAll);

            //查询关联该填报的收支归集单
            DynamicObjectCollection inOutColl = trackUp(reportPlan);
            // Only reports that at least one collection bill references get relation cleanup and a
            // status reset.
            if (EmptyUtil.isNoEmpty(inOutColl)){
                //删除关联关系
                delCollectRelateReportIdSet.add(row.getLong("id"));
                //重置收支归集单申请状态
                updateInOutCollectIdSet.addAll(inOutColl
                        .stream().map(inOut -> inOut.getLong("id"))
                        .collect(Collectors.toList()));
            }
        }

        // One billno "in" filter deletes the selected reports and all collected saved reports in a
        // single call.
        QFilter delFilter = new QFilter("billno", "in", delBillNoSet);
        //批量删除填报单据
        DeleteServiceHelper.delete("fpm_report", new QFilter[]{delFilter});

        //删除收支归集关联关系
        if (CollectionUtils.isNotEmpty(delCollectRelateReportIdSet)){
            // Each id is wrapped in a one-element array to match the single placeholder in
            // DEL_COLLECT_RELATE_REPORT_SQL.
            List<Object[]> delCollectRelateReportIdList = delCollectRelateReportIdSet.stream().map(id -> new Object[]{id}).collect(Collectors.toList());
            DB.executeBatch(DBRouteConst.TMC,DEL_COLLECT_RELATE_REPORT_SQL,delCollectRelateReportIdList);
        }
        //重置收支归集单申请状态
        if (CollectionUtils.isNotEmpty(updateInOutCollectIdSet)){
            // Each array is {NOT_APPLY code, id}, the same order as the placeholders in
            // UPDATE_IN_OUT_COLLECT_SQL.
            List<Object[]> updateInOutCollectIdList = updateInOutCollectIdSet.stream()
                    .map(id -> new Object[]{InoutCollectApplyStatusEnum.NOT_APPLY.getCode(),id}).collect(Collectors.toList());
            DB.executeBatch(DBRouteConst.TMC,UPDATE_IN_OUT_COLLECT_SQL,updateInOutCollectIdList);
        }
    }

    /**
     * Returns only the ids of collection bills having an entry row whose entry_relateplanreportid
     * equals this report's primary key; an empty result means nothing links to the report.
     */
    private DynamicObjectCollection trackUp(DynamicObject reportPlanDy){

        Object reportId = reportPlanDy.getPkValue();
        return QueryServiceHelper.query("fpm_inoutcollect","id",
                new QFilter[]{new QFilter("entryentity.entry_relateplanreportid", "=", reportId)});
    }




    /**
     * 获取保存状态的下级填报单据
     * @param reportMain -
     * @return java.util.List<java.lang.String>
     */
    private List<String> getSaveSubReportBillNos(DynamicObject reportMain){
        // Needs both bodysys, which narrows the period members, and templatebak, whose templateid
        // is matched against other reports' parenttemplate, so the hits are reports built from
        // templates under this report's template.
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject templateDy = reportMain.getDynamicObject("templatebak");

        // 核查项
        if (Objects.isNull(bodySysDy) || Objects.isNull(templateDy)){
            return null;
        }


        Long reportOrgId = reportMain.getLong("reportorg.id");
        // The organization is reloaded as an fpm_member; if none is found, the lookup stops with
        // null.
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));

        if (Objects.isNull(reportOrg)){
            return null;
        }

        //填报期间
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");

        // Collects the base-data ids selected in the multi-valued periodlist field.
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());

        // Keeps only ids that are period-dimension members of this report's body system; ids from
        // other systems drop out here.
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[]{new QFilter("id", "in", periodObjArr),
                        new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                        new QFilter("bodysystem", "=", bodySysDy.getPkValue())});

        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();

        // Loads the surviving members in full so that startdate is available for the comparison
        // below.
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        //找到期间最早的
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteService::getPeriodCompareDate));

        // Empty when no period passed the filter, for example when periodlist is empty.
        if (!optional.isPresent()){
            return null;
        }
        //最早的期间
        DynamicObject periodDy = optional.get();


        // Example: a report with periods Jan and Feb (startdates 1 Jan and 1 Feb) searches only
        // reportperiod = the Jan member, for the same organization and billstatus SAVE.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno",
                new QFilter[]{new QFilter("parenttemplate.id","=",templateDy.getLong("templateid")),
                        new QFilter("reportperiod", "=", periodDy.getPkValue()),
                        new QFilter("reportorg", "=", reportOrg.getPkValue()),
                        new QFilter("billstatus","=", ReportProcessStatus.SAVE.getValue())});
        // Returns null rather than an empty list, which the guard in process expects.
        if (Objects.isNull(ids) || ids.length < 1){
            return null;
        }

        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }
    /**
     * 获取保存状态的填报母单据
     * @param reportMain -
     * @return java.util.List<java.lang.String>
     */
    private List<String> getSaveParentReportBillNo(DynamicObject reportMain){

        // Needs bodysys and parenttemplate; the result is saved reports whose own template is this
        // report's parent template.
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject parentTemplateDy = reportMain.getDynamicObject("parenttemplate");

        // 核查项
        if (Objects.isNull(bodySysDy) || Objects.isNull(parentTemplateDy)){
            return null;
        }


        Long reportOrgId = reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));

        if (Objects.isNull(reportOrg)){
            return null;
        }


        //填报期间
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");

        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());

        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[]{new QFilter("id", "in", periodObjArr),
                        new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                        new QFilter("bodysystem", "=", bodySysDy.getPkValue())});

        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();

        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        //找到期间最早的
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteService::getPeriodCompareDate));

        if (!optional.isPresent()){
            return null;
        }
        //最早的期间
        DynamicObject periodDy = optional.get();


        // Matches template.id against the parent template's id, which reverses the relation used
        // in getSaveSubReportBillNos.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno",
                new QFilter[]{new QFilter("template.id","=",parentTemplateDy.getLong("id")),
                        new QFilter("reportperiod", "=", periodDy.getPkValue()),
                        new QFilter("reportorg", "=", reportOrg.getPkValue()),
                        new QFilter("billstatus","=", ReportProcessStatus.SAVE.getValue())});
        if (Objects.isNull(ids) || ids.length < 1){
            return null;
        }

        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * 获取保存状态的同级填报单据
     * @param reportMain -
     * @return java.util.List<java.lang.String>
     */
    private List<String> getSavaSameLevelReportBillNos(DynamicObject reportMain){
        // Finds saved reports that share this report's parent template, organization and earliest
        // period. The report itself can match too, which only re-adds a bill number already in the
        // set.
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject parentTemplateDy = reportMain.getDynamicObject("parenttemplate");

        // 核查项
        if (Objects.isNull(bodySysDy) || Objects.isNull(parentTemplateDy)){
            return null;
        }


        Long reportOrgId = reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));

        if (Objects.isNull(reportOrg)){
            return null;
        }

        //填报期间
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");

        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());

        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[]{new QFilter("id", "in", periodObjArr),
                        new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                        new QFilter("bodysystem", "=", bodySysDy.getPkValue())});

        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();

        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        //找到期间最早的
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteService::getPeriodCompareDate));

        if (!optional.isPresent()){
            return null;
        }
        //最早的期间
        DynamicObject periodDy = optional.get();


        // Builds the same kind of conditions with a chained QFilter.and instead of a filter array,
        // here on parenttemplate itself rather than parenttemplate.id.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno",
                new QFilter("parenttemplate","=",parentTemplateDy.getLong("id")).and("reportperiod", "=", periodDy.getPkValue())
                        .and("reportorg", "=", reportOrg.getPkValue())
                        .and("billstatus","=", ReportProcessStatus.SAVE.getValue())
                        .toArray());
        if (Objects.isNull(ids) || ids.length < 1){
            return null;
        }

        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * startdate is the sort key all three helpers use to pick the earliest period member.
     */
    private static Date getPeriodCompareDate(DynamicObject dynamicObject){
        return dynamicObject.getDate("startdate");
    }
}
