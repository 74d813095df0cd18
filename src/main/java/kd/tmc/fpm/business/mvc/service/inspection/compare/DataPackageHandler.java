/*
 * Converts the raw errors collected earlier in the chain into AmtExceptionInfo entries on the
 * context's log, each marked pending repair. This happens only when the run's result is EXCEPTION.
 * An id-to-member map built from all main dimensions lets each entry's dimension combination be
 * formatted for display. The context is always passed on to the next handler.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.utils.LogFormatUtil;

/**
 * 数据打包处理器
 */
public class DataPackageHandler extends AbstractCompareHandler{


    @Override
    public void doHandle(InspectChainContext context, InspectHandlerChain chain) {
        if(!isSkip(context)){
            // Null member lists are filtered out, and when two members share an id the first one
            // is kept, so building the map never fails on duplicates.
            Map<Object, DimMember> dimMemberMap = context.getSystem().getMainDimList().stream().map(Dimension::getAllDimMemberList).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            for (InspectChainContext.RawErrorInfo rawErrorInfo : context.getRawErrorInfoList()) {
                // Entries are appended in the same order as the raw errors.
                AmtExceptionInfo amtExceptionInfo = createAmtExceptionInfo(rawErrorInfo.getMatchedRD(), rawErrorInfo.getErrorInfo(),dimMemberMap);
                context.getLog().getAmtExceptionInfoList().add(amtExceptionInfo);
            }
        }
        chain.doHandle(context);
    }
    /**
     * 构造日志记录对象
     * @param matchedRD 计划表
     * @param errorInfo 失败原因描述
     * @return
     */
    protected AmtExceptionInfo createAmtExceptionInfo(ReportData matchedRD, String errorInfo, Map<Object, DimMember> dimMemberMap) {
        AmtExceptionInfo amtExceptionInfo = new AmtExceptionInfo();
        amtExceptionInfo.setDimensionCombo(LogFormatUtil.formatRDDimensionValue(matchedRD, dimMemberMap));
        amtExceptionInfo.setRepairResult(InspectionRepairResult.PENDING);
        amtExceptionInfo.setReportId(matchedRD.getReportId());
        amtExceptionInfo.setErrorInfo(errorInfo);
        amtExceptionInfo.setPeriodId(matchedRD.getReportPeriodId());
        amtExceptionInfo.setReportDataId(matchedRD.getId());
        // The org dimension value is cast to Long, so it must be a Long or null.
        amtExceptionInfo.setOrgId((Long) matchedRD.getDimValByDimType(DimensionType.ORG));
        return amtExceptionInfo;
    }

    @Override
    public boolean isSkip(InspectChainContext context) {
        // Skipped unless an earlier handler set the result to EXCEPTION, so a run without
        // mismatches adds no log entries.
        return context.getExecResult() != InspectionExecResult.EXCEPTION;
    }
}
