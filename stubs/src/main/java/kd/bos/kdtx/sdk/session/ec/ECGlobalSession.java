// Stand-in for the host platform.
package kd.bos.kdtx.sdk.session.ec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.launcher.Registrations;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * An eventual-consistency transaction of the current thread. Each service registered in it is
 * called in process, with the parameter given: when the session is bound to the database
 * transaction or asynchronous, once that transaction commits (and never if it rolls back),
 * otherwise at once. A call not yet done (or failed) leaves the session's business unfinished.
 */
public class ECGlobalSession {

    private static final Log LOGGER = LogFactory.getLog(ECGlobalSession.class);

    private static final ThreadLocal<ECGlobalSession> CURRENT = new ThreadLocal<>();

    /** Calls not yet done, by business. */
    private static final Map<String, Integer> UNFINISHED = new ConcurrentHashMap<>();

    private final String business;

    private final DBRoute route;

    private final boolean inTx;

    private boolean async;

    private ECGlobalSession(String business, DBRoute route, boolean inTx) {
        this.business = business;
        this.route = route;
        this.inTx = inTx;
    }

    /**
     * Begins a session for the business on the route; with inTx its calls follow the open
     * database transaction.
     */
    public static void begin(String business, DBRoute route, boolean inTx) {
        CURRENT.set(new ECGlobalSession(business, route, inTx));
    }

    public static void setAsync(boolean async) {
        CURRENT.get().async = async;
    }

    /**
     * Registers a call of the service of that name (of the cloud and application) with the
     * parameter.
     */
    public static void register(String cloudId, String appId, String serviceName, Object param) {
        ECGlobalSession session = CURRENT.get();
        UNFINISHED.merge(session.business, 1, Integer::sum);
        if (!session.inTx && !session.async) {
            session.call(serviceName, param);
            return;
        }
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                session.call(serviceName, param);
            }

            @Override
            public void onRollbacked() {
                session.finish();
            }
        });
    }

    private void call(String serviceName, Object param) {
        try {
            EventualConsistencyService service = (EventualConsistencyService) Registrations
                    .newInstance(Registrations.rpcService(serviceName));
            DtxResponse response = service.execute(param, null);
            if (response == null || response.isSuccess()) {
                finish();
            } else {
                LOGGER.warn("{} on {} not done: {}", serviceName, route, response.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error(serviceName + " on " + route + " failed", e);
        }
    }

    private void finish() {
        UNFINISHED.computeIfPresent(business, (k, n) -> n > 1 ? n - 1 : null);
    }

    /**
     * @return whether a call of a session of the business is not done
     */
    public static boolean isUnfinished(String business) {
        return UNFINISHED.containsKey(business);
    }
}
