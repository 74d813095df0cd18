package kd.tmc.fpm.business.service.ie.gather.convert;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

/**
 * Builds gather records and gather logs, and turns a log into a collect log bill (fpm_collectlog).
 */
public class GatherLoggerConvert {

    private static final String LOG_ENTITY = "fpm_collectlog";

    private GatherLoggerConvert() {
    }

    /**
     * @param bill the source bill row, or a target bill that carries its source bill
     * @param message the message of the result
     * @param executeResult whether the bill was gathered
     * @param isSourceBill true when the bill is the source bill itself; false for a target bill, whose
     *                     source bill id and number are read from sourcebillid and sourcebillnumber
     * @param numberProp the bill number field of the source bill
     */
    public static GatherRecord createGatherRecord(DynamicObject bill, String message, Boolean executeResult,
                                                  boolean isSourceBill, String numberProp) {
        GatherRecord record = new GatherRecord();
        if (isSourceBill) {
            record.setSourceBillId(bill.getLong("id"));
            // The number field may be absent from the row; then the number is null rather than an
            // error.
            record.setSourceBillNo(bill.containsProperty(numberProp) ? bill.getString(numberProp) : null);
        } else {
            // A target bill names its source bill through these two fields.
            record.setSourceBillId(bill.getLong("sourcebillid"));
            record.setSourceBillNo(bill.getString("sourcebillnumber"));
        }
        record.setMessage(message);
        record.setExecuteResult(executeResult);
        return record;
    }

    public static GatherLogger createGatherLogger(int billCount, String breakError, List<GatherRecord> records,
                                                  Set<Long> orgIds, IntelligentGatherScheme scheme) {
        GatherLogger logger = new GatherLogger();
        logger.setSchemeId(scheme.getId());
        logger.setSchemeName(scheme.getName());
        logger.setSourceBill(scheme.getSourceBill());
        logger.setTargetBill(scheme.getTargetBill());
        logger.setBillCount(billCount);
        logger.setBreakError(breakError);
        logger.setRecords(records);
        logger.setOrgIds(orgIds);
        // This is the time the log is built, not the time the run started.
        logger.setGatherTime(new Date());
        // Only TRUE counts as success, so a null result counts as a failure. For example, 5
        // records with 3 TRUE, 1 FALSE and 1 null give 3 successes and 2 failures. billCount is
        // passed in separately and need not equal the record count.
        int successCount = (int) records.stream().filter(record -> Boolean.TRUE.equals(record.getExecuteResult())).count();
        logger.setSuccessCount(successCount);
        logger.setFailCount(records.size() - successCount);
        return logger;
    }

    /**
     * @param user the user the gather ran as, who becomes the creator of the log
     */
    public static DynamicObject convert(GatherLogger logger, DynamicObject user) {
        DynamicObject logDy = TmcDataServiceHelper.newDynamicObject(LOG_ENTITY);
        // With no scheme id, smartcollect stays unset.
        if (EmptyUtil.isNoEmpty(logger.getSchemeId())) {
            logDy.set("smartcollect", TmcDataServiceHelper.loadSingleFromCache(logger.getSchemeId(), "fpm_smartcollect"));
        }
        logDy.set("name", logger.getSchemeName());
        logDy.set("sourcebill", logger.getSourceBill());
        logDy.set("targetbill", logger.getTargetBill());
        logDy.set("billcount", logger.getBillCount());
        logDy.set("successcount", logger.getSuccessCount());
        logDy.set("failcount", logger.getFailCount());
        // The run succeeded only when it was not broken off and no bill failed.
        boolean success = EmptyUtil.isEmpty(logger.getBreakError()) && logger.getFailCount() == 0;
        logDy.set("result", success ? "1" : "0");
        // Null when the run was not broken off.
        logDy.set("errormsg_tag", logger.getBreakError());
        // With null org ids the field stays unset.
        if (logger.getOrgIds() != null) {
            // Null ids are dropped and the order follows the set, so {1, null, 3} gives "1,3" when
            // the set yields that order.
            logDy.set("orgids", logger.getOrgIds().stream().filter(Objects::nonNull).map(String::valueOf)
                    .collect(Collectors.joining(",")));
        }
        logDy.set("creator", user);
        // The creation time is the gather time, not the time of this conversion.
        logDy.set("createtime", logger.getGatherTime());
        DynamicObjectCollection entries = logDy.getDynamicObjectCollection("entryentity");
        // The records must not be null. Each record becomes one entry row.
        for (GatherRecord record : logger.getRecords()) {
            DynamicObject entry = entries.addNew();
            entry.set("e_sourcebillid", record.getSourceBillId());
            entry.set("e_sourcebillno", record.getSourceBillNo());
            // Null counts as a failure here, as it does in the counts.
            entry.set("e_result", Boolean.TRUE.equals(record.getExecuteResult()) ? "1" : "0");
            entry.set("e_message_tag", record.getMessage());
        }
        return logDy;
    }
}
