/*
 * String-based report data query, single and batch save, and available balance query; each
 * operation takes one String and returns one String.
 */
package kd.tmc.fpm.business.dataproc.save;

/**
 * @description: 报表保存
 */
public interface IReportDataSDKService {

    String queryReportData(String qParam);

    String saveReportData(String saveParam);

    String batchSaveReportData(String saveParam);

    String queryAvailableBalance(String qParam);
}
