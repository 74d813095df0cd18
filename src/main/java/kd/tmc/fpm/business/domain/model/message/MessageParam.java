/*
 * Describes a message to send, and stays unchanged once built. Its fields are set only through
 * MessageParamBuilder and read through getters. Each builder method stores one value and returns
 * the builder for chaining, and unset values stay null. warpMessage is a callback on the workflow
 * MessageInfo that is stored as given and never called in this class.
 */
package kd.tmc.fpm.business.domain.model.message;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * A message to send to users: its receivers, texts, template scene, the object it links to, and a last touch on the message itself.
 */
public class MessageParam implements Serializable {
    /**
     * Stored by reference from the builder, so later changes the caller makes to the same set show
     * here.
     */
    private Set<Long> userIds;
    private String title;
    private String tag;
    private String tplScene;
    private String entityName;
    private String formId;
    private Long pkId;
    /**
     * Only held here; whoever sends the message decides whether and when to apply it.
     */
    private Consumer<MessageInfo> warpMessage;

    public static MessageParamBuilder builder() {
        return new MessageParamBuilder();
    }

    public static class MessageParamBuilder {
        private Set<Long> userIds;
        private String title;
        private String tag;
        private String tplScene;
        private String entityName;
        private String formId;
        private Long pkId;
        private Consumer<MessageInfo> warpMessage;

        public MessageParamBuilder userIds(Set<Long> userIds) {
            this.userIds = userIds;
            return this;
        }

        public MessageParamBuilder title(String title) {
            this.title = title;
            return this;
        }

        public MessageParamBuilder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public MessageParamBuilder tplScene(String tplScene) {
            this.tplScene = tplScene;
            return this;
        }

        public MessageParamBuilder entityName(String entityName) {
            this.entityName = entityName;
            return this;
        }

        public MessageParamBuilder formId(String formId) {
            this.formId = formId;
            return this;
        }

        public MessageParamBuilder pkId(Long pkId) {
            this.pkId = pkId;
            return this;
        }

        public MessageParamBuilder warpMessage(Consumer<MessageInfo> warpMessage) {
            this.warpMessage = warpMessage;
            return this;
        }

        /**
         * Copies each builder field into a new param; the set and the callback are shared with the
         * builder, not copied.
         */
        public MessageParam build() {
            MessageParam result = new MessageParam();
            result.userIds = userIds;
            result.title = title;
            result.tag = tag;
            result.tplScene = tplScene;
            result.entityName = entityName;
            result.formId = formId;
            result.pkId = pkId;
            result.warpMessage = warpMessage;
            return result;
        }
    }

    public Set<Long> getUserIds() {
        return userIds;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public String getTplScene() {
        return tplScene;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getFormId() {
        return formId;
    }

    public Long getPkId() {
        return pkId;
    }

    public Consumer<MessageInfo> getWarpMessage() {
        return warpMessage;
    }
}
