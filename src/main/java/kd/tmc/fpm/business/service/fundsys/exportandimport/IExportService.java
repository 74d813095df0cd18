/*
 * Contract for exporting a plan: call export, then check isSuccess and read the URL it reports.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport;

/**
 * 方案导出service
 */
public interface IExportService {

    void export();

    boolean isSuccess();

    String getUrl();

}
