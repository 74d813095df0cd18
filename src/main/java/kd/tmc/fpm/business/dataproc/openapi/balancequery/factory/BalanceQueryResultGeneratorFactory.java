/*
 * Assembles a balance query result generator as nested wrappers: the default generator, built from
 * the control context and the accurate flag, is wrapped in turn by the no-control-strategy
 * accurate generator, then the control-strategy generator, and finally the overage generator,
 * which is outermost. Each call builds a new chain, so no generator instance is shared between
 * calls.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.factory;

import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.IBalanceQueryResultGenerator;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl.ControlStrategyBalanceQueryResultGenerator;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl.DefaultBalanceQueryResultGenerator;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl.NoControlStrategyAccurateBalanceQueryResultGenerator;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl.OverageBalanceQueryResultGenerator;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

public class BalanceQueryResultGeneratorFactory {

    public static IBalanceQueryResultGenerator getBalanceQueryResultGenerator(ControlContext controlContext, boolean accurate) {
        return new OverageBalanceQueryResultGenerator(
                new ControlStrategyBalanceQueryResultGenerator(
                        new NoControlStrategyAccurateBalanceQueryResultGenerator(
                                new DefaultBalanceQueryResultGenerator(controlContext, accurate)
                        )
                )
        );
    }
}
