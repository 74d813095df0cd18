package kd.tmc.fpm.business.mvc.service.match;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 控制维度匹配服务：把业务单据的匹配参数匹配到计划编制数据
 */
public interface IControlMatchService {

    /**
     * 匹配
     *
     * @param matchParamList 匹配参数
     * @return 匹配结果
     */
    FpmOperateResult<List<MatchResult>> match(List<MatchParam> matchParamList);
}
