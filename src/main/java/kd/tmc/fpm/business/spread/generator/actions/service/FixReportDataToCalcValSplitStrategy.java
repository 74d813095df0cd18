/*
 * Converts a report's data list into the cells of a report calculation model. transfer indexes
 * auxiliary (remark) data by dimension through QueryIndexInfoMapGenerator and builds a dimension
 * index tree from the report and system. It mounts the non-auxiliary data on that tree, then walks
 * every calculation value in the model. Data cells take their amount from the matching tree node
 * and are attached back to it. Remark cells take their text from the auxiliary index through
 * findAuxiliaryValue, which picks the record by reporting period. The auxiliary field map built in
 * the constructor decides which period a remark cell is matched against.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections.CollectionUtils;

/**
 * 金额类报表数据转换scheme
 */
public class FixReportDataToCalcValSplitStrategy implements IReportDataToCalcValStrategy  {



    /**
     * Plan system whose auxiliary fields and dimensions drive both the remark index and the index
     * tree.
     */
    private FundPlanSystem system;

    /**
     * Auxiliary fields of the system keyed by id; findAuxiliaryValue reads the use type from here
     * to choose the period filter.
     */
    private Map<Long, AuxiliaryField> auxiliaryFieldMap;

   public FixReportDataToCalcValSplitStrategy(FundPlanSystem system){
       this.system=system;

       // When two fields share an id, the merge function keeps the first one met, so duplicates do
       // not make toMap throw.
       this.auxiliaryFieldMap = system.getAuxiliaryFieldList().stream().collect(Collectors.toMap(AuxiliaryField::getId, v -> v, (k1, k2) -> k1));
   }

    /**
     * 报表数据 转换为 报表运算模型中
     *
     */
    @Override
    public void transfer(ReportDataSource report, ReportCalcModel reportCalcModel) {
        // The span is opened in try-with-resources, so it is closed even when a step below throws.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(FixReportDataToCalcValSplitStrategy.class.getSimpleName())) {

            span.addTag("generate index");

            // Every report data row is wrapped under a fresh random UUID key, so rows with
            // identical dimensions still get distinct keys in the index and data maps.
            List<WarpBean<String, ReportData>> warpBeanList = report.getReportDataList().stream().map(item -> {
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(item);
                return new WarpBean<>(UUID.randomUUID().toString(), dimensionInfoBean, item);
            }).collect(Collectors.toList());

            // The returned index maps dimension info to lists of UUID keys, and the data map
            // resolves those keys back to ReportData; findAuxiliaryValue uses the two together.
            QueryIndexInfo<String, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList, system, ReportData::isAuxiliaryInfo);
            ReportDataIndexQueryMap<String> remarkIndexQueryMap = queryIndexInfo.getIndexQueryMap();
            Map<String, ReportData> remarkDataMap = queryIndexInfo.getDataMap();

            span.addTag("generate indexTree");
            IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(report, system);
            DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
            DimensionIndexTree indexTree = generator.build();

            // 将报表数据挂载到树上
            List<ReportData> mountReportDataList = report.getReportDataList().stream().filter(o -> !o.isAuxiliaryInfo()).collect(Collectors.toList());
            // Only non-auxiliary rows are mounted on the tree; auxiliary rows are reached only
            // through the remark index built above.
            ReportHelper.mountReportData(indexTree, mountReportDataList);
            // The tree is stored on the model before the loop, and the loop then hangs data-cell
            // values onto its nodes, so the model's tree ends up holding both.
            reportCalcModel.setIndexTree(indexTree);
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();

            // 初始化各类型单元格
            span.addTag("init data cell");
            // Summary cells are skipped, data cells are read from the tree, and remark cells are
            // read from the auxiliary index; any other cell is left untouched.
            for (ReportCalcVal reportCalcVal : dataValList) {
                if (reportCalcVal.isSummary()) {
                    continue;
                }
                if (reportCalcVal.isDataCell()) {
                    DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
                    // A data cell whose dimensions have no tree node keeps its current state: no
                    // value, no default value type, and it is not attached to the tree.
                    TreeNode treeNode = indexTree.find(dimensionInfoBean);
                    if (treeNode == null) {
                        continue;
                    }
                    // A node's data list may also hold calculation values added by addData, so
                    // only ReportData entries are kept, and the first one is used.
                    List<ReportData> currReportDataList = treeNode.getDataList() == null ? Collections.emptyList() : treeNode.getDataList().stream().filter(o -> o instanceof ReportData).map(o -> (ReportData) o).collect(Collectors.toList());
                    ReportData reportData = CollectionUtils.isEmpty(currReportDataList) ? null : currReportDataList.get(0);

                    if (reportData != null) {
                        BigDecimal amtVal = reportData.getBigDecimalValue();

                        // The amount may be null; the display value then becomes an empty string
                        // rather than "null".
                        reportCalcVal.setValue(amtVal);
                        //周期汇总报表的数据id设置为来源id列表
                        if (report instanceof SumPlanReport) {
                            // For a SumPlanReport the cell's data id is the data's source id list,
                            // for other sources the data's own id; the source id list is copied in
                            // both cases.
                            reportCalcVal.setDataId(reportData.getSourceIdList());
                        } else {
                            reportCalcVal.setDataId(reportData.getId());
                        }
                        reportCalcVal.setSourceIdList(reportData.getSourceIdList());

                        reportCalcVal.setDisplayVal(amtVal == null ? "" : amtVal.toString());
                        //非初始化且非调整单报表时，回写报表数据的单元格坐标
                        if ((!(report instanceof Report) || !((Report) report).getInitFlag()) && !(report instanceof PlanChangeReport)) {
                            reportData.setCol(reportCalcVal.getCol());
                            reportData.setRow(reportCalcVal.getRow());
                        }
                    }
                    // AMOUNT is only a default; a value type already present on the cell is kept
                    // as is.
                    if (reportCalcVal.getValueType() == null) {
                        ReportValueType reportValueType = new ReportValueType();
                        reportValueType.setReportCellType(ReportCellType.AMOUNT);
                        reportCalcVal.setValueType(reportValueType);
                    }
                    reportCalcVal.setDataCell(true);

                    // 将单元格运算值挂载到树节点上
                    treeNode.addData(reportCalcVal);
                    continue;
                }
                if (reportCalcVal.isRemarkCell()) {

                    // Remark cells are resolved by cell coordinates against the auxiliary index;
                    // if no record matches, the cell is left unchanged.
                    ReportData reportData = findAuxiliaryValue(reportCalcModel, reportCalcVal,  remarkIndexQueryMap, remarkDataMap, report);
                    if (reportData != null) {
                        // The cell's dimension id doubles as the auxiliary field id used to read
                        // the remark text.
                        String remark = reportData.getAuxiliaryVal(reportCalcVal.getDimensionId());
                        reportCalcVal.setDisplayVal(remark);
                        reportCalcVal.setValue(remark);
                        // Unlike data cells, remark write-back has no PlanChangeReport exclusion;
                        // only an initialised Report is excluded.
                        if (!(report instanceof Report) || !((Report) report).getInitFlag()) {
                            reportData.setCol(reportCalcVal.getCol());
                            reportData.setRow(reportCalcVal.getRow());
                        }
                        //设置数据id
                        reportCalcVal.setDataId(reportData.getId());
                        ReportValueType valueType = reportCalcVal.getValueType();
                        // An existing value type object is reused and only its cell type is
                        // switched to TEXT.
                        valueType = valueType == null ? new ReportValueType() : valueType;
                        valueType.setReportCellType(ReportCellType.TEXT);
                        reportCalcVal.setValueType(valueType);
                    }
                }
            }

        }
    }

    /**
     * Looks up the auxiliary rows indexed under the cell's dimensions and returns the first one
     * whose reporting period matches; it returns null when nothing is indexed or no row matches.
     */
    private ReportData findAuxiliaryValue(ReportCalcModel reportCalcModel, ReportCalcVal reportCalcVal, ReportDataIndexQueryMap<String>remarkIndexQueryMap, Map<String, ReportData> remarkDataMap, ReportDataSource report) {
        DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        List<String> list = remarkIndexQueryMap.findList(dimensionInfoBean);
        if (EmptyUtil.isEmpty(list)) {
            return null;
        }
        // Keys come from the same index build as remarkDataMap, so each key resolves to the
        // ReportData it was wrapped with.
        List<ReportData> reportDataList = list.stream().map(remarkDataMap::get).collect(Collectors.toList());

        ReportData reportData = null;
        //按期间筛选对应的数据
        Long dimensionId = reportCalcVal.getDimensionId();
        AuxiliaryField auxiliaryField = auxiliaryFieldMap.get(dimensionId);
        // Requires the source to have at least one period member; the first one is the default
        // period to match.
        PeriodMember periodMember = report.getPeriodMemberList().get(0);

        Predicate<ReportData> predicate;
        // For an execution-deviation-analysis field the source must be a Report, because it is
        // cast to read the reference period. When that period is set it replaces the first period
        // member; otherwise the first period member is used.
        if(auxiliaryField != null && auxiliaryField.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS) {
            //执行偏差分析优先取参照期间
            PeriodMember referencePeriodMember = ((Report)report).getReferencePeriodMember();
            if (referencePeriodMember == null) {
                predicate = r -> r.getReportPeriodId().equals(periodMember.getId());
            } else {
                predicate = r -> r.getReportPeriodId().equals(referencePeriodMember.getId());
            }
        }
        else {
            predicate = r -> r.getReportPeriodId().equals(periodMember.getId());
        }

        // Rows keep index order, so among several rows of the same period the first indexed one
        // wins.
        Optional<ReportData> find = reportDataList.stream().filter(predicate).findFirst();
        if (find.isPresent()){
            reportData = find.get();
        }
        return reportData;
    }




}
