/*
 * Consumes local sequential-task queue messages. Each message carries a task record whose group id
 * and task type pick out a queue of waiting or retrying tasks. Those tasks are run one by one
 * under a lock and marked done, retrying or failed. onMessage checks the MQ record status and runs
 * doProcess in a new transaction. doProcess skips the message if the group already has a handling
 * task. handleByPage locks, runs doProcessInLock and releases the lock. afterProcess then
 * republishes while tasks remain and may schedule a clean-up task.
 */
package kd.tmc.fpm.business.mq;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.helper.ExceptionMessageHelper;
import kd.tmc.fpm.business.mvc.service.dto.TaskRecordQueryParamsDTO;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskRecordQueryService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskSequentFactory;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskRecordQueryServiceImpl;
import kd.tmc.fpm.business.opservice.report.mutex.ILockStrategy;
import kd.tmc.fpm.business.opservice.report.mutex.ILockStrategyFactory;
import kd.tmc.fpm.business.opservice.report.mutex.LockStrategyFactoryFactory;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.constant.GenericConstant;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

/**
 * @Description: 本地顺序任务队列消费者
 */
public class LocalSequentTaskConsumer extends AbstractMessageConsumer {

	/**
	 * Used both to test a group for handling tasks and to load each batch of pending tasks.
	 */
	private final TaskRecordQueryService taskRecordQueryService = new TaskRecordQueryServiceImpl();

	private final TaskHandleService handleService = new TaskHandleServiceImpl();

	/**
	 * Runs the batched UPDATE statements on t_fpm_task_record, one parameter row per task.
	 */
	private final IDataSaveService dataSaveService = new DataSaveServiceImpl();

	@Override
	public boolean canApply(String name) {

		// Only the LOCAL_SEQUENT_TASK business type is routed to this consumer.
		return MQBusinessTypeEnum.LOCAL_SEQUENT_TASK.getValue().equals(name);
	}

	/**
	 * 消费本地顺序任务，检查分组是否有处理中的任务，没有则取一批待处理任务执行
	 */
	@Override
	public void onMessage(Object msgObj, String msgId, boolean redelivered, MessageAcker acker) {

		TMCMQMessage tmcmqMessage = (TMCMQMessage) msgObj;
		Long mqRecordId = tmcmqMessage.getMqRecordId();
		DynamicObject mqData = BusinessDataServiceHelper.loadSingle(mqRecordId, "tmc_mq_record");
		String msgStatus = mqData.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
		// Only records still in SEND or REP status are processed. Any other status is acknowledged
		// and dropped, so a message whose record already reached FIN is not run again.
		if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
			acker.ack(msgId);
			return;
		}
		// The batch and the FIN status share one new transaction, so the record is marked finished
		// only together with the work.
		try(
				TXHandle ignored = TX.requiresNew()
		) {
			doProcess(tmcmqMessage);
			updateRecordStatus(mqData, MQMsgStatusEnum.FIN, null);
		} catch (Exception e) {
			logger.error("[LocalSequentTaskConsumer] >>>>> MQ消费异常：", e);
			// The ERR status and stack trace are written in a separate new transaction, because
			// the failed one is being rolled back.
			try(
					TXHandle ignore = TX.requiresNew()
			) {
				updateRecordStatus(mqData, MQMsgStatusEnum.ERR, e.getStackTrace());
			}
		}
		// Acknowledged after success or a logged failure. Failed tasks are picked up again through
		// their RETRYING status in the task table, not through MQ redelivery.
		acker.ack(msgId);

	}

	private void doProcess(TMCMQMessage tmcmqMessage) {

		// The message body is the JSON of one TaskRecord. Only its group id and task type are used
		// to select the queue.
		TaskRecord record = SerializationUtils.fromJsonString(tmcmqMessage.getMessageContent().toString(), TaskRecord.class);
		TaskType type = TaskType.getByName(record.getTaskType());
		String groupId = record.getGroupId();
		// 判断是否存在处理中的任务，如果存在则终止该次消费
		boolean hasHandlingTask = taskRecordQueryService.existHandlingTask(groupId, type);
		// Another consumer already owns this group's batch. That consumer's afterProcess
		// republishes if tasks remain, so stopping here loses nothing.
		if (hasHandlingTask) {
			logger.info("[LocalSequentTaskConsumer] >>>>> 当前消费者判断存在正在处理中的任务，故终止执行，taskId:{}", record.getId());
			return;
		}
		handleByPage(record);
	}

	/**
	 * 按分组下的任务分页处理
	 *
	 * @param record 任务
	 */
	private void handleByPage(TaskRecord record) {

		TaskType.getByName(record.getTaskType());
		logger.info("[LocalSequentTaskConsumer] >>>>> 当前消费者正在将任务按顺序执行，taskId:{}", record.getId());
		// The pre-lock list is passed to the lock strategy to decide what to lock. It is reloaded
		// once the lock is held.
		List<TaskRecord> taskRecords = loadTaskByParams(record);
		if (CollectionUtils.isEmpty(taskRecords)) {
			logger.info("[LocalSequentTaskConsumer] >>>>> 可执行任务为空，故终止执行，taskId:{}", record.getId());
			return;
		}
		// The lock strategy is chosen from the triggering record.
		ILockStrategyFactory lockStrategyFactory = LockStrategyFactoryFactory.getLockStrategyFactory(record);
		ILockStrategy lockStrategy = lockStrategyFactory.getLockStrategy(taskRecords);
		try {
			if (lockStrategy.tryLock()) {
				doProcessInLock(record, taskRecords);
			} else {
				lockFailed(lockStrategy, record, taskRecords);
			}
		} finally {
			// unLock runs even when tryLock failed. Errors from unLock and close are only logged,
			// so afterProcess still runs.
			try {
				lockStrategy.unLock();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			if (lockStrategy instanceof AutoCloseable) {
				AutoCloseable autoCloseable = (AutoCloseable) lockStrategy;
				try {
					autoCloseable.close();
				} catch (Exception ee) {
					logger.error(ee.getMessage(), ee);
				}
			}
		}
		// Reached whether or not the lock was acquired, unless doProcessInLock threw.
		afterProcess(record);
	}

	/**
	 * 任务处理结束后的操作
	 *
	 * @param currentTaskRecord
	 */
	private void afterProcess(TaskRecord currentTaskRecord) {

		// Reloads the pending queue after the batch. Example: 25 waiting tasks give batches of 10,
		// 10 and 5, and each batch republishes the oldest remaining task until the load comes back
		// empty.
		List<TaskRecord> taskRecords = loadTaskByParams(currentTaskRecord);
		if (CollectionUtils.isEmpty(taskRecords)) {
			logger.info("[LocalSequentTaskConsumer] >>>>> 可执行任务为空，故终止执行，taskId:{}", currentTaskRecord.getId());
		} else {
			// 存在可执行的， 需要重新发送消息处理
			TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK, SerializationUtils.toJsonString(taskRecords.get(0)));
			logger.info("[LocalSequentTaskConsumer] >>>>> 存在可执行任务：{}个，重新发送消息处理。taskId:{}", taskRecords.size(), currentTaskRecord.getId());
		}
		//每执行完一批任务，按需添加任务清理任务
		addCleanTaskIfNeed();
	}

	/**
	 * 最近一次任务清理任务在一个月之前，且任务表总记录数达到清理阈值时，添加一个任务清理任务
	 */
	private void addCleanTaskIfNeed() {
		try {
			// Finds the newest TASK_CLEAN record. With none, 1970-01-01 is used so that the
			// one-month check lets a first clean-up through.
			Date date = DB.query(DBRouteConst.TMC, "select max(fcreatetime) from t_fpm_task_record where ftasktype=? ", new Object[]{TaskType.TASK_CLEAN.name()}, rs -> {
				Date createTime = null;
				if (rs.next()) {
					createTime = rs.getDate(1);
				}
				if (createTime == null) {
					createTime = DateUtils.stringToDate("1970-01-01", "yyyy-MM-dd");
				}
				return createTime;
			});
			// 获取当前日期
			Date currentDate = DateUtils.getCurrentDate();
			Date lastMonth = DateUtils.getLastMonth(currentDate, 1);
			// A clean-up task created within the last month suppresses another one.
			if (date.after(lastMonth)) {
				return;
			}
			Long count = DB.query(DBRouteConst.TMC, "select count(*) from t_fpm_task_record", rs -> {
				if (rs.next()) {
					return rs.getLong(1);
				}
				return 0L;
			});
			// The whole table must hold at least CLEAN_TASK_LIMIT rows before a clean-up is
			// scheduled.
			if (count < GenericConstant.CLEAN_TASK_LIMIT) {
				return;
			}
			try (
					TXHandle ignore = TX.requiresNew()
			) {
				// The clean-up task gets its own group, CLEAN_TASK_ID, so it queues apart from
				// business groups. It is saved through saveTaskIfNotRepeat and then published so
				// this consumer runs it.
				long id = DB.genGlobalLongId();
				TaskRecord taskRecord = TaskRecord.builder()
						.id(id)
						.taskType(TaskType.TASK_CLEAN.name())
						.objectId(GenericConstant.CLEAN_TASK_ID)
						.name("taskClean")
						.taskNum(0)
						.createTime(new Date())
						.groupId(GenericConstant.CLEAN_TASK_ID + "")
						.objectEntityNumber("fpm_taskrecord")
						.status(TaskStatus.WAITING.name())
						.build();
				new TaskHandleServiceImpl().saveTaskIfNotRepeat(taskRecord);
				TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK, SerializationUtils.toJsonString(taskRecord));
			}
		} catch (Exception e) {
			// Housekeeping errors are only logged and never fail the finished batch.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 加锁失败
	 *
	 * @param lockStrategy  锁策略
	 * @param record        任务
	 * @param taskRecords   任务集合
	 */
	private void lockFailed(ILockStrategy lockStrategy, TaskRecord record, List<TaskRecord> taskRecords) {
		// Failing to lock changes no task. The exception, when the strategy captured one, is
		// logged at error level; otherwise an info line is written.
		Exception exception = lockStrategy.getException();
		if (exception != null) {
			logger.error("[LocalSequentTaskConsumer] >>>>> 加锁失败，当前消费者判断存在正在处理中的任务，故终止执行，" +
							"当前任务：{}，待执行任务大小:{}，异常信息：{}，{}",
					record.getId(), taskRecords.size(), exception.getMessage(), exception);
		} else {
			logger.info("[LocalSequentTaskConsumer] >>>>> 加锁失败，当前消费者判断存在正在处理中的任务，故终止执行，" +
					"当前任务：{}，待执行任务大小:{}", record.getId(), taskRecords.size());
		}
	}

	/**
	 * 查询分组下待执行的本地顺序任务
	 *
	 * @return 任务队列
	 */
	private List<TaskRecord> loadTaskByParams(TaskRecord record) {
		TaskRecordQueryParamsDTO taskRecordQueryParamsDTO = new TaskRecordQueryParamsDTO();
		taskRecordQueryParamsDTO.setGroupId(record.getGroupId());
		taskRecordQueryParamsDTO.setTaskType(TaskType.getByName(record.getTaskType()));
		// Only WAITING and RETRYING tasks of the same group and type, at most 10, oldest first.
		taskRecordQueryParamsDTO.setTaskStatusList(ListHelper.asList(TaskStatus.WAITING, TaskStatus.RETRYING));
		// 限制条件：最大容量
		taskRecordQueryParamsDTO.setMaxSize(10);
		// 创建时间早的优先执行
		taskRecordQueryParamsDTO.setOrderBy("createtime asc");
		return taskRecordQueryService.loadTaskByParamsCompatible(taskRecordQueryParamsDTO);
	}

	/**
	 * 在锁内执行任务队列
	 *
	 * @param currentTaskRecord
	 * @param taskRecords
	 */
	private void doProcessInLock(TaskRecord currentTaskRecord, List<TaskRecord> taskRecords) {
		// executeTaskCount is the pre-lock size and is the count logged at the end. It can differ
		// from the reloaded list.
		final int executeTaskCount = taskRecords.size();
		int oldTaskRecordSize = taskRecords.size();
		// 需要再查一遍环境，保证获取到最新值
		taskRecords = loadTaskByParams(currentTaskRecord);
		if (EmptyUtil.isEmpty(taskRecords)) {
			logger.info("[LocalSequentTaskConsumer] >>>>>当前任务:{},加锁前待处理任务大小：{}，加锁成功后待处理任务为0", currentTaskRecord.getId(), oldTaskRecordSize);
			return;
		}
		// The processing service is looked up by the triggering record's task type and handles
		// every task in the batch.
		TaskProcessService taskProcessService = TaskSequentFactory.getService(currentTaskRecord.getTaskType());
		List<TaskProcessServiceLifeCycleListener> taskProcessServiceLifeCycleListeners = taskProcessService.getTaskProcessServiceListeners();

		// 设置处理中
		updateTaskRecordStatusHandlingInNewTransaction(currentTaskRecord, taskRecords);

		logger.info("[LocalSequentTaskConsumer] >>>>>当前任务:{},加锁前待处理任务大小：{}，加锁成功后待处理任务大小：{}", currentTaskRecord.getId(), oldTaskRecordSize, taskRecords.size());

		try {
			// initialize errors are logged and swallowed. done runs in finally whatever happens.
			initialize(taskProcessServiceLifeCycleListeners, taskRecords);
			for (TaskRecord taskRecord : taskRecords) {
				// taskNum and the retry count are raised before processing, so the counts include
				// this attempt.
				taskRecord.setTaskNum(taskRecord.getTaskNum() + 1);
				taskRecord.addRetry();
				try (
						TXHandle ignored = TX.requiresNew()
				) {
					try {
						logger.info("[LocalSequentTaskConsumer] >>>>> 当前正在执行任务ID：{}, 任务类型:{}", taskRecord.getId(), taskRecord.getTaskType());
						// 判断是否需要执行具体处理
						if (!taskRecord.isIgnore()) {
							taskProcessService.doProcess(taskRecord);
						}
						taskRecord.setStatus(TaskStatus.DONE.name());
						// 如果处理成功，则更新
						updateTaskRecordStatus(Collections.singletonList(taskRecord));
						logger.info("[LocalSequentTaskConsumer] >>>>> 当前任务ID：{}，已执行成功", taskRecord.getId());
					} catch (Exception e) {
						// Marking rollback undoes the task's work and its partial writes. The
						// exception is rethrown to the outer catch.
						ignored.markRollback();
						throw e;
					}
				} catch (Exception e) {
					logger.error("[LocalSequentTaskConsumer] >>>>> 当前任务ID：{}，执行失败", taskRecord.getId(), e);
					// Uses the retry count after addRetry. Below 8 the task becomes RETRYING and
					// is loaded again by a later batch. At 8 or more it becomes FAILED and drops
					// out of the WAITING/RETRYING query.
					taskRecord.setStatus(taskRecord.getRetry() < 8 ? TaskStatus.RETRYING.name() : TaskStatus.FAILED.name());
					taskRecord.setErrorMsg(ExceptionMessageHelper.getStackTraceMessage(e));
					// The failed status is saved in its own new transaction, because the task's
					// transaction was rolled back.
					try(
							TXHandle ignored = TX.requiresNew()
					) {
						handleService.updateTask(taskRecord);
					}
				}
			}
			logger.info("[LocalSequentTaskConsumer] >>>>> 当前任务：{},本地顺序共计执行:{}个任务", currentTaskRecord.getId(), executeTaskCount);
		} finally {
			done(taskProcessServiceLifeCycleListeners);
		}
	}

	/**
	 * done 动作
	 *
	 * @param taskProcessServiceLifeCycleListeners
	 */
	private void done(List<TaskProcessServiceLifeCycleListener> taskProcessServiceLifeCycleListeners) {
		// done has no catch, so a listener exception here propagates out of the finally block.
		if (EmptyUtil.isEmpty(taskProcessServiceLifeCycleListeners)) {
			return;
		}
		taskProcessServiceLifeCycleListeners.forEach(TaskProcessServiceLifeCycleListener::done);
	}

	/**
	 * initialize方法
	 *
	 * @param taskProcessServiceListeners
	 */
	private void initialize(List<TaskProcessServiceLifeCycleListener> taskProcessServiceListeners, List<TaskRecord> taskRecords) {
		if (EmptyUtil.isEmpty(taskProcessServiceListeners)) {
			return;
		}
		try {
			taskProcessServiceListeners.forEach(taskProcessServiceListener -> taskProcessServiceListener.initialize(taskRecords));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 在新事务中修改任务状态处理中
	 *
	 * @param currentTaskRecord 当前任务
	 * @param taskRecords       任务列表
	 */
	private void updateTaskRecordStatusHandlingInNewTransaction(TaskRecord currentTaskRecord, List<TaskRecord> taskRecords) {

		try (
				TXHandle txHandle = TX.requiresNew();
		) {
			try {
				// Every task in the batch is set to HANDLING, tagged with the trace id and the
				// triggering task id. This is the state that existHandlingTask detects for other
				// consumers.
				String traceId = RequestContext.get().getTraceId();
				dataSaveService.updateAndCheckResult(() -> "update t_fpm_task_record set fstatus=?,factexecutetraceid=?,fexecutetaskid=?,fmodifytime=? where fid=?",
						taskRecords, (t, d) -> {
							d.add(TaskStatus.HANDLING.name());
							d.add(traceId);
							d.add(currentTaskRecord.getId());
							d.add(new Date());
							d.add(t.getId());
						});
			} catch (Exception e) {
				// 更新失败时回滚本事务，不中断后续处理
				txHandle.markRollback();
			}
		}
	}

	/**
	 * 更新任务状态
	 *
	 * @param taskRecords 任务列表
	 */
	private void updateTaskRecordStatus(List<TaskRecord> taskRecords) {
		// Parameter order in the lambda must match the SQL placeholders: status, taskNum, retry,
		// modify time, id.
		dataSaveService.updateAndCheckResult(() -> "update t_fpm_task_record set fstatus=?,ftasknum=?,fretry=?,fmodifytime=? where fid=?",
				taskRecords, (t, d) -> {
					d.add(t.getStatus());
					d.add(t.getTaskNum());
					d.add(t.getRetry());
					d.add(new Date());
					d.add(t.getId());
				});
	}
}
