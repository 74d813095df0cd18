/*
 * Lists the three outcomes a preparation run can record, each with a fixed string number returned
 * by getNumber.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.enums;

import kd.tmc.fpm.business.domain.enums.ITypeEnum;

public enum ExecuteResult implements ITypeEnum {

    SUCCESS("succcess"),
    SOME_SUCCESS("someSuccess"),
    FAILURE("failure");

    private final String number;

    ExecuteResult(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

}
