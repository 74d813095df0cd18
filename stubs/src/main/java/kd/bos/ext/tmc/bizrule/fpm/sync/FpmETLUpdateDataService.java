// Stand-in for the host platform.
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * Writes back the status of synchronized bills to the queue: each entry of "__DATA" (bill id and
 * version) whose bill has not changed since takes the operate type and the status given
 * ("__OPERATE_STATUS", or 1, synchronized, when none is given).
 */
public class FpmETLUpdateDataService extends EventualConsistencyService {

    @Override
    @SuppressWarnings("unchecked")
    public DtxResponse execute(Object param, Object extra) {
        CommonParam commonParam = (CommonParam) param;
        String entityType = (String) commonParam.get("__ENTITY_TYPE");
        String operateType = (String) commonParam.get("__OPERATE_TYPE");
        Integer status = (Integer) commonParam.get("__OPERATE_STATUS");
        for (Map<String, Object> entry : (List<Map<String, Object>>) commonParam.get("__DATA")) {
            Long id = ((Number) entry.get("__KEY_DATA_ID")).longValue();
            int version = ((Number) entry.get("__KEY_VERSION")).intValue();
            synchronized (SyncDataManager.class) {
                SyncData data = SyncDataManager.get(entityType, id, version);
                if (data != null) {
                    data.setOperateType(operateType);
                    data.setStatus(status == null ? 1 : status);
                }
            }
        }
        return new DtxResponse(true, null);
    }
}
