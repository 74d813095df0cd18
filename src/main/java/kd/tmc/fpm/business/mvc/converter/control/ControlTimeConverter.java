/*
 * Builds a ControlTime from its stored record. Header fields are copied directly. The preset and
 * actual time entries are passed to ConverterUtils to become ControlPreTime and ControlActTime
 * lists, and the controlled report type ids are taken from the records referenced in the
 * multi-select field.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

/**
 * @description 控制时点转换器
 */
public class ControlTimeConverter implements Converter<ControlTime> {


    @Override
    public ControlTime convert(DynamicObject dynamicObject) {
        ControlTime controlTime = new ControlTime();
        controlTime.setId((Long) dynamicObject.getPkValue());
        controlTime.setNumber(dynamicObject.getString("number"));
        controlTime.setEnable(dynamicObject.getBoolean("enable"));
        // The bodysys reference must be set, since its primary key is read and cast to Long with
        // no null check.
        controlTime.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        controlTime.setAllowSkip(dynamicObject.getBoolean("allowskip"));
        controlTime.setControlPreTimeList(
                ConverterUtils.convert(ControlPreTime.class, dynamicObject.getDynamicObjectCollection("entryentity"))
        );
        // Actual times come from the separate entryentity_actual entry, not from the preset
        // entries in entryentity.
        controlTime.setControlActTimeList(
                ConverterUtils.convert(ControlActTime.class, dynamicObject.getDynamicObjectCollection("entryentity_actual"))
        );

        DynamicObjectCollection controlReportTypes = dynamicObject.getDynamicObjectCollection("controlledreporttype");
        // With no report type selected, the id list is left unset rather than empty, and null rows
        // in the collection are skipped.
        if (EmptyUtil.isNoEmpty(controlReportTypes)) {
            List<Long> reportTypeIds = controlReportTypes.stream()
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            controlTime.setControledReportTypeIds(reportTypeIds);
        }
        return controlTime;
    }
}
