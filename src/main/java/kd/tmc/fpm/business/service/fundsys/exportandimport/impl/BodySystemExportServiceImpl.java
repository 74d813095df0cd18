/*
 * Builds a gzip-compressed export payload for a set of body-system records. getExportData first
 * gathers reference results and attaches each source record under "fpm_bodysysmanage", then merges
 * all results into one map from entity number to objects. It then drops members whose dimension
 * type is empty, organization or period, and loads each configured export entity still missing
 * from the map by querying its property that points at "fpm_bodysysmanage". The map is trimmed to
 * the configured export entities, serialized to Base64, compressed, and returned as UTF-8 bytes.
 * getExportFileName returns the name set during getExportData, so it returns null until that call
 * has produced data.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.fundsys.exportandimport.config.BodySystemExportAndImportConfig;
import kd.tmc.fpm.common.helper.ReferenceServiceHelper;
import kd.tmc.fpm.common.result.ReferenceResult;

import org.apache.commons.collections4.MapUtils;

public class BodySystemExportServiceImpl extends AbstractExportService {
    /**
     * Body-system record IDs; used for the reference lookup, to load the body-system records, and
     * as the "in" filter when loading missing entities.
     */
    private List<Long> bodySysIds;

    /**
     * Filled with the first body-system record's name and the current time formatted as
     * yyyyMMddHHmmss, giving "<name>_<14 digits>.json".
     */
    private static final String EXPORT_FILE_NAME = "%s_%s.json";

    /**
     * Assigned only by getExportData once body-system data exists; otherwise it stays null.
     */
    private String fileName;

    private static final Log logger = LogFactory.getLog(BodySystemExportServiceImpl.class);

    public BodySystemExportServiceImpl(List<Long> bodySysIds) {
        this.bodySysIds = bodySysIds;
    }

    /**
     * Uses the first result's map as the accumulator, or a new map if that one is null, so the
     * first result's lists are extended in place. Each non-empty list from later results is
     * appended to the list under the same entity key, and repeated objects are kept. A single
     * result is returned as is. The list must not be empty, because get(0) runs unconditionally;
     * getExportData checks this first.
     */
    private Map<String, List<DynamicObject>> mergeIfNeed(List<ReferenceResult> referenceResultList) {
        Map<String, List<DynamicObject>> map = referenceResultList.get(0).getReferenceObjMap();
        Map<String, List<DynamicObject>> referenceObjMap = map == null ? new HashMap<>(16) : map;
        if (referenceResultList.size() == 1) {
            return referenceObjMap;
        }
        for (int i = 1; i < referenceResultList.size(); i++) {
            ReferenceResult referenceResult = referenceResultList.get(i);
            Map<String, List<DynamicObject>> resultReferenceObjMap = referenceResult.getReferenceObjMap();
            if (MapUtils.isEmpty(resultReferenceObjMap)) {
                continue;
            }
            resultReferenceObjMap.forEach((k, v) -> {
                if (EmptyUtil.isEmpty(v)) {
                    return;
                }
                referenceObjMap.computeIfAbsent(k, key -> new ArrayList<>(16)).addAll(v);
            });
        }
        return referenceObjMap;
    }

    @Override
    protected byte[] getExportData() {
        List<ReferenceResult> referenceResultList = getReferenceResultList();
        if (EmptyUtil.isEmpty(referenceResultList)) {
            logger.info("没有需要导出的数据。{}", bodySysIds);
            return null;
        }
        // Order matters: removeNotExportInfo inserts an "fpm_member" key even when it is absent,
        // so fillOtherInfo then treats members as present and never queries for them.
        Map<String, List<DynamicObject>> referenceObjMap = mergeIfNeed(referenceResultList);
        removeNotExportInfo(referenceObjMap);
        fillOtherInfo(referenceObjMap);
        // This list is filled by getReferenceResultList; if it is empty, nothing is exported and
        // no file name is set.
        List<DynamicObject> dynamicObjectList = referenceObjMap.get("fpm_bodysysmanage");
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            logger.info("没有需要导出的数据。{}", bodySysIds);
            return null;
        }
        // Only the first body-system record names the file, even when several IDs are exported.
        DynamicObject dynamicObject = dynamicObjectList.get(0);
        String name = dynamicObject.getString("name");
        fileName = String.format(EXPORT_FILE_NAME, name, DateUtils.formatString(new Date(), "yyyyMMddHHmmss"));
        // Keeps only the configured export entities, so keys that were added by references but not
        // configured are left out of the payload.
        referenceObjMap.entrySet().removeIf(entry -> !BodySystemExportAndImportConfig.getExportEntities().contains(entry.getKey()));
        // The map is serialized to a Base64 string, the string is gzip-compressed into another
        // string, and that string's UTF-8 bytes are returned.
        String jsonString = SerializationUtils.serializeToBase64(referenceObjMap);
        try {
            String compress = GzipUtils.compress(jsonString, StandardCharsets.UTF_8.name());
            return compress.getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The IO failure is logged and rethrown as a business exception carrying the same
            // message.
            logger.info(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Removes from the "fpm_member" list every member whose dimtype is empty or equals the ORG or
     * PERIOD number. If the key is missing, computeIfAbsent leaves an empty list in the map.
     */
    private void removeNotExportInfo(Map<String, List<DynamicObject>> referenceObjMap) {
        List<DynamicObject> dynamicObjectList = referenceObjMap.computeIfAbsent("fpm_member", k -> new ArrayList<>(16));
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }
        dynamicObjectList.removeIf(dy -> {
            String dimType = dy.getString("dimtype");
            if (EmptyUtil.isEmpty(dimType)) {
                return true;
            }
            if (Objects.equals(dimType, DimensionType.ORG.getNumber())) {
                return true;
            }
            if (Objects.equals(dimType, DimensionType.PERIOD.getNumber())) {
                return true;
            }
            return false;
        });
    }

    /**
     * For each configured export entity with no key in the map, finds the first base-data property
     * whose base entity is "fpm_bodysysmanage". It loads the rows whose value for that property is
     * in bodySysIds and adds them under the entity number. Entities without such a property are
     * logged and skipped. Entities whose key exists, even with an empty list, are not queried.
     */
    private void fillOtherInfo(Map<String, List<DynamicObject>> referenceObjMap) {
        Set<String> entityNumbers = referenceObjMap.keySet();
        HashSet<String> missingEntityNumbers = new HashSet<>(BodySystemExportAndImportConfig.getExportEntities());
        missingEntityNumbers.removeAll(entityNumbers);
        if (EmptyUtil.isEmpty(missingEntityNumbers)) {
            return;
        }
        for (String entityNumber : missingEntityNumbers) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Optional<BasedataProp> first = dataEntityType.getProperties().stream()
                    .filter(iDataEntityProperty -> iDataEntityProperty instanceof BasedataProp)
                    .map(BasedataProp.class::cast)
                    .filter(baseDataProp -> Objects.equals(baseDataProp.getBaseEntityId(), "fpm_bodysysmanage"))
                    .findFirst();
            if (!first.isPresent()) {
                logger.info("元数据：{}，没有体系这个属性。", entityNumber);
                continue;
            }
            String name = first.get().getName();
            List<Object> list = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[]{new QFilter(name, "in", bodySysIds)}, null, -1);
            if (EmptyUtil.isEmpty(list)) {
                continue;
            }
            DynamicObject[] load = BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
            List<DynamicObject> dynamicObjectList = referenceObjMap.computeIfAbsent(entityNumber, k -> new ArrayList<>(16));
            dynamicObjectList.addAll(Arrays.asList(load));
        }
    }

    /**
     * Returns an empty list when there are no references or none of the body-system records load.
     * Otherwise it adds, to each result's map under "fpm_bodysysmanage", the loaded record whose
     * primary key equals that result's source ID.
     */
    private List<ReferenceResult> getReferenceResultList() {
        List<ReferenceResult> referenceResults = ReferenceServiceHelper.bodySysReference(bodySysIds, true);
        if (EmptyUtil.isEmpty(referenceResults)) {
            return Collections.emptyList();
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(bodySysIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
        if (load == null || load.length == 0) {
            return Collections.emptyList();
        }
        // Indexes the loaded records by primary key; if a key repeats, the merge function keeps
        // the first record.
        Map<Object, DynamicObject> dynamicObjectMap = Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));
        for (ReferenceResult referenceResult : referenceResults) {
            Map<String, List<DynamicObject>> referenceObjMap = referenceResult.getReferenceObjMap();
            // A result without a map gets a new one, so the body-system record can still be
            // attached and later merged.
            if (Objects.isNull(referenceObjMap)) {
                referenceObjMap = new HashMap<>(16);
                referenceResult.setReferenceObjMap(referenceObjMap);
            }
            List<DynamicObject> dynamicObjectList = referenceObjMap.computeIfAbsent("fpm_bodysysmanage", k -> new ArrayList<>(2));
            dynamicObjectList.add(dynamicObjectMap.get(referenceResult.getSourceId()));
        }

        return referenceResults;
    }

    @Override
    protected String getExportFileName() {
        return fileName;
    }
}
