package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Timed-out control requests: requests left in the initial status too long are marked deleted so
 * that they no longer count as concurrent; the smallest request id still in the initial status is
 * kept as the start of the concurrent request lookup.
 */
public class RequestIdTimeOutMakDeletePostProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(RequestIdTimeOutMakDeletePostProcessor.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        IControlRequestUpdateInfoRepository repository = FpmServiceFactory.getBizService(IControlRequestUpdateInfoRepository.class);
        List<ControlRequestUpdateInfo> timeOutList = repository.queryInitControlRequestUpdateInfoListBeforeThreeDays();
        if (EmptyUtil.isNoEmpty(timeOutList)) {
            logger.info("超时的控制请求：{}", timeOutList.stream().map(ControlRequestUpdateInfo::getRequestId).collect(Collectors.toList()));
            // Deleting the timed-out requests takes them out of the concurrent request count.
            repository.deleteById(timeOutList.stream().map(ControlRequestUpdateInfo::getId).collect(Collectors.toList()));
        }
        // The minimum is read after the deletion, so a deleted request no longer lowers the
        // starting point.
        controlContext.setCurrentMinRequestId(repository.getCurrentInitMinRequestId());
    }

    @Override
    public int getOrder() {
        return -95;
    }
}
