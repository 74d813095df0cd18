package kd.tmc.fpm.business.mvc.service.inspection.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.mvc.service.dto.InspectLogQueryParamDTO;

/**
 * 巡检日志查询服务
 */
public interface InspectLogQueryService {

    /**
     * 查询执行结果为异常的金额一致性巡检日志
     */
    List<AmtConsistencyLog> queryErrorLogsByParam(InspectLogQueryParamDTO param);
}
