package kd.tmc.fpm.business.domain.enums;

/**
 * 往来类型 of an inout collect bill, stored in its opusertype as the entity of the counterparty.
 */
public enum OpUserType implements ITypeEnum {

    /**
     * The numbers are entity names, not short codes. A stored opusertype must equal one of them
     * exactly to match.
     */
    CUSTOMER("bd_customer"),
    SUPPLIER("bd_supplier"),
    USER("bos_user"),
    ORG("bos_org");

    private final String number;

    OpUserType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
