package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;

/**
 * saveOrUpdateReportData returns the DataSaveResult that saveOrUpdateRemarkEntry and
 * saveOrUpdateSourceIdEntry take. It must therefore run before them on the same data.
 */
public interface IReportEntrySaveService {

	/**
	 * 更新报表头信息
	 *
	 * @param report
	 * @param reportDynamicObj
	 */
	void updateReportHead(Report report, DynamicObject reportDynamicObj);

	/**
	 * 保存单个报表数据
	 *
	 * @param reportData
	 * @param reportId
	 */
	void saveReportData(List<ReportData> reportData, Long reportId);

	/**
	 * 更新单个报表数据
	 *
	 * @param reportData
	 * @param reportId
	 */
	void updateReportData(List<ReportData> reportData, Long reportId);


	/**
	 * 保存报表数据
	 *
	 * @param allIndividualReportData
	 * @param reportDynamicObj
	 */
	DataSaveResult saveOrUpdateReportData(List<ReportData> allIndividualReportData, DynamicObject reportDynamicObj);

	/**
	 * 保存批注
	 *
	 * @param allIndividualReportData
	 * @param saveResult
	 * @param reportDynamicObj
	 */
	void saveOrUpdateRemarkEntry(List<ReportData> allIndividualReportData, DataSaveResult saveResult, DynamicObject reportDynamicObj);

	/**
	 * 保存来源单据信息
	 *
	 * @param allIndividualReportData
	 * @param saveResult
	 * @param reportDynamicObj
	 */
	void saveOrUpdateSourceIdEntry(List<ReportData> allIndividualReportData, DataSaveResult saveResult, DynamicObject reportDynamicObj);

	/**
	 * 保存来源单据信息
	 *
	 * @param reportDataWrappers 需要保存来源单据信息的报表数据
	 */
	void saveSourceIdEntry(List<ReportData> reportDataWrappers);

	/**
	 * 更新报表数据
	 *
	 * @param reportData
	 * @param reportId
	 * @param sql
	 * @param paramFillBack
	 * @return
	 */
	UpdateResult updateReportData(List<ReportData> reportData, Long reportId, String sql, DataParamFillBack<ReportData, List<Object>> paramFillBack);


	/**
	 * 更新报表数据
	 *
	 * @param reportData
	 * @param reportId
	 * @param sqlInfo
	 * @param paramFillBack
	 * @return
	 */
	UpdateResult updateReportData(List<ReportData> reportData, Long reportId, IDataSaveService.SqlInfo sqlInfo, DataParamFillBack<ReportData, List<Object>> paramFillBack);


	/**
	 * Does nothing by default. An implementation that doesn't override it drops the list silently,
	 * with no error, so callers can't tell whether anything was saved.
	 */
	default void saveOrUpdateAuxiliaryReportDataForFix(List<ReportDataWrapper> auxiliaryReportDataWrapperList) {

	}

}
