// Stand-in for the host platform.
package kd.bos.kdtx.sdk.check;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

/**
 * Checks for distributed transactions that have not finished.
 */
public class TxCheckUtil {

    /**
     * @return those of the business ids that an unfinished transaction holds
     */
    public static List<String> loadUnfinishedTx(List<String> businessIds) {
        return businessIds.stream().filter(ECGlobalSession::isUnfinished).collect(Collectors.toList());
    }
}
