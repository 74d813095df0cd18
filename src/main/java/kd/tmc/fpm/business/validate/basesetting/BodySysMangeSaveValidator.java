/*
 * Checks a body system on save: first its applicable report-type entries, then its name.
 * reportTypeValidator applies its rules in a fixed order and returns FALSE at the first one that
 * fails. The rules cover entries pointing at disabled report types, the rolling-period count, and
 * the need for at least one enabled entry. They also require a single enabled entry per org report
 * cycle and the ModelHelper checks on disabled, summary and non-summary entries. Last, the entries
 * are compared with the stored system, and changes to rolling settings are rejected while that
 * system has plans in a not-yet-effective status. The name check runs only when all entry rules
 * pass.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * <p>体系保存校验</p>
 * <p>校验名称和适用编报类型</p>
 *
 */
public class BodySysMangeSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Matches a whole name that starts or ends with whitespace, e.g. " abc" or "abc ", but not "a
     * b".
     */
    private static final Pattern PATTERN = Pattern.compile("^\\s.*|.*\\s$");

    @Override
    public List<String> getSelector() {
        // Adds the entry fields that reportTypeValidator reads so they are loaded with each
        // entity.
        List<String> selector = super.getSelector();
        selector.add("applyrereportentry");
        selector.add("name");
        selector.add("applyrereportentry.rerporttype");
        selector.add("applyrereportentry.rereporttypestatus");
        selector.add("applyrereportentry.isroll");
        selector.add("applyrereportentry.rollnumber");
        selector.add("applyrereportentry.iscontaindetail");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Every entity in the array is checked.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dyObj = extendedDataEntity.getDataEntity();
            DynamicObjectCollection reReportTypeColl = dyObj.getDynamicObjectCollection("applyrereportentry");
            // A failed entry rule skips the name check, so that entity gets no whitespace message.
            if (!this.reportTypeValidator(extendedDataEntity, reReportTypeColl)) {
                continue;
            }
            String systemName = dyObj.getString("name");
            Matcher matcher = PATTERN.matcher(systemName);
            if (matcher.matches()) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("体系名称前后不允许有空格，请确认。", "BodySysMangeSaveValidator_0", "tmc-fpm-business", new Object[0]));
            }
        }
    }

    /**
     * Adds a message for the first rule that fails and returns FALSE. It returns TRUE when every
     * rule passes, or when the system is not yet stored.
     */
    private Boolean reportTypeValidator(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection reReportTypeColl) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long systemId = dataEntity.getLong("id");

        // 是否其中一个编报类型启用
        boolean isOnlyOneOpen = Boolean.FALSE;
        // Turned FALSE when a second enabled entry repeats an org report cycle already seen.
        boolean isOnlyOneEnable = Boolean.TRUE;
        // Holds the org report cycles of enabled entries seen so far; add returning false marks a
        // repeat.
        Set<String> orgReportCycleSet = new HashSet<>(reReportTypeColl.size());
        for (DynamicObject reportType : reReportTypeColl) {
            DynamicObject reReportType = reportType.getDynamicObject("rerporttype");
            // An entry whose status is enable but whose referenced report type record is not
            // enabled fails at once.
            if ("enable".equals(reportType.get("rereporttypestatus")) && !reReportType.getBoolean("enable")) {
                this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("体系所引用的编报类型%1$s已禁用。", "BodySysMangeSaveValidator_1", "tmc-fpm-business", new Object[0]), reReportType.getString("name")), ErrorLevel.Error);
                return Boolean.FALSE;
            }
            // 当开启滚动编制时 滚动期数必填
            if (reportType.getBoolean("isroll")) {
                Object rollNumber = reportType.get("rollnumber");
                // A null or Integer zero roll count counts as not filled in.
                if(rollNumber == null || Integer.valueOf(0).equals(rollNumber)) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("开启滚动编制时，滚动期数必录。", "BodySysMangeSaveValidator_2", "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
                    return Boolean.FALSE;
                } else {
                    // Parsed from its text, so any numeric holder works. Bounds are inclusive: 2
                    // and 12 pass, 1 and 13 fail.
                    Integer rollNum = Integer.valueOf(rollNumber.toString());
                    if (rollNum > 12 || rollNum < 2) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("滚动期数超出取数范围[2,12]。", "BodySysMangeSaveValidator_3", "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
                        return Boolean.FALSE;
                    }
                }
            }

            // Set as soon as any entry is enabled; a single enabled entry is enough.
            if ("enable".equals(reportType.get("rereporttypestatus"))) {
                isOnlyOneOpen = Boolean.TRUE;
            }
            String reReportTypeStatus = reportType.getString("rereporttypestatus");
            if (Objects.nonNull(reReportType)) {
                String orgReportCycle = reReportType.getString("orgreportcycle");
                // For example, two enabled entries whose report types have the same cycle value
                // make the second add return false.
                if ("enable".equals(reReportTypeStatus)
                        && !orgReportCycleSet.add(orgReportCycle)) {
                    isOnlyOneEnable = Boolean.FALSE;
                }
            }
        }

        // Checked only after the loop, so a per-entry error above is reported first.
        if (!isOnlyOneOpen) {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("体系项下适用编报类型不可全为“禁用”，请至少启用一个编报类型。", "BodySysMangeSaveValidator_4", "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
            return Boolean.FALSE;
        }

        if (!isOnlyOneEnable) {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("同一体系下同一编报周期仅能存在一条启用的记录，请进行修改", "BodySysMangeSaveValidator_6", "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
            return Boolean.FALSE;
        }

        // Entries with status disable go with the system's primary key to ModelHelper. Only the
        // left value of the returned pair decides, and a false value stops validation without a
        // message here.
        List<DynamicObject> disableReportTypeList = reReportTypeColl.stream().filter(e -> "disable".equals(e.get("rereporttypestatus"))).collect(Collectors.toList());
        boolean validResult = ModelHelper.reReportTypeDisableValidator(extendedDataEntity.getDataEntity().getPkValue(), disableReportTypeList).getLeft();
        if(!validResult){
            return Boolean.FALSE;
        }

        // 启用状态汇总编报的数据
        List<DynamicObject> sumOpenList = reReportTypeColl.stream().filter(e -> e.getBoolean("issumreport")).collect(Collectors.toList());
        // Entries are split by the issumreport flag, and each group goes through the same helper
        // check; either group failing stops validation.
        boolean sumValResult = ModelHelper.reReportTypeOpenValidator(sumOpenList);
        if(!sumValResult){
            return Boolean.FALSE;
        }

        // 非启用状态汇总编报的数据
        List<DynamicObject> sumCloseList = reReportTypeColl.stream().filter(e -> !e.getBoolean("issumreport")).collect(Collectors.toList());
        boolean sumOpenResult = ModelHelper.reReportTypeOpenValidator(sumCloseList);
        if(!sumOpenResult){
            return Boolean.FALSE;
        }

        // 从数据库查询体系信息 判断编报类型滚动编制是否发生变化
        String reportTypeIdKey = "applyrereportentry.rerporttype";
        String isRollKey = "applyrereportentry.isroll";
        String rollNumberKey = "applyrereportentry.rollnumber";
        String isContainDetailKey = "applyrereportentry.iscontaindetail";
        String selectSysProp = String.join(",", reportTypeIdKey, isRollKey, rollNumberKey, isContainDetailKey);
        DynamicObjectCollection bodyReportTypeInfo = QueryServiceHelper.query("fpm_bodysysmanage", selectSysProp,
                new QFilter[]{new QFilter("id", "=", systemId)});

        // 如果从数据库查询不到 那么说明是新增的
        if (CollectionUtils.isEmpty(bodyReportTypeInfo)) {
            return true;
        }

        List<Long> reportTypeId = new ArrayList<>(bodyReportTypeInfo.size());
        // 数据库的编报类型map
        Map<Long, DynamicObject> dbSystemInfoByReportTypeIdMap = bodyReportTypeInfo.stream().collect(Collectors.toMap(k -> k.getLong(reportTypeIdKey), Function.identity()));
        for (DynamicObject typeInfo : reReportTypeColl) {
            DynamicObject reReportType = typeInfo.getDynamicObject("rerporttype");
            long id = reReportType.getLong("id");
            // 如果数据库中没有该编报类型 那么不影响
            DynamicObject dbInfo = dbSystemInfoByReportTypeIdMap.get(id);
            // Entry types with no stored row are newly added and cannot conflict.
            if (Objects.isNull(dbInfo)) {
                continue;
            }

            boolean isRoll = typeInfo.getBoolean("isroll");
            int rollNum = typeInfo.getInt("rollnumber");
            boolean isContain = typeInfo.getBoolean("iscontaindetail");
            // 记录滚动编制配置有变化的编报类型
            if (!Objects.equals(dbInfo.getBoolean(isRollKey), isRoll)) {
                reportTypeId.add(id);
                continue;
            }

            if (!Objects.equals(dbInfo.getInt(rollNumberKey), rollNum)) {
                reportTypeId.add(id);
                continue;
            }

            if (!Objects.equals(dbInfo.getBoolean(isContainDetailKey), isContain)) {
                reportTypeId.add(id);
            }
        }


        // No changed rolling settings means no plan needs checking.
        if (CollectionUtils.isEmpty(reportTypeId)) {
            return true;
        }

        String selectProp = String.join(",", "reportperiod.name", "reportperiod.reporttype.id", "reportperiod.reporttype.name");

        // Finds this system's reports for the changed types whose plan status is in
        // ReportStatus.unEnableStatus().
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_report", selectProp,
                new QFilter[]{new QFilter("bodysys", "=", systemId),new QFilter("reportperiod.reporttype.id", "in", reportTypeId)
                ,new QFilter("planstatus", "in", ReportStatus.unEnableStatus())});

        if (!CollectionUtils.isEmpty(queryResult)) {
            String errMsg = ResManager.loadKDString("保存失败，“%1$s”下%2$s存在未生效的计划编制单据，暂不允许修改滚动编制相关的配置信息，请确认。", "BodySysMangeSaveValidator_5", "tmc-fpm-business", new Object[0]);
            // Groups the blocking reports by report type so one error is added per type.
            Map<Long, List<DynamicObject>> reportTypeMap = queryResult.stream().collect(Collectors.groupingBy(k -> k.getLong("reportperiod.reporttype.id")));
            reportTypeMap.forEach((k, v) -> {
                // 编报类型名称
                DynamicObject dynamicObject = v.get(0);
                String typeName = dynamicObject.getString("reportperiod.reporttype.name");
                StringBuilder periodName = new StringBuilder();
                // Period names are deduplicated, wrapped in quotes and joined with commas, with
                // the trailing comma removed. For example, P1, P1 and P2 give "P1","P2", in no
                // fixed order.
                Set<String> nameList = v.stream().map(item -> item.getString("reportperiod.name")).collect(Collectors.toSet());
                for(String period: nameList){
                    periodName.append("\"").append(period).append("\"");
                    periodName.append(",");
                }
                if (periodName.length() > 0) {
                    periodName.deleteCharAt(periodName.length() - 1);
                }

                String format = String.format(errMsg, typeName, periodName);
                this.addErrorMessage(extendedDataEntity, format);
            });
            // Returns only after every type's message is added.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
