package kd.tmc.fpm.business.mvc.service.match.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;

/**
 * 控制匹配数据准备策略：解析匹配信息，并取得参与匹配的分组报表数据
 */
public interface IControlMatchStrategy {

    /**
     * 由匹配参数解析匹配信息
     */
    List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList);

    /**
     * 取得匹配信息对应的分组报表数据
     */
    List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList);
}
