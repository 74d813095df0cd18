package kd.tmc.fpm.business.mvc.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.helper.ControlBOTPHelper;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Registers bills made directly from several upstream bills as multi-source; their execute records
 * may belong to different control traces.
 */
public class MultiSourceInfoPostProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(MultiSourceInfoPostProcessor.class);

    /**
     * Level of the bills a bill is directly made from; the bill itself is level -1.
     */
    private static final int DIRECT_SOURCE_LEVEL = 0;

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        Set<Long> checkedBillIds = new HashSet<>(controlExecuteParamList.size());
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // A bill with several params is looked up and registered only once.
            if (!checkedBillIds.add(billBizInfo.getBillId())) {
                continue;
            }
            List<ControlBOTPInfo> upBillList = ControlBOTPHelper.findUpBill(billBizInfo.getEntityType(), billBizInfo.getBillId());
            // Only direct sources count, and each upstream bill counts once however many rows it
            // has. For example, two rows of bill A and one of bill B give 2.
            long sourceCount = upBillList.stream()
                    .filter(info -> Objects.equals(info.getLevel(), DIRECT_SOURCE_LEVEL))
                    .map(ControlBOTPInfo::getId)
                    .distinct()
                    .count();
            // A single upstream bill, or none, does not make the bill multi-source.
            if (sourceCount > 1) {
                logger.info("单据：{}由{}张上游单据生成，登记为多来源", billBizInfo.getBillId(), sourceCount);
                controlContext.registerMultiSource(billBizInfo.getBillId());
            }
        }
    }

    /**
     * Runs before the control trace of the bills is filled back.
     */
    @Override
    public int getOrder() {
        return 10;
    }
}
