/*
 * Collects timing lines for each thread. get returns the tracer bound to the current thread. Each
 * Span it creates adds a line per tag and a total line when closed. print logs every line gathered
 * so far. close clears the lines and unbinds the tracer, so the next get on that thread starts
 * empty. A span's total shows up in print only if the span was closed first.
 */
package kd.tmc.fpm.common.trace.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * Thread-bound tracer: the spans of the current thread and their tagged durations.
 */
public class FpmTracer implements IFpmTracer {

    private static final Log logger = LogFactory.getLog(FpmTracer.class);

    /**
     * withInitial creates a tracer on the first get in each thread. Without the remove in close, a
     * pooled thread would keep its old tracer and records.
     */
    private static final ThreadLocal<FpmTracer> CURRENT = ThreadLocal.withInitial(FpmTracer::new);

    private final List<String> records = new ArrayList<>();

    public static FpmTracer get() {
        return CURRENT.get();
    }

    @Override
    public IFpmTraceSpan createSpan(String name) {
        return new Span(name);
    }

    @Override
    public void print() {
        StringBuilder text = new StringBuilder("fpm trace:");
        synchronized (records) {
            for (String record : records) {
                text.append(System.lineSeparator()).append(record);
            }
        }
        logger.info(text.toString());
    }

    @Override
    public void close() {
        synchronized (records) {
            records.clear();
        }
        CURRENT.remove();
    }

    private void record(String record) {
        synchronized (records) {
            records.add(record);
        }
    }

    private class Span implements IFpmTraceSpan {

        private final String name;
        private final long start = System.currentTimeMillis();
        /**
         * Each tag is timed from the previous tag, and the first from start. For example, tags at
         * 120 ms and 300 ms after start record 120 ms and 180 ms.
         */
        private long last = start;

        Span(String name) {
            this.name = name;
        }

        @Override
        public void addTag(String tag) {
            long now = System.currentTimeMillis();
            record(String.format("%s [%s] %d ms", name, tag, now - last));
            last = now;
        }

        @Override
        public void close() {
            record(String.format("%s total %d ms", name, System.currentTimeMillis() - start));
        }
    }
}
