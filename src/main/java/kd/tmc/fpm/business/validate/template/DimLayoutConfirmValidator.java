/*
 * Checks the dimension layout of a report template on confirm, working on the first data entity
 * passed in. Layout rows in "entryentity" are grouped by their "dimtype", and the page-dimension
 * rules run first: at least one page dimension, at most three that are not hidden, and no period
 * dimension among them. The template type then selects either the detail-style checks, which
 * govern member tiling, or the fixed-style checks, which govern row and column levels. Other types
 * get only the page checks. Every check returns at its first failure, so one call adds at most one
 * error message.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimLevelEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;

/**
 * @Description 编报模板 维度布局校验器
 */
public class DimLayoutConfirmValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String templateType = dataEntity.getString("templatetype");
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // Rows are keyed by their "dimtype" string. A type with no rows has no key, so the lookups
        // below return null rather than an empty list.
        Map<String, List<DynamicObject>> dimInfoMap = entryEntity.stream().collect(Collectors.groupingBy(e -> e.getString("dimtype")));
        List<DynamicObject> pageDimList = dimInfoMap.get(RowColType.PAGE.getValue());
        if (EmptyUtil.isEmpty(pageDimList)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("维度布局保存失败，页面维度数量不能为0个，请再次确认并修改。",
                    "DimLayoutConfirmValidator_0", "tmc-fpm-business"));
            return;
        }
        List<DynamicObject> noHidePageDimList = pageDimList.stream().filter(item-> !item.getBoolean("ishide")).collect(Collectors.toList());
        // Hidden page dimensions are not counted. For example, five page rows of which two are
        // hidden leave three and pass, while four visible rows fail.
        if(!CollectionUtils.isEmpty(noHidePageDimList) && noHidePageDimList.size() > 3){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("维度布局保存失败，页面维度数量不可超过三个，请再次确认并修改。",
                    "DimLayoutConfirmValidator_1", "tmc-fpm-business"));
            return;
        }
        // Compares each page row's base data reference with the period number; finding any match
        // ends validation with an error.
        Optional<DynamicObject> first = pageDimList.stream().filter(item ->
                DimsionEnums.PERIOD.getNumber().equals(item.get("dim.basedata"))).findFirst();
        if(first.isPresent()){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("期间不能作为页面维。",
            "DimLayoutConfirmValidator_2", "tmc-fpm-business"));
            return;
        }
        // Template types other than detail and fixed skip both style checks and pass once the page
        // rules hold.
        if(TemplateTypeEnum.DETAIL.getValue().equals(templateType)){
            //明细样式校验
            if(!detailValidator(extendedDataEntity, entryEntity)){
                return;
            }
        }
        //固定样式校验
        else if(TemplateTypeEnum.FIXED.getValue().equals(templateType)){
            if(!fixValidator(extendedDataEntity, entryEntity)){
                return;
            }
        }
    }

    //明细样式校验
    private Boolean detailValidator(ExtendedDataEntity entity, DynamicObjectCollection dimInfoColl) {
        // Returns false after adding a message and true otherwise. Only rows flagged "isopen"
        // matter: more than one such row fails outright. The single open row needs at least one
        // expanded member unless its dimension's base data is the period number, which may be
        // tiled without listing members.
        List<DynamicObject> openList = dimInfoColl.stream().filter(e -> e.getBoolean("isopen")).collect(Collectors.toList());
        //是否存在成员平铺展开
        if(openList != null && openList.size() > 0) {
            if (openList.size() > 1) {
                addErrorMessage(entity, ResManager.loadKDString("有且仅有一个维度支持成员平铺展开。",
                        "DimLayoutConfirmValidator_3", "tmc-fpm-business"));
                return Boolean.FALSE;
            }
            for (DynamicObject dimInfo : openList) {
                DynamicObject dim = (DynamicObject) dimInfo.get("dim");
                DynamicObjectCollection memberColl = dimInfo.getDynamicObjectCollection("expandmember");
                if (!DimsionEnums.PERIOD.getNumber().equals(dim.get("basedata")) && memberColl.size() == 0) {
                    addErrorMessage(entity, ResManager.loadKDString("成员平铺展开时展开成员不能为空。",
                            "DimLayoutConfirmValidator_4", "tmc-fpm-business"));
                    return Boolean.FALSE;
                }
            }
        }
        return true;
    }

    //固定样式校验
    private Boolean fixValidator(ExtendedDataEntity entity, DynamicObjectCollection dimInfoColl) {
        // Regroups the rows by "dimtype" and checks the column rows first, then the row rows,
        // returning false on the first failure. A "dimlevel" of 0 is treated as a level that was
        // not filled in.
        Map<String, List<DynamicObject>> dimInfoMap = dimInfoColl.stream().collect(Collectors.groupingBy(e -> e.getString("dimtype")));
        //列维度信息
        List<DynamicObject>  colDimList = dimInfoMap.get(RowColType.COL.getValue());
        //行维度信息
        List<DynamicObject>  rowDimList = dimInfoMap.get(RowColType.ROW.getValue());
        // Column rules: every level filled, at most three columns, no two columns on the same
        // level, and the sorted levels running from 1 upward without a gap.
        if(colDimList != null && colDimList.size() > 0){
            //有的列维的维度级别为空，校验失败
            if(colDimList.stream().filter( item -> item.getInt("dimlevel") == 0).findFirst().isPresent()){
                addErrorMessage(entity, ResManager.loadKDString("维度布局为行维或列维时行列维度级别必填。",
                        "DimLayoutConfirmValidator_5", "tmc-fpm-business"));
                return Boolean.FALSE;
            }
            //超过三个列维
            if(colDimList.size() > 3){
                addErrorMessage(entity, ResManager.loadKDString("维度布局保存失败，列维数量不可超过3个，请确认后再操作。",
                        "DimLayoutConfirmValidator_6", "tmc-fpm-business"));
                return Boolean.FALSE;
            }
            //有列维存在相同级别
            Map<Integer, String> colLevelRowMap = new HashMap<>(8);
            // The map holds level to dimension name so a repeated level can report both dimension
            // names. The list keeps the levels for the gap check.
            List<Integer> levelList = new ArrayList<>(3);
            for (int i = 0; i < colDimList.size(); i++) {
                DynamicObject twoObj = colDimList.get(i);
                Integer colLevel = twoObj.getInt("dimlevel");
                String dimName = twoObj.getString("dim.name");
                if(colLevelRowMap.containsKey(colLevel)){
                    addErrorMessage(entity, String.format(ResManager.loadKDString("请确认%1$s和%2$s行列维级别，不可相同。",
                            "DimLayoutConfirmValidator_7", "tmc-fpm-business"), colLevelRowMap.get(colLevel), dimName));
                    return Boolean.FALSE;
                }
                levelList.add(colLevel);
                colLevelRowMap.put(colLevel, dimName);
            }
            //级别必须从1开始连续
            List<Integer> levelSortList = levelList.stream().sorted(Comparator.comparing(Integer::intValue)).collect(Collectors.toList());
            for (int i = 0; i < levelSortList.size(); i++){
                Integer level = levelSortList.get(i);
                // Each sorted level must equal its index plus one. For levels 1 and 3, index 1
                // expects 2 but finds 3, so the message names the level for 2 as missing and 3 as
                // the level chosen.
                if(level != i+1 ){
                    addErrorMessage(entity, String.format(ResManager.loadKDString("不存在%1$s维度的情况下，维度级别不能选择%2$s。",
                            "DimLayoutConfirmValidator_8", "tmc-fpm-business"),
                            DimLevelEnum.getName(String.valueOf(level-1)), DimLevelEnum.getName(String.valueOf(level))));
                    return Boolean.FALSE;
                }
            }
        }
        // Row rules: every level filled and at most two rows. Two rows need different levels,
        // neither above 2, so with filled positive levels the pair must be 1 and 2. A single row
        // is checked against the level-two and level-three enum values.
        if(rowDimList != null && rowDimList.size() > 0){
            //有的行维的维度级别为空，校验失败
            if (rowDimList.stream().filter(item -> item.getInt("dimlevel") == 0).findFirst().isPresent()) {
                addErrorMessage(entity, ResManager.loadKDString("维度布局为行维或列维时行列维度级别必填。",
                        "DimLayoutConfirmValidator_9", "tmc-fpm-business"));
                return Boolean.FALSE;
            }
            DynamicObject oneObj = rowDimList.get(0);
            //超过两个行维
            if (rowDimList.size() > 2) {
                addErrorMessage(entity, ResManager.loadKDString("维度布局保存失败，行维数量不可超过2个，请确认后再操作。",
                        "DimLayoutConfirmValidator_10", "tmc-fpm-business"));
                return Boolean.FALSE;
            }
            //行维两行
            else if (rowDimList.size() == 2) {
                DynamicObject twoObj = rowDimList.get(1);
                //有行维存在相同级别
                if (oneObj.get("dimlevel").equals(twoObj.get("dimlevel"))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("请确认%1$s和%2$s行列维级别，不可相同。",
                            "DimLayoutConfirmValidator_11", "tmc-fpm-business"), oneObj.get("dim.name"), twoObj.get("dim.name")));
                    return Boolean.FALSE;
                }
                //行维三级
                else if (oneObj.getInt("dimlevel") > 2 || twoObj.getInt("dimlevel") > 2) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("请确认%1$s和%2$s行列维级别，行维级别不能超过2级。",
                            "DimLayoutConfirmValidator_12", "tmc-fpm-business"), oneObj.get("dim.name"), twoObj.get("dim.name")));
                    return Boolean.FALSE;
                }
            } else {
                //不存在一级维度的情况下维度级别不能选择二级
                if (DimLevelEnum.TWO.getValue().equals(oneObj.getInt("dimlevel"))){
                    // A lone row at level two has no level-one row above it.
                    addErrorMessage(entity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。",
                            "DimLayoutConfirmValidator_13", "tmc-fpm-business"));
                    return Boolean.FALSE;
                }
                else if (DimLevelEnum.THREE.getValue().equals(oneObj.getInt("dimlevel"))){
                    addErrorMessage(entity, ResManager.loadKDString("行维不允许选择三级",
                            "DimLayoutConfirmValidator_14", "tmc-fpm-business"));
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

}
