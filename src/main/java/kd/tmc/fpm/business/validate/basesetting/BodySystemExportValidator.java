/*
 * Export validator: it only adds the enable field to the base selector, and its validate method
 * adds no messages, so every entity passes.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class BodySystemExportValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("enable");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

    }
}
