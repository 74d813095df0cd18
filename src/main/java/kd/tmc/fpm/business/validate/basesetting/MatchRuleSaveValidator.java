/*
 * Checks a fund-plan match rule before it is saved and records an error message on each entity
 * that breaks a rule. validate sends each entity to checkBeforeSave. That method loads the
 * dimensions of the rule's system ("bodysys") into a map keyed by dimension id. It rejects an
 * empty map or a link to the agent-pay entry. It then runs checkRequireInputs,
 * checkPlanAmountEntryIfOtherSelectedEntry and checkDimensionBusinessBillFieldDuplicate in that
 * order, and each runs only if the previous one passed. Every check finds a row's dimension
 * through the map, using the primary key of the row's "entry_dimensiondetail".
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MatchRuleDetailFieldDataTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleDimensionDataTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 取数规则-保存校验插件
 */
public class MatchRuleSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Resolves a business bill field name, within the bill's number, to its entity property so the
     * type checks can compare property classes.
     */
    private MatchRuleHelper matchRuleHelper = new MatchRuleHelper();

    /**
     * The boolean from checkBeforeSave is discarded; a failure is reported only through
     * addErrorMessage.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Every entity is checked, so each one that fails gets its own messages from this call.
        for (ExtendedDataEntity sourceEntity : extendedDataEntities) {
            this.checkBeforeSave(sourceEntity);
        }
    }

    /**
     * 保存前检验
     * @param extendedDataEntity
     * @return false:业务校验不通过 true:校验通过
     */
    private boolean checkBeforeSave(ExtendedDataEntity extendedDataEntity) {

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // 系统维度信息集合
        Map<Long, Dimension> dimensionMap = this.getDimensionMap(dataEntity);
        // The map is empty when the system has no primary key, since getDimensionMap then returns
        // an empty map, or when the loaded system has no dimensions.
        if (Objects.isNull(dimensionMap) || dimensionMap.isEmpty()) {
            DynamicObject bodySys = dataEntity.getDynamicObject("bodysys");
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，体系“%s”对应的维度或明细字段为空。", "MatchRuleSaveValidator_0", "tmc-fpm-business", new Object[0]), bodySys.get("name")));
            return false;
        } else if (isTransferColumnGetData(dataEntity, "cas_agentpaybill", "entry")){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，基于个人隐私保护的要求，系统不支持从代发处理（cas_agentpaybill）的代发“分录entry”实体取数，请修改取数关联实体。", "MatchRuleSaveValidator_12", "tmc-fpm-business", new Object[0]));
            return false;
        }

        // The && chain short-circuits, so once a check fails, the later checks never run for this
        // entity.
        return this.checkRequireInputs(extendedDataEntity, dimensionMap)
                && this.checkPlanAmountEntryIfOtherSelectedEntry(extendedDataEntity, dimensionMap)
                && this.checkDimensionBusinessBillFieldDuplicate(extendedDataEntity, dimensionMap);
    }

    /**
     * Returns true only when the business bill's number equals number, "linkentity" equals
     * entryName, and the "verifyagentpaybillentry" config is false. For example, a bill numbered
     * "cas_agentpaybill" with "linkentity" set to "entry" and the config false gives true. With
     * the config true, the same rule gives false.
     */
    private boolean isTransferColumnGetData(DynamicObject dataEntity, String number, String entryName) {
        DynamicObject businessbill = dataEntity.getDynamicObject("businessbill");
        String entryEntity = dataEntity.getString("linkentity");
        //标识是否为转列取数
        if (businessbill != null && StringUtils.isNotEmpty(entryEntity)
                && !FpmGlobalConfigHelper.getBooleanConfigByKey("verifyagentpaybillentry")) {
            String billNo = businessbill.getString("number");
            if(number.equals(billNo) && entryName.equals(entryEntity)){
                return true;
            }
        }
        return false;
    }

    /**
     * 检查维度 与业务单据字段是否一致
     * @param extendedDataEntity
     * @return false 不通过 ture 通过
     */
    private boolean checkDimensionBusinessBillFieldDuplicate(ExtendedDataEntity extendedDataEntity,Map<Long, Dimension> dimensionMap) {

        // Rows are checked in order, and the first row whose business bill field is shared by
        // another row ends the scan, so only one duplicate group is reported.
        DynamicObjectCollection dynamicObjectCollection = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDybject : dynamicObjectCollection) {

            if (!docheckMulitRowsSame("entry_businessbillfield",
                    entryDybject, extendedDataEntity,dimensionMap)) {
                return Boolean.FALSE;
            }
        }

        return Boolean.TRUE;
    }

    /**
     * Compares this row's "entry_businessbillfield" with the fieldName value of every other row
     * and builds one message that names this row's dimension and every row sharing its value. For
     * example, if rows A and C both map to "org", checking A yields "…【A】、【C】对应的业务单据字段配置" and
     * returns false.
     */
    private boolean docheckMulitRowsSame(String fieldName,DynamicObject currentRowData, ExtendedDataEntity extendedDataEntity,Map<Long, Dimension> dimensionMap) {

        String currentValue = currentRowData.getString("entry_businessbillfield");
        // Rows with no business bill field never count as duplicates, so any number of unmapped
        // rows may coexist.
        if(Objects.isNull(currentValue)){
            return Boolean.TRUE;
        }
        if(StringUtils.isBlank(currentValue)){
            return Boolean.TRUE;
        }

        DynamicObjectCollection dynamicObjectCollection = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");

        // checkRequireInputs runs earlier and fails on any row whose dimension is missing from the
        // map, so these lookups only happen after every row's dimension has been found.
        Dimension currentDimension = getDimension(currentRowData, dimensionMap);

        StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("保存失败。维度与业务单据的映射关系不允许出现多对一，请检查映射关系。", "MatchRuleSaveValidator_1", "tmc-fpm-business", new Object[0]));

        stringBuilder.append("【").append(currentDimension.getName()).append("】");
        boolean flag = Boolean.FALSE;
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {


            DynamicObject entryDybject = dynamicObjectCollection.get(i);

            // Reference identity skips only the row itself; another row with identical content is
            // still compared.
            if (currentRowData == entryDybject) {

                continue;
            }

            // The match is exact String.equals, so values differing only in case or whitespace are
            // not treated as duplicates.
            if (currentValue.equals(entryDybject.get(fieldName))) {

                Dimension dimension = getDimension(entryDybject, dimensionMap);

                stringBuilder.append("、").append("【").append(dimension.getName()).append("】");
                flag = Boolean.TRUE;

                continue;
            }
        }

        if (!flag) {
            return Boolean.TRUE;
        }

        stringBuilder.append(ResManager.loadKDString("对应的业务单据字段配置", "MatchRuleSaveValidator_2", "tmc-fpm-business", new Object[0]));


        addErrorMessage(extendedDataEntity, stringBuilder.toString());

        return Boolean.FALSE;
    }

    /**
     * Returns null when the row's detail id is not a key of dimensionMap; the cast assumes the
     * primary key is a Long.
     */
    private Dimension getDimension(DynamicObject entryData,Map<Long, Dimension> dimensionMap) {
        DynamicObject dimensionDetail = entryData.getDynamicObject("entry_dimensiondetail");
        Long detailId = (Long) dimensionDetail.getPkValue();
        return dimensionMap.get(detailId);
    }

    /**
     * 如果设置了分录字段，则要求计划额度只能设置分录字段
     * @param extendedDataEntity
     * @return
     */
    private boolean checkPlanAmountEntryIfOtherSelectedEntry(ExtendedDataEntity extendedDataEntity,Map<Long, Dimension> dimensionMap) {

        // 计划额度行的分录数据
        DynamicObject planAmountDynamicObject = null;

        boolean isOtherHeadRowSelected = false;
        DynamicObjectCollection dynamicObjectCollection = extendedDataEntity.getDataEntity()
                .getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDybject : dynamicObjectCollection) {

            // Only until a PLAN_AMOUNT row is found is each row tested for that type; that row is
            // skipped by continue, so its own field never sets the flag. Rows after it, including
            // any later PLAN_AMOUNT row, go through the dot test.
            if (Objects.isNull(planAmountDynamicObject)) {
                // 找到计划额度的字段 看一下是否是分录的值
                Long detailId = (Long) entryDybject.getDynamicObject("entry_dimensiondetail").getPkValue();
                Dimension dimension = dimensionMap.get(detailId);
                if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                    planAmountDynamicObject = entryDybject;
                    // The scan ends as soon as both the plan-amount row and a dotted field have
                    // been seen, since nothing later can change the outcome.
                    if (isOtherHeadRowSelected) {
                        break;
                    }
                    continue;
                }
            }

            String businessBillField = entryDybject.getString("entry_businessbillfield");
            // StringUtils.indexOf returns -1 for a null field, so rows without a mapping are
            // skipped here.
            if (StringUtils.indexOf(businessBillField, ".") == -1) {
                continue;
            }
            isOtherHeadRowSelected = true;
            if (Objects.nonNull(planAmountDynamicObject)) {
                break;
            }
        }

        if (!isOtherHeadRowSelected) {
            return true;
        } else if (planAmountDynamicObject != null && StringUtils.indexOf(planAmountDynamicObject.getString(
                "entry_businessbillfield"), ".") == -1) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败。当前其他业务单据字段配置项中出现了分录字段值。要求“计划额度”对应的业务单据字段必须为分录上的字段。", "MatchRuleSaveValidator_3", "tmc-fpm-business", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查必录项
     *
     * @param extendedDataEntity
     * @return
     */
    private boolean checkRequireInputs(ExtendedDataEntity extendedDataEntity,Map<Long, Dimension> dimensionMap) {

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject businessBillObject = (DynamicObject) dataEntity.get("businessbill");
        String businessBill = businessBillObject.getString("number");
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject bodySys = dataEntity.getDynamicObject("bodysys");
        String bodySysName = bodySys.getString("name");

        // The same empty-map guard as in checkBeforeSave, so this method also rejects an empty map
        // on its own.
        if(Objects.isNull(dimensionMap) || dimensionMap.isEmpty() ){
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。体系“%s”对应的维度或明细字段为空。", "MatchRuleSaveValidator_4", "tmc-fpm-business", new Object[0]), bodySysName));
            return false;
        }

        StringBuilder sb = new StringBuilder(500);
        StringBuilder sencondBillCheckMessage = new StringBuilder(500);
        StringBuilder dimesionTypeCheckMessageMain = new StringBuilder(500);
        StringBuilder typeCheckMessageMain = new StringBuilder(500);
        StringBuilder typeCheckMessageSecond = new StringBuilder(500);
        StringBuilder dimesionMemberMap = new StringBuilder(100);
        // True when "fetchpurpose" equals the PLAN_REPORT code; checkType then stops flagging
        // period dimensions mapped to text or base data fields.
        boolean isPlanGetData = MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode().equals(dataEntity.getString("fetchpurpose"));
        for (DynamicObject entryDybject : dynamicObjectCollection) {

            String businessBillField = entryDybject.getString("entry_businessbillfield");
            String secondBusinessBillField = entryDybject.getString("entry_secondbusinessbill");
            Long detailId = (Long) entryDybject.getDynamicObject("entry_dimensiondetail").getPkValue();
            Dimension dimension = dimensionMap.get(detailId);
            // The message shows the raw detail id, because no dimension name can be found.
            if(Objects.isNull(dimension)){
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，体系“%1$s”中不存在维度或明细字段“%2$s”。", "MatchRuleSaveValidator_5", "tmc-fpm-business", new Object[0]), bodySysName, detailId));
                return false;
            }

            // Data type and base data checks run only for rows with a main business bill field.
            if (StringUtils.isNotEmpty(businessBillField)) {
                IDataEntityProperty dataProperty=matchRuleHelper.getFieldType(businessBillField, businessBill);
                this.checkType(dimension, dimesionTypeCheckMessageMain , dataProperty,isPlanGetData);
                this.checkBaseDataTypeIsSame(dimension,dataProperty,null,typeCheckMessageMain,entryDybject);
            }

            if (StringUtils.isNotEmpty(secondBusinessBillField)) {

                // Compares both the main and the second field against the member map's business
                // and assist base data types.
                IDataEntityProperty dataProperty=matchRuleHelper.getFieldType(businessBillField, businessBill);
                IDataEntityProperty secondDataProperty=matchRuleHelper.getFieldType(secondBusinessBillField, businessBill);
                this.checkBaseDataTypeIsSame(dimension,dataProperty,secondDataProperty,typeCheckMessageSecond,entryDybject);
            }

            DynamicObject dimensionMemberMap = entryDybject.getDynamicObject("entry_dimensionmembermap");
            // A row with a second field must carry a member map. The continue also skips the
            // assist and required-field checks below, so such a row never appears in the required
            // list, even with an empty main field.
            if(StringUtils.isNotBlank(secondBusinessBillField)){
                if(Objects.isNull(dimensionMemberMap)) {
                    sencondBillCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
                }
                continue;
            }
            // Reached only by rows without a second field. If the mapped dimension member has
            // "useassistbasedata" set, the missing second field is reported.
            if(Objects.nonNull(dimensionMemberMap)){
                Object id = dimensionMemberMap.get("id");
                DynamicObject dimensionMember = TmcDataServiceHelper.loadSingle(id, "fpm_dimensionmember");
                if(dimensionMember.getBoolean("useassistbasedata")
                        && StringUtils.isBlank(secondBusinessBillField)){
                    dimesionMemberMap.append("【").append(dimension.getName()).append("】").append("、");

                }
            }


            // Requires a main field for every dimension whose type is in either helper set, and
            // for the PLAN_AMOUNT detail field.
            if(StringUtils.isEmpty(businessBillField)
                    && (MatchRuleHelper.SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET.contains(dimension.getDimType())
                    || MatchRuleHelper.CUSTOMER_DEFINE_DIMENSION_DIMENSION_TYPE_SET.contains(dimension.getDimType()))){
                sb.append("【").append(dimension.getName()).append("】").append("、");
            }else if(StringUtils.isEmpty(businessBillField)
                    && dimension.getDimType() == DimensionType.DETAILDIM
                    && dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                //计划额度字段必填
                sb.append("【").append(dimension.getName()).append("】").append("、");
            }
        }

        if(sb.length() > 0) {
            // Removes the trailing "、" so the names read as a list inside the formatted message.
            sb.deleteCharAt(sb.length() - 1);
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。请填写%s维度或明细字段映射匹配的业务单据字段。", "MatchRuleSaveValidator_6", "tmc-fpm-business", new Object[0]), sb.toString()));
            return false;
        }
        if(dimesionMemberMap.length() > 0){
            dimesionMemberMap.deleteCharAt(dimesionMemberMap.length() - 1);
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。维度或明细字段%s的维度成员映射已启用辅助业务基础资料，对应的业务单据辅助字段不能为空。", "MatchRuleSaveValidator_7", "tmc-fpm-business", new Object[0]), dimesionMemberMap.toString()));
            return false;
        }
        if(sencondBillCheckMessage.length() > 0){
            sencondBillCheckMessage.deleteCharAt(sencondBillCheckMessage.length() - 1);
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。维度%s启用辅助业务单据字段匹配，但其对应的维度成员映射方案为空。", "MatchRuleSaveValidator_8", "tmc-fpm-business", new Object[0]), sencondBillCheckMessage.toString()));
            return false;
        }

        if(dimesionTypeCheckMessageMain.length() > 0){
            dimesionTypeCheckMessageMain.deleteCharAt(dimesionTypeCheckMessageMain.length() - 1);
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。请检查%s对应的业务单据字段配置，确保维度及明细计划字段对应的数据类型一致。", "MatchRuleSaveValidator_9", "tmc-fpm-business", new Object[0]), dimesionTypeCheckMessageMain.toString()));
            return false;
        }

        if(typeCheckMessageMain.length() > 0){
            typeCheckMessageMain.deleteCharAt(typeCheckMessageMain.length() - 1);
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，业务单据字段的数据类型为基础资料时，维度成员映射的业务基础资料类型需要与业务单据字段的基础资料类型一致，请检查%1$s对应的业务单据字段与维度成员映射的配置。", "MatchRuleSaveValidator_10", "tmc-fpm-business", new Object[0]), typeCheckMessageMain.toString()));
            return false;
        }

        if(typeCheckMessageSecond.length() > 0){
            typeCheckMessageSecond.deleteCharAt(typeCheckMessageSecond.length() - 1);
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，业务单据字段的数据类型为基础资料时，维度成员映射的辅助业务基础资料类型需要与辅助业务单据字段的基础资料类型一致，请检查%1$s对应的辅助业务单据字段与维度成员映射的配置。", "MatchRuleSaveValidator_11", "tmc-fpm-business", new Object[0]), typeCheckMessageSecond.toString()));
            return false;
        }
        return true;
    }

    /**
     * Runs only when the main property is a BasedataProp and the row has a member map. It first
     * compares the member's "bizbasedata" number with the field's base entity id. If they match
     * and a second property is given, that property must also be a BasedataProp whose base entity
     * id equals the member's "assistbizbasedata" number. Each mismatch appends the dimension name
     * once and returns.
     */
    private void checkBaseDataTypeIsSame( Dimension dimension,IDataEntityProperty dataProperty,IDataEntityProperty secondDataProperty,StringBuilder typeCheckMessage,DynamicObject dynamicObject){
        if(Objects.isNull(dataProperty)){
            return;
        }
        if(!BasedataProp.class.isAssignableFrom(dataProperty.getClass())){
            //业务单据字段不是基础资料属性
            return;
        }
        DynamicObject dimensionMemberMap = dynamicObject.getDynamicObject("entry_dimensionmembermap");
        if(Objects.isNull(dimensionMemberMap)){
            return;
        }
        BasedataProp baseDataProp = (BasedataProp) dataProperty;
        Long id = (Long) dimensionMemberMap.getPkValue();

        // Loads the member through the cache-first helper, because the row holds only a reference
        // to it.
        DynamicObject dimensionMember = this.getDynamicObject(id, "fpm_dimensionmember");
        String bizDataType = dimensionMember.getDynamicObject("bizbasedata").getString("number");
        String businessBillBaseType = baseDataProp.getBaseEntityId();
        if(!StringUtils.equals(bizDataType,businessBillBaseType)){
            typeCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
            return;
        }

        if(Objects.isNull(secondDataProperty)){
            return;
        }

        if(!BasedataProp.class.isAssignableFrom(secondDataProperty.getClass())){
            //辅助业务单据字段不是基础资料属性
            typeCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
            return;
        }

        BasedataProp secondBaseDataProp = (BasedataProp) secondDataProperty;
        String secondBaseEntityId = secondBaseDataProp.getBaseEntityId();
        String assistBizData = dimensionMember.getDynamicObject("assistbizbasedata").getString("number");
        if(!StringUtils.equals(secondBaseEntityId,assistBizData)){
            typeCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
            return;
        }
    }

    /**
     * Flags the dimension when the business field's property class is not a subtype of the class
     * expected by getDataType. A TextProp target accepts any field, and a null target or null
     * property skips the check. For example, an amount detail field expects AmountProp, so a
     * TextProp business field is flagged.
     */
    private void checkType(Dimension dimension,StringBuilder typeCheckMessage,IDataEntityProperty dataProperty,boolean isPlanGetData) {

        Class<?extends IDataEntityProperty> fieldClass = this.getDataType(dimension);

        if(Objects.isNull(fieldClass) || Objects.isNull(dataProperty)){
            return;
        }
        if(TextProp.class.isAssignableFrom(fieldClass)){
            //文本类型不管 都能转
            return;
        }
        boolean flag = false;
        if(!fieldClass.isAssignableFrom(dataProperty.getClass())){
            //不包含 如果是计划取数的时候  期间的映射 文本字段 或者基础资料字段 不纳入检查
            flag=true;
            // In plan-report mode, a PERIOD dimension mapped to a text or base data field is
            // exempt.
            if(isPlanGetData && (dimension.getDimType()== DimensionType.PERIOD && TextProp.class.isAssignableFrom(dataProperty.getClass())
                 || dimension.getDimType()== DimensionType.PERIOD && BasedataProp.class.isAssignableFrom(dataProperty.getClass())
                    )){
                flag=false;

            }

        }
        if(flag){
            typeCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
        }
    }

    /**
     * For dimensions that are not detail dimensions, the expected class comes from the dimension
     * number through DimsionEnums and MatchRuleDimensionDataTypeEnum. For a detail dimension, it
     * loads "fpm_detailplanfields" by the dimension id and maps its "datatype". An unknown type
     * gives null, which skips the check.
     */
    private Class<? extends IDataEntityProperty> getDataType(Dimension dimension){

        if (dimension.getDimType() != DimensionType.DETAILDIM) {
            DimsionEnums dimsionByNumber = DimsionEnums.getDimsionByNumber(dimension.getNumber());
            MatchRuleDimensionDataTypeEnum matchRuleDimensionDataTypeEnum = MatchRuleDimensionDataTypeEnum.getMatchRuleDimensionDataTypeEnum(dimsionByNumber.getNumber());
            return matchRuleDimensionDataTypeEnum.getDataPropertyClass();
        }else{
            Long id = dimension.getId();

            DynamicObject detailFieldObject = this.getDynamicObject(id, "fpm_detailplanfields");
            String dataType = detailFieldObject.getString("datatype");
            MatchRuleDetailFieldDataTypeEnum matchRuleDetailFieldDataTypeEnum = MatchRuleDetailFieldDataTypeEnum.getMatchRuleDetailFieldDataTypeEnum(dataType);

            if(Objects.isNull(matchRuleDetailFieldDataTypeEnum)){
                //其他类型不判断
                return null;
            }
            Class<? extends IDataEntityProperty> dataEntityPropertyClass = matchRuleDetailFieldDataTypeEnum.getDataEntityPropertyClass();
            // Detail field types other than amount collapse to TextProp, so checkType accepts any
            // business field for them; only amount keeps its own class.
            if(!AmountProp.class.isAssignableFrom(dataEntityPropertyClass)){
                return TextProp.class;
            }else {
                return dataEntityPropertyClass;
            }
        }

    }

    /**
     * 获取动态对象
     * @param pkValue 主键值
     * @param entityName 实体名称
     * @return 动态对象
     */
    private DynamicObject getDynamicObject(Long pkValue,String entityName){

        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(pkValue, entityName);
        if(Objects.isNull(dynamicObject)){
            dynamicObject = TmcDataServiceHelper.loadSingle(pkValue, entityName);
        }
        return dynamicObject;
    }

    /**
     * 获取维度集合
     * @param dataEntity 数据实体
     * @return 维度集合
     */
    private Map<Long, Dimension> getDimensionMap(DynamicObject dataEntity){

        DynamicObject bodySys = dataEntity.getDynamicObject("bodysys");
        Object bodySysId = bodySys.getPkValue();
        if(Objects.isNull(bodySysId)){
            return new HashMap<>(2);
        }

        DimensionRepository dimensionRepository =new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem((Long) bodySysId);//查询维度信息

        List<Dimension> dimensionList = fundPlanSystem.getDimList();
        return  dimensionList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
    }
}
