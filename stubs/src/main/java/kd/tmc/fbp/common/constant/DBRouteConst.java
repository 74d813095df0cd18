// Replacement of the maker's framework: database routes.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * The database routes of the treasury applications.
 */
public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");
}
