/*
 * Wraps data mutex locks on reports: it tests whether a main report is locked by briefly taking
 * and releasing the lock, and finds the name of the user who holds a lock, from the lock info
 * first and from a user lookup by id second.
 */
package kd.tmc.fpm.business.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.helper.StringHelper;

import org.apache.commons.collections4.MapUtils;

public class ReportMutexHelper {
	public static final Log logger = LogFactory.getLog(ReportMutexHelper.class);

	/**
	 * 尝试锁定主编制表，锁定失败（已被占用）时返回 true，成功获取的锁会立即释放
	 */
	public static boolean mainReportLockValidator(Long mainReportId){
		List<String> reportIdS = new ArrayList<>(1);
		List<String> requestSuccessIds = new ArrayList<>(1);
		List<String> requestFailIds = new ArrayList<>(1);

		reportIdS.add(mainReportId.toString());

		// Requests the lock for the single id in group "lockMainReport" of entity "fpm_report"; a
		// true value means the lock was acquired.
		try{
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS,
					"fpm_report", "lockMainReport");
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				String key = entry.getKey();
				if (entry.getValue()) {
					requestSuccessIds.add(key);
				} else {
					requestFailIds.add(key);
				}
			}
			// Any failed request means another holder has the report locked.
			if(requestFailIds.size() > 0){
				return true;
			}
			else{
				return false;
			}
		}
		finally {
			// Releases only the locks this call acquired; the finally block also runs on
			// exceptions, and then the success list may still be empty.
			MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockMainReport");
		}
	}
	
	/**
	 * The lock group is the operation key prefixed with "op_".
	 */
	public static String getMutexUserNameByOpKey(String dataId, String opKey, String entityKey) {
		return getMutexUserName(dataId, "op_" + opKey, entityKey);
	}
	
	/**
	 * Returns an empty string when there is no lock info, no user id, or no user with that id.
	 */
	public static String getMutexUserName(String dataId, String group, String entityKey) {
		Map<String, String> mutexUserInfo = getMutexUserInfo(dataId, group, entityKey);
		if (MapUtils.isEmpty(mutexUserInfo)) {
			return "";
		}
		String name = mutexUserInfo.get("name");
		if (EmptyUtil.isNoEmpty(name)) {
			return name;
		}
		String userid = mutexUserInfo.get("userid");
		if (StringUtils.isEmpty(userid)) {
			return "";
		}
		// A non-numeric user id makes parseLong throw NumberFormatException.
		Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userid));
		if (MapUtils.isEmpty(userInfo)) {
			return "";
		}
		return StringHelper.getStringValue(userInfo.get("name"));
	}
	
	public static Map<String, String> getMutexUserInfo(String dataId, String group, String entityKey) {
		try {
			// try-with-resources closes the mutex; an IOException is logged and an empty map is
			// returned.
			try (DataMutex dataMutex = DataMutex.create()) {
				return dataMutex.getLockInfo(dataId, group, entityKey);
			}
		} catch (IOException e){
			logger.warn("获取锁定用户信息用户信息信息报错", e);
			return Collections.emptyMap();
		}
	}


}
