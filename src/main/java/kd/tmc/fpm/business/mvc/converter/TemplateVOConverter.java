/*
 * Converts a report template's form data object into the ReportTemplate domain model.
 * convertManageDataToTemplate drives the flow: base info is built first (type, body system, report
 * types and periods), then the layout entries, then page, column and row dimensions, then account
 * settings for fixed templates, and finally the currency member list. Later steps read what
 * earlier ones stored on the ReportTemplate, such as its template type, its layout and its full
 * list of dimensions, so the call order in that method must be kept. For detail templates the
 * grouping-total flags on the column entries are rewritten in place on the source object before
 * they are read.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.DimLayoutHelper;
import kd.tmc.fpm.business.mvc.converter.member.MetricMemberConverter;
import kd.tmc.fpm.business.mvc.repository.impl.AuxiliaryFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.common.enums.DetailTemplateColDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 操作报表模型转化为报表模板类
 */
public class TemplateVOConverter {

    /**
     * Builds the domain template in a fixed order. Base info must come first because dimension
     * conversion reads the template type back from the ReportTemplate. The layout must be set
     * before dimension conversion because each dimension's scope type and filter flag are copied
     * from it. Currency members are collected last because they are taken from the finished
     * dimension lists. Account settings are only read when templatetype equals the fixed template
     * value; other types leave them unset.
     */
    public static ReportTemplate convertManageDataToTemplate(DynamicObject template) {
        ReportTemplate reportTemplate = new ReportTemplate();
        //先初始化模板基础信息
        initBaseInfo(template, reportTemplate);
        //初始化布局
        TemplateLayout templateLayout = convertToDimLayoutModel(template);
        // The layout is stored before the dimensions are built;
        // fillMemberScopeAndFilterDimToTemplateDim later reads it through getDimLayout.
        reportTemplate.setDimLayout(templateLayout);
        //初始化模板维度
        initTemplateDimConversion(template, reportTemplate);
        //初始化科目设置
        if (TemplateTypeEnum.FIXED.getValue().equals(template.getString("templatetype"))) {
            initSubjectSetting(template, reportTemplate);
        }
        // Runs after every dimension list is filled, since it gathers member ids from all template
        // dimensions.
        initCurrencyMember(template, reportTemplate);

        return reportTemplate;
    }

    /**
     * Rewrites the subjectflowtotal flag on every colentry row of a detail template, changing the
     * source object in place before the column dimensions read it. The flag is cleared on all rows
     * when no row has totalrow set, or when currency members times distinct subject flows exceeds
     * 20. Otherwise the per-row pass gives it only to a subject dimension row that is not
     * expanded.
     */
    private static void handleSubjectFlowTotal(DynamicObject template) {
        //判断是否分组汇总
        DynamicObjectCollection entryEntity = template.getDynamicObjectCollection("colentry");
        // An empty or absent column entry collection leaves nothing to rewrite.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // Grouping totals count as active if any one column row has totalrow checked.
        boolean enableTotal = entryEntity.stream().anyMatch(item -> item.getBoolean("totalrow"));
        if (!enableTotal) {
            for (int i=0; i < entryEntity.getRowCount(); i++){
                entryEntity.get(i).set("subjectflowtotal", false);
            }
            return;
        }

        // Subject and currency columns below are recognised by the basedata value of their dimbd
        // object, and only when that object is of type fpm_dimension; rows with no dimbd are
        // ignored.
        DynamicObjectCollection collection = template.getDynamicObjectCollection("colentry");

        //如果有分组汇总，则判断科目流量明细是否超过20行，默认是否超过20行(所有币别的科目)
        List<DynamicObject> subjectMemberObjs = collection.stream()
                //判空
                .filter(item -> Objects.nonNull(item.getDynamicObject("dimbd")))
                //判断是不是基础资料
                .filter(item -> "fpm_dimension".equals(item.getDynamicObject("dimbd").getDataEntityType().getName()))
                //获取科目类型
                .filter(item -> DimsionEnums.SUBJECT.getNumber().equals(item.getDynamicObject("dimbd").getString("basedata")))
                //获取科目成员
                .map(item -> item.getDynamicObjectCollection("colmember"))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        //如果非0 行数超过20，则默认关闭这个开关
        long subjectFlowCount = subjectMemberObjs.stream()
                .map(item -> item.get("fbasedataid.flow"))
                .distinct()
                .count();

        // Counts currency members over all currency columns with duplicates included, while the
        // subject side above counts only distinct flow values of the subject members.
        long currencyCount = collection.stream()
                //判空
                .filter(item -> Objects.nonNull(item.getDynamicObject("dimbd")))
                //判断是不是基础资料
                .filter(item -> "fpm_dimension".equals(item.getDynamicObject("dimbd").getDataEntityType().getName()))
                //获取币别类型
                .filter(item -> DimsionEnums.CURRENCY.getNumber().equals(item.getDynamicObject("dimbd").getString("basedata")))
                //获取币别成员
                .map(item -> item.getDynamicObjectCollection("colmember"))
                .flatMap(Collection::stream)
                .count();

        // Worked case: 3 currency members and 7 distinct flows give 21, above 20, so every row is
        // cleared. 2 currencies and 10 flows give exactly 20 and go on to the per-row pass. With
        // no currency column the product is 0 and the pass always runs.
        if (currencyCount * subjectFlowCount > 20) {
            for (int i=0; i < entryEntity.getRowCount(); i++){
                entryEntity.get(i).set("subjectflowtotal", false);
            }
            return;
        }

        // Per-row pass: rows that are not dimension rows, or dimension rows for anything other
        // than the subject, get false. Here the subject is matched by the dimbd number, not by
        // basedata as in the counts above.
        for (int i=0; i < entryEntity.getRowCount(); i++){
            //是维度类型并且是科目
            DynamicObject entry = entryEntity.get(i);
            if (!Objects.equals(entry.getString("dimbdtype"), TemplateDimBDTypeEnum.DIM.getValue())) {
                entry.set("subjectflowtotal", false);
            } else {
                if (Objects.nonNull(entry.getDynamicObject("dimbd")) && Objects.equals(entry.getDynamicObject("dimbd").getString("number"),
                        DimsionEnums.SUBJECT.getNumber())) {
                    //判断当前科目是否下钻
                    boolean subjectExpend = entry.getBoolean("expand");
                    // A drilled-down subject column does not carry a flow total, so expand forces
                    // the flag off.
                    if (subjectExpend) {
                        //下钻时关闭科目流量汇总
                        entry.set("subjectflowtotal", false);
                        // Both branches return here, ending the pass at the first subject row;
                        // rows after it keep the flag they already had.
                        return;
                    }
                    entry.set("subjectflowtotal", true);
                    return;
                } else {
                    entry.set("subjectflowtotal", false);
                }
            }
        }
    }

    /**
     * Copies base info into the template, then reads the id, assigned user ids, creator id and
     * release status from the source object. Each user row's fbasedataid is read without a null
     * filter, so every row must reference a user.
     */
    private static void initBaseInfo(DynamicObject template, ReportTemplate reportTemplate) {
        //获取模板基础信息
        TemplateBaseInfo templateBaseInfo = convertToBaseInfoModel(template);
        reportTemplate.fillBaseInfo(templateBaseInfo);
        //模板ID
        reportTemplate.setId(template.getLong("id"));
        DynamicObjectCollection memberList = template.getDynamicObjectCollection("user");
        List<Long> userIdList = memberList.stream().
                map(o -> o.getDynamicObject("fbasedataid"))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        reportTemplate.setUserIdList(userIdList);
        // The creator primary key is turned into a long through its string form, so it must print
        // as a plain number.
        reportTemplate.setCreatorId(Long.parseLong(template.getDynamicObject("creator").getPkValue().toString()));
        reportTemplate.setRelease(template.getBoolean("releasestatus"));
    }

    /**
     * Builds page dimensions for every template type, then column dimensions and, for fixed
     * templates only, row dimensions, remark settings and combine flags. It ends by adding a
     * default metric dimension when needed and by copying scope type and filter flag from the
     * layout, so both final steps see the complete dimension lists.
     */
    private static void initTemplateDimConversion(DynamicObject template, ReportTemplate reportTemplate) {
        // 明细模板判断分组汇总
        TemplateType templateType = TemplateType.getByNumber(template.getString("templatetype"));
        // getByNumber can return null for an unknown templatetype; in that case the grouping-total
        // rewrite is skipped.
        if (Objects.nonNull(templateType)) {
            if (templateType.isDetail()) {
                handleSubjectFlowTotal(template);
            }
        }

        List<TemplateDim> pageDimLst = new ArrayList(3);
        DynamicObjectCollection pageDimEntryCol = template.getDynamicObjectCollection("pagedimentry");
        int row = 0;
        // Each page dimension row becomes one level-0 dimension whose member scope is the ids of
        // its non-null fbasedataid rows.
        for (DynamicObject pageDimEntry : pageDimEntryCol) {
            TemplateDim templateDim = new TemplateDim();
            templateDim.setId(pageDimEntry.getLong("id"));
            templateDim.setDimensionId(pageDimEntry.getLong("pagedim.id"));
            //页面维度成员不能合计
            templateDim.setIncludeSum(false);
            templateDim.setLocation(DimLocation.PAGE);
            //页面维度永远显示
            templateDim.setVisible(true);
            templateDim.setExpand(false);
            DynamicObjectCollection memberIds = pageDimEntry.getDynamicObjectCollection("pagedimmember");
            List<Long> memberIdLst = memberIds.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            templateDim.setMemberScope(memberIdLst);

            //默认显示成员
            DynamicObject defaultDisplayMemberDO = (DynamicObject) pageDimEntry.get("defaultdisplaymember");
            // The default display member is optional; when absent it stays unset on the
            // TemplateDim.
            if (defaultDisplayMemberDO != null) {
                templateDim.setDefaultDisplayMember((Long) defaultDisplayMemberDO.getPkValue());
            }

            templateDim.setLevel(0);
            // The sequence is taken before the empty-number check, so a skipped row still uses a
            // number: rows A, empty, B get sequences 0 and 2.
            templateDim.setSequence(row++);
            String pageDimStr = pageDimEntry.getString("pagedim.number");
            // Rows whose dimension has no number are dropped from the page list entirely.
            if (StringUtils.isEmpty(pageDimStr)) {
                continue;
            }
            templateDim.setDimType(DimensionType.getDimsionByNumber(pageDimStr));
            templateDim.setDimensionName(pageDimEntry.getString("pagedim.name"));
            pageDimLst.add(templateDim);
        }
        reportTemplate.setPageDimList(pageDimLst);
        // The type is read from base info set earlier, so initBaseInfo must have run. Detail and
        // fixed types get column data; any other type gets no column or row list here.
        TemplateType type = reportTemplate.getTemplateType();
        if (TemplateType.DETAIL.getNumber().equals(type.getNumber())) {
            DynamicObjectCollection colEntryColl = template.getDynamicObjectCollection("colentry");

            //批量加载明细字段
            List<Long> detailDimIds = colEntryColl.stream().map(o -> o.getLong("dimid")).collect(Collectors.toList());
            Map<Long, DynamicObject> detailDimMap = TmcDataServiceHelper.loadDataAndMapById("fpm_detailplanfields", detailDimIds);

            //明细表填充列维度信息
            List<TemplateDim> colDimList = new ArrayList<>(1);
            // Uses the loop index as the sequence, so columns skipped for an empty dimbd leave
            // gaps: columns 0, empty, 2 keep sequences 0 and 2.
            for (int i = 0; i < colEntryColl.size(); i++) {
                DynamicObject colEntry = colEntryColl.get(i);
                TemplateDim templateDim = new TemplateDim();
                templateDim.setId(colEntry.getLong("id"));
                templateDim.setDimensionId(colEntry.getLong("dimid"));
                DynamicObject dynamicObject = colEntry.getDynamicObject("dimbd");
                if (EmptyUtil.isEmpty(dynamicObject)) {
                    //未选择任何字段/维度
                    continue;
                }
                templateDim.setDimensionName(dynamicObject.getString("name"));
                templateDim.setVisible(true);
                templateDim.setLocation(DimLocation.COL);

                templateDim.setLevel(1);
                // Detail-field columns are shown only when colselect is checked and take their
                // types from the preloaded field map, which must hold this column's dimid. Other
                // columns take their dimension type from the dimbd number and stay visible.
                if (DetailTemplateColDimTypeEnum.DETAIL.getValue().equals(colEntry.getString("coldimtype"))) {
                    //明细字段
                    templateDim.setDetailDim(true);
                    templateDim.setVisible(colEntry.getBoolean("colselect"));
                    templateDim.setDimType(DimensionType.DETAILDIM);
                    //明细字段处理；  数据类型和明细字段类型
                    templateDim.setDetailDataType(ITypeEnum.getByNumber(detailDimMap.get(templateDim.getDimensionId()).getString("datatype"), DetailDataType.class));
                    templateDim.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimMap.get(templateDim.getDimensionId()).getString("detaildimtype")));
                } else {
                    templateDim.setDimType(DimensionType.getDimsionByNumber(colEntry.getString("dimbd.number")));
                }
                // When expanded, the member scope holds the initially selected drill-down members
                // from expandmemberids instead of the colmember list.
                if (colEntry.getBoolean("expand")) {
                    List<Long> memberList = colEntry.getDynamicObjectCollection("expandmemberids")
                            .stream()
                            .map(e -> e.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
                    //设置下钻
                    templateDim.setExpand(true);
                    //初始勾选的下钻项
                    templateDim.setMemberScope(memberList);
                } else {
                    // A column that is not expanded uses every colmember id as its scope.
                    List<Long> scopeList = colEntry.getDynamicObjectCollection("colmember").stream()
                            .map(e -> e.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
                    templateDim.setMemberScope(scopeList);
                }
                templateDim.setSequence(i);
                templateDim.setTotalRow(colEntry.getBoolean("totalrow"));
                // Reads the subjectflowtotal value that handleSubjectFlowTotal may have just
                // rewritten on this row.
                templateDim.setSubjectFlowTotal(colEntry.getBoolean("subjectflowtotal"));
                colDimList.add(templateDim);
            }

            reportTemplate.setColDimList(colDimList);
        } else if (TemplateType.FIXED.getNumber().equals(type.getNumber())) {
            //----------------------------- 填充数据到列维度
            List<TemplateDim> colDimLst = new ArrayList<TemplateDim>(4);
            DynamicObjectCollection colDimEntrys = template.getDynamicObjectCollection("colentryentity");
            DynamicObject colDimEntry = colDimEntrys.get(0); // 固定布局的维度有且只能有一条分录
            //列维度-第一级
            TemplateDim lv1ColDimTemplate = new TemplateDim();
            lv1ColDimTemplate.setId(colDimEntry.getLong("id"));
            // Dimension id, member type and name for each level come from DimLayoutHelper by
            // location and level, while member ids come from the single column entry row.
            lv1ColDimTemplate.setDimensionId(DimLayoutHelper.getDimessionId(DimLocation.COL, 1, template));
            lv1ColDimTemplate.setIncludeSum(false);
            lv1ColDimTemplate.setVisible(true);
            lv1ColDimTemplate.setLocation(DimLocation.COL);
            lv1ColDimTemplate.setExpand(false);
            DynamicObjectCollection lv1membersofcol = colDimEntry.getDynamicObjectCollection("lv1coldimmember");
            // A null member collection yields an empty scope, and rows with a null fbasedataid are
            // left out.
            List<Long> lv1MemberIdLstOfCol = Optional.ofNullable(lv1membersofcol).map(members -> members.stream().map(o -> o.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList())).orElseGet(ArrayList::new);
            lv1ColDimTemplate.setMemberScope(lv1MemberIdLstOfCol);
            lv1ColDimTemplate.setLevel(1);
            // Every column level gets sequence 1; the level value is what tells them apart.
            lv1ColDimTemplate.setSequence(1);
            lv1ColDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 1, template)));
            lv1ColDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.COL, 1, template));
            colDimLst.add(lv1ColDimTemplate);
            //列维度-第二级
            Long lv2ColDim = DimLayoutHelper.getDimessionId(DimLocation.COL, 2, template);
            // The second column level exists only when the helper returns a non-null, non-zero
            // dimension id; it reuses the entry row id of level 1.
            if (null != lv2ColDim && 0 != lv2ColDim.compareTo(0L)) {
                TemplateDim lv2ColDimTemplate = new TemplateDim();
                lv2ColDimTemplate.setId(colDimEntry.getLong("id"));
                lv2ColDimTemplate.setDimensionId(lv2ColDim);
                // Subtotal flags are read per level, so only levels 2 and 3 can include a sum;
                // level 1 is fixed at false.
                lv2ColDimTemplate.setIncludeSum(colDimEntry.getBoolean("lv2colsubtotal"));
                lv2ColDimTemplate.setVisible(true);
                lv2ColDimTemplate.setExpand(false);
                lv2ColDimTemplate.setLocation(DimLocation.COL);
                DynamicObjectCollection lv2membersofcol = colDimEntry.getDynamicObjectCollection("lv2coldimmember");
                List<Long> lv2MemberIdLstOfCol = Optional.ofNullable(lv2membersofcol).map(members -> members.stream().map(o -> o.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toList())).orElseGet(ArrayList::new);
                lv2ColDimTemplate.setMemberScope(lv2MemberIdLstOfCol);
                lv2ColDimTemplate.setLevel(2);
                lv2ColDimTemplate.setSequence(1);
                lv2ColDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 2, template)));
                lv2ColDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.COL, 2, template));
                colDimLst.add(lv2ColDimTemplate);
            }
            //列维度-第三级
            Long lv3ColDim = DimLayoutHelper.getDimessionId(DimLocation.COL, 3, template);
            // The third level is added only when EmptyUtil reports the returned id as present.
            if (EmptyUtil.isNoEmpty(lv3ColDim)) {
                TemplateDim lv3ColDimTemplate = new TemplateDim();
                lv3ColDimTemplate.setId(colDimEntry.getLong("id"));
                lv3ColDimTemplate.setDimensionId(lv3ColDim);
                lv3ColDimTemplate.setIncludeSum(colDimEntry.getBoolean("lv3colsubtotal"));
                lv3ColDimTemplate.setVisible(true);
                lv3ColDimTemplate.setExpand(false);
                lv3ColDimTemplate.setLocation(DimLocation.COL);
                DynamicObjectCollection lv3MembersOfCol = colDimEntry.getDynamicObjectCollection("lv3coldimmember");
                List<Long> lv3MemberIdLstOfCol = Optional.ofNullable(lv3MembersOfCol).map(members -> members.stream().map(o -> o.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toList())).orElseGet(ArrayList::new);
                lv3ColDimTemplate.setMemberScope(lv3MemberIdLstOfCol);
                lv3ColDimTemplate.setLevel(3);
                lv3ColDimTemplate.setSequence(1);
                lv3ColDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 3, template)));
                lv3ColDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.COL, 3, template));
                colDimLst.add(lv3ColDimTemplate);
            }
            // The column list holds one to three entries, ordered level 1, 2, 3.
            reportTemplate.setColDimList(colDimLst);
            //------------------------------- 填充列维度已结束

            //------------------------------- 备注设置
            reportTemplate.setRemarkVisible(colDimEntry.getBoolean("isshownote"));
            // Remark visibility, name and field ids are all read from the same single column entry
            // row.
            reportTemplate.setRemarkName(colDimEntry.getString("notename"));
            DynamicObjectCollection remarkFieldDc = colDimEntry.getDynamicObjectCollection("remarkfield");
            reportTemplate.setRemarkFieldList(remarkFieldDc.stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList()));
            // Auxiliary field entities are fetched only when remark field ids exist and no entity
            // list is set yet, so an already present list is kept.
            if (EmptyUtil.isNoEmpty(reportTemplate.getRemarkFieldList()) && EmptyUtil.isEmpty(reportTemplate.getRemarkEntityList())) {
                reportTemplate.setRemarkEntityList(AuxiliaryFieldsRepository.getAuxiliaryField(reportTemplate.getRemarkFieldList()));
            }
            // Combine and distinguish flags also live on the column entry row, not on the template
            // header.
            reportTemplate.setShowcombine(colDimEntry.getBoolean("isshowcombine"));
            reportTemplate.setDistinguish(colDimEntry.getBoolean("isdistinguish"));


            //------------------------------- 填充行维度
            DynamicObjectCollection rowDimEntrys = template.getDynamicObjectCollection("rowentryentity");
            // Row dimensions come from the first row entry only; level 1 is always added, level 2
            // under the same null-and-zero check as column level 2.
            DynamicObject rowDimEntry = rowDimEntrys.get(0);
            List<TemplateDim> rowDimList = new ArrayList<>(10);
            //行维度-第一级
            TemplateDim lv1RowDimTemplate = new TemplateDim();
            lv1RowDimTemplate.setId(rowDimEntry.getLong("id"));
            lv1RowDimTemplate.setDimensionId(DimLayoutHelper.getDimessionId(DimLocation.ROW, 1, template));
            lv1RowDimTemplate.setIncludeSum(false);
            lv1RowDimTemplate.setVisible(true);
            lv1RowDimTemplate.setLocation(DimLocation.ROW);
            lv1RowDimTemplate.setExpand(false);
            DynamicObjectCollection lv1membersofrow = rowDimEntry.getDynamicObjectCollection("lv1rowdimmember");
            List<Long> lv1MemberIdLstOfRow = Optional.ofNullable(lv1membersofrow).map(members -> members.stream().map(o -> o.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList())).orElseGet(ArrayList::new);
            lv1RowDimTemplate.setMemberScope(lv1MemberIdLstOfRow);
            lv1RowDimTemplate.setLevel(1);
            // Row dimensions get no sequence value, unlike the column levels.
            lv1RowDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 1, template)));
            lv1RowDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.ROW, 1, template));
            rowDimList.add(lv1RowDimTemplate);

            //行维度-第二级
            TemplateDim lv2RowDimTemplate = new TemplateDim();
            // The level-2 object is created before the check but is only added to the list when
            // the id is present.
            Long lv2RowDim = DimLayoutHelper.getDimessionId(DimLocation.ROW, 2, template);
            if (null != lv2RowDim && 0 != lv2RowDim.compareTo(0L)) {
                lv2RowDimTemplate.setId(rowDimEntry.getLong("id"));
                lv2RowDimTemplate.setDimensionId(lv2RowDim);
                lv2RowDimTemplate.setIncludeSum(rowDimEntry.getBoolean("lv2rowsubtotal"));
                lv2RowDimTemplate.setVisible(true);
                lv2RowDimTemplate.setLocation(DimLocation.ROW);
                lv2RowDimTemplate.setExpand(false);
                DynamicObjectCollection lv2membersofrow = rowDimEntry.getDynamicObjectCollection("lv2rowdimmember");
                List<Long> lv2MemberIdLstOfRow = Optional.ofNullable(lv2membersofrow).map(members -> members.stream().map(o -> o.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toList())).orElseGet(ArrayList::new);
                lv2RowDimTemplate.setMemberScope(lv2MemberIdLstOfRow);
                lv2RowDimTemplate.setLevel(2);
                lv2RowDimTemplate.setDimType(DimensionType.getDimsionByNumber(DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 2, template)));
                lv2RowDimTemplate.setDimensionName(DimLayoutHelper.getDimessionName(DimLocation.ROW, 2, template));
                rowDimList.add(lv2RowDimTemplate);
            }
            //------------------------------- 完成行维度
            reportTemplate.setRowDimList(rowDimList);
        }

        // Runs before the layout copy below, so a default metric dimension added here can also
        // receive scope type and filter flag from the layout.
        fillMetricDimAndMemberScopeIfNeed(template, reportTemplate);

        fillMemberScopeAndFilterDimToTemplateDim(reportTemplate);
    }

    /**
     * 如果模板没有"指标"维度，并且不是明细模板，就填充一个默认指标维度，
     * 成员为查询到的第一个预置指标成员。
     */
    private static void fillMetricDimAndMemberScopeIfNeed(DynamicObject template, ReportTemplate reportTemplate) {
        //已存在指标维度或为明细模板时直接返回
        if (Objects.nonNull(reportTemplate.getMetricTplDim())) {
            return;
        }
        // Detail templates never get a default metric dimension.
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            return;
        }

        // 以下逻辑只针对非明细，且没有指标列的表。
        List<String> metricNumber = new ArrayList<>(3);
        // 编制金额
        metricNumber.add(TemplateMetricType.PLANAMT.getNumber());
        // Summary templates search three preset metric types, plan amount plus report and original
        // plan amounts; any other use searches plan amount only.
        if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
            metricNumber.add(TemplateMetricType.REPORTPLANAMT.getNumber());
            metricNumber.add(TemplateMetricType.ORIGINALPLANAMT.getNumber());
        }
        String selectFields = String.join(",","id", "metricpresettype", "dimension");
        // Only preset metric members of this template's body system whose preset type is in that
        // list are loaded.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{
                new QFilter("metricpresettype", "in", metricNumber)
                        .and("bodysystem", "=", reportTemplate.getSystemId())
                        .and("preset", "=", true)
                        .and("dimtype", "=", DimensionType.METRIC.getNumber())
                }
        );
        // No matching preset member means the template keeps no metric dimension.
        if (EmptyUtil.isEmpty(load)) {
            return;
        }
        // 默认指标维度不会重复
        DynamicObject metricMember = load[0];
        TemplateDim metricDim = new TemplateDim();
        metricDim.setDimensionId(metricMember.getLong("dimension.id"));
        metricDim.setDimensionName(metricMember.getString("dimension.name"));
        metricDim.setDetailDim(false);
        metricDim.setIncludeSum(false);
        metricDim.setVisible(true);
        metricDim.setExpand(false);
        // The default dimension gets no id or level and a fixed-member scope, which the layout
        // copy may overwrite if the layout lists this dimension id.
        metricDim.setScopeType(TemplateDimMemScopeType.FIXED_MEMBER);
        metricDim.setLocation(DimLocation.COL);
        metricDim.setDimType(DimensionType.METRIC);
        //默认指标只加一个成员
        List<Long> metricMemberIds = Collections.singletonList((Long) metricMember.getPkValue());
        metricDim.setMemberScope(metricMemberIds);
        reportTemplate.setMetricTplDim(metricDim);
    }

    /**
     * Copies scope type and filter flag from the layout onto template dimensions with the same
     * dimension id. Detail-field dimensions and dimensions without a layout entry keep their
     * current values.
     */
    private static void fillMemberScopeAndFilterDimToTemplateDim(ReportTemplate reportTemplate) {
        TemplateLayout dimLayout = reportTemplate.getDimLayout();
        // Collectors.toMap throws IllegalStateException if two layout entries share a dimension
        // id, so each dimension may appear at most once in the layout.
        Map<Long, TemplateLayout.LayoutInfo> layoutInfoMap = dimLayout.getDimLayoutInfoList().stream().collect(Collectors.toMap(TemplateLayout.LayoutInfo::getDimensionId, Function.identity()));

        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();

        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                // 明细字段不在布局范围内
                continue;
            }

            Long dimensionId = templateDim.getDimensionId();
            TemplateLayout.LayoutInfo layoutInfo = layoutInfoMap.get(dimensionId);
            if (EmptyUtil.isEmpty(layoutInfo)) {
                continue;
            }
            templateDim.setScopeType(layoutInfo.getScopeType());
            templateDim.setFilterDim(layoutInfo.isFilterDim());
        }
    }

    /**
     * Called only for fixed templates, from convertManageDataToTemplate.
     */
    private static void initSubjectSetting(DynamicObject template, ReportTemplate reportTemplate) {
        List<TemplateAccountSetting> accountSettings = convertSetting(template);
        reportTemplate.setAccountSettings(accountSettings);
    }

    /**
     * 固定模板科目设置
     *
     * @param template 模板
     * @return 科目、上报、公式
     */
    public static List<TemplateAccountSetting> convertSetting(DynamicObject template) {
        // Id, formula and input type are set before the subject check, but an entry with no
        // subject is skipped entirely, so the result holds only rows that name a subject, in entry
        // order.
        List<TemplateAccountSetting> accountSettings = new ArrayList<>(10);
        DynamicObjectCollection accountSettingEntrys = template.getDynamicObjectCollection("subjectsetentry");
        for (DynamicObject accountSettingEntry : accountSettingEntrys) {
            TemplateAccountSetting templateAccountSetting = new TemplateAccountSetting();
            templateAccountSetting.setId(accountSettingEntry.getLong("id"));
            templateAccountSetting.setFormula(accountSettingEntry.getString("formula"));
            // An unknown reportways value passes through getByNumber unchanged in handling;
            // whatever it returns is stored as is.
            ReportInputType inputType = ReportInputType.getByNumber(accountSettingEntry.getString("reportways"));
            templateAccountSetting.setInputType(inputType);
            //科目设置
            DynamicObject member = accountSettingEntry.getDynamicObject("subject");
            if (Objects.isNull(member)) {
                continue;
            }
            templateAccountSetting.setAccountMemId(member.getLong("id"));
            //子页面模板
            DynamicObject subTemplateObj = accountSettingEntry.getDynamicObject("subtemplate");
            // Without a sub-template the child template id is set to null explicitly.
            if (!EmptyUtil.isEmpty(subTemplateObj)) {
                templateAccountSetting.setChildTemplateId(subTemplateObj.getLong("id"));
            } else {
                templateAccountSetting.setChildTemplateId(null);
            }
            // Leaf and hide-in-report flags are copied per subject row.
            templateAccountSetting.setLeaf(accountSettingEntry.getBoolean("isleaf"));
            templateAccountSetting.setHideInReport(accountSettingEntry.getBoolean("hideinreport"));
            accountSettings.add(templateAccountSetting);
        }
        return accountSettings;
    }

    /**
     * Makes one LayoutInfo per layoutentry row, in row order. Visibility is the inverse of
     * dimhide, so an unchecked dimhide means visible. Expand member ids are read without a null
     * filter, so every expandmember row must reference a member. The scope type and filter flag
     * read here are what fillMemberScopeAndFilterDimToTemplateDim later copies onto the
     * dimensions.
     */
    public static TemplateLayout convertToDimLayoutModel(DynamicObject template) {
        TemplateType templateType = TemplateType.getByNumber(template.getString("templatetype"));
        DynamicObjectCollection layoutColl = template.getDynamicObjectCollection("layoutentry");
        TemplateLayout templateLayout = new TemplateLayout();
        templateLayout.setTemplateType(templateType);
        List<TemplateLayout.LayoutInfo> layoutInfoLst = new ArrayList<>(5);
        for (DynamicObject entry : layoutColl) {
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            layoutInfo.setDimensionId(entry.getLong("layoutdim.id"));
            layoutInfo.setDimLocation(DimLocation.getByNumber(entry.getString("dimtype")));
            layoutInfo.setLevel(entry.getInt("dimlevel"));
            layoutInfo.setExpand(entry.getBoolean("isopen"));
            layoutInfo.setIncludeSum(entry.getBoolean("iscontaintotal"));
            DynamicObjectCollection memberList = entry.getDynamicObjectCollection("expandmember");
            List<Long> userIdList = memberList.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            layoutInfo.setExpandMembers(userIdList);
            layoutInfo.setVisible(!entry.getBoolean("dimhide"));

            // memberscope is mapped onto TemplateDimMemScopeType by its stored number.
            layoutInfo.setScopeType(ITypeEnum.getByNumber(entry.getString("memberscope"), TemplateDimMemScopeType.class));
            layoutInfo.setFilterDim(entry.getBoolean("filterdim"));

            layoutInfoLst.add(layoutInfo);
        }
        templateLayout.setDimLayoutInfoList(layoutInfoLst);
        return templateLayout;
    }

    /**
     * 获取模板的基础信息，名称、编码、模型、起始位置等
     *
     * @param template 表模板
     * @return 模板基础信息
     */
    public static TemplateBaseInfo convertToBaseInfoModel(DynamicObject template) {
        TemplateBaseInfo templateBaseInfo = new TemplateBaseInfo();
        TemplateType templateType = TemplateType.getByNumber(template.getString("templatetype"));
        // An unknown templatetype stops the conversion here through the assertion, before any
        // other field is read.
        FpmAssertUtil.isNotNull(templateType, "templateType is null");
        templateBaseInfo.setTemplateType(templateType);
        // The model id becomes the body system id, which getMetricMap and the default metric
        // lookup both use.
        templateBaseInfo.setSystemId(template.getLong("model.id"));
        templateBaseInfo.setName(template.get("name"));
        templateBaseInfo.setNumber(template.getString("number"));
        //是否主任务表
        boolean mainTable = template.getBoolean("ismaintable");
        templateBaseInfo.setMainTable(mainTable);
        templateBaseInfo.setStartLocation(template.getString("startcell"));
        String templateUses = template.getString("templateuses");
        // 报表应用类型
        templateBaseInfo.setTemplateUses(ITypeEnum.getByNumber(templateUses, TemplateUseType.class));
        //生效日期
        templateBaseInfo.setEffectiveDate(template.getDate("effectivedate"));
        //配套分析表
        DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("statanalysistemplate");
        // Starts as an empty list so the base info never holds null for companion analysis
        // templates.
        List<ReportTemplate> statReportTemplateList = Lists.newArrayListWithCapacity(0);
        if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
            List<Long> statTemplateIds = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast).collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(statTemplateIds)) {
                // Companion analysis templates are loaded from cache and each converted to a full
                // ReportTemplate through TemplatePOConverter.
                Map<Object, DynamicObject> load = TmcDataServiceHelper.loadFromCache(statTemplateIds.toArray(), "fpm_template");
                statReportTemplateList = load.values().stream().map(TemplatePOConverter::convertToTemplate).collect(Collectors.toList());
            }
        }
        templateBaseInfo.setStatAnalysisTemplateList(statReportTemplateList);

        //判断模板类型
        int maxLines = 0;
        // Only detail templates carry a line limit from maxnum; every other type reports 0.
        if (templateType.getNumber().equals(TemplateType.DETAIL.getNumber())) {
            //明细模板
            maxLines = template.getInt("maxnum");
        }
        templateBaseInfo.setMaxLineCount(maxLines);
        templateBaseInfo.setDescription(template.getString("comment"));
        templateBaseInfo.setEnable(template.getBoolean("enable"));
        AmountUnit amount = AmountUnit.getByNumber(template.getString("amountunit"));
        //是否包含合计
        templateBaseInfo.setDetailIncludeSum(template.getBoolean("isincludesum"));
        templateBaseInfo.setAmountUnit(amount);
        //报表类型
        //指标成员映射
        Map<Object, MetricMember> metricMap = getMetricMap(templateBaseInfo.getSystemId());

        // Each report type row is resolved against the metric map built above; reference position
        // ids with no matching metric member are dropped from the member list but kept in the id
        // list.
        DynamicObjectCollection reportTypeColl = template.getDynamicObjectCollection("reporttypeentry");
        List<TemplateReportType> reportTypeList = new ArrayList<>(reportTypeColl.size());
        for (DynamicObject dynamicObject : reportTypeColl) {
            TemplateReportType templateReportType = new TemplateReportType();
            templateReportType.setReportTypeId(dynamicObject.getLong("e_reporttype.id"));
            templateReportType.setReferenceReportTypeId(dynamicObject.getLong("e_refrenceorg.id"));
            //参考点位
            if (StringUtils.isNotEmpty((dynamicObject.getString("refrencepos")))) {
                // refrencepos is a comma-separated list; empty pieces are skipped, so a value like
                // A,,B yields two types. When the field is empty the type list is left unset.
                String[] referencePosArr = dynamicObject.getString("refrencepos").split(",");
                List<TemplateReferencePosType> referencePosTypeArr = new ArrayList<>(referencePosArr.length);
                for (String referencePos : referencePosArr) {
                    if (StringUtils.isNotEmpty(referencePos)) {
                        referencePosTypeArr.add(TemplateReferencePosType.getByNumber(referencePos));
                    }
                }
                templateReportType.setReferencePosTypeS(referencePosTypeArr);
            }
            templateReportType.setReferencePosIds(dynamicObject.getDynamicObjectCollection("newreferencepos").stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));
            templateReportType.setReferencePosList(templateReportType.getReferencePosIds().stream().map(metricMap::get).filter(Objects::nonNull).collect(Collectors.toList()));

            //辅助字段（原始参考来源）
            templateReportType.setAuxiliaryFieldIds(dynamicObject.getDynamicObjectCollection("auxiliaryfield").stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));
            // Auxiliary field entities are fetched only when ids exist and no entity list is
            // present yet.
            if (EmptyUtil.isNoEmpty(templateReportType.getAuxiliaryFieldIds()) && EmptyUtil.isEmpty(templateReportType.getAuxiliaryFieldList())) {
                templateReportType.setAuxiliaryFieldList(AuxiliaryFieldsRepository.getAuxiliaryField(templateReportType.getAuxiliaryFieldIds()));
            }
            // 批注座位 比如年报的 事由和备注
            templateReportType.setConsultSeatType(ITypeEnum.getByNumber(dynamicObject.getString("consultseat"), TemplateConsultSeatType.class));
            // 周期长度
            templateReportType.setPeriodNum(dynamicObject.getInt("periodnum"));
            reportTypeList.add(templateReportType);
        }
        templateBaseInfo.setReportTypeList(reportTypeList);

        // Report periods come from the report type entries when any exist; otherwise from the
        // reporttype multi-select field, whose rows must all reference a period.
        if (CollectionUtils.isEmpty(reportTypeList)) {
            DynamicObjectCollection periodList = template.getDynamicObjectCollection("reporttype");
            List<Long> periodIdList = periodList.stream().
                    map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            templateBaseInfo.setReportPeriods(periodIdList);
        } else {
            List<Long> periodIdList = reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
            templateBaseInfo.setReportPeriods(periodIdList);
        }
        String smartGetSetStr = template.getString("smartgetvalset");
        // An empty smartgetvalset leaves the smart-fetch setting unset.
        if (StringUtils.isNotEmpty(smartGetSetStr)) {
            templateBaseInfo.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(smartGetSetStr));
        }
        return templateBaseInfo;
    }

    /**
     * Loads every metric member of the given body system and converts each through the metric
     * member converter. Keys are member ids as Long values, matching the Long ids looked up in
     * convertToBaseInfoModel; two members with one id would make toMap throw.
     */
    private static Map<Object, MetricMember> getMetricMap(Long bodySysId) {
        DynamicObject[] metricMembers = new DimMemberRepository().loadMetricDimMembers(Collections.singletonList(bodySysId));
        MetricMemberConverter memberConverter = (MetricMemberConverter) MemberConverterFactory.createMemberConverterByDimType(DimensionType.METRIC);
        return Arrays.stream(metricMembers).collect(Collectors.toMap(d -> d.getLong("id"), dy -> (MetricMember) memberConverter.convertToMember(dy)));
    }


    /**
     * Finds the first layout entry whose dimension has the currency basedata, then gathers member
     * ids from every template dimension with that dimension id. The union goes through a Set, so
     * duplicates are removed and order is not kept. If no currency layout or dimension is found,
     * the currency list is not set at all.
     */
    private static void initCurrencyMember(DynamicObject template, ReportTemplate reportTemplate) {
        DynamicObjectCollection layoutEntry = template.getDynamicObjectCollection("layoutentry");
        Optional<DynamicObject> firstLayoutOptional = layoutEntry.stream().filter(e -> {
            DynamicObject dynamicObject = e.getDynamicObject("layoutdim");
            // Layout rows without a dimension are skipped rather than failing the search.
            if (Objects.isNull(dynamicObject)) {
                return false;
            }
            return DimsionEnums.CURRENCY.getNumber().equals(dynamicObject.getString("basedata"));
        }).findFirst();
        if (firstLayoutOptional.isPresent()) {
            DynamicObject currencyLayout = firstLayoutOptional.get();
            Object pkValue = currencyLayout.getDynamicObject("layoutdim").getPkValue();
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            // 过滤出币种维度
            List<TemplateDim> currencyDimList = allTemplateDim.stream().filter(e -> pkValue.equals(e.getDimensionId())).collect(Collectors.toList());
            if (currencyDimList.size() > 0) {
                // Dimensions with an empty or null scope add nothing to the union.
                Set<Long> currencyMemberIdSet = currencyDimList.stream().map(TemplateDim::getMemberScope)
                        .filter(o -> !CollectionUtils.isEmpty(o))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
                reportTemplate.setCurrencyMemberIdList(new ArrayList<>(currencyMemberIdSet));
            }
        }
    }

    /**
     * Builds a layout from layoutentry rows and always marks it fixed, whatever the source's
     * templatetype. Unlike convertToDimLayoutModel it reads no subtotal flag, scope type or filter
     * flag, and a null expandmember collection yields an empty list.
     */
    public static TemplateLayout convertDimLayoutInfo(DynamicObject dataEntity) {
        TemplateLayout templateLayout = new TemplateLayout();
        templateLayout.setTemplateType(TemplateType.FIXED);
        List<TemplateLayout.LayoutInfo> layoutInfoLst = new ArrayList<>(5);
        DynamicObjectCollection dimEntryCol = dataEntity.getDynamicObjectCollection("layoutentry");
        for (DynamicObject dimEntry : dimEntryCol) {
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            layoutInfo.setDimensionId(dimEntry.getLong("layoutdim.id"));
            layoutInfo.setDimLocation(DimLocation.getByNumber(dimEntry.getString("dimtype")));
            layoutInfo.setLevel(dimEntry.getInt("dimlevel"));
            layoutInfo.setExpand(dimEntry.getBoolean("isopen"));
            DynamicObjectCollection memberList = dimEntry.getDynamicObjectCollection("expandmember");
            List<Long> userIdList = Optional.ofNullable(memberList)
                    .map(members -> members.stream().map(o -> o.getDynamicObject("fbasedataid"))
                            .map(o -> o.getLong("id"))
                            .collect(Collectors.toList()))
                    .orElseGet(ArrayList::new);
            layoutInfo.setExpandMembers(userIdList);
            layoutInfo.setVisible(!dimEntry.getBoolean("dimhide"));
            layoutInfoLst.add(layoutInfo);
        }
        templateLayout.setDimLayoutInfoList(layoutInfoLst);
        return templateLayout;
    }

}
