package kd.tmc.fpm.business.dataproc.query;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;

/**
 * Query of report data by combinations of dimension members.
 */
public interface IDimensionCombinationQueryService {

    /**
     * The report data whose members, dimension by dimension, are among those of the combinations
     * (the caller keeps the rows that match a whole combination); the consumer adds further
     * conditions.
     */
    List<ReportData> queryReportDataByDimensionCombination(Collection<EvalDimensionCombination> combinations,
                                                           QueryServiceParamConsumer<ReportDataQueryObject> consumer);
}
