/*
 * Base for the comparison steps run by InspectHandlerChain; a subclass must call the chain itself,
 * or the handlers after it never run.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import org.apache.commons.collections.CollectionUtils;

/**
 * 金额一致性比对处理器：处理完成后调用链继续传递
 */
public abstract class AbstractCompareHandler {

    /**
     * 执行处理并交给链中的下一个处理器
     */
    public abstract void doHandle(InspectChainContext context, InspectHandlerChain chain);

    /**
     * 没有被比对的计划表数据时跳过
     */
    public boolean isSkip(InspectChainContext context) {
        return CollectionUtils.isEmpty(context.getMatchedReportDataList());
    }
}
