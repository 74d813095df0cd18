/*
 * Fills the cells of each report calculation model with values taken from the stored report data.
 * execute first builds a dimension index over the non-auxiliary report data and a row-to-data map,
 * then walks every non-summary cell of each model. Dimension cells read the member, detail value
 * or account flow of their row's data through a callback chosen by the column's dimension. Data
 * cells look up the data matching their dimension coordinates in the same row and take its amount.
 * The constructor's member and dimension maps and the index built by generateIndex are shared by
 * every step, so generateIndex must run before any cell is set, which execute ensures.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.provider.ReportDataBaseDataProvider;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.FlowEnum;

import org.apache.commons.lang.math.NumberUtils;

/**
 * @Description 报表公式执行中的行值写入动作
 */
public class ReportDataProcessDetailAction implements IReportDataProcessAction {

    private ReportDataSource report;
    private FundPlanSystem system;

    /**
     * Null until generateIndex runs and rebuilt on every execute call; setDataCellValueIfNeed
     * reads it.
     */
    private QueryIndexInfo<String, ReportData> queryIndexInfo;

    /**
     * Row number to report data, built from all rows including auxiliary ones; when two entries
     * share a row, the first in list order is kept.
     */
    private Map<Integer, ReportData> rowReportDataMap;
    /**
     * Member id to member across every main dimension; null member lists and null members are
     * skipped, and the first member wins on a duplicate id.
     */
    private Map<Object, DimMember> allMemberMap;
    /**基础资料提供器*/
    private ReportDataBaseDataProvider reportDataBaseDataProvider;
    /**
     * 维度ID->维度的映射
     */
    private Map<Long, Dimension> dimensionMap;

    /**
     * dimensionMap covers every dimension of the system, while allMemberMap covers only the main
     * dimensions, so members of other dimensions never get a display name here.
     */
    public ReportDataProcessDetailAction(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.system = system;
        this.allMemberMap = system.getMainDimList().stream().map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull).flatMap(Collection::stream).filter(Objects::nonNull)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        reportDataBaseDataProvider = new ReportDataBaseDataProvider(report.getReportDataList());
        dimensionMap = system.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
    }

    private void generateIndex() {
        List<ReportData> reportDataList = report.getReportDataList();
        // Each non-auxiliary row is wrapped under a random key with its parallel dimension-id and
        // member lists, so only these rows can be found through queryIndexInfo.
        List<WarpBean<String, ReportData>> warpBeanList = reportDataList.stream().filter(rd -> !rd.isAuxiliaryInfo()).map(reportData -> {
            List<Long> dimensionIdList = reportData.getDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
            WarpBean<String, ReportData> warpBean = new WarpBean<>(UUID.randomUUID().toString(),
                    DimensionInfoBean.of(dimensionIdList, reportData.getDimValList()),
                    reportData);
            return warpBean;
        }).collect(Collectors.toList());
        this.queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList, system, rd -> true);
        rowReportDataMap = reportDataList.stream().collect(Collectors.toMap(ReportData::getRow, Function.identity(), (a, b) -> a));
    }

    @Override
    public void execute(ReportModel reportModel) {
        generateIndex();
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcValTreeNode> leafList = reportCalcModel.getColTree().getLeafList();
            // The column leaf values serve as dimension ids in getDimMemValueCallBack;
            // Collectors.toMap without a merge function throws if two kept leaves share a column
            // or a value is null.
            Map<Integer, Object> colDimMap = leafList.stream().filter(node -> !node.isSummary()) //过滤合计
                    .filter(node -> !node.isRemark()) //过滤备注列
                    .collect(Collectors.toMap(ReportCalcValTreeNode::getCol, ReportCalcValTreeNode::getValue));
            //按是否数据单元调整处理顺序
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Dimension cells are placed ahead of data cells; the sort is stable, so the original
            // order is kept within each group.
            dataValList.sort((o1, o2) -> Boolean.compare(o1.isDataCell(), o2.isDataCell()));
            for (ReportCalcVal reportCalcVal : dataValList) {
                if (reportCalcVal.isSummary()) {
                    continue; //不计算合计
                }
                int col = reportCalcVal.getCol(); //固定列
                int row = reportCalcVal.getRow();//可变行

                // Both setters run for every cell, but each returns at once for the other kind of
                // cell, so exactly one of them acts.
                setDimCellValueIfNeed(reportCalcVal, colDimMap);
                DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
                setDataCellValueIfNeed(reportCalcVal, dimensionInfo);
            }
        }
    }

    private void setDataCellValueIfNeed(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        if (!reportCalcVal.isDataCell()) {
            return;
        }
        // filterEmpty removes entries from the lists of the bean it is given, so it works on the
        // copy() result rather than on dimensionInfo itself.
        DimensionInfoBean copy = dimensionInfo.copy();
        this.filterEmpty(copy);
        List<ReportData> list = queryIndexInfo.findList(copy);
        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        // Index hits are narrowed to the cell's own row; no hit leaves the cell unchanged, and
        // more than one aborts the whole execute.
        List<ReportData> reportDataList = list.stream().filter(rd -> rd.getRow() == reportCalcVal.getRow()).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        if (reportDataList.size() > 1) {
            throw new KDBizException("duplicate data exists！");
        }
        ReportData reportData = reportDataList.get(0);
        BigDecimal amtVal = reportData.getBigDecimalValue();
        // For example, an empty value with a plan amount of 100 gives value 100 and display "100";
        // if both are null the display is "".
        if (EmptyUtil.isEmpty(amtVal)) {
            //金额为空时使用计划金额
            amtVal = reportData.getPlanAmt();
        }
        reportCalcVal.setValue(amtVal); //更新值
        reportCalcVal.setDataId(reportData.getId());  //更新相依id
        reportCalcVal.setDisplayVal(amtVal == null ? "" : amtVal.toString());
    }

    /**
     * 去除为空的条件
     */
    private void filterEmpty(DimensionInfoBean dimensionInfo) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        // Walks from the end so that removing index i does not shift positions still to be
        // visited. The two lists must be parallel and modifiable; with dimensions [main A, detail
        // D, main B] and members [1, x, null], only A with member 1 remains.
        for (int i = dimensionIdList.size() - 1; i >= 0; i--) {
            Long dimensionId = dimensionIdList.get(i);
            Dimension dimension = dimensionMap.get(dimensionId);
            //先移除明细维度及未知维度的条件
            if (!Objects.isNull(dimension)
                    && dimension.getDimType() != DimensionType.DETAILDIM) {
                Object memberId = memberIdList.get(i);
                if (EmptyUtil.isEmpty(memberId)) { //再移除成员为空的条件
                    memberIdList.remove(i);
                    dimensionIdList.remove(i);
                }
            } else {
                memberIdList.remove(i);
                dimensionIdList.remove(i);
            }
        }
    }

    private void setDimCellValueIfNeed(ReportCalcVal reportCalcVal, Map<Integer, Object> colDimMap) {
        if (reportCalcVal.isDataCell()) {
            return;
        }
        // The callback is built before the row is checked, so its column lookup happens even when
        // the row has no data.
        Consumer<ReportData> dimMemValueCallBack = getDimMemValueCallBack(reportCalcVal, colDimMap);
        //维度单元格替换成基础数据
        ReportData reportData = rowReportDataMap.get(reportCalcVal.getRow());
        // Uses the first data entry registered for the row, whether or not it is auxiliary.
        if (EmptyUtil.isEmpty(reportData)) {
            return;
        }
        dimMemValueCallBack.accept(reportData);

    }

    /**
     * 1、方向科目列：根据科目成员的流向写入展示值
     * 2、明细维度列：按单元格类型解析展示值
     * 3、其他维度列：写入成员及成员名称
     */
    private Consumer<ReportData> getDimMemValueCallBack(ReportCalcVal reportCalcVal, Map<Integer, Object> colDimMap) {
        // Null for summary and remark columns or columns outside the map; the callback then leaves
        // the cell unchanged.
        Object dimensionId = colDimMap.get(reportCalcVal.getCol());

        return reportData -> {
            if (EmptyUtil.isEmpty(dimensionId)) {
                return;
            }
            //方向科目列特殊处理
            if (dimensionMap.get(dimensionId).getDimType() == DimensionType.ACCOUNTTYPE
                    && reportCalcVal.isVirtualCell()) {
                setSubjectFlowColValIfNeed(reportCalcVal, reportData);
                return;
            }
            List<TemplateDim> dimList = reportData.getDimList();
            Optional<TemplateDim> first = dimList.stream()
                    .filter(td -> Objects.equals(td.getDimensionId(), dimensionId)).findFirst();
            if (!first.isPresent()) {
                return;
            }
            TemplateDim templateDim = first.get();
            //set value
            int index = dimList.indexOf(templateDim);
            List<Object> dimValList = reportData.getDimValList();
            Object memberId = dimValList.get(index);

            if (templateDim.isDetailDim()) {
                setDetailDimInfoIfNeed(reportCalcVal, reportData, templateDim, memberId);
                return;
            }
            //设置值，并以成员名称作为展示值
            DimMember dimMember = allMemberMap.get(memberId);
            reportCalcVal.setValue(memberId);
            if (EmptyUtil.isNoEmpty(dimMember)) {
                reportCalcVal.setDisplayVal(dimMember.getName());
            }
        };
    }

    /**
     * 处理明细维度单元格，结算对象名称需结合结算对象类型解析
     */
    private void setDetailDimInfoIfNeed(ReportCalcVal reportCalcVal, ReportData reportData, TemplateDim templateDim, Object memberId) {
        //处理明细维度单元格
        if (!templateDim.isDetailDim()) {
            return;
        }
        //找到结算对象类型
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        ReportValueType valueType = reportCalcVal.getValueType();
        if (templateDim.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
            //结算对象名称
            Optional<TemplateDim> counterpartyTypeDim = dimList.stream().filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType())
                    .findFirst();
            if (!counterpartyTypeDim.isPresent()) {
                return;
            }

            TemplateDim counterpartyType = counterpartyTypeDim.get();
            int typeDimIndex = dimList.indexOf(counterpartyType);
            Object counterpartyTypeValue = dimValList.get(typeDimIndex);
            valueType.setValue(counterpartyTypeValue);
        }
        this.setValueByCellType(reportCalcVal, memberId);
        //展示值为“0”时置空
        if ("0".equalsIgnoreCase(reportCalcVal.getDisplayVal())) {
            reportCalcVal.setDisplayVal("");
        }
    }

    /**
     * 根据不同类型单元根类型，解析展示值（部分包含VALUE）的处理
     */
    private void setValueByCellType(ReportCalcVal reportCalcVal, Object memberId) {
        // A null member leaves both value and display unchanged for every cell type.
        ReportValueType valueType = reportCalcVal.getValueType();
        ReportCellType reportCellType = valueType.getReportCellType();
        if (Objects.isNull(memberId)) {
            return;
        }
        switch (reportCellType) {
            case MUTI_BASE_DATA:
                // The value type holds a map from display text to stored value; the first entry
                // whose value equals the member supplies the display, and with no match the
                // display is unchanged.
                Map<String, Object> value = (Map<String, Object>) valueType.getValue();
                for (Map.Entry<String, Object> next : value.entrySet()) {
                    if (next.getValue().equals(memberId)) {
                        reportCalcVal.setDisplayVal(next.getKey());
                        break;
                    }
                }
                break;
            case BASE_DATA:
                //单值基础数据，设置名称
                if (Objects.isNull(valueType.getValue())) {
                    return;
                }
                // The value type's value is taken as the entity name; the provider resolves the
                // member against it, and the record's "name" field becomes the display.
                String entityName = valueType.getValue().toString();
                DynamicObject baseData = reportDataBaseDataProvider.getBaseData(entityName, memberId);
                if (Objects.isNull(baseData)) {
                    return;
                }
                reportCalcVal.setDisplayVal(baseData.getString("name"));
                break;
            case DATE:
                if (!(memberId instanceof Date)) {
                    return;
                }
                // The display is the epoch milliseconds as plain digits, not a formatted date.
                String dateStr = String.format("%s", (((Date) memberId).getTime()));
                reportCalcVal.setDisplayVal(dateStr);
                break;
            case AMOUNT:
                // For example, "12.50" becomes 12.50 in both value and display, while "abc"
                // becomes zero.
                String memStr = memberId.toString();
                //如果是数字，设置为数字类型
                BigDecimal amount = BigDecimal.ZERO;
                if (NumberUtils.isNumber(memStr)) {
                    amount = new BigDecimal(memStr);
                }
                reportCalcVal.setDisplayVal(amount.toString());
                reportCalcVal.setValue(amount);
                break;
            default:
                // Any other cell type shows the member's own text and keeps its value.
                reportCalcVal.setDisplayVal(memberId.toString());
                break;
        }
    }

    /**
     * 设置方向科目列的值
     */
    private void setSubjectFlowColValIfNeed(ReportCalcVal reportCalcVal, ReportData reportData) {
        // The row's subject-type dimension gives the account member. Its flow type supplies the
        // value through getVirtualId and the display through the FlowEnum name whose value equals
        // the flow type number, or "" when none matches. No subject dimension or no known member
        // leaves the cell unchanged.
        if (!reportCalcVal.isVirtualCell()) {
            return;
        }
        List<TemplateDim> dimList = reportData.getDimList();
        OptionalInt subjectTplDimIdx = IntStream.range(0, dimList.size())
                .filter(idx -> dimList.get(idx).getDimType() == DimensionType.SUBJECTS).findAny();
        if (!subjectTplDimIdx.isPresent()) {
            return;
        }
        List<Object> dimValList = reportData.getDimValList();
        Object subjectMemberId = dimValList.get(subjectTplDimIdx.getAsInt());
        // A member under this id that is not an AccountMember makes the cast throw
        // ClassCastException.
        AccountMember subjectMember = (AccountMember) allMemberMap.get(subjectMemberId);
        if (EmptyUtil.isNoEmpty(subjectMember)) {
            String flowType = subjectMember.getFlowType().getNumber();
            Optional<String> displayValOpt = Arrays.stream(FlowEnum.values())
                    .filter(flowEnum -> java.util.Objects.equals(flowEnum.getValue(), flowType)).map(FlowEnum::getName)
                    .findAny();
            reportCalcVal.setValue(subjectMember.getFlowType().getVirtualId());
            reportCalcVal.setDisplayVal(displayValOpt.orElse(""));
        }

    }
}
