package kd.tmc.fpm.business.mvc.service.inspection.strategy;

import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 业务单据巡检策略
 */
public interface IDataInspectStrategy {

    /**
     * 巡检一批业务单据
     *
     * @param inspectParam 巡检参数
     * @return 巡检结果
     */
    InspectControlResult handler(InspectParam inspectParam);
}
