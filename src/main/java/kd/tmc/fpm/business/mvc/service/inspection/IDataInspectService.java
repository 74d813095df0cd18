package kd.tmc.fpm.business.mvc.service.inspection;

import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;

/**
 * 数据巡检服务
 *
 * @param <T> 巡检日志类型
 */
public interface IDataInspectService<T extends BaseLog> {

    /**
     * 执行数据巡检
     *
     * @return 巡检日志
     */
    T dataInspect();
}
