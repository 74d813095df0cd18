// Stand-in for the host platform: a user field.
package kd.bos.entity.property;

/**
 * A field that refers to a user (bos_user).
 */
public class UserProp extends BasedataProp {

    public UserProp(String name) {
        super(name, "bos_user");
    }
}
