/*
 * During write operations, removes failed match results whose failure names the subject dimension
 * as unmatched, but only for unique keys that also have at least one successful result. One pass
 * groups the results by unique key into MatchErrorInfo holders, and deletion happens after that
 * pass. Because of this, the order of successes and failures in the list does not matter.
 */
package kd.tmc.fpm.business.mvc.service.match.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;

/**
 * 过滤科目未匹配的控制维度匹配服务
 * 仅写操作时处理：同一唯一标识下存在成功结果时，剔除因科目维度未匹配而失败的结果。
 */
public class ActualSubjectNotMatchedFilterControlMatchService extends AbstractDecorationControlMatchService {

    public ActualSubjectNotMatchedFilterControlMatchService(AbstractDecorationControlMatchService controlMatchService) {
        super(controlMatchService);
    }

    @Override
    protected void doProcessMatchResults(List<MatchResult> matchResultList) {
        if (!controlContext.getPlanExecuteOpType().isWrite()) {
            // 非写操作不处理
            return;
        }
        Map<String, MatchErrorInfo> matchErrorInfoMap = new HashMap<>(16);
        for (MatchResult matchResult : matchResultList) {
            Long reportTypeId = getReportTypeId(matchResult);
            // Results with no report type id are ignored entirely: they neither mark their key as
            // successful nor become candidates for deletion.
            if (EmptyUtil.isEmpty(reportTypeId)) {
                continue;
            }
            String uniqueKey = matchResult.getUniqueKey();
            MatchErrorInfo matchErrorInfo = matchErrorInfoMap.computeIfAbsent(uniqueKey, MatchErrorInfo::new);
            if (matchResult.isSuccess()) {
                matchErrorInfo.markHasSuccess();
                continue;
            }
            MatchException matchException = matchResult.getMatchException();
            // Only match-error failures whose unmatched dimension is a subject dimension are
            // collected. Failures of other types, or with no recorded dimension, stay in the list.
            if (matchException.getMatchErrorType().isMatchError()) {
                Dimension notMatchedDimension = matchException.getNotMatchedDimension();
                if (notMatchedDimension == null) continue;
                if (notMatchedDimension.getDimType().isSubjectDim()) {
                    matchErrorInfo.addMatchResult(matchResult);
                }
            }
        }
        // 存在成功结果的唯一标识下，剔除科目维度未匹配的失败结果
        List<MatchResult> waitDeleteMatchResultList = matchErrorInfoMap.values().stream().filter(MatchErrorInfo::isHasSuccess).map(MatchErrorInfo::getWaitDeleteMatchResultList).flatMap(Collection::stream).collect(Collectors.toList());
        // Example: key A holds one success and one subject-mismatch failure, and key B holds only
        // a subject-mismatch failure. Only A's failure is removed, because B has no success.
        // removeAll drops every element equal to a candidate.
        if (EmptyUtil.isNoEmpty(waitDeleteMatchResultList)) {
            matchResultList.removeAll(waitDeleteMatchResultList);
        }
    }


    /**
     * A successful result supplies its own report type id. A failed one prefers the id in its
     * exception's MatchInfo and falls back to the result's own id when there is no MatchInfo.
     */
    private Long getReportTypeId(MatchResult matchResult) {
        if (matchResult.isSuccess()) {
            return matchResult.getReportTypeId();
        }
        MatchException matchException = matchResult.getMatchException();
        MatchInfo matchInfo = matchException.getMatchInfo();
        if (Objects.isNull(matchInfo)) {
            return matchResult.getReportTypeId();
        }
        return matchInfo.getReportTypeId();
    }

    /**
     * Per-unique-key collector: hasSuccess becomes true once any counted result for the key
     * succeeds, and the list keeps the subject-mismatch failures that may be deleted.
     */
    static class MatchErrorInfo {

        private final String uniqueKey;

        private final List<MatchResult> waitDeleteMatchResultList;

        private boolean hasSuccess;

        public MatchErrorInfo(String uniqueKey) {
            this.uniqueKey = uniqueKey;
            this.waitDeleteMatchResultList = new ArrayList<>(16);
        }

        public void addMatchResult(MatchResult matchResult) {
            this.waitDeleteMatchResultList.add(matchResult);
        }

        public void markHasSuccess() {
            this.hasSuccess = true;
        }

        public List<MatchResult> getWaitDeleteMatchResultList() {
            return waitDeleteMatchResultList;
        }

        public boolean isHasSuccess() {
            return hasSuccess;
        }

        public String getUniqueKey() {
            return uniqueKey;
        }
    }

}
