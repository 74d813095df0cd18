package kd.tmc.fpm.common.trace;

/**
 * A timed step of a traced call: each tag records the time spent since the previous tag.
 */
public interface IFpmTraceSpan extends AutoCloseable {

    /**
     * Records the time spent since the span began or since the previous tag under this name.
     */
    void addTag(String tag);

    /**
     * Redeclared without throws Exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
