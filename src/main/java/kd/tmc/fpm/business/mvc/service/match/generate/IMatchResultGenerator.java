package kd.tmc.fpm.business.mvc.service.match.generate;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;

/**
 * 匹配结果生成器：由匹配环节留下的分组报表数据生成匹配结果
 */
public interface IMatchResultGenerator {

    /**
     * 生成匹配结果
     *
     * @param matchInfo           匹配信息
     * @param groupReportDataList 匹配后留下的分组报表数据
     * @return 匹配结果，每个分组一个
     */
    List<MatchResult> generate(MatchInfo matchInfo, List<GroupReportData> groupReportDataList);
}
