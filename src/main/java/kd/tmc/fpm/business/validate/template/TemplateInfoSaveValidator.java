/*
 * Checks planning template records before they are saved, attaching error messages to each failing
 * record instead of throwing. validate looks at each record on its own: a missing template use is
 * reported and the record is skipped. Analysis and statistic templates go on to
 * checkAnalysisTemplate. That method runs the default-template and base-info checks, then checks
 * the dimension layout entries and sorts them into row and column lists. Those lists go to
 * detailValidator or fixValidator, depending on the template type. Many layout checks return at
 * their first failure, so later entries and stages are not checked for that record.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.DimLevelEnum;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.TemplateHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 模板信息保存校验器
 */
public class TemplateInfoSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields that the checks below read to the selector list returned by the parent.
        List<String> selector = super.getSelector();
        selector.add("ismaintable");
        //模板模型
        selector.add("model");
        //授权用户
        selector.add("user");
        //报表类型
        selector.add("reporttype");
        //科目分组
        selector.add("subjectmember");
        //币种分组
        selector.add("currencymember");
        //科目
        selector.add("subject");
        //模板用途
        selector.add("templateuses");
        //基础维度
        selector.add("dimbd");
        //模板类型
        selector.add("templatetype");
        //默认查询模板
        selector.add("dfquerytpl");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Each record collects its own messages and the loop always moves on to the next record.
        // Uses other than analysis and statistic get only the presence check on the template use.
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject dO = dataEntity.getDataEntity();
            // 模板用途
            String templateUses = dO.getString("templateuses");
            if (StringUtils.isEmpty(templateUses)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择模板用途。",
                        "TemplateInfoSaveValidator_0", "tmc-fpm-business", new Object[0]));
                // With no template use there is nothing to base the other rules on, so this record
                // is skipped.
                continue;
            }
            // 分析模板、统计模板验证
            if (TemplateUsesEnum.ANALYSIS.getValue().equals(templateUses) || TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)) {
                checkAnalysisTemplate(dataEntity, dO);
            }
        }
    }

    /**
     * The default-template and base-info checks only add messages and never stop this method, so
     * their errors can appear together with a layout error.
     */
    private void checkAnalysisTemplate(ExtendedDataEntity dataEntity, DynamicObject dO) {
        // 检查默认查询模板
        checkDefaultTemplate(dataEntity, dO);
        // 检查基础信息
        checkBaseInfo(dataEntity, dO);
        //维度设置
        DynamicObjectCollection dimSets = dO.getDynamicObjectCollection("dimsettingentry");
        List<DynamicObject> rowList = new ArrayList<>();
        List<DynamicObject> colList = new ArrayList<>();
        String templateType = dO.getString("templatetype");
        String templateUses = dO.getString("templateuses");
        // 是否有列维
        boolean hasCol = false;
        // 是否有行维
        boolean hasRow = false;
        // 逻辑：固定模板下行维和列维必填，明细模板列维必填
        for (DynamicObject entry : dimSets) {
            // This first pass only records whether a row and a column location exist. Entries
            // whose type is empty or unknown are ignored here.
            DimLocation dimLocation = DimLocation.getByNumber(entry.getString("type"));
            if (Objects.isNull(dimLocation)) {
                continue;
            }
            if (DimLocation.COL == dimLocation) {
                hasCol = true;
                continue;

            }
            if (DimLocation.ROW == dimLocation) {
                hasRow = true;
            }
        }
        // 固定模板行列必填
        // 明细模板列维必填
        boolean rowMissing = !hasRow && TemplateTypeEnum.FIXED.getValue().equals(templateType);
        // A row dimension is required only for fixed templates, while a column dimension is
        // required for every type. A fixed template with only column entries reports the row
        // message. A detail template with only row entries reports the column message. When both
        // are missing on a fixed template, only the row is named.
        if (rowMissing || !hasCol) {
            String name = rowMissing ? ResManager.loadKDString("行维", "TemplateInfoSaveValidator_1", "tmc-fpm-business", new Object[0])
                    : ResManager.loadKDString("列维", "TemplateInfoSaveValidator_2", "tmc-fpm-business", new Object[0]);
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("【维度布局】%1$s最少需设置1个维度成员", "TemplateInfoSaveValidator_3", "tmc-fpm-business", new Object[0]), name));
            return;
        }
        // Second pass over the same entries. The fixed-member-scope check does not return, so each
        // empty entry adds its own message. The checks after it return on the first failing entry.
        for (DynamicObject dimSet : dimSets) {
            String memberScope = dimSet.getString("dimmemberscope");
            //维度成员
            DynamicObjectCollection templateMembers = dimSet.getDynamicObjectCollection("plantemplatemember");
            // 维度位置
            String dimType = dimSet.getString("type");
            // Entries with an empty type were skipped in the first pass, so they are caught here
            // and stop the whole check.
            if (StringUtils.isEmpty(dimType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，【维度布局】不允许为空", "TemplateInfoSaveValidator_4", "tmc-fpm-business", new Object[0]));
                return;
            }
            // 成员范围为“固定成员”时，成员范围必填
            if (DimensionMemberScopeEnum.FIXED_MEMBER.getValue().equals(memberScope) && CollectionUtils.isEmpty(templateMembers)) {
                // The dimension's display name is read through the dimbd reference so the message
                // can name it.
                String dimName = dimSet.getString("dimbd.name");
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，【%1$s】【维度成员范围选项】不允许为空", "TemplateInfoSaveValidator_5", "tmc-fpm-business", new Object[0]), dimName));
            }
            String number = dimSet.getString("dimnumber");
            // 固定模板的科目维度不可作为页面过滤条件
            if (TemplateTypeEnum.FIXED.getValue().equals(templateType) && number.equals(DimensionType.SUBJECTS.getNumber())
                    && dimType.equals(DimLocation.PAGE.getNumber())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当模板为固定模板时，科目维度不允许作为页面过滤条件", "TemplateInfoSaveValidator_6", "tmc-fpm-business", new Object[0]));
                return;
            }
            // 保存提示：维度设定时，行维级别不可设置为三级
            if (dimType.equals(DimLocation.ROW.getNumber()) && DimLevelEnum.THREE.getValue().equals(dimSet.getInt("level"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，行维级别不可设置为三级，请确认。", "TemplateInfoSaveValidator_7", "tmc-fpm-business", new Object[0]));
                return;
            }
            // 【行维度】期间维度不能作为行维显示
            if (dimType.equals(DimLocation.ROW.getNumber()) && number.equals(DimensionType.PERIOD.getNumber())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，期间不允许作为行维。", "TemplateInfoSaveValidator_8", "tmc-fpm-business", new Object[0]));
                return;
            }
            // Statistic templates must mark the subject, org, period and currency dimensions as
            // filter dimensions. The first such dimension that lacks the flag stops the check.
            if (TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)
                    && Arrays.asList(DimensionType.SUBJECTS.getNumber(), DimensionType.ORG.getNumber(), DimensionType.PERIOD.getNumber(), DimensionType.CURRENCY.getNumber()).contains(number)
                    && !dimSet.getBoolean("dimfilterdim")) {
                // 综合统计查询模板，需要设置 编报主体、币种、期间、计划科目
                addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，综合统计查询模板中的“编报主体、币种、期间、计划科目”必须设置作为过滤条件，请确认。", "TemplateInfoSaveValidator_9", "tmc-fpm-business", new Object[0]));
                return;
            }
            // The type is resolved again so unknown values are skipped. Entries at the page
            // location, or any location other than row and column, go into neither list.
            DimLocation dimLocation = DimLocation.getByNumber(dimSet.getString("type"));
            if (Objects.isNull(dimLocation)) {
                continue;
            }
            if (DimLocation.ROW.getNumber().equals(dimType)) {
                rowList.add(dimSet);
                continue;
            }
            if (DimLocation.COL.getNumber().equals(dimType)) {
                colList.add(dimSet);
            }

        }
        // 明细模板
        if (TemplateTypeEnum.DETAIL.getValue().equals(templateType)) {
            // Detail templates pass only the column list, and fixed templates pass both lists. Any
            // other template type gets no further layout checks.
            detailValidator(dataEntity, colList, dO.getString("templateuses"));
            //固定模板
        } else if (TemplateTypeEnum.FIXED.getValue().equals(templateType)) {
            fixValidator(dataEntity, colList, rowList);
        }
    }

    /**
     * 检查基础信息
     */
    private void checkBaseInfo(ExtendedDataEntity dataEntity, DynamicObject dO) {
        // 模板用途
        String templateUses = dO.getString("templateuses");
        // 综合统计查询模板，需要设置默认查询状态。
        if (TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)) {
            // The two status fields are checked independently, so both messages can be added for
            // one record.
            String queryableReportStatus = dO.getString("queryablerpts");
            if (StringUtils.isEmpty(queryableReportStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择可查询的计划状态。", "TemplateInfoSaveValidator_10", "tmc-fpm-business", new Object[0]));
            }
            String billStatus = dO.getString("queryablebs");
            if (StringUtils.isEmpty(billStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择可查询的计划编制单据状态。", "TemplateInfoSaveValidator_11", "tmc-fpm-business", new Object[0]));
            }
        }
    }

    /**
     * 默认查询模版只能有一个，如果当前选择默认，需要校验是否存在默认模版
     */
    private void checkDefaultTemplate(ExtendedDataEntity dataEntity, DynamicObject dO) {
        // 模板用途
        String templateUses = dO.getString("templateuses");
        // 仅综合统计查询模板校验默认查询模板
        if (TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)) {
            // 是否默认查询模板
            boolean isDefaultQueryTpl = dO.getBoolean("dfquerytpl");
            // The lookup runs only when this record is itself marked as the default query
            // template.
            if (isDefaultQueryTpl) {
                DynamicObject bodySystem = dO.getDynamicObject("model");
                // The existing default template is looked up by the primary key of this record's
                // model.
                DynamicObject defaultTemplateExist = TemplateHelper.getDefaultTemplateExist(bodySystem.getPkValue());
                // An existing default that has this bill's own key is not treated as a conflict,
                // so saving the current default template again passes. The message shows the other
                // template's number and name joined by a space.
                if (defaultTemplateExist != null && !Objects.equals(Long.valueOf(defaultTemplateExist.getLong("id")), dataEntity.getBillPkId())) {
                    String number = defaultTemplateExist.getString("number");
                    String name = defaultTemplateExist.getString("name");
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，体系下的可用状态模板【%1$s】已开启作为默认查询模板，不允许有多个默认模板，请确认。", "TemplateInfoSaveValidator_12", "tmc-fpm-business", new Object[0]), number + " " + name));
                }
            }
        }
    }


    /**
     * Columns marked isopen are collected first. None marked is accepted, while more than one is
     * an error that returns early and so also skips the statistic sort-item check.
     */
    private void detailValidator(ExtendedDataEntity dataEntity, List<DynamicObject> colList, String templateUses) {
        // 有且仅有一个维度支持成员是否平铺展开开启
        List<DynamicObject> isOpenList = colList.stream().filter(col -> col.getBoolean("isopen")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(isOpenList)) {
            if (isOpenList.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("有且仅有一个维度支持成员平铺展开。", "TemplateInfoSaveValidator_13", "tmc-fpm-business", new Object[0]));
                return;
            }
            // With exactly one open column, its member list is checked unless the dimension's base
            // data is the period type.
            DynamicObject openDim = isOpenList.get(0);
            String dimName = openDim.getString("dimbd.name");
            DynamicObjectCollection memberList = openDim.getDynamicObjectCollection("plantemplatemember");
            String baseData = openDim.getString("dimbd.basedata");
            //成员平铺开时展开成员不能为空
            if (!DimsionEnums.PERIOD.getNumber().equals(baseData)) {
                // The open column needs between 1 and 100 members. For example, 101 members adds
                // the over-limit message with the dimension name.
                if (memberList.size() == 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("成员平铺展开时展开成员不能为空。", "TemplateInfoSaveValidator_14", "tmc-fpm-business", new Object[0]));
                } else if (memberList.size() > 100) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存预览失败，列维【%1$s】成员数量不可超过100个，请确认成员范围。", "TemplateInfoSaveValidator_15", "tmc-fpm-business", new Object[0]), dimName));
                }
            }


        }
        // For statistic use, at least one column must be flagged as a default sort item.
        if (TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)) {
            List<DynamicObject> defaultSortItemList = colList.stream().filter(col -> col.getBoolean("isdfsortitem")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(defaultSortItemList)) {
                // “请选择默认排序项。”
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择默认排序项。",
                        "TemplateInfoSaveValidator_16", "tmc-fpm-business", new Object[0]));
            }
        }
    }


    /**
     * 固定模板校验
     */
    private void fixValidator(ExtendedDataEntity dataEntity, List<DynamicObject> colList, List<DynamicObject> rowList) {
        // 1. 列维度成员校验
        if (CollectionUtils.isNotEmpty(colList)) {
            //列维度验证
            if (colList.stream().anyMatch(item -> item.getInt("level") == 0)) {
                // A level of 0 is treated as not filled in for any column dimension.
                addErrorMessage(dataEntity, ResManager.loadKDString("维度布局为行维或列维时行列维级别必填。", "TemplateInfoSaveValidator_17", "tmc-fpm-business", new Object[0]));
                return;
            }
            //列维度数量验证
            if (colList.size() > 3) {
                // Four or more column dimensions are rejected before the level checks run.
                addErrorMessage(dataEntity, ResManager.loadKDString("维度布局保存失败，列维数量不可超过3个，请确认后再操作。", "TemplateInfoSaveValidator_18", "tmc-fpm-business", new Object[0]));
                return;
            }

            //列维度最多3个 => 验证列维的配置和成员数量
            if (colList.size() > 1) {
                //维度层级
                Map<Integer, Integer> levelMap = new HashMap<>(2);

                // Every pair of columns is compared, and the first pair with the same level stops
                // the check with both names in the message. For example, levels 1 and 1 fail here.
                for (int j = 0; j < colList.size(); j++) {
                    DynamicObject jObj = colList.get(j);
                    int jLevel = jObj.getInt("level");
                    //相同级别维度校验
                    for (int i = j + 1; i < colList.size(); i++) {
                        DynamicObject iObj = colList.get(i);
                        int iLevel = iObj.getInt("level");
                        if (jLevel == iLevel) {
                            String errorMsg = ResManager.loadKDString("请确认%1$s和%2$s行列维级别，不可相同。", "TemplateInfoSaveValidator_19", "tmc-fpm-business", new Object[0]);
                            addErrorMessage(dataEntity, String.format(errorMsg, jObj.get("dimbd.name"), iObj.get("dimbd.name")));
                            return;
                        }
                    }
                    // levelMap only records which levels occur; its values are not read.
                    levelMap.put(jLevel, 1);
                }
                // With two or three distinct levels, both level 1 and level 2 must be present.
                // Levels 2 and 3 fail here because level 1 is missing.
                if (!levelMap.containsKey(1)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级或者三级。", "TemplateInfoSaveValidator_20", "tmc-fpm-business", new Object[0]));
                    return;
                }
                // Levels 1 and 3 fail here because level 2 is missing. Levels 1, 2 and 3, or 1 and
                // 2, pass.
                if (!levelMap.containsKey(2)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度或二级维度的情况下维度级别不能选择三级。", "TemplateInfoSaveValidator_21", "tmc-fpm-business", new Object[0]));
                    return;
                }
                // Member counts are checked only when there is more than one column, and every
                // column is checked so several messages can be added.
                colList.forEach(dynamicObject -> checkColMemberCount(dataEntity, dynamicObject));

            } else if (colList.size() == 1) {
                //只有1个列维度 => 验证列维的配置
                DynamicObject theOnlyOne = colList.get(0);
                // With a single column, only level 1 is allowed. Level 0 was already rejected
                // above, and levels 2 and 3 are rejected below.
                int level = theOnlyOne.getInt("level");
                if (DimLevelEnum.TWO.getValue().equals(level)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。", "TemplateInfoSaveValidator_22", "tmc-fpm-business", new Object[0]));
                    return;
                }
                if (DimLevelEnum.THREE.getValue().equals(level)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度或二级维度的情况下维度级别不能选择三级。", "TemplateInfoSaveValidator_23", "tmc-fpm-business", new Object[0]));
                    return;
                }
            }
        }
        // 2. 行维度成员校验
        if (CollectionUtils.isNotEmpty(rowList)) {
            // Unlike the column check, a missing row level does not return, so the count and level
            // checks below still run.
            if (rowList.stream().anyMatch(item -> item.getInt("level") == 0)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("维度布局为行维或列维时行列维级别必填。", "TemplateInfoSaveValidator_24", "tmc-fpm-business", new Object[0]));
            }
            // The first row in entry order is the one the single-row level rule and the pair
            // checks use.
            DynamicObject oneObj = rowList.get(0);
            if (rowList.size() > 2) {
                addErrorMessage(dataEntity, ResManager.loadKDString("维度布局保存失败，行维数量不可超过2个，请确认后再操作。", "TemplateInfoSaveValidator_25", "tmc-fpm-business", new Object[0]));
            } else if (rowList.size() == 2) {
                DynamicObject twoObj = rowList.get(1);
                // The levels are compared as the raw stored values, so two rows at the same level
                // are rejected.
                if (oneObj.get("level").equals(twoObj.get("level"))) {
                    String errorMsg = ResManager.loadKDString("请确认%1$s和%2$s行列维级别，不可相同。", "TemplateInfoSaveValidator_26", "tmc-fpm-business", new Object[0]);
                    addErrorMessage(dataEntity, String.format(errorMsg, oneObj.get("dimbd.name"), twoObj.get("dimbd.name")));
                    return;
                }
                //计算一级行维固定成员数*二级行维固定成员数 不能大于 10000
                int _1 = oneObj.getDynamicObjectCollection("plantemplatemember").size();
                int _2 = twoObj.getDynamicObjectCollection("plantemplatemember").size();
                if (_1 * _2 > 10000) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("保存预览失败，一级行维固定成员数量*二级行维固定成员数量不可大于10000，请确认成员范围。", "TemplateInfoSaveValidator_27", "tmc-fpm-business", new Object[0]));
                }
            } else {
                // A single row may not be level two, since no level-one row exists.
                int level = oneObj.getInt("level");
                if (DimLevelEnum.TWO.getValue().equals(level)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。", "TemplateInfoSaveValidator_28", "tmc-fpm-business", new Object[0]));
                }
            }
        }
    }

    /**
     * 列维成员不能超过100
     */
    private void checkColMemberCount(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        // Counts this column's members and reads the display name from the dimbd reference. More
        // than 100 members, such as 101, adds the message naming that dimension.
        int count = dynamicObject.getDynamicObjectCollection("plantemplatemember").size();
        DynamicObject dimObject = dynamicObject.getDynamicObject("dimbd");
        String dimName = dimObject.getString("name");
        if (count > 100) {
            String errorMsg = ResManager.loadKDString("保存预览失败，列维【%1$s】成员数量不可超过100个，请确认成员范围。", "TemplateInfoSaveValidator_29", "tmc-fpm-business", new Object[0]);
            addErrorMessage(dataEntity, String.format(errorMsg, dimName));
        }
    }
}
