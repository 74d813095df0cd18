package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fpm.business.domain.model.message.MessageParam;

/**
 * Sends messages to users through the host's message center.
 */
public class MessageHelper {

    private MessageHelper() {
    }

    /**
     * Sends one message for each parameter, by the parameter's template scene, to its users,
     * linked to its object.
     */
    public static void batchSendMessageByTemplate(List<MessageParam> messageParams) {
        List<MessageInfo> messageInfos = new ArrayList<>(messageParams.size());
        for (MessageParam param : messageParams) {
            MessageInfo messageInfo = new MessageInfo();
            // The user ids are copied, so the message does not share the parameter's list.
            messageInfo.setUserIds(new ArrayList<>(param.getUserIds()));
            messageInfo.setMessageTitle(param.getTitle());
            messageInfo.setTag(param.getTag());
            messageInfo.setTplScene(param.getTplScene());
            messageInfo.setEntityNumber(param.getEntityName());
            messageInfo.setFormId(param.getFormId());
            messageInfo.setBizDataId(param.getPkId());
            // The optional callback runs last, so it can override any field set above.
            if (param.getWarpMessage() != null) {
                param.getWarpMessage().accept(messageInfo);
            }
            messageInfos.add(messageInfo);
        }
        // All messages go out in one call after all are built; an exception while building sends
        // none.
        MessageCenterServiceHelper.batchSendMessages(messageInfos);
    }
}
