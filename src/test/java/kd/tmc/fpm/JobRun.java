package kd.tmc.fpm;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Runs;

/**
 * Runs a job as the launcher does, on a fresh host: the run file's rows go into the store, its one
 * run is carried out, and the result with the rows that changed comes back.
 */
public final class JobRun {

    private JobRun() {
    }

    /**
     * @param runFile the run file's JSON, as the launcher reads it
     * @return {"result": ..., "changed": {entity: [row, ...]}, "deleted": {entity: [id, ...]}}
     */
    public static JSONObject run(String runFile) {
        return run(runFile, () -> { });
    }

    /**
     * As {@link #run(String)}, with the database rows that the job's own SQL reads put in by the
     * setup (e.g. through DB.execute) on the fresh host, before the run.
     */
    public static JSONObject run(String runFile, Runnable setup) {
        // Reset comes first so the setup writes into the fresh host, not onto rows left by an
        // earlier run.
        Runs.reset();
        setup.run();
        return then(runFile);
    }

    /**
     * Runs a further run file on the same host, as the launcher runs the next of its run files.
     */
    public static JSONObject then(String runFile) {
        try {
            Map<String, Object> out = Runs.execute(JSON.parseObject(runFile));
            // Round-trips through JSON text so callers get nested JSONObjects and arrays.
            return JSON.parseObject(JSON.toJSONString(out));
        } catch (Exception e) {
            // Wraps any failure so tests need not declare checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
