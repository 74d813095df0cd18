/*
 * Builds the data for a fund position analysis report, with currency on the columns, subjects and
 * internal account type on the rows, and organisation on the page. buildSystem regroups the
 * subject dimension by flow type and detaches children whose flow type differs from their
 * parent's. It then fills the header's organisations from the user's authorised scope when none
 * were chosen. buildTemplate adds the currency and account-type dimensions and then lays out each
 * dimension of the template. init must run on a template that has a period dimension and a
 * currency dimension. It takes the latest bank balance on or before the cutoff date for each
 * account and currency. It stores per-currency and rate-converted totals as the opening balance on
 * the PositionAnalysisReport.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.PositionAnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 *  资金头寸表数据构建：币种放到列上，科目与内部账户类型放到行上，组织放到页面上。
 *  期初数规则：取资金账户银行余额，过滤业务日期小于等于首个期间对应的截止日，每个账户、币种取最近一天的余额，
 *  期初数合计=各币种期初数*币种汇率求和
 *
 * */
public class PositionAnalysisReportDataBuildServiceImpl extends AbstractVirtualTemplateAnalysisReportDataBuildService {
    public PositionAnalysisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    /**
     * 这里按流量类型划分一下
     */
    @Override
    public void buildSystem() {
        // Every subject member must be an AccountMember, or the cast throws ClassCastException. An
        // empty header subject list keeps all members. A member with a null flow type makes
        // groupingBy throw NullPointerException.
        Dimension accountDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> dimMemberList = accountDim.getAllDimMemberList();
        List<Long> subjects = header.getSubjects();
        Map<FlowType, List<AccountMember>> accountMap = dimMemberList.stream()
                .filter(item -> CollectionUtils.isEmpty(subjects) || subjects.contains(item.getId()))
                .map(AccountMember.class::cast)
                .collect(Collectors.groupingBy(AccountMember::getFlowType));
        for (Map.Entry<FlowType, List<AccountMember>> flowTypeListEntry : accountMap.entrySet()) {
            List<AccountMember> flowAccountMemList = flowTypeListEntry.getValue();
            // Collects, for this flow type only, the members cut loose from their parents; they
            // are relevelled below as new roots.
            List<DimMember> rebuildLevel = new ArrayList<>(8);
            FlowType flowType = flowTypeListEntry.getKey();
            for (AccountMember accountMember : flowAccountMemList) {
                // A descendant is detached when its flow type differs both from this group's and
                // from its parent's. For example, in group IN, member A (IN) with child B (OUT): B
                // is removed from A's children, its parent is cleared and it becomes a root. The
                // non-null parent filter also skips members already detached in an earlier pass,
                // so each member is added at most once.
                List<DimMember> allChildMember = accountMember.getAllChildMember();
                allChildMember.stream()
                        .map(AccountMember.class::cast)
                        // 如果该类型的流量类型和父亲节点流量类型不一致都要修改层级全部上挂
                        .filter(item -> flowType != item.getFlowType())
                        .filter(item -> Objects.nonNull(item.getParent()))
                        .filter(item -> ((AccountMember) item.getParent()).getFlowType() != item.getFlowType())
                        .forEach((item) -> {
                            item.getParent().getChildren().remove(item);
                            item.setParent(null);
                            item.setParentId(null);
                            rebuildLevel.add(item);
                        });
            }
            //从level1开始建即可
            this.rebuildMemberLevel(rebuildLevel, 1);
        }
        // 所有层级为1得放回去  具体就是把之前parentId不为空的数据移除掉，即该节点为子节点，那么其子节点必然不是第一层
        // 全部层级为1 直接过滤掉即可
        accountDim.setMemberList(dimMemberList.stream()
                .filter(item -> item.getLevel() == 1)
                .collect(Collectors.toList()));
        // Runs after the subject tree is rebuilt and fills the header organisations that
        // fillTemplateInfo later uses as the page scope.
        this.handleHeader();
    }

    /**
     * Chains the member strategies for period, organisation and all other dimensions. It then adds
     * the internal account-type and inner-cancel processors that supply the virtual dimension
     * members. When the data comes from multiple dimensions, only the top organisation member is
     * used.
     */
    @Override
    AnalysisReportDataService getAnalysisReportDataService() {
        // 走自定义查询报表结果的查询条件
        return new RelationShrekAnalysisReportDataServiceAdapter(system, analysisReport, queryAllDimensionIds)
                .dynamicCalculate()
                .addDimensionMemberStrategy(new AnalysisPeriodMemberStrategy(analysisReport))
                // 来自多维时组织只取顶层，否则按表头组织取成员
                .addDimensionMemberStrategy(isFromMultiDim() ? new AnalysisMemberOnlyTopStrategy().addDimensionId(system.getMainDimensionByDimType(DimensionType.ORG).getId()) :
                        new AnalysisOrgMemberStrategy(header.getOrg(), true))
                // 其他维度的成员平铺打开
                .addDimensionMemberStrategy(new CommonDimMemberStrategy())
                // 内部账户类型维度
                .addVirtualDimMemberProcessService(new AccountTypeDimProcessServiceImpl(analysisReport))
                .addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(header, analysisReport, system));

    }

    /**
     * The parent template is built first. The currency and account-type dimensions are then
     * created before fillTemplateInfo walks the system's main dimension list.
     */
    @Override
    public void buildTemplate() {
        super.buildTemplate();
        // 构造报表币种
        createReportCurrency();
        // 内部账户类型维度
        createViAccountDim();
        // 填充模板维度信息
        this.fillTemplateInfo();
    }

    /**
     * 填充模板维度信息
     */
    private void fillTemplateInfo() {
        // The sequence comes from the index in the full main list, so skipped dimensions leave
        // gaps; with [metric, org, period], org gets 2 and period gets 3.
        List<Dimension> mainDimList = system.getMainDimList();
        // 去掉度量维度
        for (int i = 0; i < mainDimList.size(); i++) {
            Dimension dimension = mainDimList.get(i);
            // 跳过度量维度以及成员为空的维度
            if (!dimension.getDimType().isMetric()) {
                if (!EmptyUtil.isEmpty(dimension.getAllDimMemberList()))
                    this.doFillTemplateInfo(dimension, i);
            }
        }
    }


    private void doFillTemplateInfo(Dimension dimension, int i) {
        TemplateDim templateDim = new TemplateDim();
        templateDim.setDimensionId(dimension.getId());
        templateDim.setSequence(i + 1);
        templateDim.setDimensionName(dimension.getName());
        DimensionType dimType = dimension.getDimType();
        templateDim.setDimType(dimType);
        // Only system dimensions are made visible here; other dimensions keep whatever visibility
        // TemplateDim has by default.
        if (dimType.isSystemDim()) {
            templateDim.setVisible(true);
        }
        switch (dimType) {
            case CURRENCY:
                templateDim.setLocation(DimLocation.COL);
                templateDim.setLevel(1);
                templateDim.setMemberScope(header.getCurrency());
                break;
            // 内部账户类型放到行上
            case ACCOUNTTYPE:
                templateDim.setLocation(DimLocation.ROW);
                templateDim.setLevel(1);
                // An empty flow on the shared header is overwritten with NONLIMIT, so later
                // readers of the header see that value.
                if (EmptyUtil.isEmpty(header.getFlow())) {
                    header.setFlow(FlowEnum.NONLIMIT.getValue());
                }
                Set<String> set = new HashSet<>(8);
                set.add(FlowEnum.OUTFLOW.getValue());
                set.add(FlowEnum.INFLOW.getValue());
                // Only account-type members numbered as OUTFLOW or INFLOW are kept in the scope.
                fillVirtualSubjectFlowMemberScope(dimension, templateDim, (dm)-> set.contains(dm.getNumber()));
                break;
            case SUBJECTS:
                templateDim.setLocation(DimLocation.ROW);
                templateDim.setLevel(2);
                List<Long> subjects  = header.getSubjects();
                // With no subjects chosen, the scope is every subject member whose flow type is IN
                // or OUT. The header itself is left unchanged.
                if (EmptyUtil.isEmpty(subjects)) {
                    subjects = dimension.getAllDimMemberList().stream()
                            .map(AccountMember.class::cast)
                            .filter(accountMember -> accountMember.getFlowType() == FlowType.IN
                                    || accountMember.getFlowType() == FlowType.OUT)
                            .map(DimMember::getId)
                            .collect(Collectors.toList());
                }
                templateDim.setMemberScope(subjects);
                templateDim.setIncludeSum(true);
                break;
            case PERIOD:
                templateDim.setLocation(DimLocation.COL);
                templateDim.setLevel(2);
                templateDim.setMemberScope(header.getPeriodId());
                templateDim.setIncludeSum(true);
                templateDim.setIncludeSubSum(true);
                break;
            case ORG :
                templateDim.setLocation(DimLocation.PAGE);
                List<Long> orgList = header.getOrg();
                // With no organisations on the header, no member scope is set for the page
                // dimension.
                if (EmptyUtil.isEmpty(orgList)) break;
                templateDim.setMemberScope(orgList);
                break;
            default :
                setStatisticsDimOrPage(dimension, templateDim);
        }
        // The shared steps run after every branch, including the default one for statistics or
        // page dimensions.
        super.addAllMemberIfNeed(templateDim);
        super.addTemplateDim2TemplateInfo(dimension, templateDim);
    }

    @Override
    protected AnalysisReport getAnalysisReportInstance() {
        // The report sums over the organisation dimension.
        return new PositionAnalysisReport().addSumDimensionId(system.getMainDimensionByDimType(DimensionType.ORG).getId());
    }

    @Override
    protected void init() {
        // 加载模板基本信息
        super.init();
        // Optional.get throws NoSuchElementException if the template has no period dimension. It
        // also throws if no period member matches the selected scope.
        TemplateDim templateDim = analysisTemplate.getAllTemplateDim().stream()
                .filter(o -> o.getDimType().isPeriodDim()).findFirst().get();
        // 时间维度选中的成员
        List<Long> memberScope = templateDim.getMemberScope();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<DimMember> allPeriodMemberList = periodDim.getAllDimMemberList();
        // The earliest selected period, by start date, fixes the cutoff date used for the opening
        // balances.
        PeriodMember periodMember = allPeriodMemberList.stream()
                .filter(item -> memberScope.contains(item.getId()))
                .map(item -> (PeriodMember) item)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .findFirst().get();

        // 按最早期间的开始日期确定账户余额的截止日
        Date lastDay = DateUtils.getLastDay(periodMember.getStartDate(), 1);
        TemplateDim currencyTemDim = analysisTemplate.getAllTemplateDim().stream()
                .filter(td -> td.getDimType().isCurrencyDim())
                .findFirst().get();
        // Template currency scope holds dimension member ids, but the balance table is filtered by
        // each member's source id, so the ids are mapped first.
        Set<Long> currencyMemberScope = new HashSet<>(currencyTemDim.getMemberScope());
        Set<Long> currencySourceIds = system.getMainDimensionByDimensionId(currencyTemDim.getDimensionId()).getAllDimMemberList()
                .stream()
                .filter(dimMember -> currencyMemberScope.contains(dimMember.getId()))
                .map(DimMember::getSourceId)
                .collect(Collectors.toSet());
        // 资金账户余额筛选：业务日期小于等于lastDay，期初数取自余额 bei_bankbalance
        QFilter qFilter = new QFilter("accountbank.id", "in", header.getFundPositionAcctIds())
                .and("bizdate", "<=", lastDay)
                .and("currency.id", "in", currencySourceIds);
        String selectFields = "id,amount,accountbank.id,bizdate,currency.id";
        DataSet accountBalanceDataSet = QueryServiceHelper.queryDataSet("QueryAccountBank", "bei_bankbalance", selectFields, new QFilter[]{qFilter}, null);
        // 获取最大的那一天的
        DataSet finish = accountBalanceDataSet.copy()
                .groupBy(new String[]{"accountbank.id", "currency.id"})
                .max("bizdate")
                .finish();
        // Joining on account, date and currency keeps only rows from the latest date of each
        // account and currency pair. If account X in currency C has rows on day 1 and day 5, only
        // the day-5 rows survive. Several rows on that same day are all kept and summed below.
        DataSet filter = accountBalanceDataSet
                .join(finish).on("accountbank.id", "accountbank.id")
                .on("bizdate", "bizdate")
                .on("currency.id", "currency.id")
                .select(DataSetUtil.getSelectFields(accountBalanceDataSet).split(","))
                .finish();
        // Each amount is first converted to the template's unit. It is then added to its
        // currency's total, and after multiplying by that currency's rate, to the overall total.
        // Example: 100 at rate 7 adds 100 to the currency and 700 to the total. getExchangeRate
        // must return a rate for every queried currency.
        PeriodStartBalance periodStartBalance = new PeriodStartBalance();
        while (filter.hasNext()) {
            Row row = filter.next();
            BigDecimal amount = convertUnit(CommonUtils.getBigDecimalValue(row.getBigDecimal("amount")));
            Long currencyId = row.getLong("currency.id");
            periodStartBalance.addAmount(currencyId, amount);
            BigDecimal rate = analysisReport.getExchangeRate(currencyId);
            periodStartBalance.addAmount(amount.multiply(rate));
        }
        PositionAnalysisReport positionAnalysisReport = (PositionAnalysisReport) analysisReport;
        positionAnalysisReport.setPeriodStartBalance(periodStartBalance);
        DataSetUtil.closeDataSet(accountBalanceDataSet, finish, filter);
    }

    /**
     * Converts from unit ONE to the template unit by matching enum names. valueOf throws
     * IllegalArgumentException if the template unit's name is not an AmountUnitEnum constant.
     */
    private BigDecimal convertUnit(BigDecimal amount) {
        return AmountUtil.convert(AmountUnitEnum.ONE,
                AmountUnitEnum.valueOf(AmountUnitEnum.class, analysisTemplate.getAmountUnit().name()), amount);
    }

    /**
     * Only an empty header organisation list is replaced. An empty authorised scope yields every
     * organisation member. Otherwise the result is the dimension's members that are also
     * authorised, in dimension order.
     */
    private void handleHeader() {
        if (EmptyUtil.isEmpty(header.getOrg())) {
            List<Long> authOrgIds = ModelHelper.getOrgAuthScopeWithCheckManager("fpm", "fpm_fundpositiontable");
            Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
            List<Long> memberScope;
            if (EmptyUtil.isEmpty(authOrgIds)) {
                memberScope = orgDimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
            } else {
                Set<Long> orgSet = new HashSet<>(authOrgIds);
                memberScope = orgDimension.getAllDimMemberList().stream().map(DimMember::getId)
                        .filter(orgSet::contains)
                        .collect(Collectors.toList());
            }
            header.setOrg(memberScope);
        }
    }

}
