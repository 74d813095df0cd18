package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

/**
 * Base of the repositories that load an entity's rows by id and turn them into domain models
 * through the registered converters.
 *
 * @param <T> the domain model
 */
public abstract class BaseRepository<T> {

    /**
     * getClass() gives the concrete subclass, so log lines carry the subclass's name.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Loads the rows of the entity with the given ids and converts each into the model.
     */
    protected List<T> load(List<Long> ids, String entityName, Class<T> clazz) {
        if (EmptyUtil.isEmpty(ids)) {
            // No ids gives an empty mutable list without any database call.
            return new ArrayList<>(0);
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        return ConverterUtils.convertList(clazz, Arrays.asList(dynamicObjects));
    }

    /**
     * Runs the work only when there are ids to work on.
     *
     * @return what the work returns, or null when there are no ids
     */
    protected <R> R checkAndProcess(List<Long> ids, Supplier<R> process) {
        if (EmptyUtil.isEmpty(ids)) {
            logger.info("ids is empty, nothing to process");
            // Returns null rather than an empty result, so callers must check for null.
            return null;
        }
        return process.get();
    }
}
