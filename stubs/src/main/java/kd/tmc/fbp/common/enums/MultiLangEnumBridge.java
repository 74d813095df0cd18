// Replacement of the maker's framework.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The text of an enum constant in the user's language: its default text, resource key and
 * resource project.
 */
public class MultiLangEnumBridge {

    private final String text;

    private final String key;

    private final String project;

    /**
     * A text that is empty in every language.
     */
    public MultiLangEnumBridge() {
        this("", "", "");
    }

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }

    public String getDescription() {
        return loadKDString();
    }
}
