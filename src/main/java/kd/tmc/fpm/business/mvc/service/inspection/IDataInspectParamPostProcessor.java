package kd.tmc.fpm.business.mvc.service.inspection;

import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 巡检单据参数的前置处理器：过滤或补充待巡检的业务单据
 */
public interface IDataInspectParamPostProcessor {

    /**
     * 处理巡检参数
     *
     * @param inspectContext 巡检上下文
     * @param inspectParam   巡检参数
     */
    void postProcess(InspectContext inspectContext, InspectParam inspectParam);
}
