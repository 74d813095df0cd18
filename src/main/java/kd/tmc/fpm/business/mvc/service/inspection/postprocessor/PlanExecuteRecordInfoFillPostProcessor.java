/*
 * Loads the execute-plan records of the current system for every bill in the batch and for each
 * bill's upstream bills, then hands the records not marked deleted to the shared record info.
 * Strategies later read those records by bill and operation type. It depends on upstream lists
 * already being stored per bill, so records are fetched only for upstream bills that survived
 * earlier filtering.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 加载单据及其上游单据在当前体系下未删除的执行记录
 */
public class PlanExecuteRecordInfoFillPostProcessor implements IDataInspectParamPostProcessor {

    /**
     * Obtained once, when this post-processor is constructed.
     */
    private final IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam inspectParam) {
        // An empty batch skips the repository call altogether.
        if (inspectParam.isEmpty()) {
            return;
        }
        BusinessBillExecuteRecordInfo recordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        // Ids and entity types of bills and their upstream bills are gathered into sets, so each
        // is queried once even when several bills share an upstream bill.
        Set<Long> billIds = new HashSet<>(16);
        Set<String> entityTypes = new HashSet<>(4);
        for (BillBizInfo billBizInfo : inspectParam.getBillBizInfoList()) {
            billIds.add(billBizInfo.getBillId());
            entityTypes.add(billBizInfo.getEntityType());
            // A bill with no stored upstream list would fail here, so the upstream info fill must
            // have run first.
            for (ControlBOTPInfo upperBill : recordInfo.getUpperBillBIzInfoList(billBizInfo.getBillId())) {
                billIds.add(upperBill.getId());
                entityTypes.add(upperBill.getEntityType());
            }
        }
        List<PlanExecuteRecord> records = controlRepository.loadPlanExecuteRecordBySystem(billIds, entityTypes,
                Collections.singleton(inspectContext.getSystem().getId()));
        recordInfo.addPlanExecuteRecords(records.stream()
                .filter(record -> !Boolean.TRUE.equals(record.getDeleteStatus()))
                .collect(Collectors.toList()));
    }
}
