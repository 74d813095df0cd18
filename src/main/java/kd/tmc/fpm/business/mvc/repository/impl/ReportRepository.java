/*
 * Reads and writes report records of the fpm_report entity and converts between stored
 * DynamicObjects and the Report domain model. Full report loads go to ReportNewRepository. Lighter
 * lookups (ids, bill numbers, system ids, parent and sub reports, existence checks) query only the
 * fields they need through QueryServiceHelper and return maps or id sets. Writes either copy a
 * Report onto a loaded or new DynamicObject with ReportPoConverter and run the platform "save"
 * operation, or call SaveServiceHelper directly. Several query methods turn the optional fields of
 * a ReportQDTO into AND-combined filters, so fields left null place no limit on the result.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @ClassName: ReportRepository
 * @Description: 报表
 **/
public class ReportRepository implements IReportRepository {

    /**
     * Used only by getReportForControl, which loads template backups keyed by templatebak id; each
     * repository instance builds its own TemplateRepository.
     */
    private ITemplateRepository templateRep = new TemplateRepository();

    @Override
    public Map<ReportUniqueCondition, Boolean> loadReportGenInfo(List<ReportUniqueCondition> conditionList) {
        Map<ReportUniqueCondition, Boolean> result = new LinkedHashMap<>();
        DynamicObjectCollection findBdDataList = new DynamicObjectCollection();
        String selectFields = String.join(",", "id", "reportorg.id", "template.id", "reportperiod.id", "parenttemplate.id");
        // Batches of at most 1000 conditions keep each IN list bounded; a list of 2500 conditions
        // gives three queries (1000, 1000, 500).
        List<List<ReportUniqueCondition>> splitList = ListUtils.splitList(conditionList, 1000);
        for (List<ReportUniqueCondition> conditions : splitList) {
            Set<Object> orgIdList = new HashSet<>(16);
            Set<Object> tplIdList = new HashSet<>(16);
            Set<Object> periodIdList = new HashSet<>(16);
            conditions.forEach(item -> {
                orgIdList.add(item.getReportOrgId());
                tplIdList.add(item.getTemplateId());
                periodIdList.add(item.getReportPeriodId());
            });
            // Each dimension is filtered with its own IN list, so the query can also return
            // cross-combinations. For example, conditions (org 1, tpl 1) and (org 2, tpl 2) also
            // fetch a record with (org 1, tpl 2). The exact key lookup below drops such records.
            QFilter qFilter = new QFilter("reportorg.id", QCP.in, orgIdList).and("template.id", QCP.in, tplIdList)
                    .and("reportperiod.id", QCP.in, periodIdList);
            DynamicObjectCollection findBdDataArr = QueryServiceHelper.query("fpm_report", selectFields, qFilter.toArray());
            findBdDataList.addAll(findBdDataArr);
        }
        Map<String, List<DynamicObject>> groupDataMap = findBdDataList.stream().collect(Collectors.groupingBy(item -> {
            String key = String.join("#", item.getString("reportorg.id"), item.getString("reportperiod.id"),item.getString("template.id"));
            // A parent template id greater than 0 counts as set. A record with org 10, period 20,
            // template 30 and parent 5 is grouped under "10#20#30#5"; without a parent it is
            // grouped under "10#20#30".
            if (item.getLong("parenttemplate.id") > 0L) {
                key = String.join("#", key, item.getString("parenttemplate.id"));
            }
            return key;
        }));
        // The lookup key is org#period#template, with the parent template id appended when set,
        // so it has the same shape as the stored keys. For org 10, period 20 and template 30 with
        // no parent, the key is "10#20#30".
        for (ReportUniqueCondition reportUniqueCondition : conditionList) {
            // Org, period and template ids must be non-null, because toString is called on each of
            // them.
            String key = String.join("#", reportUniqueCondition.getReportOrgId().toString(),
                    reportUniqueCondition.getReportPeriodId().toString(),
                    reportUniqueCondition.getTemplateId().toString());
            if (reportUniqueCondition.getParentTemplateId() != null) {
                key = String.join("#", key, reportUniqueCondition.getParentTemplateId().toString());
            }
            // True when at least one stored record has exactly this key; records with several
            // matches still give true.
            result.put(reportUniqueCondition, groupDataMap.get(key) != null);
        }
        return result;
    }


    @Override
    public ReportPrepare loadReportPrepare(Long prepareId) {
        DynamicObject reportPrepare = TmcDataServiceHelper.loadSingle(prepareId, EntityMetadataCache.getDataEntityType("fpm_reportpreparation"));
        return ReportPoConverter.convertToReportPrepare(reportPrepare);
    }

    @Override
    public Report loadReport(long reportId) {
        List<Report> reports = ReportNewRepository.loadReport(Collections.singleton(reportId));
        return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : new Report();
    }

    @Override
    public Report loadReportWithAllDimension(long reportId) {
        List<Report> reports = ReportNewRepository.loadReportWithAllDimension(Collections.singleton(reportId));
        return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : new Report();
    }

    @Override
    public List<Report> loadReportWithAllDimension(Set<Long> reportIdS) {
        return ReportNewRepository.loadReportWithAllDimension(reportIdS);
    }

    /**
     * A size of 0 or 1 returns the same instance. Larger sizes return a deep copy made by a JSON
     * round trip, so changes to the copy do not reach the shared template.
     */
    private ReportTemplate templateCopyIfNeed(ReportTemplate template, int size){
        //多于一个使用方时通过序列化复制模板
        if (size <= 1){
            return template;
        }
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(template),
                ReportTemplate.class);
    }

    @Override
    public List<Report> loadReportWithAllDimensionByParam(ReportQDTO qDto) {
        FpmAssertUtil.isNotNull(qDto, "param is null");
        Set<Long> idSet = loadReportIdsByParam(qDto);
        return loadReportWithAllDimension(idSet);
    }

    @Override
    public List<Report> loadReport(Set<Long> reportIdS) {
        return ReportNewRepository.loadReport(reportIdS);
    }

    @Override
    public Map<Long, String> loadReportNumber(Set<Long> reportIdS) {
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "billno"),
                new QFilter[]{new QFilter("id", QCP.in, reportIdS)});
        Map<Long, String> result = new HashMap<>(32);
        for (DynamicObject reportDy : load) {
            result.put(reportDy.getLong("id"), reportDy.getString("billno"));
        }
        return result;
    }

    @Override
    public Map<Long, Long> loadReportSystemId(Collection<Long> reportIdS) {
        if(CollectionUtils.isEmpty(reportIdS)){
            return Maps.newHashMapWithExpectedSize(0);
        }
        // The dotted path "bodysys.id" serves both as the selected field and as the key read back
        // from each row.
        String systemIdProp = String.join(".", "bodysys", "id");
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_report",
                String.join(",", "id", systemIdProp),
                new QFilter[]{new QFilter("id", QCP.in, reportIdS)});
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(reportIdS.size());
        for (DynamicObject reportDy : load) {
            result.put(reportDy.getLong("id"), reportDy.getLong(systemIdProp));
        }
        return result;
    }

    @Override
    public List<Report> loadSimpleReport(Set<Long> reportIdS,ReportNeedPropDTO needProp) {
        return ReportNewRepository.loadSimpleReport(reportIdS,needProp);
    }

    @Override
    public List<Report> loadSimpleReport(Set<Long> reportIdS,Consumer<ReportNeedPropDTO> needProp) {
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if(Objects.nonNull(needProp)){
            needProp.accept(reportNeedPropDTO);
        }
        return loadSimpleReport(reportIdS, reportNeedPropDTO);
    }

    @Override
    public List<Report> loadSimpleReport(ReportQDTO reportQDTO,Consumer<ReportNeedPropDTO> needProp) {
        Set<Long> reportIdSet = queryReportIdSet(reportQDTO);
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if(Objects.nonNull(needProp)){
            needProp.accept(reportNeedPropDTO);
        }
        return loadSimpleReport(reportIdSet,reportNeedPropDTO);
    }

    @Override
    public Report saveReport(Report report, boolean isSplit) {
        return null;
    }

    @Override
    public Report saveReport(Report report) {
        long reportId = report.getId();
        DynamicObject reportPO;
        if (QueryServiceHelper.exists("fpm_report", reportId)) {
            reportPO = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
        } else {
            reportPO = TmcDataServiceHelper.newDynamicObject("fpm_report");
        }
        ReportPoConverter.convertToReportPo(report, reportPO);
        TmcOperateServiceHelper.execOperate("save", "fpm_report", new DynamicObject[]{reportPO}, OperateOption.create());
        return report;
    }

    @Override
    public void updateReport(List<? extends Report> reportList, boolean isSplit) {

    }

    @Override
    public void save(DynamicObject report) {
        FpmAssertUtil.isNotNull(report, "report is null");
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    @Override
    public void updateReport(List<? extends Report> reportList) {
        List<Long> idList = reportList.stream().map(Report::getId).collect(Collectors.toList());
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_report"));
        for (DynamicObject dbData : dbDataArr) {
            // Every loaded record came from an id in reportList, so findFirst always finds a match
            // here. The search is linear per record, so the cost grows with the square of the list
            // size.
            Report report = reportList.stream().filter(item -> dbData.getPkValue().equals(item.getId())).findFirst().get();
            ReportPoConverter.convertToReportPo(report, dbData);
        }
        SaveServiceHelper.save(dbDataArr);
    }


    @Override
    public void submit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("submitop", "fpm_report", new Object[]{reportId}, operateOption);
    }


    @Override
    public void audit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("audit", "fpm_report", new Object[]{reportId}, operateOption);
    }

    @Override
    public void unAudit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("unaudit", "fpm_report", new Object[]{reportId}, operateOption);
    }

    @Override
    public void unSubmit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("unsubmit", "fpm_report", new Object[]{reportId}, operateOption);
    }

    @Override
    public List<Long> saveReportWithoutData(List<Report> reportList, boolean isSplit) {
        return null;
    }

    @Override
    public List<Long> saveReportWithoutData(List<Report> reportList) {
        List<DynamicObject> saveDataList = new ArrayList<>(reportList.size());
        // saveDataList keeps the new objects in input order, while reportMap pairs each Report
        // with its object for the batch converter.
        Map<Report, DynamicObject> reportMap = new HashMap<>(reportList.size());
        for (Report report : reportList) {
            DynamicObject reportDO = TmcDataServiceHelper.newDynamicObject("fpm_report");
            saveDataList.add(reportDO);
            reportMap.put(report, reportDO);
        }
        ReportPoConverter.batchConvertToReportPo(reportMap);
        // The statuses are set after conversion, so SAVE bill status and INEFFECTIVE plan status
        // override whatever the converter wrote.
        for (DynamicObject reportDO : saveDataList) {
            reportDO.set("billstatus", BillStatusEnum.SAVE.getValue());
            reportDO.set("planstatus", ReportPlanStatusEnum.INEFFECTIVE.getValue());
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isGenTime", "1");
        OperationResult save = TmcOperateServiceHelper.execOperate("save", "fpm_report", saveDataList.toArray(new DynamicObject[0]), operateOption);
        List<Object> successPkIds = save.getSuccessPkIds();
        return successPkIds.stream().map(item -> (Long) item).collect(Collectors.toList());
    }

    @Override
    public Report queryParentReport(Long reportOrgId, Long reportPeriodId, Long templateId) {
        Long reportId = queryParentReportId(reportOrgId, reportPeriodId, templateId);
        return reportId != null ? loadReport(reportId) : null;
    }

    @Override
    public Long queryParentReportId(Long reportId) {
        DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report",
                "reportorg.id,parenttemplate.id,reportperiod.id",
                new QFilter[]{new QFilter("id", "=", reportId)});
        if (currReportObj == null) {
            return null;
        }
        return queryParentReportId(currReportObj.getLong("reportorg.id"), currReportObj.getLong("reportperiod.id"),
                currReportObj.getLong("parenttemplate.id"));
    }


    private Long queryParentReportId(Long reportOrgId, Long reportPeriodId, Long templateId) {
        QFilter qFilter = new QFilter("reportorg.id", QCP.equals, reportOrgId).and("reportperiod.id", QCP.equals, reportPeriodId)
                .and("template.id", QCP.equals, templateId);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilter.toArray(), null, -1);
        // Exactly one match is required: 0 matches or 2 or more both give null.
        return ids.size() != 1 ? null : (Long) ids.get(0);
    }

    @Override
    public List<Report> querySubReport(Long reportId) {
        Report report = loadReport(reportId);
        ReportTemplate template = report.getTemplate();
        //模板取报表引用的基础模板
        long templateId = template.getCopyId();
        List<OrgMember> companyMemberList = report.getCompanyMemberList();
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        List<Long> reportIds = queryReportIds(Collections.singletonList(templateId),
                Collections.singletonList(companyMemberList.get(0).getId()),
                Collections.singletonList(periodMemberList.get(0).getId()));
        return loadReport(new HashSet<>(reportIds));
    }

    private List<Long> queryReportIds(List<Long> templateIds, List<Long> reportOrgIds, List<Long> periodMemberIds) {
        // Each dimension is an independent IN list. With one id per list, this finds the child
        // reports whose parent template, period and org all equal the given values.
        QFilter qFilter = new QFilter("parenttemplate.id", QCP.in, templateIds).and("reportperiod", QCP.in, periodMemberIds)
                .and("reportorg", QCP.in, reportOrgIds);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilter.toArray(), null, -1);
        return ids.stream().map(item -> (Long) item).collect(Collectors.toList());
    }

    @Override
    public List<Long> querySubReportId(Long reportId) {
        DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report",
                "reportorg.id,templatebak.templateid,reportperiod.id",
                new QFilter[]{new QFilter("id", "=", reportId)});
        return queryReportIds(Collections.singletonList(currReportObj.getLong("templatebak.templateid")),
                Collections.singletonList(currReportObj.getLong("reportorg.id")),
                Collections.singletonList(currReportObj.getLong("reportperiod.id")));
    }

    @Override
    public List<Long> querySubReportId(List<Long> reportIds) {
        if (EmptyUtil.isEmpty(reportIds)) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",
                "reportorg.id,templatebak.templateid,reportperiod.id",
                new QFilter[]{new QFilter("id", "in", reportIds)});
        List<Long> parentTemplateIds = new ArrayList<>(reportDyColl.size());
        List<Long> reportPeriodIds = new ArrayList<>(reportDyColl.size());
        List<Long> reportOrgIds = new ArrayList<>(reportDyColl.size());
        reportDyColl.forEach(dy -> {
            parentTemplateIds.add(dy.getLong("templatebak.templateid"));
            reportPeriodIds.add(dy.getLong(String.join(".", "reportperiod", "id")));
            reportOrgIds.add(dy.getLong(String.join(".", "reportorg", "id")));
        });
        return queryReportIds(parentTemplateIds, reportOrgIds, reportPeriodIds);
    }


    @Override
    public void updateBaseInfo(List<ReportUpdateDTO> updateDTOList) {
        List<String> queryPropList = new ArrayList<>(16);
        queryPropList.add("id");
        if (CollectionUtils.isEmpty(updateDTOList)) {
            return;
        }
        queryPropList.add("changestatus");
        Map<Long, ReportUpdateDTO> updateDTOMap = updateDTOList.stream()
                .collect(Collectors.toMap(ReportUpdateDTO::getId, Function.identity(), (a, b) -> a));
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load("fpm_report", String.join(",", queryPropList),
                new QFilter[]{new QFilter("id", QCP.in, updateDTOMap.keySet())});
        for (DynamicObject dbData : dbDataArr) {
            ReportUpdateDTO updateDTO = updateDTOMap.get(dbData.getLong("id"));
            if (updateDTO.getChangeStatus() != null) {
                // Maps by enum constant name, so the DTO's change status name must also exist in
                // ReportPlanChangeStatusEnum, or valueOf throws IllegalArgumentException.
                dbData.set("changestatus", ReportPlanChangeStatusEnum.valueOf(updateDTO.getChangeStatus().name()).getValue());
            }
        }
        TmcDataServiceHelper.save(dbDataArr);
    }

    @Override
    public List<Report> loadReport(ReportQDTO qDto) {
        Set<Long> idSet = loadReportIdsByParam(qDto);
        return loadReport(idSet);
    }

    @Override
    public List<Report> loadReport(Long reportOrgId, Long reportPeriodId, Consumer<ReportQDTO> consumer) {
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(reportOrgId);
        reportQDTO.setReportPeriodId(reportPeriodId);
        if (Objects.nonNull(consumer)) {
            consumer.accept(reportQDTO);
        }
        return loadReport(reportQDTO);
    }

    @Override
    public Report loadReport(Long systemId, Long templateId, Long reportPeriodId, Long reportOrgId) {
        QFilter qFilter = new QFilter("bodysys", QCP.equals, systemId).and("templatebak", QCP.equals, templateId)
                .and("reportperiod", QCP.equals, reportPeriodId).and("reportorg", QCP.equals, reportOrgId);
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "id", qFilter.toArray());
        return report != null ? loadReport(report.getLong("id")) : null;
    }

    @Override
    public void deleteAuxDataList(Report report) {
        DynamicObject reportDO = TmcDataServiceHelper.loadSingle(report.getId(), "fpm_report");
        DynamicObjectCollection auxEntrys = reportDO.getDynamicObjectCollection("auxentry");
        List<DynamicObject> execDeviationAnalysisList = auxEntrys.stream()
                .filter(d->d.getDynamicObject("aux_bdtype") != null
                        && ITypeEnum.getByNumber(d.getDynamicObject("aux_bdtype").getString("usetype"), AuxiliaryFieldsUseType.class) ==
                        AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS).collect(Collectors.toList());
        auxEntrys.removeAll(execDeviationAnalysisList);
        SaveServiceHelper.save(new DynamicObject[]{reportDO});
    }

    @Override
    public Map<Long, Set<Long>> getExistsReportId(Consumer<ReportQDTO> consumer) {
        if (Objects.isNull(consumer)) {
            return Collections.emptyMap();
        }
        ReportQDTO qDto = new ReportQDTO();
        consumer.accept(qDto);

        List<QFilter> qFilterList = new ArrayList<>(16);
        if (qDto.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", QCP.equals, qDto.getBodySysId()));
        }
        if (qDto.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", QCP.equals, qDto.getReportPeriodId()));
        }
        // Single-value and list conditions on the same field are both added and ANDed. Period 5
        // together with the list [5, 6] still only matches period 5.
        if (!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())) {
            qFilterList.add(new QFilter("reportperiod", QCP.in, qDto.getReportPeriodIdList()));
        }
        if (qDto.getReportOrgId() != null) {
            qFilterList.add(new QFilter("reportorg", QCP.equals, qDto.getReportOrgId()));
        }
        if (EmptyUtil.isNoEmpty(qDto.getReportOrgIdList())) {
            qFilterList.add(new QFilter("reportorg", QCP.in, qDto.getReportOrgIdList()));
        }
        if (qDto.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", QCP.equals, qDto.getReportPlanType().getNumber()));
        }
        if (qDto.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", QCP.equals, qDto.getReportStatus().getVal()));
        }
        if (qDto.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", QCP.equals, qDto.getProcessStatus().getValue()));
        }
        if (Objects.nonNull(qDto.isMainTable())) {
            qFilterList.add(new QFilter(String.join(".", "template", "ismaintable"), QCP.equals, qDto.isMainTable()));
        }
        String reportOrgId = String.join(".", "reportorg", "id");
        String selectFields = String.join(",", "id", reportOrgId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_report",
                selectFields, qFilterList.toArray(new QFilter[0]));
        return dynamicObjectCollection
                .stream()
                .collect(Collectors.groupingBy(
                        dy -> dy.getLong(reportOrgId),
                        Collectors.mapping(dy -> dy.getLong("id"), Collectors.toSet())
                ));
    }

    @Override
    public Map<Long, List<Long>> getSourceId2ReportDataIdMap(Long reportId, Collection<Long> sourceIds) {
        String sourceIdList = sourceIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        String sql = String.format("select fmaindimdataid,fsourcedocid from t_fpm_rowdataid_save where fid = %d and fsourcedocid in (%s)",
                reportId, sourceIdList);
        DataSet dataSet = DB.queryDataSet("getSourceId2ReportDataIdMap", DBRouteConst.TMC, sql, new Object[0]);
        try {
            Map<Long, List<Long>> sourceIdToDataIdMap = new HashMap<>(8);
            for (Row row : dataSet) {
                Long sourceId = row.getLong("fsourcedocid");
                List<Long> list = sourceIdToDataIdMap.computeIfAbsent(sourceId, d -> new ArrayList<>(8));
                list.add(row.getLong("fmaindimdataid"));
            }
            return sourceIdToDataIdMap;
        }finally {
            DataSetUtil.closeDataSet(dataSet);
        }
    }

    @Override
    public Map<Long, List<Long>> getReportDataId2SourceIdMapByReportId(Long reportId) {
        //查找报表数据id及对应的源头数据id
        QFilter qFilter = new QFilter("id", "=", reportId);
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "sourceidentry.rdi_reportdataid","sourceidentry.sourcedocid"),
                qFilter.toArray());
        if (EmptyUtil.isEmpty(load)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Set<Long> sourceIds = load.stream().map(dy -> dy.getLong("sourceidentry.sourcedocid")).collect(Collectors.toSet());
        // The main-entry check is not limited to this report: any fpm_report whose maindimentry id
        // is in the source set and has the main-table flag "1" counts.
        QFilter mainFilter = new QFilter("maindimentry.id", QCP.in, sourceIds);
        mainFilter.and(new QFilter("maindimentry.maintable", QCP.equals, "1"));

        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_report", "maindimentry.id", mainFilter.toArray());
        if (EmptyUtil.isEmpty(queryResult)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Set<Long> mainDataIdSet = queryResult.stream().map(i -> i.getLong("maindimentry.id")).collect(Collectors.toSet());

        // Groups source ids by report data id. Rows (data 1, src 7) and (data 1, src 8), with only
        // 7 in mainDataIdSet, end up as {1: [7]}.
        Map<Long, List<Long>> allMap = load.stream().collect(Collectors.groupingBy(
                dy -> dy.getLong("sourceidentry.rdi_reportdataid"),
                Collectors.mapping(dy -> {
                    return dy.getLong("sourceidentry.sourcedocid");
                }, Collectors.toList())));
        Map<Long, List<Long>> resMap = new HashMap<>(allMap.size());
        allMap.forEach((k,v)->{
            List<Long> filterIds = v.stream().filter(mainDataIdSet::contains).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(filterIds)) {
                return;
            }
            resMap.put(k,filterIds);
        });
        return resMap;
    }


    private Set<Long> queryReportIdSet(ReportQDTO reportQDTO) {
        // Applies the same optional filters as loadReportIdsByParam except the main-table flag. A
        // DTO with no fields set matches every report.
        List<QFilter> qFilterList = new ArrayList<>(10);
        if (reportQDTO.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", QCP.equals, reportQDTO.getBodySysId()));
        }
        if (reportQDTO.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", QCP.equals, reportQDTO.getReportPeriodId()));
        }
        if (!CollectionUtils.isEmpty(reportQDTO.getReportPeriodIdList())) {
            qFilterList.add(new QFilter("reportperiod", QCP.in, reportQDTO.getReportPeriodIdList()));
        }
        if (reportQDTO.getReportOrgId() != null) {
            qFilterList.add(new QFilter("reportorg", QCP.equals, reportQDTO.getReportOrgId()));
        }
        if (reportQDTO.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", QCP.equals, reportQDTO.getReportPlanType().getNumber()));
        }
        if (reportQDTO.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", QCP.equals, reportQDTO.getReportStatus().getVal()));
        }
        if (reportQDTO.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", QCP.equals, reportQDTO.getProcessStatus().getValue()));
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilterList.toArray(new QFilter[0]), null, -1);
        return ids.stream().map(item -> (Long) item).collect(Collectors.toSet());
    }

    @Override
    public Set<Long> loadReportIdsByParam(ReportQDTO qDto) {
        List<QFilter> qFilterList = new ArrayList<>(16);
        if (qDto.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", QCP.equals, qDto.getBodySysId()));
        }
        if (qDto.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", QCP.equals, qDto.getReportPeriodId()));
        }
        if (!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())) {
            qFilterList.add(new QFilter("reportperiod", QCP.in, qDto.getReportPeriodIdList()));
        }
        if (qDto.getReportOrgId() != null) {
            qFilterList.add(new QFilter("reportorg", QCP.equals, qDto.getReportOrgId()));
        }
        if (qDto.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", QCP.equals, qDto.getReportPlanType().getNumber()));
        }
        if (qDto.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", QCP.equals, qDto.getReportStatus().getVal()));
        }
        if (qDto.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", QCP.equals, qDto.getProcessStatus().getValue()));
        }
        if (qDto.isMainTable() != null) {
            qFilterList.add(new QFilter(String.join(".", "template", "ismaintable"), QCP.equals, qDto.isMainTable()));
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilterList.toArray(new QFilter[0]), null, -1);
        return ids.stream().map(item -> (Long) item).collect(Collectors.toSet());
    }

    @Override
    public List<VerifyReport> getReportForVerifyRule(Collection<Long> reportIds) {
        String selectFields = "id,billno,bodysys.id,template.id,reportorg.id,reportperiod.id,initflag";
        QFilter qFilter = new QFilter("id",QCP.in, reportIds);
        DynamicObjectCollection reportObjs = QueryServiceHelper.query("fpm_report", selectFields, qFilter.toArray());
        return ConverterUtils.convertList(VerifyReport.class, reportObjs);
    }

    @Override
    public Map<Long, Report> getReportForControl(Collection<Long> reportIds) {
        String selectFields = "id,billno,bodysys.id,templatebak.id,exratetable,exchangeratedate,auditor,informant.id";
        DynamicObjectCollection reportColls = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{new QFilter("id",QCP.in, reportIds)});
        List<Report> reports = new ArrayList<>(reportColls.size());
        List<Long> templateIdList = reportColls.stream().map(d -> d.getLong("templatebak.id")).collect(Collectors.toList());
        Map<Long, ReportTemplate> templateMap = templateRep.loadTemplateBakMap(templateIdList);
        for (DynamicObject reportColl : reportColls) {
            Report report = new Report();
            report.setId(reportColl.getLong("id"));
            report.setSystemId(reportColl.getLong("bodysys.id"));
            report.setNumber(reportColl.getString("billno"));
            report.setTemplate(templateMap.get(reportColl.getLong("templatebak.id")));
            report.setExchangeRateTableId(reportColl.getLong("exratetable"));
            report.setExchangeRateDate(reportColl.getDate("exchangeratedate"));
            report.setAuditErId(reportColl.getLong("auditor"));
            report.setInformantErId(reportColl.getLong("informant.id"));
            reports.add(report);
        }
        return reports.stream().collect(Collectors.toMap(Report::getId, d -> d));
    }

    @Override
    public Map<Long, DynamicObject> queryReportByIds(Collection<Long> reportIds, String selectProps) {
        if (Arrays.stream(selectProps.split(",")).noneMatch(s -> s.equals("id"))){
            selectProps = "id," + selectProps;
        }
        // selectProps should yield one row per report, because toMap throws IllegalStateException
        // on duplicate ids, for example when entry-level fields are selected.
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", selectProps, new QFilter("id", QCP.in, reportIds).toArray());
        return reports.stream().collect(Collectors.toMap(c -> c.getLong("id"), c -> c));
    }
}
