package kd.tmc.fpm.business.domain.enums;

/**
 * 编报导入方式, passed to the import task as reportImportType.
 */
public enum ReportImportTypeEnum {

    //单个导入
    IMPORT_SINGLE("import_single");

    private final String code;

    ReportImportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The import type with the given code; null when the code is null or unknown.
     */
    public static ReportImportTypeEnum getByCode(String code) {
        // The comparison runs on the constant's code, so a null code returns null instead of
        // throwing.
        for (ReportImportTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
