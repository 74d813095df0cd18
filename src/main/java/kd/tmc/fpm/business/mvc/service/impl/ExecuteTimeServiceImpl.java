/*
 * Decides whether an operation code is configured to trigger plan execution for a bill within one
 * fund plan system. hasConfig first rejects a null operation code, a missing configuration and a
 * configuration whose enable flag is false. It then routes by operation type: CANCEL, WRITE,
 * RELEASE and UPDATE go to checkAclConfig over the actual-time list, and the three PRE_OCCUPY
 * types go to checkPreConfig over the pre-time list. Both helpers keep the entries whose business
 * bill matches the bill code, compare only the operation code's text before its first hyphen, and
 * return true at the first entry whose list for that operation type contains it. Any other
 * operation type yields false.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;

import org.apache.commons.collections.CollectionUtils;

public class ExecuteTimeServiceImpl implements IExecuteTimeService {

    /**
     * Most rejecting paths only write an info log and return false, so the log is the only record
     * of why no configuration applied.
     */
    private static Log logger = LogFactory.getLog(ControlBizService.class);

    @Override
    public boolean hasConfig(ControlTime controlTime, String operatorCode, String billCode, PlanExecuteOpType planExecuteOpType) {


        // The null check must come before the helpers run, because both of them call split on the
        // operation code; an empty string still passes here.
        if (Objects.isNull(operatorCode)) {

            logger.info("操作代码为空");

            return false;
        }

        if (EmptyUtil.isEmpty(controlTime)) {

            logger.info("没有执行时机配置");

            return false;
        }

        Long systemId = controlTime.getSystemId();
        // A false enable flag turns off the whole configuration, whatever its lists contain.
        if (!controlTime.getEnable()) {

            logger.info("体系:{}下的执行时机为禁用状态", controlTime.getSystemId());

            return false;
        }

        // Example: RELEASE reads getControlActTimeList while PRE_OCCUPY_RELEASE reads
        // getControlPreTimeList; a type in neither group reaches default and returns false.
        switch (planExecuteOpType) {
            case CANCEL:
            case WRITE:
            case RELEASE:
            case UPDATE:


                List<ControlActTime> controlActTimeList = controlTime.getControlActTimeList();

                if (CollectionUtils.isEmpty(controlActTimeList)) {

                    logger.info("体系：{}，单据编号：{}未预占执行时机配置", systemId, billCode);

                    return false;
                }

                return checkAclConfig(systemId, controlActTimeList, billCode, operatorCode, planExecuteOpType);

            case PRE_OCCUPY_DELETE:
            case PRE_OCCUPY_RELEASE:
            case PRE_OCCUPY_WRITE:

                List<ControlPreTime> controlPreTimeList = controlTime.getControlPreTimeList();

                if (CollectionUtils.isEmpty(controlPreTimeList)) {

                    logger.info("体系：{}，单据编号：{}未实占执行时机配置", systemId, billCode);

                    return false;
                }

                return checkPreConfig(systemId, controlPreTimeList, billCode, operatorCode, planExecuteOpType);
            default:
                break;
        }


        return false;
    }

    private boolean checkAclConfig(Long systemId, List<ControlActTime> controlActTimeList, String billCode, String operatorCode, PlanExecuteOpType planExecuteOpType) {

        if (CollectionUtils.isEmpty(controlActTimeList)) {

            return false;
        }

        // Bill codes match exactly after trimming both sides, so " B01 " matches "B01"; billCode
        // and every entry's bizBill must be non-null because trim is called on them.
        List<ControlActTime> actTimeList = controlActTimeList.stream().filter(controlActTime1 -> StringUtils.equals(billCode.trim(), controlActTime1.getBizBill().trim())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(actTimeList)) {

            return false;
        }

        // Only the text before the first hyphen is compared, so "submit-2" becomes "submit"; a
        // code without a hyphen is unchanged.
        operatorCode = operatorCode.split("-")[0];

        // Matching entries are scanned in list order, and the first one whose list for this
        // operation type contains the code returns true.
        for (ControlActTime controlActTime : actTimeList) {

            switch (planExecuteOpType) {

                case CANCEL:

                    List<String> cancelActTime = controlActTime.getCancelActTime();
                    if (CollectionUtils.isNotEmpty(cancelActTime) && cancelActTime.contains(operatorCode)) {

                        return true;
                    }
                    break;
                case WRITE:

                    List<String> actTime = controlActTime.getActTime();
                    if (CollectionUtils.isNotEmpty(actTime) && actTime.contains(operatorCode)) {

                        return true;
                    }
                    break;
                case RELEASE:

                    List<String> actReleaseTime = controlActTime.getReleaseActTime();
                    if (CollectionUtils.isNotEmpty(actReleaseTime) && actReleaseTime.contains(operatorCode)) {

                        return true;
                    }
                    break;
                case UPDATE:

                    List<String> actUpdateTime = controlActTime.getActUpdateTime();
                    if (EmptyUtil.isNoEmpty(actUpdateTime) && actUpdateTime.contains(operatorCode)) {

                        return true;
                    }
                    break;

                default:
                    break;

            }

        }
        // Reached when no bill-matching entry lists the stripped code for this operation type.
        logger.info("体系：{}，单据编号：{}，操作编码：{},不存在对应的实占时机配置", systemId, billCode, operatorCode);
        return false;
    }

    private boolean checkPreConfig(Long systemId, List<ControlPreTime> controlPreTimeList, String billCode, String operatorCode, PlanExecuteOpType planExecuteOpType) {


        if (CollectionUtils.isEmpty(controlPreTimeList)) {

            return false;
        }

        // The same trimmed, exact bill-code filter is used as in checkAclConfig; an empty result
        // is logged and returns false.
        List<ControlPreTime> preTimeListList = controlPreTimeList
                .stream()
                .filter(controlPreActTime -> StringUtils.equals(billCode.trim(), controlPreActTime.getBizBill().trim()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(preTimeListList)) {

            logger.info("体系：{}，单据编号：{}为配置预占执行时机", systemId, billCode);

            return false;
        }

        // The operation code is cut to its text before the first hyphen, as in checkAclConfig,
        // before any list lookup.
        operatorCode = operatorCode.split("-")[0];

        for (ControlPreTime controlPreTime : preTimeListList) {

            switch (planExecuteOpType) {

                case PRE_OCCUPY_DELETE:

                    List<String> cancelPreTime = controlPreTime.getCancelPreTime();
                    if (CollectionUtils.isNotEmpty(cancelPreTime) && cancelPreTime.contains(operatorCode.split("-")[0])) {

                        return true;
                    }
                    break;
                case PRE_OCCUPY_RELEASE:

                    List<String> releasePreTime = controlPreTime.getReleasePreTime();
                    if (CollectionUtils.isNotEmpty(releasePreTime) && releasePreTime.contains(operatorCode)) {

                        return true;
                    }
                    break;
                case PRE_OCCUPY_WRITE:

                    List<String> preTime = controlPreTime.getPreTime();
                    if (CollectionUtils.isNotEmpty(preTime) && preTime.contains(operatorCode)) {

                        return true;
                    }
                    break;

                default:
                    break;
            }

        }
        logger.info("体系：{}，单据编号：{}，操作编码：{},不存在对应的预占时机配置", systemId, billCode, operatorCode);
        return false;
    }
}
