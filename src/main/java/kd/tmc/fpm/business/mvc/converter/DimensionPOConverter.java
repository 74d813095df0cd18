/*
 * Turns platform DynamicObject records into fund-plan domain models: a plan system with its report
 * period types, main and detail dimensions, and dimension member mappings. All methods are static
 * and share no state, and the caller passes in records that are already loaded. For a main
 * dimension, the member rows are built into a tree by a member converter chosen from the dimension
 * type. Only the mapping conversion reads more data itself. When any mapping row asks for
 * sub-levels, it queries the mapped base-data entity one level at a time, collects id/parent
 * pairs, then walks those pairs to expand that row into one mapping per descendant id.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.common.enums.BizBDRangeEnum;

/**
 * @Desc : 维度实体类转换器
 */
public class DimensionPOConverter {

    /**
     * 转换为资金计划体系
     *
     * @param system 体系对象
     * @return FundPlanSystem
     */
    public static FundPlanSystem convertToSystem(DynamicObject system, List<Dimension> dimList){
        // The dimension list is attached exactly as passed in, not derived from the record. The
        // org, currency and ratetype references are read without a null check, so the record must
        // carry all three.
        FundPlanSystem systemInfo = new FundPlanSystem();
        systemInfo.setId(system.getLong("id"));
        systemInfo.setName(system.getString("name"));
        systemInfo.setNumber(system.getString("number"));
        systemInfo.setOrgId(system.getDynamicObject("org").getLong("id"));
        systemInfo.setCurrencyId(system.getDynamicObject("currency").getLong("id"));
        systemInfo.setCurrencyName(system.getDynamicObject("currency").getString("name"));
        systemInfo.setExchangeRateId(system.getDynamicObject("ratetype").getLong("id"));
        systemInfo.setEnable(system.getBoolean("enable"));
        systemInfo.setShrekKey(system.getString("shrekdatakey"));

        systemInfo.setDimList(dimList);
        // One ReportPeriodType is built per row of the applyrereportentry entry, in row order, so
        // an entry with no rows gives an empty list.
        DynamicObjectCollection entryEntity = system.getDynamicObjectCollection("applyrereportentry");
        List<ReportPeriodType> reportPeriodTypeList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            ReportPeriodType reportPeriodType = new ReportPeriodType();
            DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");

            // Enabled only when the status text equals "enable" exactly; any other text, or null,
            // gives false.
            reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
            // The id is the entry row's own key, while reportPeriodId is the key of the referenced
            // report type record; both casts expect Long keys.
            reportPeriodType.setId(((Long) entry.getPkValue()));
            reportPeriodType.setReportPeriodId(((Long) reportPeriodPO.getPkValue()));
            reportPeriodType.setName(reportPeriodPO.getString("name"));
            reportPeriodType.setNumber(reportPeriodPO.getString("number"));
            reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
            String detailType = reportPeriodPO.getString("orgreporttype");
            // The detail period type is optional: an empty orgreporttype leaves it null instead of
            // passing an empty number to the PeriodType lookup.
            if(!EmptyUtil.isEmpty(detailType)){
                reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
            } else {
                reportPeriodType.setDetailPeriodType(null);
            }
            reportPeriodType.setSum(entry.getBoolean("issumreport"));
            reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
            reportPeriodType.setRoll(entry.getBoolean("isroll"));
            reportPeriodType.setRollNum(entry.getInt("rollnumber"));
            reportPeriodType.setRollIncludeDetailPeriod(entry.getBoolean("iscontaindetail"));
            reportPeriodTypeList.add(reportPeriodType);
        }
        systemInfo.setReportTypeList(reportPeriodTypeList);
        return systemInfo;
    }

    /**
     * 转换为主维度
     */
    public static Dimension convertToMainDimension(DynamicObject mainDimension, List<DynamicObject> memberList) {
        Dimension dimension = new Dimension();
        dimension.setId(mainDimension.getLong("id"));
        dimension.setName(mainDimension.getString("name"));
        dimension.setNumber(mainDimension.getString("number"));
        dimension.setDimensionRel(mainDimension.getString("dimensionrel"));
        dimension.setShrekKey(mainDimension.getString("shrekdatakey"));

        // bodysystem can hold either a loaded reference or a raw id value, so both shapes are
        // handled; a raw value must print as a long, e.g. "1001" gives 1001.
        Object bodySys = mainDimension.get("bodysystem");
        long sysId;
        if(bodySys instanceof DynamicObject){
            sysId = ( (DynamicObject) bodySys).getLong("id");
        } else {
            sysId = Long.parseLong(bodySys.toString());
        }
        dimension.setSystemId(sysId);
        dimension.setDimType(DimensionType.getDimsionByNumber(mainDimension.getString("basedata")));
        // The member converter depends on dimType, so the type must be set before this line; the
        // converter is created even when there are no members.
        IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(dimension.getDimType());
        // With a null or empty member list, no member list is set on the dimension.
        if (!CollectionUtils.isEmpty(memberList)) {
            List<DimMember> memberTreeList = memberConverter.convertToMemberTree(memberList);
            dimension.setMemberList(memberTreeList);
        }

        // Main dimensions are always marked as required input, while detail dimensions take this
        // flag from their own row.
        dimension.setMustInput(true);
        return dimension;
    }

    /**
     * Each array element is treated as a detail dimension entry row, so each system id comes from
     * that row's bodysys.id. The result keeps the array order.
     */
    public static List<Dimension> convertToDetailDimension(DynamicObject[] detailDimensionArr) {
        List<Dimension> detailDimList = new ArrayList<>(detailDimensionArr.length);
        for(DynamicObject detailDimension : detailDimensionArr) {
            detailDimList.add(convertToDetailDimension(detailDimension));
        }
        return detailDimList;
    }

    /**
     * Returns the entry row whose id equals detailDimId, converted, or null if no row matches;
     * detailDimId must not be null because equals is called on it.
     */
    public static Dimension convertToDetailDimension(DynamicObject detailDimension, Long detailDimId) {
        long sysId = detailDimension.getDynamicObject("bodysys").getLong("id");
        DynamicObjectCollection entryList = detailDimension.getDynamicObjectCollection("entryentity");
        for(DynamicObject entry : entryList) {
            long entryId = entry.getLong("id");
            if (detailDimId.equals(entryId)) {
                Dimension dimension = convertToDetailDimension(entry);
                // The row-level system id is replaced by the header's bodysys id, which is read
                // before the loop, so the header must carry bodysys even when no row matches.
                dimension.setSystemId(sysId);
                return dimension;
            }
        }
        return null;
    }

    private static Dimension convertToDetailDimension(DynamicObject detailDimEntry) {
        Dimension dimension = new Dimension();
        dimension.setId(detailDimEntry.getLong("id"));
        dimension.setSystemId(detailDimEntry.getLong("bodysys.id"));
        dimension.setName(detailDimEntry.getString("name"));
        // The number is the detaildimtype code, the same code used for detailDimType, not a
        // separate number field.
        dimension.setNumber(detailDimEntry.getString("detaildimtype"));
        dimension.setDimType(DimensionType.DETAILDIM);
        dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimEntry.getString("detaildimtype")));
        MemberType memberType = MemberType.getDimsionByNumber(detailDimEntry.getString("datatype"));
        dimension.setMemberType(memberType);
        //暂时只支持枚举类型的明细成员
        if(memberType == MemberType.ENUM) {
            String enumVal = detailDimEntry.getString("option");
            // The option text must be present for enum rows and is split on commas without
            // trimming: "A,B" gives [A, B], but "A, B" keeps " B" with its leading space.
            dimension.setMemberValList(Arrays.asList(enumVal.split(",")));
        }
        dimension.setBaseDataType(detailDimEntry.getString("basedatatype.number")); //基础资料类型
        dimension.setMustInput(detailDimEntry.getBoolean("ismustinput"));
        dimension.setVisible(detailDimEntry.getBoolean("isshow"));
        return dimension;
    }

    /**
     * 转换为维度成员映射对象
     * @param dynamicObject 维度成员映射
     * @return DimMemberMaping
     */
    public static DimMemberMapping convertToDimMemberMapping(DynamicObject dynamicObject) {
        // Each entry row yields one MappingInfo per main id it covers, and sub-level rows are
        // expanded through a tree loaded beforehand.
        DimMemberMapping dimMemberMapping = new DimMemberMapping();
        dimMemberMapping.setId(dynamicObject.getLong("id"));
        dimMemberMapping.setNumber(dynamicObject.getString("number"));
        dimMemberMapping.setName(dynamicObject.getString("name"));
        dimMemberMapping.setMainEntityType(dynamicObject.getDynamicObject("bizbasedata").getString("number"));
        dimMemberMapping.setDimId(dynamicObject.getLong(String.join(".", "dimension", "id")));
        dimMemberMapping.setAssistEntity(dynamicObject.getBoolean("useassistbasedata"));
        // The assist entity type is read only when useassistbasedata is on, so the assist
        // reference may be empty otherwise.
        if(dynamicObject.getBoolean("useassistbasedata")) {
            dimMemberMapping.setAssistEntityType(dynamicObject.getDynamicObject("assistbizbasedata").getString("number"));
        }

        DynamicObjectCollection entryInfoColl = dynamicObject.getDynamicObjectCollection("entryentity");
        List<MappingInfo> mappingInfos = new ArrayList<>(entryInfoColl.size());

        boolean needSubLevel = entryInfoColl.stream().anyMatch(item -> BizBDRangeEnum.SUBLEVEL.getValue().equals(item.getString("bizbdrange")));
        //从自身表中获取所有子级的数据
        List<DimTreeNode> allSubDimList = new ArrayList<>(16);
        // The tree is loaded only when at least one row asks for sub-levels, and a single pooled
        // load serves every such row.
        if(needSubLevel) {
            //主数据ID获取需要读取子级的所有数据
            List<Long> mainIds = entryInfoColl.stream()
                    .filter( e -> BizBDRangeEnum.SUBLEVEL.getValue().equals(e.getString("bizbdrange")))
                    .map( e -> e.getLong("bizbasedatadetailid") ).collect(Collectors.toList());
            if( ! mainIds.isEmpty()) {
                // A blank object of the main entity type is made only to read its metadata. The
                // hierarchy field is "parent" if that property exists, else "parentid". If neither
                // exists, nothing is loaded and sub-level rows cover only their own id.
                DynamicObject mainObj = BusinessDataServiceHelper.newDynamicObject(dimMemberMapping.getMainEntityType());
                DynamicObjectType objectType = mainObj.getDynamicObjectType();
                IDataEntityProperty parent = objectType.getProperties().get("parent");
                IDataEntityProperty parentId = objectType.getProperties().get("parentid");
                if(parent != null) {
                    getAllSubData(dimMemberMapping.getMainEntityType(), mainIds, allSubDimList, "parent");
                } else if( parentId != null){
                    getAllSubData(dimMemberMapping.getMainEntityType(), mainIds, allSubDimList, "parentid");
                }
            }
        }

        for(DynamicObject entryInfo : entryInfoColl) {
            String bizRange = entryInfo.getString("bizbdrange");
            long mainId = entryInfo.getLong("bizbasedatadetailid");
            // A set keeps each id once. For example, a sub-level row with main id 10 and nodes
            // (11→10) and (12→11) covers {10, 11, 12} and gives three mappings, in no fixed order.
            Set<Long> mainIdList = new HashSet<>(16);
            mainIdList.add(mainId);
            if(BizBDRangeEnum.SUBLEVEL.getValue().equals(bizRange)) {//明细到下级
                List<Long> subIdList = new ArrayList<>(10);
                //递归获取下级ID
                getAllSubId(allSubDimList, mainId, subIdList);
                mainIdList.addAll(subIdList);
            }
            // All mappings from one row share that row's assist id and member id; only the main id
            // differs.
            for(Long currMainId : mainIdList) {
                MappingInfo mappingInfo = new MappingInfo();
                mappingInfo.setMainId(currMainId);
                mappingInfo.setAssistId(entryInfo.getLong("assistbasedatadetailid"));
                mappingInfo.setMemberId(entryInfo.getLong(String.join(".", "dimmember", "id")));
                mappingInfos.add(mappingInfo);
            }
        }
        dimMemberMapping.setMappings(mappingInfos);
        return dimMemberMapping;
    }

    /**
     * 递归获取下级ID
     * @param allSubDimList 存储树的所有节点
     * @param parentId 当前父ID
     * @param subIdList 目标结果
     */
    private static void getAllSubId(List<DimTreeNode> allSubDimList, Long parentId, List<Long> subIdList) {
        // Scans the whole pooled node list for direct children of parentId, adds them, then
        // recurses into each child. After the call, subIdList holds every descendant of the
        // starting id, e.g. 10 → [11, 12] for nodes (11→10) and (12→11).
        Set<Long> treeNodes = allSubDimList.stream()
                .filter( n -> n.getParentId().equals(parentId))
                .map( DimTreeNode::getId)
                .collect(Collectors.toSet());
        // A node with no children ends this branch of the recursion.
        if(EmptyUtil.isEmpty(treeNodes)) return;
        subIdList.addAll(treeNodes);
        for(Long nodeId : treeNodes) {
            getAllSubId(allSubDimList, nodeId, subIdList);
        }
    }

    /**
     * Queries only the id and parent field of rows whose parent is in parentIds, records each as a
     * node, then repeats with the ids just found as the next parents. It stops when a level
     * returns no rows, so it runs one query per tree level. Nodes from all starting ids go into
     * one list, which is why getAllSubId filters by parent.
     */
    private static void getAllSubData(String entityNumber, List<Long> parentIds, List<DimTreeNode> resultList, String parentIdProp) {
        //逐层递归查询所有下级数据
        DynamicObjectCollection subObjList = QueryServiceHelper.query(entityNumber,
                "id," + parentIdProp,
                new QFilter(parentIdProp, "in", parentIds).toArray());
        if(!subObjList.isEmpty()) {
            List<Long> subIdList = new ArrayList<>(subObjList.size());
            for(DynamicObject subObj : subObjList) {
                long id = subObj.getLong("id");
                // The parent field is selected by its own name, so the same name reads back the
                // parent id from each result row.
                resultList.add(new DimTreeNode(id, subObj.getLong(parentIdProp)));
                subIdList.add(id);
            }
            getAllSubData(entityNumber, subIdList, resultList, parentIdProp);
        }
    }

    /**
     * A flat id/parent pair for one loaded record of the mapped entity, used only for the
     * in-memory descendant walk.
     */
    private static class DimTreeNode{
        private Long id;
        private Long parentId;

        public DimTreeNode(Long id, Long parentId) {
            this.id = id;
            this.parentId = parentId;
        }

        public Long getId() {return id;}
        public Long getParentId() {return parentId;}
    }
}
