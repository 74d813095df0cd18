/*
 * Exposes an OpenAPI POST endpoint that queries the available plan balance for a business bill and
 * maps the service outcome onto the platform's API result wrapper. The request model goes straight
 * to a balance query service created for this call. A successful outcome returns its data list;
 * otherwise all failure messages become one error text.
 */
package kd.tmc.fpm.business.dataproc.openapi.controller;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.dataproc.query.IBalanceQueryService;
import kd.tmc.fpm.business.dataproc.query.impl.BalanceQueryServiceImpl;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

@ApiController(value = "/balanceQuery", desc = "余额查询接口")
public class BalanceQueryController {
    @ApiPostMapping("/queryAvailableBalance")
    public CustomApiResult<@ApiResponseBody("返回报文") List<BalanceQueryResult>> queryAvailableBalance(@ApiParam("请求报文") BalanceQueryParam balanceQueryParam) {
        IBalanceQueryService balanceQueryService = new BalanceQueryServiceImpl();
        FpmOperateResult<List<BalanceQueryResult>> operateResult = balanceQueryService.queryAvailableBalance(balanceQueryParam);
        if (operateResult.isSuccess()) {
            return CustomApiResult.success(operateResult.getData());
        }
        // Failure messages are joined with CRLF into a single string, so messages "a" and "b" give
        // "a\r\nb"; every failure carries the fixed code FPM001.
        return CustomApiResult.fail("FPM001", String.join("\r\n", operateResult.getMessageList()));
    }
}
