/*
 * Runs its handlers in the order they were added: each call to doHandle runs the handler at
 * position and moves on, and that handler calls doHandle again to pass control along.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.ArrayList;
import java.util.List;

/**
 * 比对处理器链，按加入顺序依次执行
 */
public class InspectHandlerChain {

    private final List<AbstractCompareHandler> handlerList = new ArrayList<>(4);

    /**
     * Never reset, so one chain instance can be run only once.
     */
    private int position = 0;

    public InspectHandlerChain addHandler(AbstractCompareHandler handler) {
        handlerList.add(handler);
        return this;
    }

    /**
     * 执行链中的下一个处理器，全部执行完后返回
     */
    public void doHandle(InspectChainContext context) {
        // Also the point where the handler that ran last returns.
        if (position >= handlerList.size()) {
            return;
        }
        AbstractCompareHandler handler = handlerList.get(position++);
        handler.doHandle(context, this);
    }
}
