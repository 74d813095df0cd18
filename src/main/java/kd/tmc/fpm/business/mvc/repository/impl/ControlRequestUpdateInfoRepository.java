/*
 * Reads and updates control request update records, stored as entity fpm_controlupdateinfo and
 * table t_fpm_controlupdateinfo. One query loads full records for a request id or an inclusive
 * range of request ids. Another finds a starting request id: the lowest id among recent records
 * with status 'A', or else one past the highest id in the table. Other methods mark records with
 * status 'D', and list id and request id pairs for INIT records created in a fixed past window.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.ControlRequestStatus;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ControlRequestUpdateInfoRepository extends BaseRepository<ControlRequestUpdateInfo> implements IControlRequestUpdateInfoRepository {

	private IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

	@Override
	public List<ControlRequestUpdateInfo> getControlRequestUpdateInfoLessThanRequestId(Long requestId, Long concurrentMaxRequestId) {

		QFilter qFilter;
		// Equal ids query exactly one request id. Otherwise the range is inclusive from
		// concurrentMaxRequestId up to requestId, e.g. 100 and 120 match ids 100 through 120. If
		// concurrentMaxRequestId is larger than requestId, nothing matches.
		if (Objects.equals(requestId, concurrentMaxRequestId)) {
			qFilter = new QFilter("requestid", "=", requestId);
		} else {
			qFilter = new QFilter("requestid", "<=", requestId).and(new QFilter("requestid", ">=", concurrentMaxRequestId));
		}
		logger.info("getControlRequestUpdateInfoLessThanRequestId参数： requestI:{},concurrentMaxRequestId:{}，组装后的查询条件：{}", requestId, concurrentMaxRequestId, qFilter);

		// Passing null gives no ordering and -1 gives no row limit, so every matching primary key
		// is returned. Each key is then cast to Long before the full records are loaded.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_controlupdateinfo", new QFilter[]{qFilter}, null, -1);

		return load(ids.stream().map(Long.class::cast).collect(Collectors.toList()),
				"fpm_controlupdateinfo",
				ControlRequestUpdateInfo.class);
	}

	@Override
	public Long getCurrentInitMinRequestId() {
		Date currentDate = DateUtils.getCurrentDate();
		Date threeDaysAgo = DateUtils.getLastDay(currentDate, 3);
		// Only records created on or after three days before today with status 'A' are considered.
		// When none match, min yields SQL NULL, which getLong reads as 0.
		Long minInitRequestId = DB.query(DBRouteConst.TMC, "select min(frequestid) from t_fpm_controlupdateinfo where fcreatetime >= ? and fcontrolstatus='A'", new Object[]{threeDaysAgo}, resultSet -> {

			if (resultSet.next()) {
				return resultSet.getLong(1);
			}
			return 0L;
		});
		logger.info("查询到最小初始状态requestId：{}", minInitRequestId);
		// When the check rejects the value found, control falls through to the max+1 fallback
		// below.
		if (EmptyUtil.isNoEmpty(minInitRequestId)) {
			return minInitRequestId;
		}

		// This scans the whole table regardless of status or time. For example, a highest id of
		// 500 returns 501, and an empty table returns 0 + 1 = 1.
		Long maxRequestId = DB.query(DBRouteConst.TMC, "select max(frequestid) from t_fpm_controlupdateinfo", resultSet -> {

			if (resultSet.next()) {
				return resultSet.getLong(1);
			}
			return 0L;
		});
		logger.info("查询到当前最大请求id：{}", maxRequestId);
		maxRequestId += 1;
		logger.info("当前没有初始化状态记录，返回最大请求id + 1:{}", maxRequestId);
		return maxRequestId;
	}

	@Override
	public void deleteById(List<Long> ids) {
		checkAndProcess(ids, () -> {
			// Records are not removed; each id is bound to the fid parameter through the lambda,
			// which adds it to the parameter list, and its status is set to 'D'.
			this.dataSaveService.updateAndCheckResult(() -> "update t_fpm_controlupdateinfo set fcontrolstatus = 'D' where fid=?", ids, (k, o1) -> o1.add(k));
			return null;
		});
	}

	@Override
	public List<ControlRequestUpdateInfo> queryInitControlRequestUpdateInfoListBeforeThreeDays() {
		Date currentDate = DateUtils.getCurrentDate();
		// The window runs from ten days ago to two days ago, with both ends inclusive.
		Date lastDay = DateUtils.getLastDay(currentDate, 2);
		Date tenDaysAgo = DateUtils.getLastDay(currentDate, 10);

		QFilter qFilter = new QFilter("createtime", "<=", lastDay)
				.and(new QFilter("createtime", ">=", tenDaysAgo))
				.and("controlstatus", "=", ControlRequestStatus.INIT.getNumber());

		String selectFields = String.join(",", "id", "requestid");
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_controlupdateinfo", selectFields, new QFilter[]{qFilter});
		if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
			return Collections.emptyList();
		}

		// Only id and requestId are filled in on each result; all other fields stay unset.
		return dynamicObjectCollection.stream().map(dy -> {
			ControlRequestUpdateInfo controlRequestUpdateInfo = new ControlRequestUpdateInfo();
			controlRequestUpdateInfo.setId(dy.getLong("id"));
			controlRequestUpdateInfo.setRequestId(dy.getLong("requestid"));
			return controlRequestUpdateInfo;
		}).collect(Collectors.toList());
	}
}
