/*
 * Loads intelligent gather schemes by id and turns each one into an IntelligentGatherScheme model.
 * getSmartCollectScheme queries only SELECT_FIELDS, then convert fills the header values, the
 * apply organizations, the field mappings and the unique-check mappings. The unique-check map is
 * built from the field mappings, so the mappings are read first. Bill references are stored as
 * entity numbers, and a blank link entity falls back to the source bill.
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;

/**
 * Turns intelligent gather schemes (fpm_smartcollect) into their models.
 */
public class IEGatherSchemeDataConvert {

    private static final String ENTITY = "fpm_smartcollect";

    /**
     * Every field that convert reads is listed here; entry fields carry their entry prefix, as in
     * entry_fieldmapping.targetfield.
     */
    private static final String SELECT_FIELDS = String.join(",", "id", "name", "number", "sourcebill",
            "targetbill", "linkentity", "batchsize", "applycondition_tag", "applyorg",
            "entry_fieldmapping.targetfield", "entry_fieldmapping.valtype", "entry_fieldmapping.sourcefield_tag",
            "entry_fieldmapping.getvalexpress_tag", "entry_judgeunique.judgefield");

    private IEGatherSchemeDataConvert() {
    }

    /**
     * Loads the schemes of the given ids; an empty id set gives an empty list.
     */
    public static List<IntelligentGatherScheme> getSmartCollectScheme(Set<Long> schemeIds) {
        // An empty id set returns at once, without running a query.
        if (EmptyUtil.isEmpty(schemeIds)) {
            return new ArrayList<>(0);
        }
        DynamicObject[] schemeDys = TmcDataServiceHelper.load(ENTITY, SELECT_FIELDS,
                new QFilter[]{new QFilter("id", "in", schemeIds)});
        // Null entries in the loaded array are dropped, and the result follows the order of the
        // loaded array, not of the id set.
        return Arrays.stream(schemeDys).filter(Objects::nonNull)
                .map(IEGatherSchemeDataConvert::convert).collect(Collectors.toList());
    }

    private static IntelligentGatherScheme convert(DynamicObject schemeDy) {
        IntelligentGatherScheme scheme = new IntelligentGatherScheme();
        scheme.setId(schemeDy.getLong("id"));
        scheme.setName(schemeDy.getString("name"));
        scheme.setNumber(schemeDy.getString("number"));
        scheme.setSourceBill(getEntityNumber(schemeDy, "sourcebill"));
        scheme.setTargetBill(getEntityNumber(schemeDy, "targetbill"));
        // Without a link entity the rows are the source bills themselves.
        String linkEntity = schemeDy.getString("linkentity");
        scheme.setLinkEntity(EmptyUtil.isEmpty(linkEntity) ? scheme.getSourceBill() : linkEntity);
        scheme.setBatchSize(schemeDy.getInt("batchsize"));
        scheme.setApplyCondi(schemeDy.getString("applycondition_tag"));
        scheme.setApplyOrgs(getApplyOrgs(schemeDy.getDynamicObjectCollection("applyorg")));

        List<FieldMapRelation> relations = new ArrayList<>(16);
        // Mappings keep the row order of entry_fieldmapping; a valtype that matches no
        // GetValueTypeEnum value leaves the type null.
        for (DynamicObject mappingRow : schemeDy.getDynamicObjectCollection("entry_fieldmapping")) {
            FieldMapRelation relation = new FieldMapRelation();
            relation.setTargetField(mappingRow.getString("targetfield"));
            relation.setGetValueType(getValueType(mappingRow.getString("valtype")));
            relation.setSourceFieldTag(mappingRow.getString("sourcefield_tag"));
            relation.setGetValExpress(mappingRow.getString("getvalexpress_tag"));
            relations.add(relation);
        }
        scheme.setFieldMapRelats(relations);

        // A unique field takes the mapping of the same target field; a field with no mapping (such as
        // sourcebillid) is compared with the source bill's own id.
        Map<String, FieldMapRelation> relationByTarget = relations.stream()
                .filter(relation -> EmptyUtil.isNoEmpty(relation.getTargetField()))
                .collect(Collectors.toMap(FieldMapRelation::getTargetField, relation -> relation, (a, b) -> a));
        // LinkedHashMap keeps the order of the judge rows, and a judge field that repeats keeps
        // its first position.
        Map<String, FieldMapRelation> uniqueFieldMap = new LinkedHashMap<>(8);
        for (DynamicObject uniqueRow : schemeDy.getDynamicObjectCollection("entry_judgeunique")) {
            String judgeField = uniqueRow.getString("judgefield");
            if (EmptyUtil.isEmpty(judgeField)) {
                continue;
            }
            // When a target field is mapped more than once, the first mapping row is used, because
            // the merge above keeps the earlier one.
            FieldMapRelation relation = relationByTarget.get(judgeField);
            if (relation == null) {
                // For example, a judge field sourcebillid with no mapping gets a SOURCE_FIELD
                // relation whose source field tag stays null.
                relation = new FieldMapRelation();
                relation.setTargetField(judgeField);
                relation.setGetValueType(GetValueTypeEnum.SOURCE_FIELD);
            }
            uniqueFieldMap.put(judgeField, relation);
        }
        scheme.setJudgeUniqeFieldMap(uniqueFieldMap);
        return scheme;
    }

    /**
     * The entity key of a bill reference: the number of the referenced entity object.
     */
    private static String getEntityNumber(DynamicObject schemeDy, String prop) {
        // A loaded entity object gives its number field, any other non-null value gives its
        // toString, and null stays null.
        Object value = schemeDy.get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return value == null ? null : value.toString();
    }

    private static List<ApplyOrg> getApplyOrgs(DynamicObjectCollection applyOrgColl) {
        // Rows without an organization are skipped, so the list can be shorter than the
        // collection; the size only presets the capacity.
        List<ApplyOrg> applyOrgs = new ArrayList<>(applyOrgColl.size());
        for (DynamicObject applyOrgRow : applyOrgColl) {
            DynamicObject org = applyOrgRow.getDynamicObject("fbasedataid");
            if (org != null) {
                applyOrgs.add(new ApplyOrg(org.getLong("id"), org.getString("number"), org.getString("name")));
            }
        }
        return applyOrgs;
    }

    /**
     * Matches the stored text against each GetValueTypeEnum value in declaration order; when
     * nothing matches, null text included, the result is null.
     */
    private static GetValueTypeEnum getValueType(String value) {
        return Arrays.stream(GetValueTypeEnum.values()).filter(type -> type.getValue().equals(value))
                .findFirst().orElse(null);
    }
}
