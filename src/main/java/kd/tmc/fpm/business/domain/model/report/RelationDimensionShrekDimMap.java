/*
 * Indexes the main dimensions of one fund plan system and their members, so callers can translate
 * between system ids and cube keys in both directions. The constructor walks
 * system.getMainDimList() once and fills four maps: dimensions by id, dimensions by cube key,
 * members by id across all dimensions, and members by cube key per dimension id. The maps are
 * filled only there, so later changes to the system are not seen. Lookups return null for anything
 * unknown, and the static checks compare a name with the four fixed extra dimension names.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * The link between the dimensions and members of a system and those of its cube, by cube key.
 */
public class RelationDimensionShrekDimMap {
    private static final long serialVersionUID = 1L;

    /**
     * Dimensions the cube holds besides those of the system.
     */
    private static final String REPORT_VERSION_DIM = "version";
    private static final String REPORT_MAIN_TABLE_DIM = "maintable";
    private static final String REPORT_AMOUNT_UNIT_DIM = "amountunit";
    private static final String REPORT_PERIOD_DIM = "ReportPeriodDim";

    private final FundPlanSystem system;
    /**
     * LinkedHashMap keeps the order of getMainDimList, and copyDimensionMap passes that order on.
     */
    private final Map<Long, Dimension> dimensionMap = new LinkedHashMap<>();
    private final Map<String, Dimension> shrekKeyDimensionMap = new HashMap<>();
    /**
     * A single map holds the members of every dimension, so if two dimensions share a member id,
     * the one put last wins.
     */
    private final Map<Long, DimMember> memberMap = new HashMap<>();
    private final Map<Long, Map<String, DimMember>> dimShrekKeyMemberMap = new HashMap<>();

    private RelationDimensionShrekDimMap(FundPlanSystem system) {
        this.system = system;
        for (Dimension dimension : system.getMainDimList()) {
            dimensionMap.put(dimension.getId(), dimension);
            // If two dimensions share a cube key, this map keeps the later one, while dimensionMap
            // still holds both by id.
            shrekKeyDimensionMap.put(dimension.getShrekKey(), dimension);
            Map<String, DimMember> shrekKeyMemberMap = new HashMap<>();
            for (DimMember member : dimension.getAllDimMemberList()) {
                memberMap.put(member.getId(), member);
                // If a cube key repeats inside one dimension, the member put last is kept.
                shrekKeyMemberMap.put(member.getShrekKey(), member);
            }
            dimShrekKeyMemberMap.put(dimension.getId(), shrekKeyMemberMap);
        }
    }

    /**
     * Builds a new index on each call by walking every member of every main dimension; nothing is
     * cached.
     */
    public static RelationDimensionShrekDimMap getInstance(FundPlanSystem system) {
        return new RelationDimensionShrekDimMap(system);
    }

    public static boolean isMultiCustomAddReportVersionDim(String multiDimension) {
        // Calls equals on the constant, so a null name gives false rather than an exception.
        return REPORT_VERSION_DIM.equals(multiDimension);
    }

    public static boolean isMultiCustomAddReportMainTableDim(String multiDimension) {
        return REPORT_MAIN_TABLE_DIM.equals(multiDimension);
    }

    public static boolean isMultiCustomAddReportAmountUnitDim(String multiDimension) {
        return REPORT_AMOUNT_UNIT_DIM.equals(multiDimension);
    }

    public static boolean isMultiCustomAddReportPeriodDim(String multiDimension) {
        return REPORT_PERIOD_DIM.equals(multiDimension);
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public Long getSystemId() {
        return system.getId();
    }

    /**
     * The cube of the system.
     */
    public String getCubName() {
        return system.getShrekKey();
    }

    public DimMember getDimMember(Long memberId) {
        return memberMap.get(memberId);
    }

    /**
     * The main dimensions by id, in a new map the caller may change.
     */
    public Map<Long, Dimension> copyDimensionMap() {
        return new LinkedHashMap<>(dimensionMap);
    }

    /**
     * The key of the member in the cube, or null for an unknown member.
     */
    public String getMultiDimMemberKey(Long memberId) {
        DimMember member = memberMap.get(memberId);
        return member == null ? null : member.getShrekKey();
    }

    public DimMember getRelationDimMember(Long dimensionId, String memberShrekKey) {
        // Two-step lookup that uses the dimension's own key map first, so a key is matched only
        // among that dimension's members. An unknown dimension id or key gives null.
        Map<String, DimMember> shrekKeyMemberMap = dimShrekKeyMemberMap.get(dimensionId);
        return shrekKeyMemberMap == null ? null : shrekKeyMemberMap.get(memberShrekKey);
    }

    public Long getRelationDimMemberId(Long dimensionId, String memberShrekKey) {
        DimMember member = getRelationDimMember(dimensionId, memberShrekKey);
        return member == null ? null : member.getId();
    }

    /**
     * A template dimension for the cube dimension of the given key, or null when the system has
     * no such dimension.
     */
    public TemplateDim getRelationTemplateDimension(String multiDimension) {
        Dimension dimension = shrekKeyDimensionMap.get(multiDimension);
        if (dimension == null) {
            return null;
        }
        // Builds a new TemplateDim on each call from the dimension's id, name, type and detail
        // type; its other fields keep their defaults.
        TemplateDim templateDim = new TemplateDim();
        templateDim.setDimensionId(dimension.getId());
        templateDim.setDimensionName(dimension.getName());
        templateDim.setDimType(dimension.getDimType());
        templateDim.setDetailDimType(dimension.getDetailDimType());
        return templateDim;
    }
}
