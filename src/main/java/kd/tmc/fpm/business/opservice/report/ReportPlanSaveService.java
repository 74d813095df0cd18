/*
 * Stamps the current user as creator on each report being saved. Unless the isGenTime variable is
 * "1", it also sets that user as informant and turns initflag on.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ReportPlanSaveService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        String reportOpType = getOperationVariable().get("isGenTime");
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Any value other than "1", including a missing variable, takes this branch.
            if (!"1".equals(reportOpType)){
                dynamicObject.set("informant", currUserId);
                dynamicObject.set("initflag", true);
            }
            dynamicObject.set("creator", currUserId);
        }
    }
}
