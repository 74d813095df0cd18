// Stand-in for the host platform.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The host's message center: keeps the messages sent, in order.
 */
public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only stored here; the host's message center delivers them to receivers.
     */
    public static void batchSendMessages(List<MessageInfo> messageInfos) {
        SENT.addAll(messageInfos);
    }

    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
