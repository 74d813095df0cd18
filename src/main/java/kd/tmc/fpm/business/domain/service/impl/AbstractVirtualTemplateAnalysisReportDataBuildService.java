/*
 * Supplies the report template and the virtual subject-flow dimension that an analysis build needs
 * when no stored template is available. buildTemplate keeps any template the superclass produced;
 * otherwise it creates an empty fixed statistic template whose layout, page, column and row lists
 * addTemplateDim2TemplateInfo then fills one template dimension at a time. createViAccountDim adds
 * a generated dimension with one member per FlowEnum value to the system's dimension list. It also
 * records in subject2SubjectFlowMap which flow member each subject member belongs to by its flow
 * type. setStatisticsDimOrPage and fillVirtualSubjectFlowMemberScope set a template dimension's
 * location and member scope from the analysis header.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.FlowEnum;

public class AbstractVirtualTemplateAnalysisReportDataBuildService extends AbstractAnalysisReportDataBuildService {

    public AbstractVirtualTemplateAnalysisReportDataBuildService(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    @Override
    protected void buildTemplate() {
        super.buildTemplate();
        // A template built by the superclass wins; the virtual template is built only when none
        // was produced.
        if (Objects.nonNull(analysisTemplate)) {
            return;
        }
        logger.info("创建虚拟模板");
        analysisTemplate = new ReportTemplate();
        analysisTemplate.setTemplateUse(TemplateUseType.STATISTIC);
        analysisTemplate.setTemplateType(TemplateType.FIXED);
        // The lists below start empty and must exist before addTemplateDim2TemplateInfo runs,
        // because it adds to them without null checks.
        analysisTemplate.setAmountUnit(header.getAmountUnit());
        TemplateLayout templateLayout = new TemplateLayout();
        templateLayout.setDimLayoutInfoList(new ArrayList<>(16));
        templateLayout.setTemplateType(analysisTemplate.getTemplateType());
        analysisTemplate.setDimLayout(templateLayout);
        analysisTemplate.setPageDimList(new ArrayList<>(4));
        analysisTemplate.setColDimList(new ArrayList<>(4));
        analysisTemplate.setRowDimList(new ArrayList<>(4));
    }

    /**
     * 创建一个虚拟的科目流向维度，并填充科目成员与科目流向成员的对应关系
     */
    protected void createViAccountDim() {
        logger.info("创建科目类型虚拟维度");
        // The dimension and its member ids are generated before the subject check. If the system
        // has no subject dimension, they are discarded and neither the map nor the dimension list
        // changes.
        Dimension viSubjectDim = createSubjectFlowDim();
        List<Dimension> dimList = system.getDimList();
        Optional<Dimension> subjectOptional = dimList.stream()
                .filter(item -> item.getDimType().isSubjectDim()).findFirst();
        if (!subjectOptional.isPresent()) {
            return;
        }
        List<DimMember> memberList = viSubjectDim.getMemberList();
        Map<String, DimMember> virtualSubjectFlowMemberMap = memberList.stream()
                .collect(Collectors.toMap(DimMember::getNumber, Function.identity(), (a, b) -> a));
        Dimension subject = subjectOptional.get();
        //填充科目和科目流向的对应关系
        List<AccountMember> subjectMemberList = subject.getAllDimMemberList().stream()
                .map(AccountMember.class::cast)
                .collect(Collectors.toList());
        // The cast requires every member of the subject dimension to be an AccountMember,
        // otherwise a ClassCastException stops the build.
        for (AccountMember subjectMember : subjectMemberList) {
            FlowType flowType = subjectMember.getFlowType();
            DimMember virtualSubjectFlowMember = virtualSubjectFlowMemberMap.get(flowType.getNumber());
            // A subject member whose flow type number matches no FlowEnum value simply gets no
            // entry in subject2SubjectFlowMap.
            if (Objects.isNull(virtualSubjectFlowMember)) {
                continue;
            }
            // putIfAbsent keeps any mapping already present for that subject member, whether from
            // an earlier run or from elsewhere.
            subject2SubjectFlowMap.putIfAbsent(subjectMember.getId(), virtualSubjectFlowMember.getId());
        }

        // Adds to the list that system.getDimList() returns, so that list must be modifiable, and
        // the virtual dimension is then part of the system for every later step.
        dimList.add(viSubjectDim);
        logger.info("创建出的类型流向虚拟维度id:{}，对应的成员范围：{}",viSubjectDim.getId(),
                memberList);
    }

    private Dimension createSubjectFlowDim() {
        logger.info("创建科目流向虚拟维度");
        // Each call gets a fresh global id, so repeated calls produce distinct virtual dimensions
        // rather than reusing one.
        long dimId = DB.genGlobalLongId();
        Dimension viSubjectDim = new Dimension();
        viSubjectDim.setId(dimId);
        viSubjectDim.setDimType(DimensionType.ACCOUNTTYPE);
        viSubjectDim.setName(ResManager.loadKDString("科目流向", "AbstractVirtualTemplateAnalysisReportDataBuildService_0", "tmc-fpm-business"));
        viSubjectDim.setVisible(true);
        viSubjectDim.setNumber(DimensionType.ACCOUNTTYPE.getNumber());
        viSubjectDim.setShrekKey(viSubjectDim.getNumber());
        fillMember(viSubjectDim);
        logger.info("创建出的科目流向维度id：{}，成员范围：{}",viSubjectDim.getId(),viSubjectDim.getMemberList());
        return viSubjectDim;
    }

    private void fillMember(Dimension viSubjectDim) {
        FlowEnum[] values = FlowEnum.values();
        List<DimMember> memberList = new ArrayList<>(values.length);
        // One pre-generated id per FlowEnum value, taken from the deque in enum order.
        Deque<Long> deque = CommonUtils.batchGenerateIds(values.length);
        for (FlowEnum flowEnum : values) {
            DimMember inDimMember = new DimMember();
            inDimMember.setId(deque.poll());
            // Number, long number, sort code and Shrek key all hold the FlowEnum value. That value
            // is what createViAccountDim and fillVirtualSubjectFlowMemberScope match on.
            inDimMember.setNumber(flowEnum.getValue());
            inDimMember.setLongNumber(flowEnum.getValue());
            inDimMember.setSortCode(flowEnum.getValue());
            inDimMember.setName(flowEnum.getName());
            inDimMember.setMemberType(MemberType.DIM_MEMBER);
            inDimMember.setShrekKey(flowEnum.getValue());
            inDimMember.setDimensionId(viSubjectDim.getId());
            memberList.add(inDimMember);
        }
        viSubjectDim.setMemberList(memberList);
    }

    /**
     * Every dimension gets a layout entry, but only a template dimension with a location is added
     * to the row, page or column list. analysisTemplate must already exist, so buildTemplate runs
     * first.
     */
    protected void addTemplateDim2TemplateInfo(Dimension dimension, TemplateDim templateDim) {
        TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
        layoutInfo.setDimensionId(dimension.getId());
        fillLayoutInfo(templateDim, layoutInfo);
        analysisTemplate.getDimLayout().getDimLayoutInfoList().add(layoutInfo);
        if (Objects.isNull(templateDim.getLocation())) {
            return;
        }
        switch (templateDim.getLocation()) {
            case ROW:
                analysisTemplate.getRowDimList().add(templateDim);
                break;
            case PAGE:
                analysisTemplate.getPageDimList().add(templateDim);
                break;
            case COL:
                analysisTemplate.getColDimList().add(templateDim);
                break;
            default:
                break;
        }
    }

    /**
     * Copies level, location and visibility, so the template dimension's location should already
     * be set, for example by setStatisticsDimOrPage.
     */
    protected void fillLayoutInfo(TemplateDim templateDim, TemplateLayout.LayoutInfo layoutInfo) {
        layoutInfo.setLevel(templateDim.getLevel());
        layoutInfo.setDimLocation(templateDim.getLocation());
        layoutInfo.setVisible(templateDim.isVisible());
    }

    protected void fillVirtualSubjectFlowMemberScope(Dimension dimension, TemplateDim templateDim,
                                                     Predicate<DimMember> filter) {
        List<DimMember> memberList = dimension.getMemberList();
        // When the header limits the flow, only members whose number equals header.getFlow() are
        // kept, which gives one id or none; the caller's filter is then ignored.
        if (!FlowType.isNonLimit(header.getFlow())) {
            List<Long> memberScope = memberList.stream().filter(item ->
                    Objects.equals(item.getNumber(), header.getFlow()))
                    .map(DimMember::getId).collect(Collectors.toList());
            templateDim.setMemberScope(memberScope);
            return;
        }
        // With no flow limit, the caller's predicate alone decides which member ids form the
        // scope.
        List<Long> memberScope = memberList.stream().filter(filter::test)
                .map(DimMember::getId).collect(Collectors.toList());
        templateDim.setMemberScope(memberScope);
    }

    protected void setStatisticsDimOrPage(Dimension dimension, TemplateDim templateDim) {
        DimensionType dimType = dimension.getDimType();
        // Every dimension starts as a level-1 row dimension; the check at the end may move it to
        // the page area.
        templateDim.setLocation(DimLocation.ROW);
        templateDim.setLevel(1);
        switch (dimType) {
            case COMPANY:
                templateDim.setMemberScope(header.getCompany());
                break;
            case SETTLEMENT_TYPE:
                templateDim.setMemberScope(header.getSettlementMethod());
                break;
            case CUSTOM:
                // Looks up the header's custom dimension map by the dimension's number, falling
                // back to an empty scope; the raw cast assumes the stored values are Long ids.
                List<Long> memberScope = (List) header.getCustomDimension()
                        .getOrDefault(dimension.getNumber(), Collections.emptyList());
                templateDim.setMemberScope(memberScope);
                break;
            default:
                break;
        }
        // Non-statistics dimensions go to the page area at level 1 and keep any scope set above.
        if (!isStatisticsDim(dimension)) {
            templateDim.setLevel(1);
            templateDim.setLocation(DimLocation.PAGE);
        }
    }

}
