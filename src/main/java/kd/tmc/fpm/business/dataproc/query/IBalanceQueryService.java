/*
 * Declares one operation that queries available balances from a BalanceQueryParam and returns the
 * BalanceQueryResult list wrapped in an FpmOperateResult.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IBalanceQueryService {
    /**
     * 查询可用余额
     * @param queryParam 查询参数
     * @return FpmOperateResult<List<BalanceQueryResult>>
     */
    FpmOperateResult<List<BalanceQueryResult>> queryAvailableBalance(BalanceQueryParam queryParam);

}
