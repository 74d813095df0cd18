/*
 * Defines one step of the control-match chain. A step takes a match info and the group report data
 * left by the previous step, and returns a MatchResultInfo holding either the surviving groups or
 * one match exception. Callers use the public match method, which delegates to the package-private
 * doMatch that subclasses implement. The success and error helpers build those two result shapes.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;

/**
 * 控制匹配环节：在分组报表数据中筛出与匹配信息相符的数据，不相符时给出匹配异常
 */
public abstract class AbstractControlMatch {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * 匹配
     *
     * @param matchInfo           匹配信息
     * @param groupReportDataList 上一环节留下的分组报表数据
     * @return 匹配结果：留下的分组报表数据，或匹配异常
     */
    abstract MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList);

    /**
     * 执行本环节的匹配
     */
    public MatchResultInfo match(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        return doMatch(matchInfo, groupReportDataList);
    }

    /**
     * Only the group list is set; the exception field is left unset.
     */
    protected MatchResultInfo success(List<GroupReportData> groupReportDataList) {
        MatchResultInfo matchResultInfo = new MatchResultInfo();
        matchResultInfo.setGroupReportDataList(groupReportDataList);
        return matchResultInfo;
    }

    protected MatchResultInfo error(MatchException matchException) {
        MatchResultInfo matchResultInfo = new MatchResultInfo();
        matchResultInfo.setMatchException(matchException);
        return matchResultInfo;
    }
}
