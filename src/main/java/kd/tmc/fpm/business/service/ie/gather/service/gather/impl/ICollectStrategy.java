package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

/**
 * How an intelligent gather run is started: the main organizations it covers and the user it runs as.
 */
public interface ICollectStrategy {

    /**
     * The ids of the main organizations the run covers under the scheme.
     */
    Set<Long> getMainOrgSet(IntelligentGatherScheme schema);

    DynamicObject getUser();
}
