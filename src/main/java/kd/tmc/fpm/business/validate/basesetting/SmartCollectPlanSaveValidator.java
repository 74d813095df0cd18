/*
 * Checks a smart data-collection plan before save and adds every problem it finds without stopping
 * early. Unless a global config allows it, collecting from the "entry" entity of the agent-pay
 * bill is refused. A formula mapping row that listens for source-field changes must name the
 * source field. A sync strategy row with an operation key needs at least one listening mapping
 * row. getSelector adds the mapping and strategy fields these checks read so they are loaded with
 * the entity.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能取数方案保存校验
 */
public class SmartCollectPlanSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // The list from the superclass is extended in place and returned.
        List<String> selectors = super.getSelector();
        // 获取关联字段属性
        selectors.add("valtype");
        selectors.add("sync");
        selectors.add("syncprop");
        selectors.add("entry_syncopkey");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObject businessBillObj = dataEntity.getDynamicObject("sourcebill");
            String linkEntity = dataEntity.getString("linkentity");
            if(Objects.nonNull(businessBillObj) && StringUtils.isNotEmpty(linkEntity)){
                // The config is read only when both a source bill and a link entity are set; when
                // it is true the privacy check is skipped entirely.
                boolean verify = FpmGlobalConfigHelper.getBooleanConfigByKey("verifyagentpaybillentry");
                if(!verify){
                    String number = businessBillObj.getString("number");
                    // 基于个人隐私保护，不允许从代发处理的分录实体取数
                    if(StringUtils.equals(number,"cas_agentpaybill")&&StringUtils.equals(linkEntity,"entry")){
                        this.addErrorMessage(data,ResManager.loadKDString("保存失败，"+
                                "基于个人隐私保护的要求，系统不支持从代发处理（cas_agentpaybill）的代发“分录entry”实体取数，"+
                                "请修改取数关联实体。","SmartCollectPlanSaveValidator_2", "tmc-fpm-business", new Object[0]));
                    }
                }
            }
            DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection("entry_fieldmapping");
            boolean hasSyncProp = false;
            // The message shows a 1-based row number: the row at index 2 is reported as row 3.
            for (int i = 0; i < entryList.size(); i++) {
                DynamicObject dynamicObject = entryList.get(i);
                String valType = dynamicObject.getString("valtype");
                boolean isFormula = GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType);
                boolean sync = dynamicObject.getBoolean("sync");
                if(sync){
                    // Any listening row counts here, whatever its value type.
                    hasSyncProp = true;
                }
                // Only formula rows that listen need a source field; other listening rows are not
                // checked for it.
                if(isFormula && sync){
                    String syncProp = dynamicObject.getString("syncprop");
                    if(EmptyUtil.isEmpty(syncProp)){
                        this.addErrorMessage(data, String.format(ResManager.loadKDString( "字段映射单据体第%d行保存失败，请配置已开启源单字段值变化监听对应的【监听源单字段】值",
                                "SmartCollectPlanSaveValidator_0", "tmc-fpm-business", new Object[0]),i+1));
                    }
                }
            }
            DynamicObjectCollection strategyList = dataEntity.getDynamicObjectCollection("entry_syncstrategy");
            // Strategy rows whose operation key is empty per EmptyUtil are ignored.
            boolean hasSyncOp = strategyList.stream().anyMatch(o -> !EmptyUtil.isEmpty(o.getString("entry_syncopkey")));
            // Example: one strategy row with an operation key and no mapping row marked sync gives
            // this error. A plan with no strategy rows never does.
            if(hasSyncOp && !hasSyncProp){
                this.addErrorMessage(data, ResManager.loadKDString("保存失败，启用数据自动更新监听操作后，请开启需要监听源单字段变化及监听源单字段范围，便于数据同步更新处理。",
                        "SmartCollectPlanSaveValidator_1", "tmc-fpm-business", new Object[0]));
            }

        }
    }
}
