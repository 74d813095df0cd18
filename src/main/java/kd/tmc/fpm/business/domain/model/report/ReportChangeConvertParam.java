package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

public class ReportChangeConvertParam implements Serializable {
    private DataSet adjustAmtInfoDataSet;
    private Map<Long,  List<Dimension>> detailDimensionMap;
    private DataSet mainJsonDetailDataSet;
    private List<Report> reports;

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

    public static class ReportChangeQueryParamBuilder {
    }
}
