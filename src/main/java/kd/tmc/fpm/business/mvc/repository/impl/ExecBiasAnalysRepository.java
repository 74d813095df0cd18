/*
 * Loads one fpm_execbiasanalys bill by id through TmcDataServiceHelper and hands the row to
 * ConverterUtils to build the ExecBiasAnalys model.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IExecBiasAnalysRepository;

/**
 * Repository of fpm_execbiasanalys bills.
 */
public class ExecBiasAnalysRepository implements IExecBiasAnalysRepository {

    @Override
    public ExecBiasAnalys load(Long id) {
        DynamicObject execBiasAnalys = TmcDataServiceHelper.loadSingle(id, "fpm_execbiasanalys");
        return ConverterUtils.convert(ExecBiasAnalys.class, (Object) execBiasAnalys);
    }
}
