package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

/**
 * Query of the business bills that a match rule selects.
 */
public interface IMatchRuleBizBillQueryService {

    List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam qParam);
}
