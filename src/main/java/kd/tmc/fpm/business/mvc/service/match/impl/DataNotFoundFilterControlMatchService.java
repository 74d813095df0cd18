/*
 * Drops failed match results that a successful result for the same unique key makes redundant,
 * using rules that depend on whether the operation occupies and on each system's ControlTime.
 * Results are grouped first by the match rule's system id and then by unique key. Removals are
 * applied to the original list, while the grouping still holds the lists as they were before any
 * removal. The list size is logged before and after processing.
 */
package kd.tmc.fpm.business.mvc.service.match.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 过滤业务数据未填报的控制维度匹配服务
 */
public class DataNotFoundFilterControlMatchService extends AbstractDecorationControlMatchService {

    private static Log logger = LogFactory.getLog(DataNotFoundFilterControlMatchService.class);

    public DataNotFoundFilterControlMatchService(IControlMatchService controlMatchService, ControlContext controlContext) {
        super(controlMatchService, controlContext);
    }

    @Override
    protected void doProcessMatchResults(List<MatchResult> matchResultList) {
        logger.info("匹配结果大小：{}，部分匹配结果：{}", matchResultList.size(), CommonUtils.getSubListForSize(matchResultList, 20));
        Map<Long, Map<String, List<MatchResult>>> systemMatchResultMap = matchResultList.stream().collect(Collectors.groupingBy(it -> it.getMatchRule().getSystemId(), Collectors.mapping(Function.identity(), Collectors.groupingBy(MatchResult::getUniqueKey))));
        for (Map.Entry<Long, Map<String, List<MatchResult>>> entry : systemMatchResultMap.entrySet()) {
            // For occupy operations, a system with no ControlTime keeps all its results. With
            // allowSkip, every no-data failure in the system is removed, even when its key has no
            // success, and then the per-key rule runs. Otherwise, a non-empty controlled report
            // type list keeps all results. Systems with an empty list, and all systems for other
            // operations, fall through to the per-key rule.
            if (controlContext.getPlanExecuteOpType().isOccupy()) {
                Long systemId = entry.getKey();
                ControlTime controlTime = controlContext.getControlTime(systemId);
                if (Objects.isNull(controlTime)) {
                    continue;
                }
                if (controlTime.isAllowSkip()) {
                    List<MatchResult> failedList = entry.getValue().values().stream().flatMap(Collection::stream).filter(item -> !item.isSuccess()).filter(item -> item.getMatchException().getMatchErrorType().isMathNoData()).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(failedList)) {
                        matchResultList.removeAll(failedList);
                    }
                    // The groups were built before the removal above, so removeIfNeed may try to
                    // remove the same no-data failures again. Removing elements already gone
                    // leaves the list unchanged.
                    entry.getValue().forEach((k, v) -> removeIfNeed(matchResultList, v));
                    continue;
                }
                List<Long> reportTypeIds = controlTime.getControledReportTypeIds();
                if (EmptyUtil.isNoEmpty(reportTypeIds)) {
                    continue;
                }
            }
            entry.getValue().forEach((k, v) -> removeIfNeed(matchResultList, v));
        }
        logger.info("处理后的匹配结果大小：{}，部分匹配结果：{}", matchResultList.size(), CommonUtils.getSubListForSize(matchResultList, 20));
    }

    /**
     * Failures in a key group are removed only when the group has a success. Example: a group with
     * one success, one no-data failure and one other failure loses both failures for an occupy
     * operation, but only the no-data failure otherwise. A group with no success keeps everything.
     */
    private void removeIfNeed(List<MatchResult> matchResultList, List<MatchResult> waitCheckList) {
        List<MatchResult> waitDeleteList = new ArrayList<>(waitCheckList.size());
        boolean hasSuccess = false;
        for (MatchResult matchResult : waitCheckList) {
            if (matchResult.isSuccess()) {
                hasSuccess = true;
                continue;
            }
            MatchException matchException = matchResult.getMatchException();
            // 非占用操作只剔除无数据的失败结果
            if (!(matchException.getMatchErrorType().isMathNoData() || controlContext.getPlanExecuteOpType().isOccupy())) {
                continue;
            }

            waitDeleteList.add(matchResult);
        }
        if (hasSuccess) {
            matchResultList.removeAll(waitDeleteList);
        }
    }


}
