/*
 * Checks each saved detail-plan field configuration against five rules on its entry rows, adding
 * an Error-level message for each rule that fails instead of stopping at the first one.
 * getSelector adds the fields that validate reads to the base class's list. Inside validate, the
 * rows are split by isshow. Visible rows are checked for required values and for count limits.
 * Hidden rows are checked through DetailPlanFieldsHelper against the bodysys record. Every row,
 * visible or hidden, is checked for a missing base-data type.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.common.enums.DetailPlanFieldDataTypeEnum;
import kd.tmc.fpm.common.helper.DetailPlanFieldsHelper;

public class DetailPlanFieldsSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the list the base class returns and hands that same list back, so bodysys and
        // isshow are loaded for validate.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("bodysys");
        selector.add("isshow");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Each entity in the array is checked in turn.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");

          //校验字段显示名称和数据类型必填校验

            List<DynamicObject> showEntry = entry.stream().filter(obj -> obj.getBoolean("isshow")).collect(Collectors.toList());
            // Keeps visible rows whose fieldshowname or datatype is empty. Only one message is
            // added, however many rows match.
            List<DynamicObject> collect = showEntry.stream().filter(obj -> StringUtils.isEmpty(obj.getString("fieldshowname")) || StringUtils.isEmpty(obj.getString("datatype"))).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(collect)){
                addMessage(extendedDataEntity, ResManager.loadKDString("可见字段的显示名称和数据类型必填。", "DetailPlanFieldsSaveValidator_0",
                        "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
            }


            // 校验可见状态改为不可见后已被模板引用，且已选中，不可以设置为不可见。

            Object modelPkValue = dataEntity.getDynamicObject("bodysys").getPkValue();

            // Only rows currently marked hidden can break the rule against hiding a field that a
            // template has referenced and selected.
            List<DynamicObject> hideEntry = entry.stream().filter(obj -> !obj.getBoolean("isshow")).collect(Collectors.toList());
            // A hidden row fails when showChangeValidator returns false for the pair of the
            // bodysys primary key and the row's fieldbd primary key.
            List<DynamicObject> showChangedDO = hideEntry.stream().filter(obj -> !DetailPlanFieldsHelper.showChangeValidator(modelPkValue, obj.getDynamicObject("fieldbd").getPkValue())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(showChangedDO)) {
                // Failing field names are joined with "、" into the %1$s slot, so fields A and B
                // give "【A、B】".
                String name = showChangedDO.stream().map(e -> e.getString("fieldname")).collect(Collectors.joining("、"));
                addMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，【%1$s】已被模板引用并已被选中，不可设置为不可见。", "DetailPlanFieldsSaveValidator_1",
                        "tmc-fpm-business", new Object[0]), name), ErrorLevel.Error);
            }


            // 校验外部F7类型必填

            List<DynamicObject> extF7WithoutTypeList = entry.stream()
                    .filter(e -> Objects.equals(e.getString("datatype"), DetailPlanFieldDataTypeEnum.BASEDATA.getValue()))
                    .filter(e -> DetailDimType.isExtraCode(e.getString("detaildimtype")))
                    .filter(e -> e.getDynamicObject("basedatatype") == null).collect(Collectors.toList());

            // This rule does not filter on isshow. A row fails when its datatype is BASEDATA, its
            // detaildimtype passes DetailDimType.isExtraCode and its basedatatype is null.
            if (!CollectionUtils.isEmpty(extF7WithoutTypeList)) {
                String name = extF7WithoutTypeList.stream().map(e -> e.getString("fieldname")).collect(Collectors.joining("、"));
                addMessage(extendedDataEntity, String.format(ResManager.loadKDString("【%1$s】基础资料类型必填。", "DetailPlanFieldsSaveValidator_2",
                        "tmc-fpm-business", new Object[0]), name), ErrorLevel.Error);
            }



            // 统计可见的基础资料类型字段数量
            long baseDataCount = showEntry.stream().filter(e -> Objects.equals(e.getString("datatype"), DetailPlanFieldDataTypeEnum.BASEDATA.getValue())).count();
            // Counts only visible BASEDATA rows. Ten are allowed and an eleventh adds the message.
            if (baseDataCount > 10) {
                addMessage(extendedDataEntity, ResManager.loadKDString("保存失败，仅允许最多10个“可见”状态下的明细计划字段设置关联基础资料，请确认配置信息。", "DetailPlanFieldsSaveValidator_3",
                        "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
            }

            // Counts every visible row of any data type. Thirty pass and thirty-one fail.
            if(showEntry.size() > 30){
                addMessage(extendedDataEntity, ResManager.loadKDString("保存失败，可见状态的明细计划字段不允许超过30个，请确认。", "DetailPlanFieldsSaveValidator_4",
                        "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
            }
        }


    }
}
