/*
 * Refuses to disable a body system while a bill tied to it is still in progress. A static list of
 * BillInProgressStatus descriptors defines what counts as in progress. Each descriptor holds an
 * entity name, a status filter, the field linking back to the body system, the fields to load and
 * a function that builds the error text. canDisable applies the descriptors in list order and
 * stops at the first match, so each entity gets at most one message. Reports count as in progress
 * when planstatus is "A"; adjustment bills use the default billstatus filter of "A" or "B".
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * desc:体系禁用前校验
 * 再体系下，存在任一且进行中的单据则不允许进行禁用
 */
public class BodySysMangeDisableValidator extends AbstractTmcBizOppValidator {
    
    /**
     * Set once in the static block below and wrapped as unmodifiable, so the descriptors are
     * shared by every validator instance.
     */
    private static List<BillInProgressStatus> BILL_IN_PROGRESS_STATUS_LIST;
    
    private static final Log logger = LogFactory.getLog(BodySysMangeDisableValidator.class);
    
    static {
        List<BillInProgressStatus> billInProgressStatusList = new ArrayList<>(4);
        Set<String> planStatus = Collections.singleton("A");
        QFilter reportInProgress = new QFilter("planstatus", "in", planStatus);
        // The function expects the loaded report to have a reportperiod with a reporttype, and it
        // reads both names for the message.
        billInProgressStatusList.add(new BillInProgressStatus("fpm_report", reportInProgress, "bodysys", String.join(",", "id", "reportperiod"), dynamicObject -> {
            DynamicObject reportPeriod = dynamicObject.getDynamicObject("reportperiod");
            DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
            StringBuilder errorInfo = new StringBuilder();
            errorInfo.append("【").append(reportPeriod.getString("name")).append("】")
                    .append("【").append(reportType.getString("name")).append("】")
                    .append(ResManager.loadKDString("申报已开启，暂不可禁用，请确认后再操作。", "BodySysMangeDisableValidator_0", "tmc-fpm-business", new Object[0]));
            return errorInfo.toString();
        }));
        // Uses the constructor that applies defaultQFilter, so adjustment bills count as in
        // progress when their billstatus is "A" or "B".
        billInProgressStatusList.add(new BillInProgressStatus("fpm_reportplan_adjust", "bodysys", String.join(",", "id", "reportperiod"), dynamicObject -> {
            DynamicObject reportPeriod = dynamicObject.getDynamicObject("reportperiod");
            DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
            StringBuilder errorInfo = new StringBuilder();
            errorInfo.append("【").append(reportPeriod.getString("name")).append("】")
                    .append("【").append(reportType.getString("name")).append("】")
                    .append(ResManager.loadKDString("已开启调整，暂不可进行禁用处理，请确认后再操作", "BodySysMangeDisableValidator_1", "tmc-fpm-business", new Object[0]));
            return errorInfo.toString();
        }));

        BILL_IN_PROGRESS_STATUS_LIST = Collections.unmodifiableList(billInProgressStatusList);
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
        extendedDataEntity.getDataEntity();
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            canDisable(dataEntity);
        }
    }

    /**
     * Adds at most one error per entity, built from the first descriptor that finds a matching
     * bill.
     */
    private void canDisable(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        
        for (BillInProgressStatus billInProgressStatus : BILL_IN_PROGRESS_STATUS_LIST) {
            String entityNumber = billInProgressStatus.getEntityNumber();
    
            // 获取体系的过滤条件 + 状态 定制化的过滤条件
            QFilter qFilter = billInProgressStatus.getInProgressFilter().and(billInProgressStatus.getBodySysFilterField(), "=", entity.getPkValue());
            
            logger.info("过滤条件：{}", qFilter);
    
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(entityNumber, billInProgressStatus.getSelectFields(), new QFilter[]{qFilter});
    
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                // Only the first loaded bill is described, even when several match.
                String errorMessage = billInProgressStatus.getDealFunction().apply(dynamicObjects[0]);
                this.addErrorMessage(dataEntity, errorMessage);
                return;
            }
        }
    }

    /**
     * Returns a new filter on each call, so each descriptor built with the defaults owns its own
     * instance.
     */
    private static QFilter defaultQFilter() {
        // 单据状态为暂存或提交时视为进行中
        Set<String> status = new HashSet<>(8);
        status.add("A");
        status.add("B");

        return new QFilter("billstatus", "in", status);
    }

    /**
     * Describes one kind of bill whose in-progress records block disabling. The shorter
     * constructors fill in defaultQFilter and, where no field list is given, select only "id".
     */
    static class BillInProgressStatus {
        private String entityNumber;
        
        private QFilter inProgressFilter;
        
        private String selectFields;

        private String bodySysFilterField;
        
        private Function<DynamicObject, String> dealFunction;

        public BillInProgressStatus() {
        }

        public BillInProgressStatus(String entityNumber, String bodySysFilterField, Function<DynamicObject, String> dealFunction) {
            this(entityNumber, BodySysMangeDisableValidator.defaultQFilter(), bodySysFilterField, dealFunction);
        }
    
        public BillInProgressStatus(String entityNumber, String bodySysFilterField, String selectFields, Function<DynamicObject, String> dealFunction) {
            this(entityNumber, BodySysMangeDisableValidator.defaultQFilter(), bodySysFilterField, selectFields, dealFunction);
        }
        
        public BillInProgressStatus(String entityNumber, QFilter inProgressFilter, String bodySysFilterField, Function<DynamicObject, String> dealFunction) {
            // With only "id" loaded, the message function should not rely on other fields.
            this(entityNumber, inProgressFilter, bodySysFilterField, "id", dealFunction);
        }
    
        public BillInProgressStatus(String entityNumber, QFilter inProgressFilter, String bodySysFilterField, String selectFields, Function<DynamicObject, String> dealFunction) {
            this.entityNumber = entityNumber;
            this.inProgressFilter = inProgressFilter;
            this.bodySysFilterField = bodySysFilterField;
            this.selectFields = selectFields;
            this.dealFunction = dealFunction;
        }
    
        public String getEntityNumber() {
            return entityNumber;
        }
    
        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }
    
        public QFilter getInProgressFilter() {
            // Returns a copy because canDisable calls and() on the result, which would otherwise
            // change the stored filter for later calls.
            return inProgressFilter.copy();
        }
    
        public void setInProgressFilter(QFilter inProgressFilter) {
            this.inProgressFilter = inProgressFilter;
        }
    
        public String getSelectFields() {
            return selectFields;
        }
    
        public void setSelectFields(String selectFields) {
            this.selectFields = selectFields;
        }
    
        public Function<DynamicObject, String> getDealFunction() {
            return dealFunction;
        }
    
        public void setDealFunction(Function<DynamicObject, String> dealFunction) {
            this.dealFunction = dealFunction;
        }
    
        public String getBodySysFilterField() {
            return bodySysFilterField;
        }
    
        public void setBodySysFilterField(String bodySysFilterField) {
            this.bodySysFilterField = bodySysFilterField;
        }
    }
}
