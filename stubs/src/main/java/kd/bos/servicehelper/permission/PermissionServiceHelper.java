// Stand-in for the host platform: permission services.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.permission.model.PermResult;

/**
 * Permission services; the permission items appended to forms are kept in memory.
 */
public class PermissionServiceHelper {

    private static final List<Object[]> APPENDED = new ArrayList<>();

    /**
     * Appends permission items to forms, one row each (form, app, entity, permission item, roles),
     * writing a line per row to the process information.
     *
     * @return an ok result
     */
    public static synchronized PermResult appendPermItemAuthUpgrade(List<Object[]> items, StringBuilder processInfo) {
        for (Object[] item : items) {
            APPENDED.add(item);
            processInfo.append("append perm item ").append(Arrays.deepToString(item)).append('\n');
        }
        return new PermResult(true);
    }
}
