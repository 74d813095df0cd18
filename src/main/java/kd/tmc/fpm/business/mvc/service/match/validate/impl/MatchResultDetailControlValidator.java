/*
 * Validates a match result against the detail-item control settings of the control strategy chosen
 * by its system, report type and report organization. doContinueValidate runs only when detail
 * control checking is requested or the operation is an occupy, reads the organization and subject
 * ids from the report data's dimension values, and fetches the strategy's detail control info.
 * doCheck then requires that every optional dimension of the subject appears among the result's
 * dimensions after the first four, and that the subject's detail dimension ids are found in the
 * result's matched detail dimensions. Failures are recorded as a MatchException on the
 * ValidateResult instead of being thrown, and the same ValidateResult is returned on every path.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * description: 明细控制校验
 */
public class MatchResultDetailControlValidator extends MatchResultCheckValidator {
    /**
     * Taken from the control context in both constructors and used to resolve a control strategy
     * to its detail control info.
     */
    private ControlStrategyDetailControlInfo controlStrategyDetailControlInfo;

    public MatchResultDetailControlValidator(ControlContext controlContext) {
        super(controlContext);
        controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
    }
    public MatchResultDetailControlValidator(AbstractMatchValidator abstractMatchValidator) {
        super(abstractMatchValidator);
        // This reads the inherited controlContext field, so the superclass constructor must
        // already have set it from the given validator.
        controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
    }

    @Override
    ValidateResult doContinueValidate(ValidateResult validateResult) {
        // 1. 只有需要校验明细控制或预占时才进行明细控制的校验
        if (!controlContext.isCheckDetailControl() && !controlContext.getPlanExecuteOpType().isOccupy()) {
            // Neither condition holds, so the result passes unchanged.
            return validateResult;
        }
        // 2. 获取匹配结果
        MatchResult matchResult = validateResult.getMatchResult();
        // 3. 获取报表数据
        ReportData reportData = matchResult.getReportData();
        // 4. 获取报表中的组织与科目信息
        Long reportOrgId = 0L;
        Long subjectId = 0L;
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dataDimValList = reportData.getDimValList();
        // The template dims and data dim values are walked in parallel, so both lists must share
        // order and length, and org and subject values must be Long or the cast fails. A later dim
        // of the same kind overwrites an earlier one, and the loop stops once both ids pass
        // EmptyUtil.isNoEmpty.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.getDimType().isOrgDim()) {
                reportOrgId = (Long) dataDimValList.get(i);
            }
            if (templateDim.getDimType().isSubjectDim()) {
                subjectId = (Long) dataDimValList.get(i);
            }
            if (EmptyUtil.isNoEmpty(reportOrgId) && EmptyUtil.isNoEmpty(subjectId)) {
                break;
            }
        }

        // 5. 获取明细项控制名单
        ControlStrategy controlStrategy = controlContext.getControlStrategy(matchResult.getMatchRule().getSystemId(),
                matchResult.getReportTypeId(),reportOrgId);
        // The strategy is chosen by the matched rule's system id, the result's report type and the
        // organization found above; with no detail control info for it, the result passes.
        DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlStrategy);// 提供可选维度和明细维度ID
        if(EmptyUtil.isEmpty(detailControlInfo)){
            return validateResult;
        }
        // doCheck signals failure only by setting an exception on validateResult, which is
        // returned either way.
        doCheck(detailControlInfo, validateResult, subjectId);
        return validateResult;
    }

    /**
     * Runs the optional-dimension check and then the detail-dimension check, stopping at the first
     * failure; the subject id selects which optional and detail dimension ids apply.
     */
    private void doCheck(DetailControlInfo detailControlInfo, ValidateResult validateResult, Long subjectId) {
        MatchResult matchResult = validateResult.getMatchResult();
        // 获取科目的可选维度
        Set<Long> optionalDims = detailControlInfo.getOptionalDimIds(subjectId);
        // 获取体系
        Long systemId = matchResult.getMatchRule().getSystemId();
        FundPlanSystem system = controlContext.getSystem(systemId);
        if (EmptyUtil.isNoEmpty(optionalDims)) {
            // A copy is made because matched dimensions are removed from it below, and that must
            // not change the set held by detailControlInfo.
            Set<Long> opDims = new HashSet<>(optionalDims);
            // 匹配结果的维度
            DimensionInfoBean dimensionInfoBean = matchResult.getDimensionInfoBean();
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            // The message is built lazily, joining the names of the system's main dimensions that
            // are optional for this subject only when an error is actually raised.
            Supplier<String> errorMsg = ()->{
                String optionalDimName = system.getMainDimList().stream()
                        // 选中的维度属于可选维度
                        .filter(dim -> opDims.contains(dim.getId()))
                        .map(Dimension::getName).collect(Collectors.joining(","));
                ControlStrategy controlStrategy = detailControlInfo.getControlStrategy();
                return String.format(ResManager.loadKDString("业务单据【%1$s】体系【%2$s】控制策略【%3$s】匹配到的科目为按明细项控，但匹配不到可选维度【%4$s】",
                                "MatchInfoReportDataSelectorControlExecuteStrategy_0", "tmc-fpm-business", new Object[0]),
                        matchResult.getBillBizInfo().getBillNo(), system.getName(), controlStrategy.getName(), optionalDimName);
            };
            // 实际维度集合 = 前4个固定维度 + 其它维度集合
            // 可选维度必须全在其它维度中
            if(dimensionIdList.size() <= 4){
                // With four or fewer dimension ids there are no extra dimensions to hold an
                // optional one, so a non-empty optional set fails at once. Example: [a,b,c,d]
                // fails, while [a,b,c,d,e] goes on with e removed from the copy.
                validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_OTIONAL_CONTROL));
                return;
            }
            // 从可选维度中移除已匹配到的其它维度
            dimensionIdList.subList(4, dimensionIdList.size()).forEach(opDims::remove);
            // 仍有未匹配到的可选维度
            if(EmptyUtil.isNoEmpty(opDims)){
                // Any optional id left after removing the extra dimensions was not matched.
                // Example: optional {e,f} with extras [e] leaves {f}, so the result fails with the
                // optional-control error type.
                validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_OTIONAL_CONTROL));
                return;
            }
        }
        // 1. 获取明细项控的维度
        Set<Long> detailDimIds = detailControlInfo.getDetailDimIds(subjectId);
        // 2. 如果明细控的维度为空，则直接返回
        if (EmptyUtil.isEmpty(detailDimIds)) {
            // With no detail-controlled dimensions for this subject, the optional-dimension check
            // alone decides the outcome.
            return;
        }
        // This message lists names from the system's detail dimensions, not its main ones, that
        // are detail-controlled for the subject.
        Supplier<String> errorMsg = ()->{
            String optionalDimName = system.getDetailDimList().stream()
                    // 选中的维度属于明细项控的维度
                    .filter(dim -> detailDimIds.contains(dim.getId()))
                    .map(Dimension::getName).collect(Collectors.joining(","));
            ControlStrategy controlStrategy = detailControlInfo.getControlStrategy();
            return String.format(ResManager.loadKDString("业务单据【%1$s】体系【%2$s】控制策略【%3$s】匹配到的科目为按明细项控，但匹配不上所有按明细项控的明细维度【%4$s】",
                            "MatchInfoReportDataSelectorControlExecuteStrategy_1", "tmc-fpm-business", new Object[0]),
                    matchResult.getBillBizInfo().getBillNo(), system.getName(),controlStrategy.getName(), optionalDimName);
        };
        // 3. 判断是否匹配到明细项控的维度
        if (!matchResult.isMatchedDetail()) {
            // A result that matched no detail at all fails before the matched detail bit map is
            // read.
            validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_DETAIL_CONTROL));
            return;
        }
        // 明细项明细维度所有ID集合
        BitMap<Long, Long> detailDimBitMap = matchResult.getMatchedDetailDim();
        // The subject's detail dimension ids are looked up in the matched detail bit map; an empty
        // result from findList sets the detail-control error.
        List<Long> list = detailDimBitMap.findList(detailDimIds);
        if(EmptyUtil.isEmpty(list)){
            validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_DETAIL_CONTROL));
        }
    }
}
