/*
 * Lists the uses a plan template can have, each pairing the code kept in a template's templateuses
 * with a multilingual display name that getName resolves on every call.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 模板用途, stored in the templateuses of a template.
 */
public enum TemplateUsesEnum {

    PLANING("planing", new MultiLangEnumBridge("编制", "TemplateUsesEnum_0", "tmc-fpm-common")),
    SUMMARY("summary", new MultiLangEnumBridge("汇总", "TemplateUsesEnum_1", "tmc-fpm-common")),
    ANALYSIS("analysis", new MultiLangEnumBridge("分析", "TemplateUsesEnum_2", "tmc-fpm-common")),
    STATISTIC("statistic", new MultiLangEnumBridge("统计", "TemplateUsesEnum_3", "tmc-fpm-common"));

    /**
     * The stored code, compared with templateuses in queries; TemplateHelper finds default query
     * templates by the STATISTIC code.
     */
    private final String value;

    private final MultiLangEnumBridge name;

    TemplateUsesEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
