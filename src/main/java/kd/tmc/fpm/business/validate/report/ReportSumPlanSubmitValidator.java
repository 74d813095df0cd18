/*
 * Blocks submitting a summary plan while any of its original reports is past status "A". For each
 * bill with non-empty originalreportids, validate splits the ids on commas and asks fpm_report
 * whether any of them has a billstatus other than "A". If such a report exists, it adds a fatal
 * error to that bill. Bills with no original report ids pass without a query.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description:计划表提交
 **/

public class ReportSumPlanSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("reporttype");
        selector.add("originalreportids");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject sumPlan=data.getDataEntity();
            String reportIds=sumPlan.getString("originalreportids");
            if(EmptyUtil.isNoEmpty(reportIds)){
                // The ids must be plain digits between commas; for example "101,102" gives [101,
                // 102], and any other text, such as a space, makes Long.valueOf throw.
                List<Long> reportIdList= Arrays.stream(reportIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
                QFilter qFilter=new QFilter("id", "in",reportIdList).and("billstatus","!=","A");
                // One report outside status "A" is enough to fail the bill, since exists stops at
                // the first match.
                if (QueryServiceHelper.exists("fpm_report", qFilter.toArray())){
                    String errorMessage = ResManager.loadKDString("只有暂存的数据才允许提交。",
                            "ReportSumPlanSubmitValidator_0", "tmc-fpm-business");
                    addFatalErrorMessage(data,errorMessage);
                }
            }
        }
    }

}
