/*
 * Reads and saves inout collect records of the "fpm_inoutcollect" entity. The list loads run a
 * flat query with InOutPlanCollectProp.SELECT_FIELDS, so one record can come back as several rows.
 * Rows with the same header id are grouped, and InoutCollectPlainObjConverter turns each group
 * into one InoutCollect. Saving goes the other way: ConverterUtils turns each object into a
 * DynamicObject, and all of them are saved in one batch.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.InoutCollectPlainObjConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;

public class InoutCollectRepository implements IInoutCollectRepository {


    @Override
    public InoutCollect load(Long id) {
        // Wraps the id in a one-element list and reuses the list load, giving null when no record
        // matches.
        List<InoutCollect> list = load(Collections.singletonList(id));
        return CollectionUtils.isEmpty(list) ? null : list.get(0);
    }

    @Override
    public List<InoutCollect> load(List<Long> idList) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpm_inoutcollect",
                InOutPlanCollectProp.SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", idList)});
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            // Returns an empty list rather than null, so callers can iterate without a check.
            return Lists.newArrayListWithCapacity(0);
        }
        // A record that comes back as three rows with id 7 forms one group of three rows and
        // becomes one InoutCollect. The result follows the HashMap order of the groups, not the
        // order of idList.
        Map<Long, List<DynamicObject>> resultMap = dynamicObjects.stream().collect(Collectors.groupingBy(k -> k.getLong("id")));
        List<InoutCollect> result = new ArrayList<InoutCollect>(resultMap.size());
        resultMap.forEach((k, v) -> result.add(InoutCollectPlainObjConverter.convert(v)));
        return result;
    }

    @Override
    public void save(List<InoutCollect> inoutCollectList) {
        // The result of the save operation is not read here, so a failed save does not reach the
        // caller.
        List<DynamicObject> objectList = inoutCollectList.stream().map(inoutCollect ->
                ConverterUtils.convert(DynamicObject.class, inoutCollect)).collect(Collectors.toList());
        TmcOperateServiceHelper.execOperate("save", "fpm_inoutcollect",
                objectList.toArray(new DynamicObject[0]), OperateOption.create());
    }

    @Override
    public List<InoutCollect> loadByReportId(Set<Long> reportIds) {
        // The filter uses an entry-level field, so it matches any collect that has an entry
        // related to one of the given report ids.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpm_inoutcollect",
                InOutPlanCollectProp.SELECT_FIELDS, new QFilter[]{new QFilter("entryentity.entry_relateplanreportid", "in", reportIds)});
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return Lists.newArrayListWithCapacity(0);
        }
        Map<Long, List<DynamicObject>> resultMap = dynamicObjects.stream().collect(Collectors.groupingBy(k -> k.getLong("id")));
        List<InoutCollect> result = new ArrayList<InoutCollect>(resultMap.size());
        resultMap.forEach((k, v) -> result.add(InoutCollectPlainObjConverter.convert(v)));
        return result;
    }

}
