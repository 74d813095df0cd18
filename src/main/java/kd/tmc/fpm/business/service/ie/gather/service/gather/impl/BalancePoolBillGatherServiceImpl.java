/*
 * Maps one source row onto a balance pool bill for a gather scheme. gather first looks through the
 * loaded bills for one whose unique fields equal the row's values. It then writes every mapped
 * field into that bill, or into a new one, and returns the updated bill on the left or the new
 * bill on the right, never both. Mapped values come from getValue, which reads a source field or
 * evaluates a formula over source fields; base data targets are then reloaded by id. The
 * constructor fixes the loaded bills, field properties, entity types and user for all calls, and a
 * new bill needs the full constructor because it reads the source entity type and the user.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.property.BasedataProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherService;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Gathers source rows into balance pool bills (the target bill of the scheme): a row whose unique
 * fields match a loaded balance pool bill updates that bill, any other row makes a new one.
 */
public class BalancePoolBillGatherServiceImpl implements IGatherService {

    /**
     * Searched in order by findExistBill; null entries are skipped and the first full match wins.
     */
    private DynamicObject[] balancePoolBillArr;

    /**
     * Keyed by the field paths that relations and formula variables name; a path absent here reads
     * as null.
     */
    private Map<String, DynamicProperty> fldProperties;

    private MainEntityType targetMainEntityType;

    /**
     * Must be a bill type, since gather reads its bill number field from it.
     */
    private MainEntityType sourceMainEntityType;

    private DynamicObject user;

    /**
     * A service that only works out mapped values.
     */
    public BalancePoolBillGatherServiceImpl(MainEntityType targetMainEntityType) {
        this.targetMainEntityType = targetMainEntityType;
        // With no loaded bills findExistBill never matches, so gather always builds a new bill.
        this.balancePoolBillArr = new DynamicObject[0];
        this.fldProperties = new HashMap<>(0);
    }

    /**
     * @param balancePoolBillArr the existing balance pool bills the source rows may update
     * @param fldProperties the properties of the plain source rows by field path
     * @param user the user that gathers, who becomes the creator of new bills
     */
    public BalancePoolBillGatherServiceImpl(DynamicObject[] balancePoolBillArr, Map<String, DynamicProperty> fldProperties,
                                            MainEntityType targetMainEntityType, MainEntityType sourceMainEntityType,
                                            DynamicObject user) {
        this.balancePoolBillArr = balancePoolBillArr;
        this.fldProperties = fldProperties;
        this.targetMainEntityType = targetMainEntityType;
        this.sourceMainEntityType = sourceMainEntityType;
        this.user = user;
    }

    @Override
    public Tuple<DynamicObject, DynamicObject> gather(IntelligentGatherScheme scheme, DynamicObject sourceBill) {
        DynamicObject existBill = findExistBill(scheme, sourceBill);
        if (existBill != null) {
            fillMappedFields(scheme, sourceBill, existBill);
            return new Tuple<>(existBill, null);
        }
        // Mapped fields are filled first, so the source links and statuses set below override any
        // mapping to the same fields.
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject(scheme.getTargetBill());
        fillMappedFields(scheme, sourceBill, newBill);
        newBill.set("sourcebill", scheme.getSourceBill());
        newBill.set("sourcebillid", sourceBill.getLong("id"));
        // Only rows read at entry level carry an entry id; header rows leave sourcebillentryid
        // unset.
        if (sourceBill.containsProperty(MetadateDealHelper.ENTRY_ID)) {
            newBill.set("sourcebillentryid", sourceBill.getLong(MetadateDealHelper.ENTRY_ID));
        }
        String numberProp = ((BillEntityType) sourceMainEntityType).getBillNo();
        if (sourceBill.containsProperty(numberProp)) {
            newBill.set("sourcebillnumber", sourceBill.getString(numberProp));
        }
        // Each new bill starts staged, not discarded, not applied and not approved, with the
        // gathering user as applicant and creator.
        newBill.set("abandonstatus", "0");
        newBill.set("discard", "0");
        newBill.set("billstatus", BillStatusEnum.STAGE.getCode());
        newBill.set("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
        newBill.set("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
        newBill.set("applyuser", user);
        newBill.set("creator", user);
        newBill.set("createdate", new Date());
        return new Tuple<>(null, newBill);
    }

    @Override
    public Object getValue(FieldMapRelation relation, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties) {
        if (relation.getGetValueType() == GetValueTypeEnum.SOURCE_FIELD) {
            return getSourceValue(relation.getSourceFieldTag(), sourceBill, fldProperties);
        }
        if (relation.getGetValueType() == GetValueTypeEnum.CALC_FORMULA) {
            // The stored expression is a serialized CRFormula; an empty expression gives null
            // without evaluation.
            CRFormula formula = FpmSerializeUtil.deserialize(relation.getGetValExpress(), CRFormula.class);
            String expression = formula.getExpression();
            if (EmptyUtil.isEmpty(expression)) {
                return null;
            }
            Map<String, Object> variables = new HashMap<>(8);
            // Each variable is read as a source field path, so a variable with no known property
            // enters the formula as null, and references enter as their ids.
            for (String variable : CalcExprParser.getExprVariables(expression)) {
                variables.put(variable, getSourceValue(variable, sourceBill, fldProperties));
            }
            Expr expr = FormulaEngine.parseFormula(expression);
            return FormulaEngine.execExcelFormula(expr, variables);
        }
        return null;
    }

    /**
     * The value of a source field on the plain row; a reference gives its id.
     */
    private Object getSourceValue(String field, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties) {
        // An empty tag or an unknown path gives null rather than failing.
        if (EmptyUtil.isEmpty(field)) {
            return null;
        }
        DynamicProperty property = fldProperties.get(field);
        if (property == null) {
            return null;
        }
        Object value = sourceBill.get(property);
        // References are reduced to their primary key, so base data travels as an id and
        // fillMappedFields loads it again for the target.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * The loaded balance pool bill whose unique fields all equal the values the source row gives them.
     * The source bill id and entry id fields without a mapping compare with the row's own ids.
     */
    private DynamicObject findExistBill(IntelligentGatherScheme scheme, DynamicObject sourceBill) {
        Map<String, FieldMapRelation> uniqueFieldMap = scheme.getJudgeUniqeFieldMap();
        // Without unique fields no bill can be identified, so every row makes a new bill.
        if (EmptyUtil.isEmpty(uniqueFieldMap)) {
            return null;
        }
        Map<String, Object> uniqueValues = new HashMap<>(uniqueFieldMap.size());
        for (Map.Entry<String, FieldMapRelation> uniqueEntry : uniqueFieldMap.entrySet()) {
            String targetField = uniqueEntry.getKey();
            FieldMapRelation relation = uniqueEntry.getValue();
            Object value;
            // A source-field relation without a tag cannot go through getValue, so sourcebillid
            // takes the row's id and sourcebillentryid its entry id; any other such field compares
            // as null and matches only bills where it is empty.
            if (relation.getGetValueType() == GetValueTypeEnum.SOURCE_FIELD && EmptyUtil.isEmpty(relation.getSourceFieldTag())) {
                value = "sourcebillid".equals(targetField) ? sourceBill.get("id")
                        : ("sourcebillentryid".equals(targetField) && sourceBill.containsProperty(MetadateDealHelper.ENTRY_ID)
                        ? sourceBill.get(MetadateDealHelper.ENTRY_ID) : null);
            } else {
                value = getValue(relation, sourceBill, fldProperties);
            }
            uniqueValues.put(targetField, value);
        }
        for (DynamicObject bill : balancePoolBillArr) {
            if (bill == null) {
                continue;
            }
            // A bill matches only when every unique field agrees under valueEquals, e.g. a
            // reference holding pk 100 matches a source value 100L.
            boolean match = uniqueValues.entrySet().stream()
                    .allMatch(uniqueValue -> valueEquals(bill.get(uniqueValue.getKey()), uniqueValue.getValue()));
            if (match) {
                return bill;
            }
        }
        return null;
    }

    private void fillMappedFields(IntelligentGatherScheme scheme, DynamicObject sourceBill, DynamicObject targetBill) {
        Map<String, IDataEntityProperty> targetFields = targetMainEntityType.getAllFields();
        // Relations run in list order, so a later relation to the same field wins; an existing
        // bill gets each mapped field overwritten, nulls included.
        for (FieldMapRelation relation : scheme.getFieldMapRelats()) {
            String targetField = relation.getTargetField();
            if (EmptyUtil.isEmpty(targetField)) {
                continue;
            }
            Object value = getValue(relation, sourceBill, fldProperties);
            IDataEntityProperty property = targetFields.get(targetField);
            // A base data field takes the referenced object, loaded by the id the source gives.
            if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                // Number ids are widened to long before loading, e.g. Integer 12 becomes 12L;
                // other ids pass as they are.
                Object pk = value instanceof Number ? ((Number) value).longValue() : value;
                value = BusinessDataServiceHelper.loadSingleFromCache(pk, ((BasedataProp) property).getBaseEntityId());
            }
            targetBill.set(targetField, value);
        }
    }

    /**
     * Compares a target bill value with a source value: references by id, numbers by value, the rest
     * by text.
     */
    private static boolean valueEquals(Object targetValue, Object sourceValue) {
        if (targetValue instanceof DynamicObject) {
            targetValue = ((DynamicObject) targetValue).getPkValue();
        }
        // Two nulls are equal; a null against any value is not.
        if (targetValue == null || sourceValue == null) {
            return targetValue == null && sourceValue == null;
        }
        if (targetValue instanceof Number && sourceValue instanceof Number) {
            // Numbers compare by value, so Integer 5 equals Long 5 and 1.0 equals 1.00.
            return new BigDecimal(targetValue.toString()).compareTo(new BigDecimal(sourceValue.toString())) == 0;
        }
        // Mixed types fall back to text, so the string "5" equals the number 5.
        return Objects.equals(String.valueOf(targetValue), String.valueOf(sourceValue));
    }
}
