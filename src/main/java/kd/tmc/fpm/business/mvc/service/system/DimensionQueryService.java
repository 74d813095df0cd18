package kd.tmc.fpm.business.mvc.service.system;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * 维度查询服务
 *
 */
public interface DimensionQueryService {

    /**
     * 获取业务主组织维度
     *
     * @param systemId 体系id
     * @return 组织维度
     */
    Dimension getOrgDimensionBySystemId(long systemId);

    /**
     * 加载维度组
     *
     * @param systemId 体系id
     * @return 维度组
     */
    List<Dimension> loadDimensions(long systemId);

    /**
     * 获取体系
     *
     * @param systemId 体系id
     * @return 体系
     */
    FundPlanSystem getFundSystem(long systemId);

}
