package kd.tmc.fpm.business.opservice.shrek;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;
import kd.tmc.fpm.olap.service.log.impl.SyncLogSaveServiceImpl;

/**
 * Hands dimension members (fpm_member) over to the multidimensional cube: while the
 * multidimensional sync setting ("startmutilsync") is on, each member gets a sync log waiting to
 * be synced, and is marked as waiting.
 */
public class ShrekMemberSyncService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ShrekMemberSyncService.class);

    private static final String SHREK_SYNC_STATUS = "shreksyncstatus";

    private final SyncLogSaveService syncLogSaveService = new SyncLogSaveServiceImpl();

    @Override
    public void process(DynamicObject[] members) {
        // With the setting off, neither logs nor statuses change. afterProcess checks the same
        // setting.
        if (!FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            return;
        }
        List<ShrekSyncLog> logList = new ArrayList<>(members.length);
        for (DynamicObject member : members) {
            DynamicObject bodySystem = member.getDynamicObject("bodysystem");
            ShrekSyncLog log = new ShrekSyncLog();
            // A member without a system still gets a log, with a null system id.
            log.setSystemId(bodySystem == null ? null : (Long) bodySystem.getPkValue());
            log.setEntityId((Long) member.getPkValue());
            log.setEntityName("fpm_member");
            log.setSyncStatus(ShrekSyncStatus.WAIT_SYNC);
            logList.add(log);
        }
        // All logs of the batch are saved in one call.
        syncLogSaveService.saveSyncLogs(logList);
    }

    /**
     * Marks the members as waiting to be synced.
     */
    public void afterProcess(DynamicObject[] members) {
        if (!FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            return;
        }
        for (DynamicObject member : members) {
            // The status is stored as the enum name.
            member.set(SHREK_SYNC_STATUS, ShrekSyncStatus.WAIT_SYNC.name());
        }
        SaveServiceHelper.update(members);
    }

    /**
     * Records that handing the members over failed; the members themselves stay saved.
     */
    public void handlerException(DynamicObject[] members) {
        // Only logs the member ids. The sync logs saved in process are not touched here.
        String ids = Arrays.stream(members).map(member -> String.valueOf(member.getPkValue())).collect(Collectors.joining(","));
        logger.error(String.format("member sync to the multidimensional cube failed, member ids: %s", ids));
    }
}
