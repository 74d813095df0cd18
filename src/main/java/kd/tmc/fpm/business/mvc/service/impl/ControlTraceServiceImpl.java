/*
 * Collects the plan-execution records (control flow entries) of a bill and of the upstream bills
 * it was pushed from, and groups them into one trace entry per bill level. getControlTraceInfo
 * asks ControlBOTPHelper for the upstream bills and keeps only those whose entity type the
 * system's control-time settings name. It then loads their records, filters and sorts them, and
 * buckets them by level, with the current bill at level -1. Each helper builds or uses the same
 * "billId#entityType" key, so the map, filter, comparator and consumer agree on which bill a
 * record belongs to. getControlTraceIds walks the same bill chain separately to pick one trace id
 * per input bill.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.PlanRecordInfo;
import kd.tmc.fpm.business.helper.ControlBOTPHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ControlTraceServiceImpl implements IControlTraceService {

	/**
	 * Repository used for execute records, control traces and control-time settings; it is fetched
	 * once per instance from the service factory.
	 */
	private IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

	private static Log logger = LogFactory.getLog(ControlTraceServiceImpl.class);
	/**
	 * Uses a null predicate, which getControlTraceInfo replaces with the non-deleted
	 * SUCCESSFUL/WITHHOLDING filter.
	 */
	@Override
   	public List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long systemId){
		return getControlTraceInfo(billBizInfo, systemId, null);
	}
	
	/**
	 * A caller predicate replaces the default status filter rather than adding to it; the key
	 * filter for the bill chain is always applied on top.
	 */
	@Override
	public List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long systemId, Predicate<PlanExecuteRecord> predicate){
		if (Objects.isNull(predicate)) {
			predicate = getSuccessAndWithHoldingPredicate();
		}
   		// 1. 根据当前单据，找到上游单据
   		List<ControlBOTPInfo> controlBotpInfoLst = ControlBOTPHelper.findUpBill(billBizInfo.getEntityType(), billBizInfo.getBillId());
   		// A null upstream result becomes an empty list, so the current bill is still queried on
   		// its own.
   		if(Objects.isNull(controlBotpInfoLst)){
   			controlBotpInfoLst = new ArrayList<>(1);
   		}

   		// Upstream bills whose entity type is not configured for this system are dropped before
   		// any records are loaded; the current bill is appended afterwards and is never filtered
   		// out this way.
   		Predicate<String> configBillFilter = getConfigBillFilter(systemId);
		controlBotpInfoLst = controlBotpInfoLst.stream().filter(info -> configBillFilter.test(info.getEntityType())).collect(Collectors.toList());

   		ControlBOTPInfo controlBOTPInfoCurrent = new ControlBOTPInfo();
   		controlBOTPInfoCurrent.setId(billBizInfo.getBillId());
   		controlBOTPInfoCurrent.setEntityType(billBizInfo.getEntityType());
   		// -1代表是当前单号
   		controlBOTPInfoCurrent.setLevel(-1);
		// Level -1 sorts before every upstream level, so the current bill's records come first.
		controlBotpInfoLst.add(controlBOTPInfoCurrent);

		// These sets are filled as a side effect of the next call and become the id and type
		// constraints of the repository query.
		Set<Long> upperBillIdSet = new HashSet<>(controlBotpInfoLst.size());
   		Set<String> upperBillTypes = new HashSet<>(16);
   		// 找出当前及上游的单据信息
		Map<String, ControlBOTPInfo> botpInfoMap = fillUpperBillInfoAndGetBillInfoMap(controlBotpInfoLst, upperBillIdSet, upperBillTypes);
		Comparator<PlanExecuteRecord> comparator = getComparator(botpInfoMap);
		// The query matches ids and types separately, so it can return records whose id/type pair
		// is not in the chain; this key filter removes them.
		Predicate<PlanExecuteRecord> filter = getFilter(botpInfoMap);
		filter = filter.and(predicate);

		// 2. 根据当前单据和上游单据，找到所有的控制流水
		List<PlanExecuteRecord> records = controlRepository.loadPlanExecuteRecordBySystem(upperBillIdSet, upperBillTypes, Collections.singleton(systemId));
		// 无控制流水
   		if (EmptyUtil.isEmpty(records)) {
   			return Collections.emptyList();
   		}
   		// 控制流水按照单据级别来排序，即当前单据控制流水在第一条，然后上游单据一层层地往后排
   		Map<Integer, ControlTraceInfo> traceInfoMap = new TreeMap<>(Integer::compareTo);
		Consumer<PlanExecuteRecord> consumer = getConsumer(traceInfoMap, botpInfoMap);
		// Records from several bills at the same level share one trace entry, whose bill id,
		// number and type come from the first record sorted into it.
		records.stream().filter(filter::test).sorted(comparator::compare).forEach(consumer::accept);
   		List<ControlTraceInfo> controlTraceInfoList = new ArrayList<>(traceInfoMap.values());
		logger(controlTraceInfoList, systemId);
   		return controlTraceInfoList;
	}
	
	/**
	 * Writes one info line per trace entry, separated by ";", with the count of records in each.
	 */
	private void logger(List<ControlTraceInfo> controlTraceInfoList, Long systemId){
		if (EmptyUtil.isEmpty(controlTraceInfoList)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (ControlTraceInfo controlTraceInfo : controlTraceInfoList) {
			List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();

			sb.append("systemId:").append(systemId)
					.append("billId:").append(controlTraceInfo.getBillId())
					.append(",entityType:").append(controlTraceInfo.getEntityType())
					.append(",billNo:").append(controlTraceInfo.getBillNo())
					.append(",executePlanRecords:").append(EmptyUtil.isEmpty(executeRecordList) ? 0:executeRecordList.size())
					.append(";");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			logger.info(sb.toString());
		}
	}

	/**
	 * Deleted records are rejected before the status check, so a deleted SUCCESSFUL record is
	 * excluded.
	 */
	private Predicate<PlanExecuteRecord> getSuccessAndWithHoldingPredicate(){
		return planExecuteRecord -> {
			if(planExecuteRecord.getDeleteStatus()){
				return false;
			}
			if(planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL){
				return true;
			}
			if(planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING){
				return true;
			}
			return false;
		};
	}

	@Override
	public ControlTraceInfo getLastBillControlTraceInfo(BillBizInfo billBizInfo){
		return null;
	}
	@Override
	public ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo, Long systemId){
		// The always-true predicate replaces the default status filter, so deleted or failed
		// records are included here.
		return getControlTraceDetailInfo(billBizInfo, systemId, planExecuteRecord -> true);
	}
	@Override
	public ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo, Long systemId, Predicate<PlanExecuteRecord> predicate){
		ControlTraceDetailInfo traceDetailInfo = new ControlTraceDetailInfo();
		List<ControlTraceInfo> controlTraceInfoList = getControlTraceInfo(billBizInfo, systemId, predicate);
		if(EmptyUtil.isEmpty(controlTraceInfoList)){
			return traceDetailInfo;
		}
		// 当前单据控制流水
		ControlTraceInfo controlTraceInfoCurrent = controlTraceInfoList.get(0);
		traceDetailInfo.setCurrentPlanRecordInfo(controlTraceInfoCurrent.getExecuteRecordList().stream()
				.filter(predicate::test)
				.map(planExecuteRecord -> new PlanRecordInfo(planExecuteRecord)).collect(Collectors.toList()));

		// 上游单据控制流水
		for (int i = 1; i < controlTraceInfoList.size(); i++) {
			ControlTraceInfo controlTraceInfo = controlTraceInfoList.get(i);
			traceDetailInfo.addUpperPlanRecordInfo(controlTraceInfo.getExecuteRecordList().stream()
					.filter(predicate::test)
					.map(planExecuteRecord -> new PlanRecordInfo(planExecuteRecord)).collect(Collectors.toList()));
		}
		return traceDetailInfo;
	}
	@Override
	public ControlTraceIdInfo getControlTraceIds(List<BillBizInfo> billBizInfoList){
		ControlTraceIdInfo controlTraceIdInfo = new ControlTraceIdInfo();
		for(BillBizInfo billBizInfo : billBizInfoList){
			List<ControlBOTPInfo> controlBotpInfoLst = ControlBOTPHelper.findUpBill(billBizInfo.getEntityType(), billBizInfo.getBillId());
			addCurrent(controlBotpInfoLst, billBizInfo);

			Set<Long> upperBillIdSet = new HashSet<>(controlBotpInfoLst.size());
			Set<String> upperBillTypes = new HashSet<>(16);
			fillUpperBillInfoAndGetBillInfoMap(controlBotpInfoLst, upperBillIdSet, upperBillTypes);
			List<BillControlTraceIdInfo> billControlTraceIdInfoList = controlRepository.loadControlTraceIdByBillInfo(upperBillIdSet, upperBillTypes);
			// Grouping is by entity type only, so a match below is found by the bill's type, not
			// by its id.
			Map<String, List<BillControlTraceIdInfo>> entityTypeBillControlTraceIdMap = billControlTraceIdInfoList.stream()
					.collect(Collectors.groupingBy(BillControlTraceIdInfo::getEntityType));

			// 从当前单据依次往上游逐级找，找到了流水，就从该流水中获取流水id；都没找到则取最上游单据id
			controlBotpInfoLst.sort(Comparator.comparing(ControlBOTPInfo::getLevel));
			// After sorting by level the last entry has the highest level; with levels -1, 0, 1
			// this is the level-1 bill.
			Long controlTraceId = controlBotpInfoLst.get(controlBotpInfoLst.size()-1).getId();
			boolean isFirst = true;
			// With levels -1, 0, 1, where only the level-0 type has traces, the loop stops at
			// level 0, takes that type's first trace id and sets isFirst to false.
			for(ControlBOTPInfo controlBOTPInfo : controlBotpInfoLst){
				List<BillControlTraceIdInfo> billControlTraceIdInfos = entityTypeBillControlTraceIdMap.get(controlBOTPInfo.getEntityType());
				if(!EmptyUtil.isEmpty(billControlTraceIdInfos)){
					controlTraceId = billControlTraceIdInfos.get(0).getControlTraceId();
					isFirst = false;
					break;
				}
			}
			controlTraceIdInfo.addControlTraceId(controlTraceId, billBizInfo, isFirst);
		}
		return controlTraceIdInfo;
	}

	/**
	 * Appends the current bill to the chain at level -1, matching the entry built inline in
	 * getControlTraceInfo.
	 */
	private void addCurrent(List<ControlBOTPInfo> controlBotpInfoLst, BillBizInfo billBizInfo){
		ControlBOTPInfo controlBOTPInfoCurrent = new ControlBOTPInfo();
		controlBOTPInfoCurrent.setId(billBizInfo.getBillId());
		controlBOTPInfoCurrent.setEntityType(billBizInfo.getEntityType());
		// -1代表是当前单号
		controlBOTPInfoCurrent.setLevel(-1);
		controlBotpInfoLst.add(controlBOTPInfoCurrent);
	}
	/**
	 * Fills the id and type sets from every chain entry, logs each entry's id, type and level, and
	 * returns the entries keyed by "billId#entityType".
	 */
	private Map<String, ControlBOTPInfo> fillUpperBillInfoAndGetBillInfoMap(List<ControlBOTPInfo> controlBotpInfoLst, Set<Long> upperBillIdSet, Set<String> upperBillTypes) {
		StringBuilder sb = new StringBuilder();
		Map<String, ControlBOTPInfo> map = new HashMap<>(controlBotpInfoLst.size());
		for(ControlBOTPInfo info : controlBotpInfoLst){
			Long billId = info.getId();
			String entityType = info.getEntityType();
			upperBillIdSet.add(billId);
			upperBillTypes.add(entityType);

			sb.append(ResManager.loadKDString("待查询上游单据Id:","ControlTraceServiceImpl_0","tmc-fpm-business",new Object[0])).append(billId).append(",")
					.append(ResManager.loadKDString("待查询上游单据类型：","ControlTraceServiceImpl_1","tmc-fpm-business",new Object[0])).append(entityType).append(",")
					.append(ResManager.loadKDString("待查询单据未第：","ControlTraceServiceImpl_2","tmc-fpm-business",new Object[0])).append(info.getLevel()).append(ResManager.loadKDString("层上游单据；","ControlTraceServiceImpl_3","tmc-fpm-business",new Object[0]));

			String key = String.join("#", String.valueOf(billId), entityType);
			// For a duplicate key the first entry keeps its level.
			map.putIfAbsent(key, info);
		}
		if (sb.length() > 0) {
			// Drops the last character of the final appended text before logging.
			sb.deleteCharAt(sb.length() - 1);
			logger.info(sb.toString());
		}
		return map;
	}

	/**
	 * Orders by bill level ascending, then by execute date ascending within a level.
	 */
	private Comparator<PlanExecuteRecord> getComparator(Map<String, ControlBOTPInfo> infoMap){
		return (o1, o2) -> {
			Long billIdOne = o1.getBillBizInfo().getBillId();
			String entityTypeOne = o1.getBillBizInfo().getEntityType();
			String keyOne = String.join("#", String.valueOf(billIdOne), entityTypeOne);

			ControlBOTPInfo controlBOTPInfoOne = infoMap.get(keyOne);
			// Records whose key is missing from the map are ordered first; after getFilter every
			// record passed in has a key, so this branch is not reached from getControlTraceInfo.
			if(Objects.isNull(controlBOTPInfoOne)){
				return -1;
			}

			Long billIdTwo = o2.getBillBizInfo().getBillId();
			String entityTypeTwo = o2.getBillBizInfo().getEntityType();
			String keyTwo = String.join("#", String.valueOf(billIdTwo), entityTypeTwo);
			ControlBOTPInfo controlBOTPInfoSec = infoMap.get(keyTwo);
			if(Objects.isNull(controlBOTPInfoSec)){
				return 1;
			}

			Integer levelOne = controlBOTPInfoOne.getLevel();
			Integer levelTwo = controlBOTPInfoSec.getLevel();
			if(Objects.equals(levelOne,levelTwo)){
				// Objects.compare returns 0 when both dates are the same reference, including both
				// null, before calling Date.compareTo.
				return Objects.compare(o1.getExecuteDate(), o2.getExecuteDate(), Date::compareTo);
			}else {
				// Subtraction is safe here because levels are small; -1 minus 2 gives -3, placing
				// the current bill first.
				return levelOne - levelTwo;
			}
		};
	}

	private Predicate<PlanExecuteRecord> getFilter(Map<String, ControlBOTPInfo> botpInfoMap){
		return planExecuteRecord -> {
			Long billId = planExecuteRecord.getBillBizInfo().getBillId();
			String entityType = planExecuteRecord.getBillBizInfo().getEntityType();
			String key = String.join("#", String.valueOf(billId), entityType);

			return botpInfoMap.containsKey(key);
		};
	}

	/**
	 * Each record is added to the trace entry for its bill's level, creating the entry on first
	 * use; the lookup relies on getFilter having already kept only records whose key is in
	 * botpInfoMap.
	 */
	private Consumer<PlanExecuteRecord> getConsumer(Map<Integer, ControlTraceInfo> traceInfoMap, Map<String, ControlBOTPInfo> botpInfoMap){
		return planExecuteRecord -> {
			Long billId = planExecuteRecord.getBillBizInfo().getBillId();
			String entityType = planExecuteRecord.getBillBizInfo().getEntityType();
			String key = String.join("#", String.valueOf(billId), entityType);

			ControlBOTPInfo controlBOTPInfo = botpInfoMap.get(key);

			Integer level = controlBOTPInfo.getLevel();

			String billNo = planExecuteRecord.getBillBizInfo().getBillNo();

			ControlTraceInfo controlTraceInfo = traceInfoMap.computeIfAbsent(level, k -> {
				ControlTraceInfo traceInfo = new ControlTraceInfo();
				traceInfo.setBillId(billId);
				traceInfo.setBillNo(billNo);
				traceInfo.setEntityType(entityType);
				return traceInfo;
			});
			controlTraceInfo.getExecuteRecordList().add(planExecuteRecord);
		};
	}

	private Predicate<String> getConfigBillFilter(Long systemId){
		// Builds the set of bill entity types named in this system's control-time pre-times and
		// act-times.
		List<ControlTime> controlTimes = controlRepository.loadControlTime(systemId, true);
		Set<String> entityTypes = new HashSet<>(16);
		if(EmptyUtil.isEmpty(controlTimes)){
			// With no control times the set stays empty, so every upstream bill is rejected and
			// only the current bill's records are traced.
			return entityTypes::contains;
		}
		for(ControlTime controlTime : controlTimes){
			List<ControlPreTime> controlPreTimeList = controlTime.getControlPreTimeList();
			// A control time with no pre-time entries contributes nothing, and its act-time
			// entries are skipped too.
			if(EmptyUtil.isEmpty(controlPreTimeList)){
				continue;
			}
			entityTypes.addAll(controlPreTimeList.stream().map(ControlPreTime :: getBizBill).collect(Collectors.toSet()));

			List<ControlActTime> controlActTimeList = controlTime.getControlActTimeList();
			if(EmptyUtil.isEmpty(controlActTimeList)){
				continue;
			}
			entityTypes.addAll(controlActTimeList.stream().map(ControlActTime :: getBizBill).collect(Collectors.toSet()));
		}
		return entityTypes::contains;
	}
}
