/*
 * Reads the data entity of the first element in the array and ignores the result, so no message is
 * ever added and every delete passes this check. An empty array throws
 * ArrayIndexOutOfBoundsException.
 */
package kd.tmc.fpm.business.validate.basesetting;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class DimensionMemberDeleteValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
        extendedDataEntity.getDataEntity();

    }
}
