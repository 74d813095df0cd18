package kd.tmc.fpm.business.dataproc.exception;

/**
 * An update that changed fewer rows than expected: the object updated, the SQL, its parameters and
 * the count of rows changed.
 */
public class UpdateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the object and the parameters are left out when the exception is serialized
     * and are null afterwards.
     */
    private final transient Object obj;

    private final String sql;

    private final transient Object[] params;

    /**
     * The count the update reported, lower than the count expected.
     */
    private final int updateCount;

    public UpdateException(Object obj, String sql, Object[] params, int updateCount, String message) {
        super(message);
        this.obj = obj;
        this.sql = sql;
        this.params = params;
        this.updateCount = updateCount;
    }

    public Object getObj() {
        return obj;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    public int getUpdateCount() {
        return updateCount;
    }
}
