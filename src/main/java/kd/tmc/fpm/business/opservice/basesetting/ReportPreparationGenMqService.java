/*
 * Queues report generation for each selected preparation record instead of generating inline.
 * Fixed-frequency records and the others are sent as different business types to the same fpm
 * queue topic. The operation itself only reports that generation has started.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mq.TMCMQSendDTO;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class ReportPreparationGenMqService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("fixedfrequency");
        selector.add("bodysysmanage");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Fixed-frequency records send a JSON string such as {"reportPrepareId":"123"}; the
            // others send the Long id itself, so the two business types carry different payload
            // shapes.
            Long id = (Long) dynamicObject.get("id");
            //区分固定频率和非固定频率
            if(dynamicObject.getBoolean("fixedfrequency")){
                String content = SerializationUtils.toJsonString(Collections.singletonMap("reportPrepareId",id.toString()));
                publishGenReport(content, MQBusinessTypeEnum.GEN_FIXED_FREQ_REPORT);
            }else {
                publishGenReport(id, MQBusinessTypeEnum.GEN_REPORT);
            }
            // Set once per record with the same text, so the last call wins; it does not confirm
            // that generation succeeded.
            operationResult.setMessage(ResManager.loadKDString("已开始执行生成资金计划单据，请稍后查看。","ReportPreparationGenMqService_1", "tmc-fpm-business",new Object[0]));

        }
    }

    /**
     * Builds one message per call with app id fpm and topic fpm.fpm_queue, creating a new
     * publisher each time.
     */
    private void publishGenReport(Object content,MQBusinessTypeEnum mqBusinessTypeEnum) {
        TMCMQPublisher tmcmqPublisher = new TMCMQPublisher();
        TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
        tmcmqSendDTO.setAppId("fpm");
        tmcmqSendDTO.setBusinessType(mqBusinessTypeEnum);
        tmcmqSendDTO.setMsgContent(content);
        tmcmqSendDTO.setTopicName("fpm.fpm_queue");
        tmcmqPublisher.sendMsg(tmcmqSendDTO);
    }
}
