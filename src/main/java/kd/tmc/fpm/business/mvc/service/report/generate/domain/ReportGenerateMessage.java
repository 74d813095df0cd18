/*
 * Collects generation messages per template id. It keeps templates in registration order and
 * messages in first-insertion order, and drops duplicate messages.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;

public class ReportGenerateMessage {

    private final Map<Long, MessageItem> messageItemMap;

    public ReportGenerateMessage() {
        this.messageItemMap = new LinkedHashMap<>(16);
    }

    public MessageItem getOrRegister(Long reportTemplateId) {
        return this.messageItemMap.computeIfAbsent(reportTemplateId, k -> new MessageItem());
    }

    public static class MessageItem {

        private final Set<String> messages;

        public MessageItem() {
            this.messages = new LinkedHashSet<>(16);
        }

        public void addMessage(String message) {
            this.messages.add(message);
        }
    }

    /**
     * Joins every item's messages with the delimiter and also puts the delimiter between items.
     * For example, items {a, b} and {c} joined with a newline give a, newline, b, newline, c.
     */
    public String getAllMessage(String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (MessageItem messageItem : this.messageItemMap.values()) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(String.join(delimiter, messageItem.messages));
        }
        return sb.toString();
    }

    /**
     * Reports failure as soon as any template has been registered, even if no message was added to
     * it.
     */
    public boolean hasFailed() {
        return MapUtils.isNotEmpty(this.messageItemMap);
    }

}
