/*
 * Turns one actual-time entry row into a ControlActTime. The linked business bill supplies the
 * bill id and the name of its app. The comma-separated code fields are split into lists by
 * getValue, the two amount field names are copied as plain text, and the preempted-bill rows are
 * reduced to their primary keys as strings.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;

/**
 * @description 控制策略实际时点转换器
 */
public class ControlActTimeConverter implements Converter<ControlActTime> {

    @Override
    public ControlActTime convert(DynamicObject dynamicObject) {
        ControlActTime controlActTime = new ControlActTime();
        controlActTime.setId((Long)dynamicObject.getPkValue());
        // The business bill and its bizappid are dereferenced with no null check, so the row must
        // have both set.
        DynamicObject actBusinessBill = dynamicObject.getDynamicObject("entry_aclbusinessbill");
        controlActTime.setBizBill(actBusinessBill.getPkValue().toString());
        controlActTime.setAppName(actBusinessBill.getDynamicObject("bizappid").getString("name"));
        controlActTime.setActTime(getValue(dynamicObject.getString("entry_acldeductioncode")));
        controlActTime.setCancelActTime(getValue(dynamicObject.getString("entry_unacldeductioncode")));
        controlActTime.setReleaseActTime(getValue(dynamicObject.getString("entry_releaseacltimecode")));
        controlActTime.setFactBackAmtField(dynamicObject.getString("entry_factbackamountfield"));
        controlActTime.setActUpdateTime(getValue(dynamicObject.getString("entry_aclupdatetimecode")));
        controlActTime.setAclUpdateAmtField(dynamicObject.getString("entry_aclupdateamtfield"));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_preemptedbill");
        // A null preempted-bill collection yields an empty list rather than null, and each element
        // contributes its primary key as a string.
        controlActTime.setReactPreBizBills(Objects.isNull(dynamicObjectCollection) ? Collections.emptyList() :
                dynamicObjectCollection.stream()
                        .map(DataEntityBase::getPkValue)
                        .map(Object::toString)
                        .collect(Collectors.toList()));
        return controlActTime;
    }


    /**
     * Splits a comma-separated string and drops the empty parts, while null or empty input gives
     * an empty list. Example: "a,,b" gives [a, b], and "," gives an empty list because
     * String.split drops trailing empty strings.
     */
    private List<String> getValue(String strVal) {
        if (StringUtils.isEmpty(strVal)) {
            return Collections.emptyList();
        }
        String[] split = strVal.split(",");
        return Arrays.stream(split)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }
}
