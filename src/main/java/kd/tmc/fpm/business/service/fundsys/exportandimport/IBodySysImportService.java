/*
 * Contract for importing plans: upload runs the import, after which getStatus reports whether all,
 * none or only some of it succeeded and getMessage returns the collected messages.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport;

import java.util.List;
import java.util.Objects;

/**
 * 方案导入service
 */
public interface IBodySysImportService {
    void upload();


    Status getStatus();

    List<String> getMessage();

    /**
     * 导入状态
     */
    enum Status {
        /**
         * 全部成功
         */
        SUCCESS,
        /**
         * 全部失败
         */
        FAILED,
        /**
         * 部分成功
         */
        SOME_SUCCESS;

        public boolean isSuccess() {
            return this == SUCCESS;
        }

        /**
         * Matches the exact, case-sensitive constant name; a null or unknown name returns null
         * instead of throwing as valueOf would.
         */
        public static Status getStatus(String status) {
            Status[] values = Status.values();
            for (Status val : values) {
                if (Objects.equals(val.name(), status)) {
                    return val;
                }
            }
            return null;
        }

    }

}
