/*
 * Adds a two-row search-condition header to a report model before export. Row 0 holds twelve
 * caption cells, and row 1 holds the matching values. The values come from the analysis header,
 * the plan system, a lookup of the exchange rate table, and the custom parameters of the form
 * being shown. Dimension member ids are resolved through a map of all members in the system, and a
 * condition with no value is written as "-". Once the cells are built, every existing cell in the
 * model moves down three rows so the header sits above the report content.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * Builds its cells with the inherited createCalcVal and getValType helpers, and turns lists of
 * member ids into text with the inherited getMemberStr.
 */
public class ReportPlanSearchHeaderHelper extends HeaderCreateHelper {

    /**
     * Changes currReportCalcModel in place and returns nothing. Captions and values share column
     * indices, so the value for caption i lands directly beneath it at row 1, column i.
     * headerInfo.getAmountUnit() is dereferenced without a check, so the header must carry an
     * amount unit.
     */
    public static void addExcelReportHeader(AnalysisHeader headerInfo, FundPlanSystem system, ReportCalcModel currReportCalcModel, FormShowParameter viewParameter) {

        ReportValueType textType = getValType(ReportCellType.TEXT,null);
        // Flattens the members of every dimension into one map keyed by id, which getMemberStr
        // uses for lookups. Collectors.toMap throws IllegalStateException if the same member id
        // occurs in two dimensions.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        // 第一行 表头
        final List<String> HEADER = new ArrayList<String>(){{
            // The order of these twelve captions fixes the column of each value written below it.
            // A value added out of this order ends up under the wrong caption.
            add(ResManager.loadKDString("体系","ReportPlanSearchHeaderHelper_0","tmc-fpm-business"));
            add(ResManager.loadKDString("期间","ReportPlanSearchHeaderHelper_1","tmc-fpm-business"));
            add(ResManager.loadKDString("编报主体","ReportPlanSearchHeaderHelper_2","tmc-fpm-business"));
            add(ResManager.loadKDString("币种","ReportPlanSearchHeaderHelper_3","tmc-fpm-business"));
            add(ResManager.loadKDString("报告币","ReportPlanSearchHeaderHelper_4","tmc-fpm-business"));
            add(ResManager.loadKDString("计划科目","ReportPlanSearchHeaderHelper_5","tmc-fpm-business"));
            add(ResManager.loadKDString("汇率表","ReportPlanSearchHeaderHelper_6","tmc-fpm-business"));
            add(ResManager.loadKDString("汇率日期","ReportPlanSearchHeaderHelper_7","tmc-fpm-business"));
            add(ResManager.loadKDString("金额单位","ReportPlanSearchHeaderHelper_8","tmc-fpm-business"));
            add(ResManager.loadKDString("单据状态","ReportPlanSearchHeaderHelper_9","tmc-fpm-business"));
            add(ResManager.loadKDString("计划状态","ReportPlanSearchHeaderHelper_10","tmc-fpm-business"));
            add(ResManager.loadKDString("抵消状态","ReportPlanSearchHeaderHelper_11","tmc-fpm-business"));
        }};

        // 表头
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(HEADER.size());
        // Caption i goes to row 0, column i, built as text cells with false as the last argument,
        // where the values below pass true.
        for (int i = 0; i < HEADER.size(); i++) {
            headerDescCalcVals.add(createCalcVal(HEADER.get(i),textType, 0, i,false));
        }

        // 第二行 填写

        int row = 1;
        // col is post-incremented after each value, so the n-th value added lands in column n-1,
        // beneath the n-th caption.
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(HEADER.size());
        // 体系
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col++,true);
        headerValCalcVals.add(systemCalcVal);
        // 期间
        List<Long> periodId = headerInfo.getPeriodId();
        String periodStr = "-";
        // Each member-list condition follows the same pattern: a null or empty id list keeps "-",
        // and otherwise getMemberStr renders the ids through dimMemberMap.
        if (EmptyUtil.isNoEmpty(periodId)) {
            periodStr = getMemberStr(periodId,dimMemberMap);
        }
        ReportCalcVal periodCalcVal = createCalcVal(periodStr,textType,row, col++,true);
        headerValCalcVals.add(periodCalcVal);

        //编报主体
        List<Long> org = headerInfo.getOrg();
        String mainBody = "-";
        if(EmptyUtil.isNoEmpty(org)){
            mainBody = getMemberStr(org,dimMemberMap);
        }
        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBody,textType, row, col++,true);
        headerValCalcVals.add(mainBodyCalcVal);

        //币种
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        if(EmptyUtil.isNoEmpty(currencyIds)){
            currencyStr = getMemberStr(currencyIds,dimMemberMap);
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr,textType, row, col++,true);
        headerValCalcVals.add(currencyCalcVal);

        // The report currency is taken from the plan system itself, not from the search
        // conditions, and has no "-" fallback.
        String currencyName = system.getCurrencyName();
        ReportCalcVal currencyNameVal = createCalcVal(currencyName, textType, row, col++,true);
        headerValCalcVals.add(currencyNameVal);

        //计划科目
        List<Long> acctIds = headerInfo.getSubjects();
        String acctInfoStr = "-";
        if(EmptyUtil.isNoEmpty(acctIds)){
            acctInfoStr = getMemberStr(acctIds,dimMemberMap);
        }
        ReportCalcVal acctInfoCalcVal = createCalcVal(acctInfoStr,textType, row, col++,true);
        headerValCalcVals.add(acctInfoCalcVal);

        //汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        // Looks up the table by id in bd_exratetable, reading only id, name and number. A null
        // result falls back to "-", and so does a missing id, which skips the query entirely.
        if(EmptyUtil.isNoEmpty(exchangeRateTableId)){
            DynamicObject exchangeRateTable = QueryServiceHelper.queryOne("bd_exratetable",
                    "id,name,number",
                    new QFilter[]{new QFilter("id", "=",exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o-> o.getString("name")).orElseGet(()-> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr,textType, row, col++,true);
        headerValCalcVals.add(exchangeRateTableCalcVal);

        //汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // A missing date becomes "-"; any other date is formatted with the yyyy-MM-dd pattern.
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate).map(o->DateUtils.formatString(o,"yyyy-MM-dd")).orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr,textType, row, col++,true);
        headerValCalcVals.add(exchangeRateDateCalcVal);

        //金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(),textType, row, col++,true);
        headerValCalcVals.add(amountUnitCalcVal);

        //单据状态
        StringBuilder exportBillStr  = new StringBuilder();
        // billstatus is a comma-separated list of status codes read from the form's custom
        // parameters. Codes that BillStatusEnum does not recognise are skipped, and the trailing
        // comma is removed. For example, with "A,X" where only A is known, the cell holds A's name
        // alone. If no code is known, the cell is empty text rather than "-".
        String billStatusStr = (String) viewParameter.getCustomParam("billstatus");
        if(!StringUtils.isEmpty(billStatusStr)){
            String[] split = billStatusStr.split(",");
            for (String billStatus : split){
                BillStatusEnum byCode = BillStatusEnum.getByCode(billStatus);
                if(byCode != null){
                    exportBillStr.append(byCode.getName().loadKDString()).append(",");
                }
            }
            if(exportBillStr.length() > 0){
                exportBillStr.deleteCharAt(exportBillStr.length() -1);
            }
        }else {
            exportBillStr = new StringBuilder("-");
        }
        ReportCalcVal billStatus = createCalcVal(exportBillStr.toString(),textType, row, col++,true);
        headerValCalcVals.add(billStatus);

        //计划状态
        StringBuilder exportPlanStatusStr  = new StringBuilder();
        // Follows the same pattern for planstatus, except that names come straight from
        // ReportPlanStatusEnum.getName and empty names are skipped.
        String planStatusStr = (String) viewParameter.getCustomParam("planstatus");
        if(!StringUtils.isEmpty(planStatusStr)){
            String[] split = planStatusStr.split(",");
            for (String planStatus : split){
                String name = ReportPlanStatusEnum.getName(planStatus);
                if(!StringUtils.isEmpty(name)){
                    exportPlanStatusStr.append(name).append(",");
                }
            }
            if(exportPlanStatusStr.length() > 0){
                exportPlanStatusStr.deleteCharAt(exportPlanStatusStr.length() -1);
            }
        }else {
            exportPlanStatusStr = new StringBuilder("-");
        }

        ReportCalcVal planStatus = createCalcVal(exportPlanStatusStr,textType, row, col++,true);
        headerValCalcVals.add(planStatus);

        // 抵消状态
        String offsetStatusStr = (String) viewParameter.getCustomParam("internaloffsetstate");
        // Strips all commas and looks up the remaining string as a single number, so "1," becomes
        // "1" while "1,2" becomes "12". A value with no matching InternalOffsetStateType prints
        // "-", as does an absent parameter.
        if (!StringUtils.isEmpty(offsetStatusStr)) {
            InternalOffsetStateType offsetStateType = InternalOffsetStateType.getByNumber(offsetStatusStr.replaceAll(",", ""));
            if (offsetStateType != null) {
                offsetStatusStr = offsetStateType.getName();
            }else {
                offsetStatusStr = "-";
            }
        }else {
            offsetStatusStr = "-";
        }

        ReportCalcVal offsetStatus = createCalcVal(offsetStatusStr,textType, row, col++,true);
        headerValCalcVals.add(offsetStatus);

        // 表头追加到 extraValueList
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        // A null or empty extension list is replaced with a new list, which setExtValList then
        // stores on the model.
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }

        // Existing extension cells must be shifted before the header cells are appended; if the
        // steps were reversed, the new header would also move down, to rows 3 and 4. A shift of
        // three leaves row 2 blank between the header and the report, so a cell at row 0 moves to
        // row 3.
        extValList.forEach(o -> o.setRow(o.getRow() + 3));
        extValList.addAll(headerDescCalcVals);
        extValList.addAll(headerValCalcVals);
        currReportCalcModel.setExtValList(extValList);

        // The data, row-dimension and column-dimension lists move by the same three rows so the
        // whole report stays aligned. Unlike extValList, they are not null-checked.
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        dataValList.forEach(o-> o.setRow(o.getRow()+3));

        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o-> o.setRow(o.getRow()+3));

        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o-> o.setRow(o.getRow()+3));
    }
}
