/*
 * Carries state for one import run: the id pool, a map from plan id to duty-center organization
 * member id, and error messages grouped by import file. switchImportFile must be called before
 * addErrorMsg, because messages recorded while no current file is set are dropped. Switching files
 * also clears the id pool, so ids in the pool only last for one file.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.context;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.idpool.BodySystemImportIdPool;

import org.apache.commons.collections4.MapUtils;

public class BodySysImportContext {
    /**
     * id池
     */
    private BodySystemImportIdPool bodySystemImportIdPool;
    /**
     * 本次导入过程中登记的方案与责任中心组织成员
     * <p>
     * k.方案id
     * v.责任中心组织成员id
     */
    private final Map<Long, Long> dutyOrgMemberMap;
    /**
     * 异常信息，按导入文件分组
     */
    private final Map<String, Set<String>> errorMsgMap;

    /**
     * 当前导入的导入文件名称
     */
    private String currentImportFile;

    public BodySysImportContext(BodySystemImportIdPool bodySystemImportIdPool) {
        this.bodySystemImportIdPool = bodySystemImportIdPool;
        this.dutyOrgMemberMap = new HashMap<>(16);
        this.errorMsgMap = new HashMap<>(16);
    }

    public BodySystemImportIdPool getBodySystemImportIdPool() {
        return bodySystemImportIdPool;
    }

    public void setBodySystemImportIdPool(BodySystemImportIdPool bodySystemImportIdPool) {
        this.bodySystemImportIdPool = bodySystemImportIdPool;
    }

    public Long getDutyOrgMemberId(Long bodySysId) {
        // A plan that was never registered yields 0L rather than null.
        return dutyOrgMemberMap.getOrDefault(bodySysId,0L);
    }

    public void register(Long systemId, Long dutyOrgMemberId) {
        // putIfAbsent keeps the first registration; a later call for the same plan id is ignored.
        dutyOrgMemberMap.putIfAbsent(systemId, dutyOrgMemberId);
    }

    public String getCurrentImportFile() {
        return currentImportFile;
    }

    /**
     * 切换导入文件时，清空部分数据
     */
    public void switchImportFile(String currentImportFile) {
        this.currentImportFile = currentImportFile;
        // 清空上次导入数据的idPool，为下个方案提供数据空间
        this.bodySystemImportIdPool.clear();
    }

    public void addErrorMsg(String errorMsg) {
        if (EmptyUtil.isEmpty(errorMsg)) {
            return;
        }
        if (EmptyUtil.isEmpty(currentImportFile)) {
            return;
        }
        // A LinkedHashSet keeps messages in first-seen order and stores a repeated message only
        // once.
        Set<String> errorMsgSet = errorMsgMap.computeIfAbsent(currentImportFile, k -> new LinkedHashSet<>(16));
        errorMsgSet.add(errorMsg);
    }

    /**
     * The key is the import file name as passed to switchImportFile; a file with no messages gives
     * an empty string, otherwise the messages are joined with ';'.
     */
    public String getErrorMsg(String url) {
        Set<String> strings = errorMsgMap.get(url);
        if (EmptyUtil.isEmpty(strings)) {
            return "";
        }
        return String.join(";", strings);
    }

    public boolean hasError() {
        // True once any message has been recorded for any file.
        return MapUtils.isNotEmpty(errorMsgMap);
    }
}
