package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;

/**
 * 控制引擎核心服务
 * 查余查询入口
 *
 */
public interface IControlBizService {


    /**
     * 执行查余
     * @param controlContext 执行控制的上下文参数
     * @param executeServiceLogParamList 控制执行参数，每行一条
     * @param billRoleMap 拆分页签配置
     * @return 查余的结果
     */
    BalanceResult queryBalance(ControlContext controlContext,
                               List<ControlExcuteServiceLogParamDTO> executeServiceLogParamList,
                               Map<String, BalanceResultInfo.DimensionAndDetailType> billRoleMap);


    /**
     * 加载查余明细
     * @param queryDetailParam 查余明细参数
     * @return 查余明细
     */
    BalanceResult queryBalanceDetail(QueryDetailParam queryDetailParam);
}
