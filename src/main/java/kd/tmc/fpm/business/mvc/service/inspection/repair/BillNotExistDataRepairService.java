/*
 * Repairs plan execution records found by an inspection whose source bills no longer exist, all
 * inside one new transaction. doRepair loads the records named in the repair context. Records
 * whose bill is deleted are marked repaired in the inspection log. The rest are grouped by entity
 * type and operation type and reversed through the control execute manager's prepare and commit.
 * Write records then lead to release records through relaterecordid, and their original records
 * are repaired the same way. A log entry is marked repaired per original record, the log header is
 * marked repaired once no entry stays pending, and a commit listener undoes committed control work
 * if the transaction rolls back.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.collections.CollectionUtils;

public class BillNotExistDataRepairService implements IInspectDataRepair{

	private final static Log logger = LogFactory.getLog(BillNotExistDataRepairService.class);
	
	private final IDataSaveService dataSaveService;
	
	/**
	 * Unlike the other two services, this one is set by a field initializer, so it already exists
	 * when the constructor body runs.
	 */
	private final IControlRepository controlRepository=FpmServiceFactory.getBizService(IControlRepository.class);
	
	private final IControlExecuteManager controlExecuteManager;
	
	public BillNotExistDataRepairService() {
		dataSaveService=FpmServiceFactory.getBizService(IDataSaveService.class);
		controlExecuteManager=FpmServiceFactory.getBizService(IControlExecuteManager.class);
	}
	
	@Override
	public FpmOperateResult<Object> inspectDataRepair(RepairContext repairContext){
		// 将修复操作放在新事务中，如果在某条执行记录执行修复报错了，整个操作全部回滚
		return CommonUtils.processInTransactionRequiresNew(()->{
			doRepair(repairContext);
			return FpmOperateResult.success();
		});
	}
	
	private void doRepair(RepairContext repairContext){
		logger.info("[BillNotExistDataRepairService] >>>>> 开始执行数据修复，日志id：[{}]",repairContext.getInspectionLogId());
		// 获取执行修复的执行记录
		List<Long> execRecordIdList=repairContext.getExecRecordIdList();
		// The loaded list must be mutable, because repairExecRecord removes deleted records from
		// it in place; the code below reads the trimmed list.
		List<PlanExecuteRecord> planExecuteRecordList=controlRepository.loadPlanExecuteRecords(execRecordIdList);
		// 将执行记录中已经删除的过滤掉，并更新修复状态
		repairExecRecord(planExecuteRecordList,repairContext);
		// 处理被释放的预占记录：查找与写入记录关联的执行记录，按其原始执行记录再做一次修复
		logger.info("[BillNotExistDataRepairService] >>>>> 处理被释放的预占执行记录");
		// After repairExecRecord, deleted records are gone, so only write records whose bill still
		// exists are used to look up release records. For example, given records {1: WRITE,
		// deleted}, {2: WRITE}, {3: PRE_OCCUPY}, only [2] is passed on.
		List<Long> actualOccupyIdList=planExecuteRecordList.stream().filter(planExecuteRecord -> planExecuteRecord.getExecuteOpType()== PlanExecuteOpType.WRITE)
				.map(PlanExecuteRecord::getId).collect(Collectors.toList());
		handlePreOccupyRecord(actualOccupyIdList,repairContext);
		logger.info("[BillNotExistDataRepairService] >>>>> 执行修复完成");
	}
	
	private void handlePreOccupyRecord(List<Long> actualOccupyIdList,RepairContext repairContext){
		// Release records point back to a write record through relaterecordid; their
		// originalrecordid names the pre-occupy record that must also be reversed.
		DynamicObjectCollection releaseRecords = QueryServiceHelper.query("fpm_executeplan", "originalrecordid",
				new QFilter[] {new QFilter("relaterecordid", "in", actualOccupyIdList)});
		if (CollectionUtils.isEmpty(releaseRecords)){
			return;
		}
		List<Long> originRecordIdList = releaseRecords.stream().map(releaseRecord -> releaseRecord.getLong("originalrecordid"))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(originRecordIdList)){
			return;
		}
		List<PlanExecuteRecord> planExecuteRecordList=controlRepository.loadPlanExecuteRecords(originRecordIdList);
		// 将执行记录中已经删除的过滤掉，并更新修复状态
		repairExecRecord(planExecuteRecordList,repairContext);
	}
	
	/**
	 * 将单据已被删除的执行记录标记为已修复，并对其余执行记录按相反的执行类型进行修复
	 */
	private void repairExecRecord(List<PlanExecuteRecord> planExecuteRecordList,RepairContext repairContext){
		// 将单据已经删除的执行记录的异常数据处理状态更新为已修复
		List<Long> deletedExecRecordIdList=planExecuteRecordList.stream()
				.filter(PlanExecuteRecord::getDeleteStatus)
				.map(PlanExecuteRecord::getId).collect(Collectors.toList());
		// This runs even when the list is empty: no entry is updated, but the header check inside
		// updateStatus still runs.
		updateStatus(repairContext.getInspectionLogId(),deletedExecRecordIdList);
		logger.info("[BillNotExistDataRepairService] >>>>> 修改已经被删除的执行记录的修复状态，共{}条",deletedExecRecordIdList.size());
		// 将已经删除的执行记录移除
		planExecuteRecordList.removeIf(PlanExecuteRecord::getDeleteStatus);
		if(CollectionUtils.isEmpty(planExecuteRecordList)){
			logger.info("[BillNotExistDataRepairService] >>>>> 排除被删除的执行记录后没有待修复的执行记录，执行修复完成，日志id：[{}]",
					repairContext.getInspectionLogId());
			return;
		}
		logger.info("[BillNotExistDataRepairService] >>>>> 待修复的执行记录:[{}]",
				planExecuteRecordList.stream().map(PlanExecuteRecord::getId).collect(Collectors.toList()));
		Set<Long> matchRuleIdSet=planExecuteRecordList.stream().map(PlanExecuteRecord::getMatchRuleId).collect(Collectors.toSet());
		List<BillMatchRule> billMatchRules=controlRepository.loadBillMatchRule(new ArrayList<>(matchRuleIdSet));
		// If two rules share an id, the first one is kept. A record whose rule is not loaded gets
		// null from this map at the lookup below.
		Map<Long,BillMatchRule> matchRuleMap=billMatchRules.stream().collect(Collectors.toMap(BillMatchRule::getId, Function.identity(),(k1,k2)->k1));
		// Each group has one entity type and one operation type. For example, two write records
		// and one pre-occupy record of the same entity form two groups, and each group gets its
		// own control context.
		Map<String,List<PlanExecuteRecord>> planExecuteRecordMap=planExecuteRecordList.stream()
				.collect(Collectors.groupingBy(p->p.getBillBizInfo().getEntityType()+":"+p.getExecuteOpType().getNumber()));
		// Control times are loaded once for the system and added to every group's context.
		List<ControlTime> controlTimes=controlRepository.loadControlTime(repairContext.getSystem().getId(),true);
		
		for (Map.Entry<String,List<PlanExecuteRecord>> entry:planExecuteRecordMap.entrySet()){
			// The key is split on ':' to recover the entity type, so this assumes entity type
			// names contain no colon; the operation type is read from the first record instead.
			String[] key=entry.getKey().split(":");
			String entityType=key[0];
			MainEntityType dataEntityType=EntityMetadataCache.getDataEntityType(entityType);
			String dbRouteKey=dataEntityType.getDBRouteKey();
			List<PlanExecuteRecord> planExecuteRecords=entry.getValue();
			PlanExecuteOpType executeOpType=planExecuteRecords.get(0).getExecuteOpType();
			// 以相反的执行类型进行执行：原来是写入记录则采用撤销，否则采用预占删除
			PlanExecuteOpType oppositeOpType=executeOpType==PlanExecuteOpType.WRITE?PlanExecuteOpType.CANCEL:PlanExecuteOpType.PRE_OCCUPY_DELETE;
			List<ControlExcuteServiceLogParamDTO> controlExcuteServiceLogParamDTOList=new ArrayList<>(planExecuteRecords.size());
			for (PlanExecuteRecord planExecuteRecord:planExecuteRecords){
				BillMatchRule matchRule=matchRuleMap.get(planExecuteRecord.getMatchRuleId());
				ControlExcuteServiceLogParamDTO controlExcuteServiceLogParamDTO=buildControlParam(planExecuteRecord,oppositeOpType,matchRule);
				controlExcuteServiceLogParamDTOList.add(controlExcuteServiceLogParamDTO);
			}
			ControlContext controlContext=getControlContext(dbRouteKey,oppositeOpType,entityType);
			controlContext.addControlTimes(controlTimes);
			executeControl(controlContext,controlExcuteServiceLogParamDTOList,planExecuteRecords,repairContext);
		}
	}
	
	private void executeControl(ControlContext controlContext,List<ControlExcuteServiceLogParamDTO> controlExcuteServiceLogParamDTOList,List<PlanExecuteRecord> planExecuteRecords,RepairContext repairContext){
		// Only the ids that prepare reports as successful are committed and then marked repaired;
		// the other records stay pending in the log.
		ControlResult controlResult=controlExecuteManager.prepare(controlContext,controlExcuteServiceLogParamDTOList);
		List<Long> successIdList=controlResult.getSuccessIdList();
		try{
			if (EmptyUtil.isNoEmpty(successIdList)){
				controlExecuteManager.commit(successIdList);
				updateStatusBySuccessIdList(repairContext.getInspectionLogId(),successIdList);
			}
		}finally{
			// The listener is registered in finally, so it is in place even if commit or the
			// status update throws. The outer transaction then rolls back, and the listener
			// reverses the committed ids.
			TX.addCommitListener(new CommitListener(){
				@Override
				public void onRollbacked() {
					logger.info("[BillNotExistDataRepairService] >>>>> 执行修复失败，准备回滚， PlanExecRecordId List:[{}]， 日志id：[{}]",planExecuteRecords.stream()
							.map(PlanExecuteRecord::getId).collect(Collectors.toList()),repairContext.getInspectionLogId());
					// The control rollback runs in its own new transaction so that it is not
					// discarded along with the rolled-back outer one.
					try(TXHandle txHandle=TX.requiresNew()){
						if (EmptyUtil.isNoEmpty(successIdList)){
							controlExecuteManager.rollback(successIdList);
						}
					}
				}
			});
		}
	}
	
	private ControlExcuteServiceLogParamDTO buildControlParam(PlanExecuteRecord planExecuteRecord,
			PlanExecuteOpType oppositeOpType, BillMatchRule matchRule) {
		BillBizInfo billBizInfo=planExecuteRecord.getBillBizInfo();
		ControlExcuteServiceLogParamDTO controlExcuteServiceLogParamDTO = new ControlExcuteServiceLogParamDTO();
		controlExcuteServiceLogParamDTO.setBillBizInfo(billBizInfo);
		controlExcuteServiceLogParamDTO.setBizOpName("inspect-repair");
		controlExcuteServiceLogParamDTO.setMatchRule(matchRule);
		// The record's actual amount is replayed under the opposite operation type, which offsets
		// the original effect.
		controlExcuteServiceLogParamDTO.setOpAmount(planExecuteRecord.getActAmount());
		// A fresh random id makes each repair call distinct from the original execution and from
		// other repair runs.
		controlExcuteServiceLogParamDTO.setUniqueId(UUID.randomUUID().toString());
		controlExcuteServiceLogParamDTO.setServiceType(oppositeOpType);
		return controlExcuteServiceLogParamDTO;
	}
	
	/**
	 * Success ids are ids of the new execution records; their originalrecordid leads back to the
	 * inspected records, and the set removes repeated originals.
	 */
	private void updateStatusBySuccessIdList(Long logId,List<Long> successIdList){
		DynamicObject[] dynamicObjects=TmcDataServiceHelper.load("fpm_executeplan","originalrecordid",new QFilter[]{
				new QFilter("id","in",successIdList)
		});
		// 原始执行记录id
		Set<Long> originExecRecordIdList=Arrays.stream(dynamicObjects).map(dynamicObject->
				dynamicObject.getLong("originalrecordid")).collect(Collectors.toSet());
		updateStatus(logId,new ArrayList<>(originExecRecordIdList));
	}
	
	private void updateStatus(Long logId,List<Long> originExecRecordIdList){
		logger.info("[BillNotExistDataRepairService] >>>>> Prepare to update Log Status, Log id:[{}], PlanExecRecord Id:[{}]",logId,originExecRecordIdList);
		// Each parameter row is [logId, recordId].
		List<List<Long>> paramList=new ArrayList<>(originExecRecordIdList.size());
		for(Long execRecordId:originExecRecordIdList){
			List<Long> params=new ArrayList<>(2);
			params.add(logId);
			params.add(execRecordId);
			paramList.add(params);
		}
		dataSaveService.update(IDataSaveService.Constants.INSPECTION_BILL_NOT_EXIST_LOG_ENTRY_REPAIR_RESULT_UPDATE,paramList,
				(t,d)->{
					d.add(InspectionRepairResult.REPAIRED.getNumber());
					d.add(t.get(0));
					d.add(t.get(1));
				});
		
		// 如果所有异常记录都已经修复，则需要将单头更新为已修复
		String repairResultProp=String.join(".","entry_exec_record","e_exec_repairresult");
		String execRecordProp=String.join(".","entry_exec_record","e_exec_record");
		// The header check looks for any entry of this log whose repair result is still pending.
		// An empty result means every entry is repaired.
		QFilter qFilter=new QFilter(repairResultProp,"=",InspectionRepairResult.PENDING.getNumber())
				.and(new QFilter("id","=",logId));
		DynamicObjectCollection pendingRecords=QueryServiceHelper.query("fpm_inspection_log",execRecordProp,new QFilter[]{qFilter});
		if (CollectionUtils.isEmpty(pendingRecords)){
			logger.info("[BillNotExistDataRepairService] >>>>> 所有异常记录都已修复，将单头状态改为已修复，日志Id:[{}]",logId);
			// With a singleton list, t is the log id itself, so each row is [repaired result,
			// logId].
			dataSaveService.update(IDataSaveService.Constants.INSPECTION_LOG_REPAIR_RESULT_UPDATE,Collections.singletonList(logId)
					,(t,d)->{
						d.add(InspectionRepairResult.REPAIRED.getNumber());
						d.add(t);
					});
		}
	}
	
	/**
	 * The name and code match the bizOpName "inspect-repair" set on each parameter DTO.
	 */
	private ControlContext getControlContext(String dbRouteKey,PlanExecuteOpType planExecuteOpType,String entityType){
		ControlContext controlContext=new ControlContext();
		controlContext.setDbRouteKey(dbRouteKey);
		controlContext.setOpName("inspect-repair");
		controlContext.setOpCode("inspect-repair");
		controlContext.setPlanExecuteOpType(planExecuteOpType);
		controlContext.setEntityType(entityType);
		return controlContext;
	}
}
