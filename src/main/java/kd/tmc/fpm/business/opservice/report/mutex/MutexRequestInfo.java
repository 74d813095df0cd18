/*
 * Turns plan-compilation reports into lock requests against the upstream summary compilation
 * records they roll up into. getMutexRequestInfoList keeps only main-table reports and asks
 * getSumPlanRecordInfo for an index of candidate summary records. It then matches each report by
 * its org, period and system ids and wraps the single match in a MutexRequestInfo.
 * getSumPlanRecordInfo reads the summary parameter configs through getSumPlanParamConfigMap and
 * climbs each report org's config tree to its summary audit node. It then queries
 * fpm_reportplansum for those node orgs and also indexes each record under the report orgs that
 * feed it. The resulting objects feed ReportMutexLockService, which locks on waitLockReportId.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.utils.ListHelper;

public class MutexRequestInfo implements Serializable {
    /**
     * The upstream summary record this report locks on; toMap reads its report org, so it must be
     * set before toMap is called.
     */
    private SumPlanRecord sumPlanRecord;

    /**
     * The summary record id as a string; ReportMutexLockService compares it against the ids the
     * mutex service granted.
     */
    private String waitLockReportId;


    private Long reportPlanId;

    private String reportPlanNo;

    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    public void setSumPlanRecord(SumPlanRecord sumPlanRecord) {
        this.sumPlanRecord = sumPlanRecord;
    }

    public String getWaitLockReportId() {
        return waitLockReportId;
    }

    public void setWaitLockReportId(String waitLockReportId) {
        this.waitLockReportId = waitLockReportId;
    }

    public Long getReportPlanId() {
        return reportPlanId;
    }

    public void setReportPlanId(Long reportPlanId) {
        this.reportPlanId = reportPlanId;
    }

    public String getReportPlanNo() {
        return reportPlanNo;
    }

    public void setReportPlanNo(String reportPlanNo) {
        this.reportPlanNo = reportPlanNo;
    }

    /**
     * Flattens the request into string pairs; String.valueOf turns a null reportPlanId into the
     * text "null", and sumPlanRecord must be non-null here.
     */
    public Map<String,String> toMap(){
        Map<String,String> map=new HashMap<>(8);
        map.put("reportPlanId",String.valueOf(reportPlanId));
        map.put("reportPlanNo",reportPlanNo);
        map.put("waitLockReportId",waitLockReportId);
        map.put("sumOrgId",String.valueOf(sumPlanRecord.getReportOrg()));
        return map;
    }

    @Override
    public String toString() {
        return "MutexRequestInfo{" +
                "sumPlanRecord=" + sumPlanRecord +
                ", waitLockReportId='" + waitLockReportId + '\'' +
                ", reportPlanId=" + reportPlanId +
                ", reportPlanNo='" + reportPlanNo + '\'' +
                '}';
    }

    public static List<MutexRequestInfo> getMutexRequestInfoList(List<DynamicObject> dynamicObjectList){
        // Same as the two-argument form, but without collecting the report-org-to-summary-org
        // mapping.
        return getMutexRequestInfoList(dynamicObjectList, null);
    }

    /**
     * sumConfigReportIdMap is optional. When given, it is filled as a side effect with report org
     * id to summary node org id for every main-table report whose config chain reaches a summary
     * audit node.
     */
    public static List<MutexRequestInfo> getMutexRequestInfoList(List<DynamicObject> dynamicObjectList, Map<Long,Long> sumConfigReportIdMap) {
        // 如果dynamicObjectList为空，直接返回空的集合
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return new ArrayList<>(1);
        }

        // 只保留主表模板的报表
        dynamicObjectList = dynamicObjectList.stream()
                .filter(dy -> dy.getDynamicObject("template").getBoolean("ismaintable"))
                .collect(Collectors.toList());

        // 获取编报记录信息
        BitMap<Long, SumPlanRecord> sumPlanRecordInfo = getSumPlanRecordInfo(dynamicObjectList, sumConfigReportIdMap);

        // 声明一个可变的集合
        List<MutexRequestInfo> mutexRequestInfoList = new ArrayList<>(16);

        // 逐张报表查找对应的上游汇总编报单据
        for (DynamicObject reportDy : dynamicObjectList) {
            long reportOrgId = reportDy.getLong("reportorg.id");
            long reportPeriodId = reportDy.getLong("reportperiod.id");
            long systemId = reportDy.getLong("bodysys.id");

            // Each summary record is registered in the index under its own org, period and system
            // ids and under the org ids of the reports that roll up to it. That is how a
            // lower-level report org reaches the record owned by its summary node org.
            List<SumPlanRecord> list = sumPlanRecordInfo.findList(ListHelper.asSet(reportOrgId, reportPeriodId, systemId));


            // 未找到映射的上游同层级汇总编报单据，直接continue
            if (EmptyUtil.isEmpty(list)) {
                // Reports with no summary record produce no request, so the returned list can be
                // shorter than the input or even empty.
                continue;
            }

            String reportNo = reportDy.getString("billno");

            // A report must map to exactly one summary record; two matches abort the whole batch
            // with a message listing both record numbers joined by commas.
            if (list.size() > 1) {
                String message = String.format(ResManager.loadKDString("计划编制单据【%1$s】存在多条上游同层级汇总编报单据【%2$s】，请确认。", "ReportMutexLockService_0", "tmc-fpm-business"),
                        reportNo, list.stream().map(SumPlanRecord::getNumber).collect(Collectors.joining(",")));
                throw new KDBizException(message);
            }

            SumPlanRecord sumPlanRecord = list.get(0);
            MutexRequestInfo mutexRequestInfo = new MutexRequestInfo();
            mutexRequestInfo.setReportPlanId(reportDy.getLong("id"));
            mutexRequestInfo.setReportPlanNo(reportNo);
            mutexRequestInfo.setSumPlanRecord(sumPlanRecord);
            // The lock key is the summary record id, so reports sharing one summary record contend
            // for the same lock.
            mutexRequestInfo.setWaitLockReportId(String.valueOf(sumPlanRecord.getId()));
            mutexRequestInfoList.add(mutexRequestInfo);
        }
        return mutexRequestInfoList;
    }



    /**
     * Builds the lookup index of summary records. The steps must run in order because the org and
     * period id sets gathered from the configs decide which summary records the query loads.
     */
    private static BitMap<Long, SumPlanRecord> getSumPlanRecordInfo(List<DynamicObject> dynamicObjectList,
                                                                    Map<Long,Long> sumConfigReportIdMap) {

        Set<Long> systemIds = dynamicObjectList.stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject("bodysys"))
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());

        String reportTypeProp = "reportperiod.reporttype.id";
        Set<Long> reportTypeIds = dynamicObjectList.stream().map(dy -> dy.getLong(reportTypeProp))
                .map(Long.class::cast)
                .collect(Collectors.toSet());

        // Configs are indexed by system id and by their report period type ids, so findOne below
        // is given a report's system and period type as a pair.
        BitMap<Long, SumPlanParamConfig> sumPlanParamConfigMap = getSumPlanParamConfigMap(systemIds, reportTypeIds);

        Set<Long> periodIds = new HashSet<>(16);

        Set<Long> reportOrgIds = new HashSet<>(16);

        // key -> 汇总编制节点的组织 id
        // value -> 相关联的填报方案组织
        Map<Long, Set<Long>> sumReportOrgDownReportOrgMap = new HashMap<>(16);

        for (DynamicObject mainReport : dynamicObjectList) {
            long reportTypeId = mainReport.getLong(reportTypeProp);
            long systemId = mainReport.getDynamicObject("bodysys")
                    .getLong("id");

            SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigMap.findOne(ListHelper.asSet(
                    systemId, reportTypeId));

            // A report whose system and period type have no config cannot be tied to a summary
            // node and is left out of every id set.
            if (Objects.isNull(sumPlanParamConfig)) {
                continue;
            }

            // 通过查询到的参数配置找到当前填报方案组织关联的【汇总编制节点】的组织
            long reportOrgId = mainReport.getLong("reportorg.id");
            // When two config entries share an org member id, the first one is kept.
            Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap = sumPlanParamConfig.getConfigInfoList().stream()
                    .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));

            SumPlanParamConfigInfo configInfo = sumPlanParamConfigInfoMap.get(reportOrgId);

            // Climbs parent links until a node flagged as a summary audit node is found. For
            // example, report org C whose parent B is flagged maps to B. If no ancestor is
            // flagged, the lookup leaves the map and yields null.
            while (Objects.nonNull(configInfo)
                    && !configInfo.isSumAuditNode()) {
                configInfo = sumPlanParamConfigInfoMap.get(configInfo.getParentId());
            }

            if (configInfo == null) {
                continue;
            }

            // Groups report orgs under their summary node org so each loaded summary record can
            // later be indexed by those report orgs too.
            Set<Long> downReportOrgIds = sumReportOrgDownReportOrgMap.computeIfAbsent(configInfo.getOrgMemberId(),
                    k -> new HashSet<Long>(16));

            downReportOrgIds.add(reportOrgId);

            // Collects the summary node orgs, not the report orgs, because the node orgs are what
            // the fpm_reportplansum query filters on.
            reportOrgIds.add(configInfo.getOrgMemberId());

            periodIds.add(mainReport.getLong("reportperiod.id"));

            if (sumConfigReportIdMap != null) {
                sumConfigReportIdMap.put(reportOrgId, configInfo.getOrgMemberId());
            }
        }


        String selectFields = String.join(",",
                "bodysys", "billno",
                "id", "reporttype",
                "reportperiod", "reportorg");

        // The filter tests each field against its whole set rather than per report, so the index
        // lookup in getMutexRequestInfoList selects the record for a given report.
        QFilter qFilter = new QFilter("bodysys", "in", systemIds)
                .and("reportorg", "in", reportOrgIds)
                .and("reportperiod", "in", periodIds);

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                "fpm_reportplansum", selectFields, new QFilter[]{qFilter});

        BitMap<Long, SumPlanRecord> sumPlanRecordBitMap = new BitMap<>(16);

        // 数据为空，直接返回空集合
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return sumPlanRecordBitMap;
        }

        // Each row becomes a SumPlanRecord holding only id, number, org, period and system.
        for (DynamicObject sumRecordDy : dynamicObjectCollection) {
            SumPlanRecord sumPlanRecord = new SumPlanRecord();
            sumPlanRecord.setReportPeriod(sumRecordDy.getLong("reportperiod"));
            sumPlanRecord.setReportOrg(sumRecordDy.getLong("reportorg"));
            sumPlanRecord.setId(sumRecordDy.getLong("id"));
            sumPlanRecord.setNumber(sumRecordDy.getString("billno"));
            sumPlanRecord.setSystemId(sumRecordDy.getLong("bodysys"));

            // 添加 Bitmap map
            sumPlanRecordBitMap.addValue(sumPlanRecord.getReportOrg(), sumPlanRecord);
            sumPlanRecordBitMap.addValue(sumPlanRecord.getReportPeriod(), sumPlanRecord);
            sumPlanRecordBitMap.addValue(sumPlanRecord.getSystemId(), sumPlanRecord);

            // 根据 汇总计划组织，取出关联的填报方案组织，同样映射到该汇总编报记录
            Set<Long> downReportOrgIds = sumReportOrgDownReportOrgMap.getOrDefault(sumPlanRecord.getReportOrg(),
                    Collections.emptySet());

            // A record whose org is not a summary node of any input report gets an empty set here,
            // so nothing extra is added.
            sumPlanRecordBitMap.addValue(downReportOrgIds, sumPlanRecord);
        }
        return sumPlanRecordBitMap;
    }

    /**
     * 使用传进来的系统和报表期间类型，匹配出配置的参数
     * @param systemIds 系统 id
     * @param reportTypeIds 期间类型 id
     * @return Map
     */
    private static BitMap<Long, SumPlanParamConfig> getSumPlanParamConfigMap(Set<Long> systemIds,
                                                                             Set<Long> reportTypeIds) {
        List<SumPlanParamConfig> sumPlanParamConfigList = new SumPlanRepository().loadSumConfigBySystems(systemIds,
                reportTypeIds, true);

        BitMap<Long, SumPlanParamConfig> map = new BitMap<>(16);
        // Each config is indexed under its system id and under every report period type id it
        // lists, so it can be found through any of its period types.
        for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {
            map.addValue(sumPlanParamConfig.getSystemId(), sumPlanParamConfig);
            map.addValue(new HashSet<>(sumPlanParamConfig.getReportPeriodTypeIdS()), sumPlanParamConfig);
        }

        return map;
    }
}
