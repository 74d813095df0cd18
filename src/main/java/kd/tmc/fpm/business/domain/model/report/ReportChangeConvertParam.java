/*
 * Parameter object for converting plan change data. It carries the reports, a data set of adjusted
 * amounts, a map from a Long id to detail dimensions and a data set of main JSON detail data. It
 * has no setters: the nested builder collects the values, and build copies them into a new
 * instance.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * What a plan change bill is converted with: the reports, the adjusted sums, the detail dimensions and the detail data.
 */
public class ReportChangeConvertParam implements Serializable {
    /**
     * Both DataSet fields are held by reference; nothing in this class reads, copies or closes
     * them.
     */
    private DataSet adjustAmtInfoDataSet;
    private Map<Long,  List<Dimension>> detailDimensionMap;
    private DataSet mainJsonDetailDataSet;
    private List<Report> reports;

    public static ReportChangeQueryParamBuilder builder() {
        return new ReportChangeQueryParamBuilder();
    }

    /**
     * Each builder method returns the builder for chaining, and calling one twice keeps the last
     * value.
     */
    public static class ReportChangeQueryParamBuilder {
        private List<Report> reports;
        private DataSet adjustAmtInfoDataSet;
        private Map<Long,  List<Dimension>> detailDimensionMap;
        private DataSet mainJsonDetailDataSet;

        public ReportChangeQueryParamBuilder reports(List<Report> reports) {
            this.reports = reports;
            return this;
        }

        public ReportChangeQueryParamBuilder adjustAmtInfoDataSet(DataSet adjustAmtInfoDataSet) {
            this.adjustAmtInfoDataSet = adjustAmtInfoDataSet;
            return this;
        }

        public ReportChangeQueryParamBuilder detailDimensionMap(Map<Long,  List<Dimension>> detailDimensionMap) {
            this.detailDimensionMap = detailDimensionMap;
            return this;
        }

        public ReportChangeQueryParamBuilder mainJsonDetailDataSet(DataSet mainJsonDetailDataSet) {
            this.mainJsonDetailDataSet = mainJsonDetailDataSet;
            return this;
        }

        /**
         * Values never set stay null, and the map and lists are shared with the builder rather
         * than copied.
         */
        public ReportChangeConvertParam build() {
            ReportChangeConvertParam result = new ReportChangeConvertParam();
            result.reports = reports;
            result.adjustAmtInfoDataSet = adjustAmtInfoDataSet;
            result.detailDimensionMap = detailDimensionMap;
            result.mainJsonDetailDataSet = mainJsonDetailDataSet;
            return result;
        }
    }

    public DataSet getAdjustAmtInfoDataSet() {
        return adjustAmtInfoDataSet;
    }

    public Map<Long,  List<Dimension>> getDetailDimensionMap() {
        return detailDimensionMap;
    }

    public DataSet getMainJsonDetailDataSet() {
        return mainJsonDetailDataSet;
    }

    public List<Report> getReports() {
        return reports;
    }
}
