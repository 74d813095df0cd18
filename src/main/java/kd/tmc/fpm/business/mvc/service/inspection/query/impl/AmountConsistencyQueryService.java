/*
 * Queries plan execution records for the amount consistency check. It keeps only successful,
 * non-deleted records of the context's system for one report period and a set of report orgs,
 * created at or before a cutoff time. The result is wrapped as a batch data set ordered by
 * creation time.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inspection.AmtConsistencyExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.common.enums.ExecuteStatusEnum;

public class AmountConsistencyQueryService implements IInspectDataQueryService<AmtConsistencyExecRecord> {

    @Override
    public BatchDataSet<AmtConsistencyExecRecord> query(InspectContext inspectContext, InspectQueryParam inspectQueryParam) {
        // Both bodysys and bodysys.id are selected, together with the matched report data ids and
        // the real amount the consistency check reads.
        String selectFields = String.join(",",
                "id",
                "billno",
                "matchedreportdataids",
                "planexecuteop",
                "deleteflag",
                "realamt",
                "bodysys",
                "bodysys.id",
                "subjectmem.id",
                "reportorg.id"
        );

        // inspectQueryParam is dereferenced straight away, so this query must not be called with a
        // null param; the org list is cast without a check.
        List<Long> orgIdList = (List<Long>)inspectQueryParam.getValue("reportOrgId");
        Long reportPeriodId = inspectQueryParam.getLongValue("reportPeriodId");
        Date createTime = inspectQueryParam.getDateValue("createTime");
        // An empty org list or a missing period returns an empty batch set, and no database query
        // is run.
        if (EmptyUtil.isEmpty(orgIdList) || EmptyUtil.isEmpty(reportPeriodId)){
            return new BatchDataSet<>(AmtConsistencyExecRecord.class);
        }
        QFilter qFilter = new QFilter("bodysys", "=", inspectContext.getSystem().getId())
                .and("reportperiod", "=", reportPeriodId)
                .and("reportorg", "in", orgIdList)
                .and("deleteflag", "=", "0")
                .and("executeoperatorstatus", "=", ExecuteStatusEnum.SUCCESSFUL.getValue())
                .and("createtime", "<=", createTime);

        // The first argument only names the query; rows come from fpm_executeplan, ordered by
        // createtime.
        DataSet dataSet = QueryServiceHelper.queryDataSet("AmountConsistencyQueryService.query", "fpm_executeplan",
                selectFields, new QFilter[]{qFilter}, "createtime");

        return new BatchDataSet<>(AmtConsistencyExecRecord.class, dataSet);
    }
}
