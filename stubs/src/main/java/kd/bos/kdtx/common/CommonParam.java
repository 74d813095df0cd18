// Stand-in for the host platform.
package kd.bos.kdtx.common;

import java.util.HashMap;

/**
 * The parameters of a call in a distributed transaction, by name.
 */
public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
