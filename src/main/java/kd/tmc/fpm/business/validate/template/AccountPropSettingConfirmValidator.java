/*
 * Checks an account property setting on confirm, one data entity at a time, across the rows of its
 * "entry" collection. Some checks look only at each row: a missing input way, a formula way with
 * no formula, a detail way with no linked template on a main table, and a summary way without a
 * formula on a leaf row. Failures from these share one pending message per entity, which is added
 * after all rows are checked. Other checks compare the row's way with the stored account's own way
 * and flow, and add their messages at once. The "ismaintable" option variable decides which
 * main-table or sub-table rules apply.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportInputType;

public class AccountPropSettingConfirmValidator  extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Extends the fields the base validator loads so that the account reference on each row
        // carries its "ways" value.
        List<String> selector = super.getSelector();
        selector.add("account.ways");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Only the exact string "true" turns on the main-table rules and only "false" turns on the
        // sub-table rule. Any other value, including the default here, leaves both sets off.
        String isMainTable = getOption().getVariables().getOrDefault("ismaintable", "fale");
        for (ExtendedDataEntity dataEntity:extendedDataEntities) {
            // Each failing row check below overwrites this message, so when several rows or checks
            // fail, only the last one found is reported at the end.
            String errorMsg = "";
            DynamicObject  accountPropSetting = dataEntity.getDataEntity();
            DynamicObjectCollection entrys =  accountPropSetting.getDynamicObjectCollection("entry");
            boolean isLegal = true;
            // Counts distinct non-null linked templates across all rows. For example, rows linked
            // to T1, T1, T2 and none give a list of two; more than ten fails.
            List<Object> subTempList = entrys.stream().map( item -> item.get("template")).filter( Objects::nonNull)
                    .distinct().collect(Collectors.toList());
            if(subTempList.size() > 10){
                isLegal = false;
                errorMsg = ResManager.loadKDString("保存失败。主表模板最多可关联10个子表模板，请确认后再操作。", "AccountPropSettingConfirmValidator_0", "tmc-fpm-business");
            }
            for (DynamicObject entry:entrys ) {
                DynamicObject account = entry.getDynamicObject("account");
                // A row counts as a leaf when no row names its primary key as "pid". This feeds
                // the rule that a summary row without a formula cannot be a leaf.
                boolean isLeaf = !entrys.stream().filter(item -> item.get("pid").equals(entry.getPkValue())).findFirst().isPresent();
                String ways = entry.getString("ways");
                if(EmptyUtil.isEmpty(ways)){
                    isLegal = false;
                    errorMsg = String.format(ResManager.loadKDString("%1$s：请填写填报方式。", "AccountPropSettingConfirmValidator_1", "tmc-fpm-business"), account.getString("number"));
                }
                String formula = entry.getString("formula");
                if(ReportInputType.FORMULA.getNumber().equals(ways) && EmptyUtil.isEmpty(formula)){
                    isLegal = false;
                    errorMsg = String.format(ResManager.loadKDString("%1$s：请填写适用公式。", "AccountPropSettingConfirmValidator_2", "tmc-fpm-business"), account.getString("number"));
                }
                DynamicObject template = entry.getDynamicObject("template");
                //模板为主表时，填报方式明细填报需引入子表模板。
                if(ReportInputType.DETAIL_INPUT.getNumber().equals(ways)  && EmptyUtil.isEmpty(template) && "true".equals(isMainTable)){
                    isLegal = false;
                    errorMsg = String.format(ResManager.loadKDString("%1$s：请填写关联子模板。", "AccountPropSettingConfirmValidator_3", "tmc-fpm-business"), account.getString("number"));
                }
                if(ReportInputType.SUMMARY.getNumber().equals(ways)  && EmptyUtil.isEmpty(formula) && isLeaf){
                    isLegal = false;
                    errorMsg = String.format(ResManager.loadKDString("%1$s：叶子节点不能为汇总项。", "AccountPropSettingConfirmValidator_4", "tmc-fpm-business"), account.getString("number"));
                }
                // Reloads the account by its primary key from its own entity type, so "ways" and
                // "flow" are read from the stored account rather than only the fields loaded with
                // the row. This costs one lookup per row.
                account = TmcDataServiceHelper.loadSingle(account.getPkValue(), EntityMetadataCache.getDataEntityType(account.getDataEntityType().getName()));
                String accountWays = account.getString("ways");
                String flow = account.getString("flow");
                //模板为主表，科目流向非余额对应在科目树中的填报方式为“手工录入/明细填报”，填报方式不能为汇总项
                if("true".equals(isMainTable) && !"A".equals(flow) &&
                        (accountWays.equals(ReportInputType.MANUAL_INPUT.getNumber()) || accountWays.equals(ReportInputType.DETAIL_INPUT.getNumber()))
                        && ReportInputType.SUMMARY.getNumber().equals(ways)){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s:模板为主表，科目流向非余额对应在科目树中的填报方式为“手工录入/明细填报”,填报方式不能为汇总项",
                            "AccountPropSettingConfirmValidator_5", "tmc-fpm-business"), account.getString("number")));
                }
                //科目流向为余额且科目填报方式为手工录入时，填报方式只能为手工录入、公式项或明细填报
                if("A".equals(flow) && accountWays.equals(ReportInputType.MANUAL_INPUT.getNumber()) &&
                        !ReportInputType.MANUAL_INPUT.getNumber().equals(ways) && !ReportInputType.FORMULA.getNumber().equals(ways)
                        && !ReportInputType.DETAIL_INPUT.getNumber().equals(ways)){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s:科目流向为余额科目对应填报方式为”手工录入“，填报方式应为手工录入或公式项",
                            "AccountPropSettingConfirmValidator_6", "tmc-fpm-business"), account.getString("number")));
                }
                //模板为子表时，填报方式不能选择明细填报
                if("false".equals(isMainTable) && ReportInputType.DETAIL_INPUT.getNumber().equals(ways)){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s:模板为子表，填报方式不能为明细填报",
                            "AccountPropSettingConfirmValidator_7", "tmc-fpm-business"), account.getString("number")));
                }

            }
            // Reports the single pending message from the row checks. Messages from the
            // account-based checks were already added inside the loop.
            if(!isLegal){
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
