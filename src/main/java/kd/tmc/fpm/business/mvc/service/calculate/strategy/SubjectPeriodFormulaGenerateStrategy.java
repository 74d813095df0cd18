/*
 * Builds formulas that fill a beginning-balance subject from the matching ending subject of the
 * previous period. generateFormula first prepares several lookups. These are the begin-to-end
 * subject map from DimensionInfoHelper, the template's formula and detail-input subjects, the
 * ending subjects grouped under the beginning subject they point to, and each period's predecessor
 * by start date. It then visits each manually entered beginning subject cell. When a beginning
 * subject has several ending subjects, checkMultiEndSubject and multiEndFindOneFormula choose one
 * and write it back into the begin-to-end map. findLastPeriodReportData then swaps in the ending
 * subject and the previous period, and looks that coordinate up in the index tree. The ids found
 * are turned into a SUBJECT_BEGIN_END formula.
 */
package kd.tmc.fpm.business.mvc.service.calculate.strategy;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.mvc.enums.BizFormulaTypeEnum;
import kd.tmc.fpm.business.mvc.service.calculate.FormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 科目期间取公式策略
 * 
 */
public class SubjectPeriodFormulaGenerateStrategy implements FormulaGenerateStrategy {

    private static final Log LOGGER = LogFactory.getLog(SubjectPeriodFormulaGenerateStrategy.class);

    /**
     * Returns an empty list right away when the system has no begin-to-end subject pairs;
     * otherwise it yields at most one formula per report cell.
     */
    @Override
    public List<ReportDataFormula> generateFormula(ReportCalculateDTO calculateDTO) {
        ReportDataSource report = calculateDTO.getReport();
        FundPlanSystem system = calculateDTO.getSystem();

        // Keys are beginning subject ids and values are ending subject ids; generateFormula later
        // overwrites entries in this map for beginning subjects that have several ending subjects.
        Map<Long, Long> beginEndPeriodMap = DimensionInfoHelper.getBeginEndSubjectMap(system);
        if (MapUtils.isEmpty(beginEndPeriodMap)) {
            return Lists.newArrayListWithCapacity(0);
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // 获取模板中录入设置和公式的科目
        ReportTemplate template = report.getTemplate();
        // Subjects that the template sets as formula or detail input are never given a begin-end
        // formula, even if they are beginning subjects.
        Set<Long> templateFormulaSubjectIds =
                template.getAccountSettings().stream().filter(item -> item.getInputType() == ReportInputType.FORMULA || item.getInputType() == ReportInputType.DETAIL_INPUT)
                        .map(TemplateAccountSetting::getAccountMemId)
                        .collect(Collectors.toSet());

        // Maps each FORMULA subject to its formula text, and toMap throws on a duplicate account
        // id. The grouping below keeps only members with a period direction, an associate account
        // and a FORMULA setting. It is keyed by the associate (beginning) account id, and each
        // list is ordered by sort code.
        Map<Long, String> accountFormulaMap = template.getAccountSettings().stream()
                .filter(item -> item.getInputType() == ReportInputType.FORMULA)
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, TemplateAccountSetting::getFormula));
        // 一对多科目（一个期初科目多个期末科目）关系
        Map<Long, List<AccountMember>> beginMultiMapEnd = subjectDim.getAllDimMemberList(AccountMember.class).stream()
                .filter(i -> Objects.nonNull(i.getPeriodDirection()) && Objects.nonNull(i.getAssociateAccount()))
                .filter(i -> accountFormulaMap.containsKey(i.getId()))
                .sorted(Comparator.comparing(DimMember::getSortCode))
                .collect(Collectors.groupingBy(i -> i.getAssociateAccount().getId()));

        // 期间按开始日期排序，并映射每个期间的上一期
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream()
                .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        // Example: periods sorted A, B, C by start date map as A to 0, B to A, C to B, so the
        // first period has no real predecessor.
        Map<Long, Long> previousPeriodMap = IntStream.range(0, sortedPeriodList.size()).boxed()
                .collect(Collectors.toMap(i -> sortedPeriodList.get(i).getId(), i -> i > 0 ? sortedPeriodList.get(i - 1).getId() : 0L));
        // 一对多科目如果只有一个引用期初，那么对应为期末，则映射关系
        Map<Long, Long> multiEndFindOneFormulaMap = multiEndFindOneFormula(accountFormulaMap, beginMultiMapEnd);

        // Index tree and data list are taken once and shared by every lookup in the loop below.
        DimensionIndexTree indexTree = report.getIndexTree(system);
        List<ReportData> reportDataList = report.getReportDataList();
        List<ReportDataFormula> result = new ArrayList<>(reportDataList.size());

        for (ReportData reportData : reportDataList) {
            // 辅助信息型不做处理
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            Object memId = reportData.getDimValByDimType(DimensionType.SUBJECTS);
            if (Objects.isNull(memId)) {
                continue;
            }
            Long accountId = (Long) memId;
            // 当前科目是期初科目
            if (!beginEndPeriodMap.containsKey(accountId)) {
                continue;
            }

            // 仅处理手工录入且模板中未设置为公式或明细录入的科目
            AccountMember beginMember = subjectDim.getDimMemberById(accountId, AccountMember.class);
            // Input type is read from the subject member of the dimension, not from the template,
            // and only manual input continues.
            if (beginMember.getInputType() != ReportInputType.MANUAL_INPUT
                    || templateFormulaSubjectIds.contains(accountId)) {
                continue;
            }

            // 一对多期初勾稽期末科目中是否有一个引用了期初
            // 是一对多的期初那么就要根据有无公式优先进行选择
            Long endId = checkMultiEndSubject(multiEndFindOneFormulaMap, beginMultiMapEnd, accountId);
            // A non-zero choice from checkMultiEndSubject replaces this beginning subject's entry,
            // so findLastPeriodReportData uses the chosen ending subject.
            if (!NumberUtils.equalsZero(endId)) {
                beginEndPeriodMap.put(accountId, endId);
            }

            // 当前科目对应期末，期间取为上一期
            List<ReportData> lastPeriodReportData = findLastPeriodReportData(indexTree, reportData, reportDataList, beginEndPeriodMap, previousPeriodMap);

            // Null means no previous period, no tree node or no data was found, so this cell gets
            // no formula.
            if (Objects.isNull(lastPeriodReportData)) {
                continue;
            }
            List<String> idList = lastPeriodReportData.stream().map(item -> item.getId().toString()).collect(Collectors.toList());
            // The found cell ids from the previous period become this cell's formula.
            Formula formula = FormulaHelper.getFormula(idList, reportData);
            ReportDataFormula reportDataFormula = new ReportDataFormula();
            reportDataFormula.setFormulaType(BizFormulaTypeEnum.SUBJECT_BEGIN_END);
            reportDataFormula.setReportData(reportData);
            reportDataFormula.setFormula(formula);
            result.add(reportDataFormula);
        }

        return result;
    }

    /**
     * The first argument is the map built by multiEndFindOneFormula. Returns 0 unless the
     * beginning subject has more than one ending subject. In that case it returns the single
     * ending subject whose formula references the beginning subject, or, failing that, the last
     * ending subject by sort code.
     */
    private Long checkMultiEndSubject(Map<Long, Long> accountFormulaMap, Map<Long, List<AccountMember>> beginMultiMapEnd, Long beginId) {
        Long endId = 0L;
        List<AccountMember> accountMembers = beginMultiMapEnd.get(beginId);
        if (CollectionUtils.isNotEmpty(accountMembers) && accountMembers.size() > 1) {
            Long onlyOneFormulaLinkBegin = accountFormulaMap.get(beginId);

            if (Objects.nonNull(onlyOneFormulaLinkBegin)) {
                endId = onlyOneFormulaLinkBegin;
            } else {
                // 都无公式引用那么取最后一个
                AccountMember lastOneEndMember = accountMembers.get(accountMembers.size() - 1);
                endId = lastOneEndMember.getId();
            }
        }

        return endId;
    }

    /**
     * Returns the cells at this cell's coordinate with the subject replaced by its mapped ending
     * subject and the period replaced by its predecessor. It returns null, not an empty list, when
     * there is no usable predecessor, no node, an empty node or a lookup exception.
     */
    private List<ReportData> findLastPeriodReportData(DimensionIndexTree indexTree, ReportData reportData, List<ReportData> reportDataList, Map<Long, Long> beginEndPeriodMap, Map<Long, Long> previousPeriodMap) {

        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();

        TemplateDim subjectDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);

        int accountIndex = dimList.indexOf(subjectDim);
        Long subjectMemberId = (Long) dimValList.get(accountIndex);

        // The subject swap happens before the period check, using whatever ending subject
        // beginEndPeriodMap holds at this moment.
        DimensionInfoHelper.replaceDimValue(dimensionInfoBean, subjectDim.getDimensionId(), beginEndPeriodMap.get(subjectMemberId));

        TemplateDim periodDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
        int periodIndex = dimList.indexOf(periodDim);
        Long periodMemberId = (Long) dimValList.get(periodIndex);

        Long previousPeriodMemberId = previousPeriodMap.get(periodMemberId);
        // The period swap and lookup run only when the period is in the sorted period list and
        // EmptyUtil accepts its predecessor id.
        if (previousPeriodMap.containsKey(periodMemberId) && EmptyUtil.isNoEmpty(previousPeriodMemberId)) {
            // The position is taken from the bean's own dimension id list, since the bean's order
            // may differ from the template dimension order used above.
            int dimPeriodIndex = dimensionInfoBean.getDimensionIdList().indexOf(periodDim.getDimensionId());
            dimensionInfoBean.getMemberIdList().set(dimPeriodIndex, previousPeriodMemberId);

            try {
                TreeNode treeNode = indexTree.find(dimensionInfoBean);
                if (treeNode != null) {
                    List<Object> dataList = treeNode.getDataList();
                    if (CollectionUtils.isNotEmpty(dataList)) {
                        return dataList.stream().map(item -> (ReportData) item).collect(Collectors.toList());
                    }
                }else{
                    LOGGER.warn("ReportService findLastPeriodReportData tree node is null, reportData:{},dimId:{},targetDimValList:{}",reportData.getId(),
                            dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
                }
            } catch (Exception e) {
                LOGGER.warn("reportData:{},dimId:{},targetDimValList:{}", reportData.getId(), dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList(), e);
            }
        }

        return null;
    }

    // 一对多科目如果只有一个引用期初，那么对应为期末,否则搜索不到
    private Map<Long, Long> multiEndFindOneFormula(Map<Long, String> accountFormulaMap, Map<Long, List<AccountMember>> beginMultiMapEnd) {
        // For each beginning subject with several ending subjects, it records the ending subject
        // whose formula mentions the beginning subject, and only when exactly one of them does.
        Map<Long, Long> endFormulaLinkMap = new HashMap<>(1);
        for (Map.Entry<Long, List<AccountMember>> entry : beginMultiMapEnd.entrySet()) {
            Long beginId = entry.getKey();
            List<AccountMember> accountMembers = entry.getValue();
            if (CollectionUtils.isNotEmpty(accountMembers) && accountMembers.size() > 1) {

                List<Integer> matchIndex = new ArrayList<>(accountMembers.size());
                for (int i = 0; i < accountMembers.size(); i++) {
                    AccountMember accountMember = accountMembers.get(i);
                    String formula = accountFormulaMap.get(accountMember.getId());
                    // The check is a plain substring match on the beginning id's decimal text
                    // within the formula string.
                    if (!EmptyUtil.isEmpty(formula) && formula.contains(beginId.toString())) {
                        matchIndex.add(i);
                    }
                }

                // With zero or several matches no entry is made, and checkMultiEndSubject falls
                // back to the last ending subject by sort code.
                if (matchIndex.size() == 1) {
                    AccountMember accountMember = accountMembers.get(matchIndex.get(0));
                    if (Objects.nonNull(accountMember)) {
                        endFormulaLinkMap.put(beginId, accountMember.getId());
                    }
                }
            }
        }

        return endFormulaLinkMap;
    }
}
