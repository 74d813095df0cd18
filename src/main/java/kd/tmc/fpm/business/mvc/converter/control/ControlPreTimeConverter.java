package kd.tmc.fpm.business.mvc.converter.control;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;

/**
 * @description 控制策略预占时点转换器
 */
public class ControlPreTimeConverter implements Converter<ControlPreTime> {

    /**
     * Builds a ControlPreTime from one preempted-time entry; the entry's business bill must be
     * present or this throws.
     */
    @Override
    public ControlPreTime convert(DynamicObject dynamicObject) {
        ControlPreTime controlPreTime = new ControlPreTime();
        DynamicObject businessBill = dynamicObject.getDynamicObject("entry_businessbill");
        // The bill's primary key is stored as a string, whatever its type.
        controlPreTime.setBizBill(businessBill.getPkValue().toString());
        controlPreTime.setPreTime(getValue(dynamicObject.getString("entry_preemptedtimecode")));
        controlPreTime.setCancelPreTime(getValue(dynamicObject.getString("entry_unpreemptedcode")));
        controlPreTime.setReleasePreTime(getValue(dynamicObject.getString("entry_releasecode")));
        return controlPreTime;
    }

    /**
     * Splits a comma-separated code list and drops empty pieces; null or "" gives an empty list.
     */
    private List<String> getValue(String strVal) {
        if (StringUtils.isEmpty(strVal)) {
            return Collections.emptyList();
        }
        // Empty pieces are dropped. For example, "A,,B," gives [A, B].
        return Arrays.stream(strVal.split(","))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }
}
