/*
 * Runs the control match. The strategy turns match params into match infos and loads groups once
 * for all of them. Each match info then goes through the steps in the order they were added, each
 * step receiving the groups the previous one left. A step exception, or an empty final list, gives
 * one failed result for that match info; otherwise the result generator builds the results. The
 * strategy, steps and generator must all be set through the fluent setters before match is called.
 */
package kd.tmc.fpm.business.mvc.service.match.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.AbstractControlMatch;
import kd.tmc.fpm.business.mvc.service.match.generate.IMatchResultGenerator;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

/**
 * 默认控制维度匹配服务：数据准备后，每条匹配信息依次经过各匹配环节，留下的分组由结果生成器生成匹配结果
 */
public class DefaultControlMatchService implements IControlMatchService {

    /**
     * No default is set; match needs this before it runs.
     */
    private IControlMatchStrategy controlMatchStrategy;

    /**
     * The order of addControlMatch calls is the order of the chain, and later steps rely on what
     * earlier ones narrowed.
     */
    private final List<AbstractControlMatch> controlMatchList = new ArrayList<>(8);

    private IMatchResultGenerator matchResultGenerator;

    public DefaultControlMatchService setControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        this.controlMatchStrategy = controlMatchStrategy;
        return this;
    }

    public DefaultControlMatchService addControlMatch(AbstractControlMatch controlMatch) {
        this.controlMatchList.add(controlMatch);
        return this;
    }

    public DefaultControlMatchService setMatchResultGenerator(IMatchResultGenerator matchResultGenerator) {
        this.matchResultGenerator = matchResultGenerator;
        return this;
    }

    @Override
    public FpmOperateResult<List<MatchResult>> match(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = controlMatchStrategy.getMatchInfoList(matchParamList);
        List<GroupReportData> groupReportDataList = controlMatchStrategy.getGroupReportDataList(matchInfoList);
        // The capacity is only a hint, since one match info can yield several results, one per
        // surviving group.
        List<MatchResult> matchResultList = new ArrayList<>(matchInfoList.size());
        for (MatchInfo matchInfo : matchInfoList) {
            // Each match info starts from the full group list loaded once, not from what an
            // earlier match info left.
            matchResultList.addAll(match(matchInfo, groupReportDataList));
        }
        // The operation always reports success; failures of individual match infos are carried
        // inside their results.
        return FpmOperateResult.success(matchResultList);
    }

    private List<MatchResult> match(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        List<GroupReportData> current = groupReportDataList;
        for (AbstractControlMatch controlMatch : controlMatchList) {
            MatchResultInfo matchResultInfo = controlMatch.match(matchInfo, current);
            // 任一环节匹配失败，该匹配信息即为失败结果
            if (matchResultInfo.hasException()) {
                // Later steps and the generator are skipped, so this match info yields exactly one
                // failed result.
                return singleErrorResult(matchInfo, matchResultInfo.getMatchException());
            }
            current = matchResultInfo.getGroupReportDataList();
        }
        // Reached when every step succeeded but the groups ran out, for example when a per-group
        // step dropped them all without an error.
        if (EmptyUtil.isEmpty(current)) {
            String msg = String.format(ResManager.loadKDString("业务单据【%1$s】体系【%2$s】使用业务取数规则【%3$s】匹配不到编制数据",
                    "DefaultControlMatchService_0", "tmc-fpm-business", new Object[0]),
                    matchInfo.getBillBizInfo().getBillNo(), matchInfo.getFundPlanSystem().getName(), matchInfo.getMatchRule().getNumber());
            return singleErrorResult(matchInfo, new MatchException(matchInfo, msg, MatchException.MatchErrorType.MATCH_NO_DATA));
        }
        return matchResultGenerator.generate(matchInfo, current);
    }

    /**
     * A failed result made here has no report period, because no group belongs to it.
     */
    private List<MatchResult> singleErrorResult(MatchInfo matchInfo, MatchException matchException) {
        MatchResult matchResult = new MatchResult();
        matchResult.setBillBizInfo(matchInfo.getBillBizInfo());
        matchResult.setMatchRule(matchInfo.getMatchRule());
        matchResult.setUniqueKey(matchInfo.getUniqueId());
        matchResult.setReportTypeId(matchInfo.getReportTypeId());
        matchResult.setMatchException(matchException);
        List<MatchResult> matchResultList = new ArrayList<>(1);
        matchResultList.add(matchResult);
        return matchResultList;
    }
}
