// Stand-in for the host platform: the context of the current request.
package kd.bos.context;

/**
 * Who runs the current request; the launcher sets it with set().
 */
public class RequestContext {

    /**
     * The stub keeps one context in a static field for every thread of the process, while the host
     * keeps a separate context for each request.
     */
    private static RequestContext current = new RequestContext();

    private long userId;
    private String userName;
    private long orgId;
    private String tenantId;
    private String accountId;
    private String traceId;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    /**
     * @return the user id as text
     */
    public String getUserId() {
        return String.valueOf(userId);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
