package kd.tmc.fpm.common.trace;

import kd.tmc.fpm.common.trace.impl.FpmTracer;

/**
 * The tracer of the current thread: it opens spans and prints what they recorded.
 */
public interface IFpmTracer extends AutoCloseable {

    /**
     * Each call on one thread returns the same tracer until close removes it; every thread gets
     * its own.
     */
    static IFpmTracer getInstance() {
        return FpmTracer.get();
    }

    IFpmTraceSpan createSpan(String name);

    /**
     * Logs the spans recorded so far with their tags and durations.
     */
    void print();

    /**
     * Ends the tracing of the current thread and forgets its records.
     */
    @Override
    void close();
}
