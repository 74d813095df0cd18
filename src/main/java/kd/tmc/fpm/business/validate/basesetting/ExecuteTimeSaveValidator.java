/*
 * Checks an execution-timing configuration before save, one batch entity at a time.
 * checkBeforeSave walks every entry entity listed in ExecuteTimeProp and reads each row's
 * comma-separated operation codes. It gathers them per business bill into an ExecuteTimeEntity,
 * keyed by the bill's primary key, as OperatorValue records that carry the timing name with its
 * prerequisites and exclusions. Two amount-field rules on the actual-occupation entry are checked
 * row by row while gathering. Afterwards each bill's getErrorMessage checks that required timings
 * exist, that exclusive timings are not both set and that no operation code serves two timings;
 * only the first failure per entity is reported.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.property.ExecuteTimeProp;

/**
 * <h3> 业务单据执行时机配置 保存前校验</h3>
 */
public class ExecuteTimeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // Every entity in the batch is checked, so each one that fails gets its own error
        // message.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            checkBeforeSave(extendedDataEntity);
        }
    }

    @Override
    public boolean isAddBillNoForContent() {

        return false;
    }

    /** check data before to save */
    private boolean checkBeforeSave(ExtendedDataEntity extendedDataEntity) {

        // Returns false as soon as one error message has been added for the entity, so at most one
        // message is recorded per entity and later rows and bills go unchecked; true means every
        // row and bill passed.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // OPERATOR_NAME_KEY_MAP is inverted so an operation-code field can be looked up to the
        // timing name it belongs to; Collectors.toMap throws IllegalStateException on a repeated
        // key, so that map's values must be distinct.
        Map<String, String> operatorValueNameMap = ExecuteTimeProp
            .OPERATOR_NAME_KEY_MAP.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // Keyed by the business bill's primary key, so rows in different entry entities that point
        // at the same bill fill one ExecuteTimeEntity, and prerequisites can be checked across
        // entry entities.
        Map<Object, ExecuteTimeEntity> executeTimeEntityMap = new HashMap<>(8);

        for (Map.Entry<String, Set<String>> entry : ExecuteTimeProp
            .ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP.entrySet()) {

            Set<String> operatorCodeSet = entry.getValue();
            String entryEntityName = entry.getKey();

            DynamicObjectCollection dynamicObjectCollection =
                dataEntity.getDynamicObjectCollection(entryEntityName);

            for (DynamicObject dynamicObject : dynamicObjectCollection) {

                // The column that holds the business bill differs per entry entity, hence the
                // lookup by entry entity name.
                DynamicObject businessBill = dynamicObject
                    .getDynamicObject(ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName));

                String businessBillName = businessBill.getString("name");
                Object pkValue = businessBill.getPkValue();

                // The first row seen for a bill creates its entity with that row's bill name;
                // later rows for the same bill only add operation values.
                ExecuteTimeEntity executeTimeEntity = executeTimeEntityMap.get(pkValue);

                if (Objects.isNull(executeTimeEntity)) {

                    executeTimeEntity = new ExecuteTimeEntity(businessBillName, pkValue);
                    executeTimeEntityMap.put(pkValue, executeTimeEntity);
                }

                for (String keyField : operatorCodeSet) {

                    // Prerequisites, exclusions and message labels are all keyed on the timing
                    // name, not on the code field.
                    String operatorNameField = operatorValueNameMap.get(keyField);

                    String keyString = dynamicObject.getString(keyField);

                    // A timing with no operations selected adds nothing, so the prerequisite check
                    // treats it as not configured.
                    if (EmptyUtil.isEmpty(keyString)) {

                        continue;
                    }

                    // Each selected code becomes its own OperatorValue; for example a value of
                    // "a,b" gives two records with the same timing name and the values a and b,
                    // which the duplicate check later compares code by code.
                    String[] split = keyString.split(",");

                    for (String key : split) {

                        executeTimeEntity.getOperatorValueList().add(
                            new OperatorValue(operatorNameField, key,
                                getDependsOn(operatorNameField), getMutuallyExclusives(operatorNameField)));
                    }
                }

                // 实占（返还）字段校验
                if (StringUtils.equals(entryEntityName, "entryentity_actual")
                    && EmptyUtil.isNoEmpty(dynamicObject.getString("entry_releaseacltimecode"))
                    && EmptyUtil.isEmpty(dynamicObject.getString("entry_factbackamountfield"))) {

                    // This check runs inside the row loop, so it fires on the first such row and
                    // returns before the remaining rows and the per-bill checks run.
                    this.addErrorMessage(extendedDataEntity, String
                        .format(ResManager.loadKDString("保存失败，【%1$s】已配置“实占返还（释放）时机”操作，" +
                                "故“实占返还（释放）金额取值”值不允许为空，请检查。",
                            "ExecuteTimeSaveValidator_0", "tmc-fpm-business"), businessBillName));
                    return false;
                }

                // Same rule for the actual-update timing and its amount field; both checks apply
                // only to rows of entryentity_actual.
                if (StringUtils.equals(entryEntityName, "entryentity_actual")
                    && EmptyUtil.isNoEmpty(dynamicObject.getString("entry_aclupdatetimecode"))
                    && EmptyUtil.isEmpty(dynamicObject.getString("entry_aclupdateamtfield"))) {

                    this.addErrorMessage(extendedDataEntity, String
                        .format(ResManager.loadKDString("保存失败，【%1$s】已配置“实占更新时机”操作，" +
                                "故“实占更新的金额取值字段”值不允许为空，请检查。",
                            "ExecuteTimeSaveValidator_13", "tmc-fpm-business"), businessBillName));
                    return false;
                }
            }

        }

        // Bills are visited in HashMap order, so when several bills fail, which bill's message is
        // reported is not fixed; only that first message is added.
        for (ExecuteTimeEntity executeTimeEntity : executeTimeEntityMap.values()) {

            String errorMessage = executeTimeEntity.getErrorMessage();

            if (Objects.isNull(errorMessage)) {

                continue;
            }

            this.addErrorMessage(extendedDataEntity, errorMessage);
            return false;
        }

        return true;
    }

    /**
     * Names a timing's prerequisites: unpreempting and releasing need the preempting timing, and
     * the three later actual-occupation timings need the actual-deduction timing. Null means no
     * prerequisite; every name that returns an array here has a format in DEPENDS_ON_MESSAGE,
     * which getErrorMessage relies on.
     */
    private static String[] getDependsOn(String keyName) {

        switch (keyName) {
            case "entry_unpreempted":
            case "entry_release": {

                return new String[] {"entry_preemptedtime"};
            }
            case "entry_unacldeduction":
            case "entry_releaseacltime":
            case "entry_aclupdatetime": {

                return new String[] {"entry_acldeduction"};
            }
            default: {

                return null;
            }
        }
    }

    /**
     * The release-actual and actual-update timings exclude each other, listed in both directions
     * so the clash is found whichever of the two is met first; null means no exclusion.
     */
    private static String[] getMutuallyExclusives(String keyName) {

        switch (keyName) {

            case "entry_releaseacltime": {

                return new String[] {"entry_aclupdatetime"};
            }
            case "entry_aclupdatetime": {

                return new String[] {"entry_releaseacltime"};
            }
            default: {

                return null;
            }
        }
    }

    /** 业务单据执行时机实体属性 */
    static class ExecuteTimeEntity {

        // 业务单据名称
        private String businessBillName;
        // 业务单据ID
        private Object businessBIllId;
        // 操作类型和值
        private List<OperatorValue> operatorValueList;

        /**
         * Starts with an empty list that checkBeforeSave fills through getOperatorValueList.
         */
        public ExecuteTimeEntity(String businessBillName, Object businessBIllId) {

            this.businessBillName = businessBillName;
            this.businessBIllId = businessBIllId;

            this.operatorValueList = new ArrayList<>(16);
        }

        /**
         * Display labels per timing name, used only to list the clashing timings in the
         * duplicate-operation message.
         */
        private static Map<String, String> MAP = new HashMap<>();
        /**
         * Message formats for missing prerequisites, keyed by the dependent timing's name; each
         * takes the bill name as its one argument.
         */
        private static Map<String, String> DEPENDS_ON_MESSAGE = new HashMap<>();

        static {
            MAP.put("entry_preemptedtime", ResManager
                .loadKDString("预占时机", "ExecuteTimeSaveValidator_1", "tmc-fpm-business"));
            MAP.put("entry_unpreempted", ResManager
                .loadKDString("取消预占时机", "ExecuteTimeSaveValidator_2", "tmc-fpm-business"));
            MAP.put("entry_release", ResManager
                .loadKDString("释放预占时机", "ExecuteTimeSaveValidator_3", "tmc-fpm-business"));
            MAP.put("entry_acldeduction", ResManager
                .loadKDString("实占（实际扣减）时机", "ExecuteTimeSaveValidator_4", "tmc-fpm-business"));
            MAP.put("entry_unacldeduction", ResManager
                .loadKDString("取消实占（实际扣减）时机", "ExecuteTimeSaveValidator_5", "tmc-fpm-business"));
            MAP.put("entry_releaseacltime", ResManager
                .loadKDString("释放实占返还（释放）时机", "ExecuteTimeSaveValidator_6", "tmc-fpm-business"));
            MAP.put("entry_aclupdatetime", ResManager
                .loadKDString("实占更新时机", "ExecuteTimeSaveValidator_12", "tmc-fpm-business"));

            DEPENDS_ON_MESSAGE.put("entry_unpreempted", ResManager
                .loadKDString("请先设置业务单据“%s”的预占记录操作时机。",
                    "ExecuteTimeSaveValidator_7", "tmc-fpm-business"
                ));

            DEPENDS_ON_MESSAGE.put("entry_release", ResManager
                .loadKDString("保存失败，请先设置业务单据“%1$s”的预占记录操作时机。",
                    "ExecuteTimeSaveValidator_8", "tmc-fpm-business"));

            DEPENDS_ON_MESSAGE.put("entry_unacldeduction", ResManager
                .loadKDString("保存失败。请先设置业务单据“%1$s”的实占（实际扣减）操作时机。",
                    "ExecuteTimeSaveValidator_9", "tmc-fpm-business"));

            DEPENDS_ON_MESSAGE.put("entry_releaseacltime", ResManager
                .loadKDString("保存失败。请先设置业务单据“%1$s”的实占（实际扣减）操作时机。",
                    "ExecuteTimeSaveValidator_10", "tmc-fpm-business"));

            DEPENDS_ON_MESSAGE.put("entry_aclupdatetime", ResManager
                .loadKDString("保存失败。请先设置业务单据“%1$s”的实占（实际扣减）操作时机。",
                    "ExecuteTimeSaveValidator_10", "tmc-fpm-business"));
        }

        /**
         * A single character, which lets getErrorMessage strip the trailing separator with one
         * deleteCharAt.
         */
        private static final String FIELD_SEPARATOR = "、";

        public String getBusinessBillName() {

            return businessBillName;
        }

        public void setBusinessBillName(String businessBillName) {

            this.businessBillName = businessBillName;
        }

        public Object getBusinessBIllId() {

            return businessBIllId;
        }

        public void setBusinessBIllId(Object businessBIllId) {

            this.businessBIllId = businessBIllId;
        }

        public List<OperatorValue> getOperatorValueList() {

            return operatorValueList;
        }

        public void setOperatorValueList(List<OperatorValue> operatorValueList) {

            this.operatorValueList = operatorValueList;
        }

        /**
         * Returns the first problem found for this bill, or null if none: prerequisites and
         * exclusions are checked first, in list order, and then operation codes shared by two or
         * more records.
         */
        public String getErrorMessage() {

            // Grouping by timing name lets the checks below test whether a timing has at least one
            // selected operation.
            Map<String, List<OperatorValue>> operatorValueMap =
                operatorValueList.stream().collect(Collectors.groupingBy(OperatorValue::getName));

            // 检查依赖关系
            for (OperatorValue operatorValue : operatorValueList) {

                String[] dependsOn = operatorValue.getDependsOn();

                if (Objects.isNull(dependsOn)) {

                    continue;
                }

                for (String key : dependsOn) {

                    List<OperatorValue> operatorValues = operatorValueMap.get(key);

                    if (EmptyUtil.isEmpty(operatorValues)) {

                        return String.format(
                            DEPENDS_ON_MESSAGE.get(operatorValue.getName()),
                            getBusinessBillName());
                    }
                }

                // The continue above skips this check for records without prerequisites; both
                // timings that have exclusions also have prerequisites, so they still reach it.
                String[] mutuallyExclusives = operatorValue.getMutuallyExclusives();

                if (Objects.isNull(mutuallyExclusives)) {

                    continue;
                }

                for (String key : mutuallyExclusives) {

                    List<OperatorValue> operatorValues = operatorValueMap.get(key);

                    if (EmptyUtil.isNoEmpty(operatorValues)) {

                        String errorMsg = ResManager.loadKDString("保存失败，同一业务单据下不允许同时配置“实占返还（释放）时机”、"
                            + "“实占更新时机”，请检查【%1$s】的配置。",
                            "ExecuteTimeSaveValidator_14", "tmc-fpm-business");

                        return String.format(errorMsg, getBusinessBillName());
                    }

                }
            }

            // Grouping by code finds an operation bound to more than one timing. Example:
            // preempting set to x and actual deduction set to x give a group x of size two, so
            // both labels are listed; a code repeated within one timing's field also counts and
            // lists that label twice.
            Map<String, List<OperatorValue>> groupMap = operatorValueList.stream()
                .collect(Collectors.groupingBy(OperatorValue::getValue));

            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, List<OperatorValue>> entry : groupMap.entrySet()) {

                List<OperatorValue> entryValue = entry.getValue();

                if (entryValue.size() <= 1) {

                    continue;
                }

                for (OperatorValue operatorValue : entryValue) {

                    sb.append(MAP.get(operatorValue.getName())).append(FIELD_SEPARATOR);
                }

                // Only the first duplicated code, in HashMap order, goes into the message.
                break;
            }

            if (sb.length() > 0) {

                // Drops the trailing separator left by the loop.
                sb.deleteCharAt(sb.length() - 1);
                return String.format(
                    ResManager.loadKDString("保存失败，业务单据各项执行时机不可以绑定在同一个操作上。"
                            + "请检查业务单据“%1$s”对应的“%2$s”时机操作选项。",
                        "ExecuteTimeSaveValidator_11", "tmc-fpm-business"),
                    businessBillName, sb);
            }

            return null;
        }

    }

    /** 操作类型和值 */
    static class OperatorValue {

        // 操作名称
        private String name;
        // 操作值
        private String value;
        // 必须依赖的操作
        private String[] dependsOn;
        // 互斥的操作
        private String[] mutuallyExclusives;

        /**
         * One selected operation code for one timing of a bill; dependsOn and mutuallyExclusives
         * hold timing names and are null when the timing has none.
         */
        public OperatorValue(String name, String value, String[] dependsOn,
                             String[] mutuallyExclusives) {

            this.name = name;
            this.value = value;
            this.dependsOn = dependsOn;
            this.mutuallyExclusives = mutuallyExclusives;
        }

        public String getName() {

            return name;
        }

        public void setName(String name) {

            this.name = name;
        }

        public String getValue() {

            return value;
        }

        public void setValue(String value) {

            this.value = value;
        }

        public String[] getDependsOn() {

            return dependsOn;
        }

        public void setDependsOn(String[] dependsOn) {

            this.dependsOn = dependsOn;
        }

        public String[] getMutuallyExclusives() {

            return mutuallyExclusives;
        }

        public void setMutuallyExclusives(String[] mutuallyExclusives) {

            this.mutuallyExclusives = mutuallyExclusives;
        }

    }

}
