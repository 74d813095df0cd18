/*
 * Puts a two-row summary of the position-analysis query above every form of a report model, then
 * moves everything already on the form down three rows. Row 0 holds labels and row 1 holds values,
 * taken from the AnalysisHeader. The values are system name, organisations, currencies, position
 * accounts (loaded from bd_accountbanks) and exchange-rate table, date and amount unit. Company,
 * settlement-type and custom dimension values are added only when the system has those dimensions.
 * Member ids are resolved to names through a map of every member in the system, and the same
 * header cell instances are appended to each form's ext value list.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.helper.StringHelper;

public class FundPosFormsExportAction implements IReportDataProcessAction {

    /**
     * 资金头寸分析选择的查询条件
     */
    private AnalysisHeader headerInfo;

    /**
     * Supplies the system name, the dimension list searched for optional headers, and all members
     * used to turn selected ids into names.
     */
    private FundPlanSystem system;

    public FundPosFormsExportAction(AnalysisHeader headerInfo, FundPlanSystem system) {
        this.headerInfo = headerInfo;
        this.system = system;
    }

    /**
     * 新增单表头
     */
    private static List<String> extraHeaders = new ArrayList<String>(){
        {
            // The order of these seven labels sets columns 0–6, and execute adds the first seven
            // values in this same order.
            add(ResManager.loadKDString("体系", "FundPosFormsExportAction_0", "tmc-fpm-business"));
            add(ResManager.loadKDString("编报主体", "FundPosFormsExportAction_1", "tmc-fpm-business"));
            add(ResManager.loadKDString("币种", "FundPosFormsExportAction_2", "tmc-fpm-business"));
            add(ResManager.loadKDString("头寸账户", "FundPosFormsExportAction_3", "tmc-fpm-business"));

            add(ResManager.loadKDString("汇率表","FundPosFormsExportAction_4", "tmc-fpm-business"));
            add(ResManager.loadKDString("汇率日期","FundPosFormsExportAction_5", "tmc-fpm-business"));
            add(ResManager.loadKDString("金额单位","FundPosFormsExportAction_6", "tmc-fpm-business"));
        }
    };

    @Override
    public void execute(ReportModel reportModel) {
        // A single TEXT value type instance is shared by every header cell created below.
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        // 先生成表头，然后缓存在reportCalcModel
        // 首先，构造一级表头
        // 获取体系下维度成员
        Map<Long, DimMember> dimMemberMap = this.system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        // 一级表头描述项
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeaders.size());
        for (int i = 0; i < extraHeaders.size(); i++){
            // Label cells sit on row 0, column i, and are disabled, unlike the enabled value cells
            // on row 1.
            headerDescCalcVals.add(createCalcVal(extraHeaders.get(i), textType, 0, i, false));
        }

        // The value column counter advances in step with the labels. Example: after the seven
        // fixed values col is 7, and a company label is placed at headerDescCalcVals.size(), which
        // is also 7, so label and value line up.
        int row = 1, col = 0;
        // 一级表头值项
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeaders.size());
        ReportCalcVal systemCalcVal = createCalcVal(this.system.getName(), textType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);

        // 一级表头值项-主体
        List<Long> orgIds = headerInfo.getOrg();
        // "-" is shown whenever nothing was selected for an item.
        String mainBodyStr = "-";
        if (EmptyUtil.isNoEmpty(orgIds)){
            // Each selected id must be a member of this system, or getMemberStr fails.
            mainBodyStr = getMemberStr(orgIds, dimMemberMap);
        }
        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBodyStr, textType, row, col++, true);
        headerValCalcVals.add(mainBodyCalcVal);

        // 一级表头值项-币种
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)){
            currencyStr = getMemberStr(currencyIds, dimMemberMap);
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);

        // 一级表头值项-头寸账户
        List<Long> fundPosAcctIds = headerInfo.getFundPositionAcctIds();
        String fundPosAcctStr = "-";
        if (EmptyUtil.isNoEmpty(fundPosAcctIds)){
            // Account names are joined with commas in the order the load returns them; null
            // entries are skipped.
            DynamicObject[] fundPosAccts = TmcDataServiceHelper.load("bd_accountbanks", "id,name,number", new QFilter[]{new QFilter("id", "in", fundPosAcctIds)});
            fundPosAcctStr = Arrays.stream(fundPosAccts).filter(Objects::nonNull)
                    .map(o -> o.getString("name")).collect(Collectors.joining(","));
        }
        ReportCalcVal fundPosAcctCalcVal = createCalcVal(fundPosAcctStr, textType, row, col++, true);
        headerValCalcVals.add(fundPosAcctCalcVal);

        // 一级表头值项-汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)){
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingle("bd_exratetable", "id,name,number", new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
            // A table id with no matching record still shows "-".
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);

        // 一级表头值项-汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate)
                .map(o -> DateUtils.formatString(o, "yyyy-MM-dd"))
                .orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);

        // 金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        // No null guard here, so a header without an amount unit throws NullPointerException.
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);

        // 一级表头值项-公司维度
        Optional<Dimension> companyDimOP = seekDim(DimensionType.COMPANY);
        if (companyDimOP.isPresent()){
            headerDescCalcVals.add(createCalcVal(companyDimOP.get().getName(), textType, 0, headerDescCalcVals.size(), false));
            List<Long> companyIds = headerInfo.getCompany();
            String companyStr = "-";
            if (EmptyUtil.isNoEmpty(companyIds)){
                companyStr = getMemberStr(companyIds, dimMemberMap);
            }
            ReportCalcVal companyCalcVal = createCalcVal(companyStr, textType, row, col++, true);
            headerValCalcVals.add(companyCalcVal);
        }

        // 结算方式
        Optional<Dimension> settlementDimOP = seekDim(DimensionType.SETTLEMENT_TYPE);
        if (settlementDimOP.isPresent()){
            // Placing the label at the current label count keeps it in the same column as its
            // value on row 1.
            headerDescCalcVals.add(createCalcVal(settlementDimOP.get().getName(), textType, 0, headerDescCalcVals.size(), false));
            List<Long> settlementIds = headerInfo.getSettlementMethod();
            String settlementStr = "-";
            if (EmptyUtil.isNoEmpty(settlementIds)){
                settlementStr = getMemberStr(settlementIds, dimMemberMap);
            }
            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr, textType, row, col++, true);
            headerValCalcVals.add(settlementCalcVal);
        }

        // 自定义维度
        List<Dimension> customDimensions = this.system.getDimList().stream()
                .filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == DimensionType.CUSTOM)
                .collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(customDimensions)){
            for (Dimension customDimension : customDimensions) {
                String number = customDimension.getNumber();
                // Custom dimension selections are keyed by dimension number; a missing key gives
                // no members, so "-" is shown.
                List<Long> memberIdList = getCustomMemberList(this.headerInfo.getCustomDimension(), number);
                headerDescCalcVals.add(createCalcVal(customDimension.getName(), textType, 0, headerDescCalcVals.size(), false));
                String memberStr = "-";
                if (EmptyUtil.isNoEmpty(memberIdList)){
                    memberStr = getMemberStr(memberIdList, dimMemberMap);
                }
                ReportCalcVal settlementCalcVal = createCalcVal(memberStr, textType, row, col++, true);
                headerValCalcVals.add(settlementCalcVal);
            }
        }

        // 最后，表头其他处理
        // 1. 每个表单的extVals中
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            if (EmptyUtil.isEmpty(extValList)) {
                // A form with no ext values gets a new list to hold the header cells.
                extValList = new ArrayList<>(10);
            }
            // Existing ext cells are moved down before the header cells are added, so the new
            // cells stay on rows 0 and 1. Row 2 is left blank as a separator.
            extValList.forEach(o -> o.setRow(o.getRow()+3));
            extValList.addAll(headerDescCalcVals);
            extValList.addAll(headerValCalcVals);
            reportCalcModel.setExtValList(extValList);

            // 2. 把dataVals的行数+3
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Data, row-dimension and column-dimension cells all move by the same 3 rows, so their
            // positions relative to one another do not change.
            dataValList.forEach(o -> o.setRow(o.getRow()+3));

            // 3. 把行维、列维值的行数+3
            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o->o.setRow(o.getRow()+3));

            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o->o.setRow(o.getRow()+3));

            // 4. 修改rowOffset
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset() + 3);
        }
    }

    /**
     * Returns an empty list when no custom selections exist or this dimension has none; otherwise
     * it returns the stored list itself.
     */
    private List<Long> getCustomMemberList(Map<String, List<Long>> customDimension, String number) {
        if (EmptyUtil.isEmpty(customDimension)){
            return Collections.emptyList();
        }
        if (!customDimension.containsKey(number)){
            return Collections.emptyList();
        }
        return customDimension.get(number);
    }


    /**
     * Null ids are skipped, but an id missing from the map yields null and throws
     * NullPointerException at getName.
     */
    private String getMemberStr(List<Long> memberIds, Map<Long, DimMember> dimMemberMap){
        return memberIds.stream()
                .filter(Objects::nonNull).map(dimMemberMap::get).map(DimMember::getName)
                .collect(Collectors.joining(","));
    }

    /**
     * Builds a 1×1 cell marked as neither summary, remark nor data cell; only value, position,
     * enablement and type vary.
     */
    private ReportCalcVal createCalcVal(Object value, ReportValueType type, int row, int col, boolean isEnable) {
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);
        // 显示值过长时截断
        String displayVal = Optional.ofNullable(value).map(Object::toString).orElse("-").trim();
        calcVal.setDisplayVal(StringHelper.subString(displayVal, 30000, new String[]{";", ","}));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        return calcVal;
    }

    private ReportValueType getValType(ReportCellType cellType, Object val) {
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * Returns one dimension of the given type if any exists; only one label/value pair is added
     * per type even if the system has several.
     */
    private Optional<Dimension> seekDim(DimensionType dimType) {
        return this.system.getDimList().stream().filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == dimType)
                .findAny();
    }
}
