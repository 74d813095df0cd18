/*
 * Rejects the operation by throwing when more than one record is selected, which stops it outright
 * rather than adding a message per entity; zero or one record passes.
 */
package kd.tmc.fpm.business.validate.report;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ReportChangeTrackUpValidator extends AbstractTmcBizOppValidator {

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		if (extendedDataEntities.length > 1) {
			throw new KDBizException(ResManager.loadKDString("请选择一条记录，不支持多笔联查。",
					"ReportChangeTrackUpValidator_0", "tmc-fpm-business", new Object[0]));
		}
	}
}
