/*
 * Answers dimension and fund-plan-system lookups by passing each call to a dimension repository
 * taken from the service factory when the service is built. The org-dimension and dimension-list
 * lookups first assert that the system id is positive, while the system lookup hands the id
 * straight to the repository.
 */
package kd.tmc.fpm.business.mvc.service.system.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.system.DimensionQueryService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 维度查询服务
 *
 */
public class DimensionQueryServiceImpl implements DimensionQueryService {

    private IDimensionRepository dimensionRepository;

    public DimensionQueryServiceImpl() {
        this.dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    }

    @Override
    public Dimension getOrgDimensionBySystemId(long systemId){
        // A zero or negative id fails the FpmAssertUtil check before the repository is queried.
        FpmAssertUtil.isTrue(systemId > 0, "systemId is null");
        List<Dimension> dimensions = this.dimensionRepository.loadMainDimensionBySystemId(systemId,
                DimensionType.ORG);
        // A null or empty result gives null to the caller rather than an exception.
        if (CollectionUtils.isEmpty(dimensions)) {
            return null;
        }
        // If the repository returns several main org dimensions, only the first one, in repository
        // order, is used.
        return dimensions.get(0);
    }

    @Override
    public List<Dimension> loadDimensions(long systemId) {
        FpmAssertUtil.isTrue(systemId > 0, "systemId is null");
        return this.dimensionRepository.loadDimensions(systemId);
    }

    @Override
    public FundPlanSystem getFundSystem(long systemId) {
        return this.dimensionRepository.loadSystem(systemId);
    }

}
