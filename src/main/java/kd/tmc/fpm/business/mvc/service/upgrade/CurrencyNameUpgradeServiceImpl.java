/*
 * Loads each fpm_dimension whose basedata equals the currency enum number. Those whose zh_CN name
 * equals the localized old-name resource get the localized new-name resource instead. Only the
 * changed records are saved, in a single update call. Once a name has been changed it no longer
 * matches, so a second run finds nothing to update.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 *  将币别维度 名称  修改为币种.
 *  此处直接修改基础资料维度内币别的名称
 *
 **/
public class CurrencyNameUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(CurrencyNameUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[CurrencyNameUpgradeServiceImpl] >>>> 币别名称升级为币种任务开始... ");
        String selectProp = String.join(",", "id", "name", "basedata");
        DynamicObject[] currencyDims = BusinessDataServiceHelper.load("fpm_dimension", selectProp, new QFilter[] {new QFilter("basedata", "=", DimsionEnums.CURRENCY.getNumber())});
        // When no currency dimension exists, the method logs and returns without saving.
        if (currencyDims == null || currencyDims.length == 0) {
            logger.info("[CurrencyNameUpgradeServiceImpl] >>>> 币别名称升级为币种任务结束, 当前币别维度为空 ");
            return;
        }
        List<DynamicObject> needUpdate = new ArrayList<>(currencyDims.length);
        for (DynamicObject currencyDim : currencyDims) {
            ILocaleString localeString = currencyDim.getLocaleString("name");
            if (localeString != null) {
                String zhCnValue = localeString.getLocaleValue_zh_CN();
                // Only the zh_CN value is compared, so names in other languages do not affect the
                // match.
                if (StringUtils.equals(getStringOldName(), zhCnValue)) {
                    // The new name replaces the zh_CN value only; other languages are kept.
                    localeString.setLocaleValue_zh_CN(getNewName());
                    currencyDim.set("name", localeString);
                    needUpdate.add(currencyDim);
                }
            }
        }
        // 仅不为空时执行更新
        if (CollectionUtils.isNotEmpty(needUpdate)) {
            SaveServiceHelper.update(needUpdate.toArray(new DynamicObject[] {}));
        }
        // The logged count is the number of renamed dimensions and can be zero.
        logger.info("[CurrencyNameUpgradeServiceImpl] >>>> 币别名称升级为币种任务结束. 共计处理数据：{}条 ", needUpdate.size());
    }

    private String getStringOldName() {
        // Both names are read from the tmc-fpm-business resource bundle through ResManager, using
        // separate keys.
        return ResManager.loadKDString("币别", "CurrencyNameUpgradeServiceImpl_0", "tmc-fpm-business");
    }

    private String getNewName() {
        return ResManager.loadKDString("币种", "CurrencyNameUpgradeServiceImpl_1", "tmc-fpm-business");
    }
}
