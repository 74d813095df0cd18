/*
 * Contract for producers of balance query detail results, with a flag telling whether they come
 * from accurate control, which defaults to false.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator;

import java.util.List;

import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryDetailInfo;

public interface IBalanceQueryResultGenerator {


    /**
     * 生成可用额度的查询结果
     */
    List<BalanceQueryDetailInfo> generate();


    /**
     * 是否是精确控制产生的结果
     */
    default boolean isAccurate() {
        return false;
    }
}
