/*
 * Declares report data lookups that mostly take a ReportDataQueryObject and return
 * ReportDataQueryResult lists, covering a single system, all systems, maximum versions and API
 * callers. Other overloads take a ReportDataQParam and return an FpmOperateResult, or take a Shrek
 * DTO. Two overloads take a consumer that fills the query object and return ReportData models
 * instead of query results.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 报表数据查询服务
 */
public interface IReportDataQueryService {
	List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject);

	List<ReportDataQueryResult> queryReportDataByApi(ReportDataQueryObject queryObject);

	/**
	 * 查询多系统数据
	 */
	List<ReportDataQueryResult> queryReportDataForAllSystem(ReportDataQueryObject queryObject);

	/**
	 * 查询多系统数据，参数由消费者传递
	 * @param consumer ReportDataQueryObject 查询对象参数消费者
	 * @return List<ReportData>
	 */
	List<ReportData> queryReportDataForAllSystem(QueryServiceParamConsumer<ReportDataQueryObject> consumer);
	/**
	 * 最大版本数据查询
	 */
	List<ReportDataQueryResult> queryMaxVersionReportData(ReportDataQueryObject queryObject);

	/**
	 * 按Shrek查询对象查询报表数据
	 */
	List<ReportDataQueryResult> queryReportDataByShrek(ShrekReportDataQueryDTO queryDTO);
	/**
	 * 报表数据查询
	 * @param queryParam 查询参数
	 * @return FpmOperateResult<List<ReportDataQResult>>
	 */
	FpmOperateResult<List<ReportDataQResult>> queryReportData(ReportDataQParam queryParam);

	/**
	 * 报表数据查询，参数由消费者传递
	 * @param consumer ReportDataQueryObject 查询对象参数消费者
	 * @return List<ReportData>
	 */
	List<ReportData> queryReportData(QueryServiceParamConsumer<ReportDataQueryObject> consumer);
}
