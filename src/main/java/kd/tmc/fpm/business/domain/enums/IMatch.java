package kd.tmc.fpm.business.domain.enums;

/**
 * A way of matching a business value against a member or one of its properties.
 */
public interface IMatch {

    /**
     * Whether the business value matches the target (a member, or its name or number).
     */
    boolean match(String value, Object target);
}
