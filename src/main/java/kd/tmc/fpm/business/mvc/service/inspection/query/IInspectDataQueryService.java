package kd.tmc.fpm.business.mvc.service.inspection.query;

import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;

/**
 * 巡检数据分批查询服务
 *
 * @param <T> 每批数据的元素类型
 */
public interface IInspectDataQueryService<T> {

    /**
     * 查询巡检数据
     *
     * @param inspectContext    巡检上下文
     * @param inspectQueryParam 查询参数
     * @return 分批数据集
     */
    BatchDataSet<T> query(InspectContext inspectContext, InspectQueryParam inspectQueryParam);
}
