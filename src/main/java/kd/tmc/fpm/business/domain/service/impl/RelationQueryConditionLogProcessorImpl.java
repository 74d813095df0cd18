package kd.tmc.fpm.business.domain.service.impl;

import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

/**
 * Logs the final relational query condition; it runs after every other processor.
 */
public class RelationQueryConditionLogProcessorImpl implements QueryConditionProcessor<ReportDataQueryObject> {

    private static final Log logger = LogFactory.getLog(RelationQueryConditionLogProcessorImpl.class);

    @Override
    public void beforeSearch(ReportDataQueryObject queryCondition) {
        // Dimensions are logged by name; members are logged as the condition holds them.
        logger.info("关系查询条件，维度：{}，维度成员：{}，主表：{}",
                queryCondition.getDimIdList().stream().map(Dimension::getName).collect(Collectors.toList()),
                queryCondition.getDimValList(), queryCondition.getMainTable());
    }

    /**
     * Processors with a higher order run first, so the lowest order makes this one run last.
     */
    @Override
    public int getOrder() {
        return Integer.MIN_VALUE;
    }
}
