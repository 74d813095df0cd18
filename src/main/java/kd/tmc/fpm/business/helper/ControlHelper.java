/*
 * Builds the callback that spreads an occupied amount from a report data row to the rows of its
 * parent subjects in the control amount cache. The callback finds the row's subject among the
 * strategy details and walks that subject's parent ids. It stops at the first formula row of a
 * main template. For each parent it finds the matching row by system dimensions, and narrows by
 * non-system dimensions when several rows match.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.service.impl.ControlStrategyDelegate;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * Helpers of plan control.
 */
public class ControlHelper {

    private ControlHelper() {
    }

    /**
     * Applies an occupied amount of a report data row to the rows of its parent subjects (as the
     * control strategy lists them, up to the first formula row of a main template), in the
     * control amount cache.
     */
    public static BiConsumer<ReportData, BigDecimal> getUpperSubjectOccupyAmtConsumer(ControlAmountCache controlAmountCache,
            ControlStrategy controlStrategy, QueryIndexInfo<Long, ReportData> queryIndexInfo,
            ControlStrategyDelegate controlStrategyDelegate) {
        // Details are keyed by subject id; when two details share a subject, the first is kept and
        // the later one is ignored.
        Map<Long, ControlStrategyDetail> strategyDetailMap = controlStrategy.getControlStrategyDetails().stream()
                .collect(Collectors.toMap(ControlStrategyDetail::getSubjectId, Function.identity(), (a, b) -> a));
        Dimension subjectDim = controlStrategy.getFundPlanSystem().getMainDimensionByDimType(DimensionType.SUBJECTS);
        return (reportData, amount) -> {
            // A row whose subject has no detail, or whose detail lists no parents, occupies
            // nothing above itself.
            ControlStrategyDetail strategyDetail = strategyDetailMap.get(reportData.getDimValByDimType(DimensionType.SUBJECTS, null));
            if (strategyDetail == null || strategyDetail.getAllParentIdS() == null) {
                return;
            }
            ReportTemplate template = controlStrategyDelegate.getReportById(reportData.getReportId()).getTemplate();
            // The row's dimensions are split in two: system dimensions locate the parent row, and
            // non-system ones only break ties in findParent.
            DimensionInfoBean notSystemDimInfo = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData,
                    templateDim -> !templateDim.getDimType().isSystemDim());
            DimensionInfoBean dimensionInfo = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData,
                    templateDim -> templateDim.getDimType().isSystemDim());
            // Parents are taken in the order the detail lists them, and a formula row ends the
            // whole walk, so parents listed after it are not updated.
            for (Long parentSubjectId : strategyDetail.getAllParentIdS()) {
                if (isFormulaRow(template, parentSubjectId)) {
                    return;
                }
                // One bean serves every parent, with only its subject value swapped each round, so
                // each lookup keeps the row's other system dimension values.
                dimensionInfo.replaceValueIfContains(subjectDim.getId(), parentSubjectId);
                ReportData parentReportData = findParent(queryIndexInfo, dimensionInfo, notSystemDimInfo);
                if (parentReportData != null) {
                    // The amount goes through the parent row's getReportActAmount before the lock
                    // amount of the parent's id is updated with it.
                    controlAmountCache.updateLockAmount(parentReportData.getId(), parentReportData.getReportActAmount(amount));
                }
            }
        };
    }

    /**
     * Whether the subject is a formula row of a main template (nothing above it is occupied).
     */
    private static boolean isFormulaRow(ReportTemplate template, Long subjectId) {
        // A template that is not a main table has no stop rows, so each listed parent is occupied.
        if (template == null || !template.isMainTable()) {
            return false;
        }
        return template.getAccountSettings().stream()
                .anyMatch(setting -> Objects.equals(setting.getAccountMemId(), subjectId)
                        && setting.getInputType() == ReportInputType.FORMULA);
    }

    /**
     * The row of the parent subject; when several match on the system dimensions, the
     * non-system dimensions that the child row has (and every candidate carries) narrow them.
     */
    private static ReportData findParent(QueryIndexInfo<Long, ReportData> queryIndexInfo, DimensionInfoBean dimensionInfo,
                                         DimensionInfoBean notSystemDimInfo) {
        List<ReportData> candidates = queryIndexInfo.findList(dimensionInfo);
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        // The narrowed query starts from the system dimension values and gains non-system ones in
        // the loop below.
        DimensionInfoBean narrowed = DimensionInfoBean.concat(dimensionInfo);
        for (Long dimensionId : queryIndexInfo.listDimensionId()) {
            Object member = notSystemDimInfo.getMemberByDimensionId(dimensionId);
            // A dimension that the child row leaves empty or at member 0 cannot tell candidates
            // apart, so it is skipped.
            if (member == null || (member instanceof Long && NumberUtils.equalsZero((Long) member))) {
                continue;
            }
            // A dimension is added only if every candidate carries a value for it, e.g. with
            // candidates A and B where B lacks the dimension, the dimension is left out.
            if (candidates.stream().allMatch(item -> item.getDimValByDimensionId(dimensionId) != null)) {
                narrowed.addDimensionInfo(dimensionId, member);
            }
        }
        return queryIndexInfo.findOne(narrowed);
    }
}
