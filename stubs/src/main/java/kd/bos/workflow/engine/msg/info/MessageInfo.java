// Stand-in for the host platform.
package kd.bos.workflow.engine.msg.info;

/**
 * A message of the host's message center.
 */
public class MessageInfo {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
