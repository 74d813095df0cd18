/*
 * Gathers the distinct member values of each dimension id across all the given combinations and
 * loads those dimensions. It then runs one report data query over all systems, with the dimensions
 * and their value lists paired by index. The caller's consumer runs last on the query object, so
 * it can add conditions or override the dimension settings made here.
 */
package kd.tmc.fpm.business.dataproc.query.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.dataproc.query.IDimensionCombinationQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.QueryServiceParamConsumer;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

/**
 * Queries report data by the members of each dimension found in the combinations, over all the
 * systems the dimensions belong to.
 */
public class DimensionCombinationQueryServiceImpl implements IDimensionCombinationQueryService {

    private final IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    private final IDimensionRepository dimensionRepository = new DimensionRepository();

    @Override
    public List<ReportData> queryReportDataByDimensionCombination(Collection<EvalDimensionCombination> combinations,
                                                                  QueryServiceParamConsumer<ReportDataQueryObject> consumer) {
        // Null or empty input returns an immutable empty list without touching the repository or
        // the query service.
        if (combinations == null || combinations.isEmpty()) {
            return Collections.emptyList();
        }
        // The linked map and sets keep dimensions and values in first-seen order and drop
        // duplicates; e.g. combinations (A=1, B=2) and (A=1, B=3) give A→[1] and B→[2, 3].
        Map<Long, Set<Object>> dimValMap = new LinkedHashMap<>(16);
        for (EvalDimensionCombination combination : combinations) {
            for (EvalDimensionVal dimensionVal : combination.getEvalDimensionValList()) {
                dimValMap.computeIfAbsent(dimensionVal.getDimensionId(), k -> new LinkedHashSet<>(16))
                        .add(dimensionVal.getValue());
            }
        }
        // The order of the dimensions returned here drives the value lists built next, so index i
        // of dimValList always belongs to index i of dimensions.
        List<Dimension> dimensions = dimensionRepository.loadMainDimension(new ArrayList<>(dimValMap.keySet()));
        List<List<Object>> dimValList = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            // Looks up the values by the loaded dimension's id, which must be one of the ids
            // collected above.
            dimValList.add(new ArrayList<>(dimValMap.get(dimension.getId())));
        }
        // The consumer is called after the dimension settings, so anything it sets on the same
        // fields wins.
        return reportDataQueryService.queryReportDataForAllSystem(queryObject -> {
            queryObject.setDimIdList(dimensions);
            queryObject.setDimValList(dimValList);
            consumer.accept(queryObject);
        });
    }
}
