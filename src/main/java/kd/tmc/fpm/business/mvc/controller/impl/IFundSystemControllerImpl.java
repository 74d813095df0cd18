/*
 * Passes system id lookups straight to a dimension query service: the organization dimension, the
 * full dimension list and the fund plan system for one id. Nothing is cached, checked or converted
 * on the way.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IFundSystemController;
import kd.tmc.fpm.business.mvc.service.system.DimensionQueryService;
import kd.tmc.fpm.business.mvc.service.system.impl.DimensionQueryServiceImpl;

public class IFundSystemControllerImpl extends BaseManageController implements IFundSystemController {

    /**
     * One query service instance is created with each controller and used by all three lookups.
     */
    private DimensionQueryService dimensionQueryService = new DimensionQueryServiceImpl();

    @Override
    public Dimension loadOrgDimensionBySystemId(Long systemId) {
        return dimensionQueryService.getOrgDimensionBySystemId(systemId);
    }

    @Override
    public List<Dimension> loadDimensions(Long systemId) {
        return dimensionQueryService.loadDimensions(systemId);
    }

    @Override
    public FundPlanSystem loadSystem(Long systemId) {
        return dimensionQueryService.getFundSystem(systemId);
    }
}
