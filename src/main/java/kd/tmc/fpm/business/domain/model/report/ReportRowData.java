/*
 * Bundles one row of an algo dataset with the lookup maps needed to read it: templates by id,
 * detail dimensions by id, dimension ids grouped by a type key, and custom dimension ids by
 * sequence number. It only holds references and does no lookups itself.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class ReportRowData {
    // 行数据
    private Row row;

    // 模版Id与对应模型关系
    private Map<Long, ReportTemplate> reportTemplateMap;

    // 明细维度Id、维度明细详情
    private Map<Long, List<Dimension>> detailDimMap;

    // 维度类型与对应的维度Id关系
    private Map<String, List<Long>> dimType2DimIdMap;

    // 自定义维度序号，与自定义维度Id对应关系
    private Map<Integer, Long> seqCustomDimMap;

    public Row getRow() {
        return row;
    }

    public void setRow(Row row) {
        this.row = row;
    }

    public Map<Long, ReportTemplate> getReportTemplateMap() {
        return reportTemplateMap;
    }

    public void setReportTemplateMap(Map<Long, ReportTemplate> reportTemplateMap) {
        this.reportTemplateMap = reportTemplateMap;
    }

    public Map<Long, List<Dimension>> getDetailDimMap() {
        // Falls back to an immutable empty map when unset, so reads never get null but put on the
        // result throws; the other map getters return null when unset.
        return Objects.isNull(detailDimMap) ? Collections.emptyMap() : detailDimMap;
    }

    public void setDetailDimMap(Map<Long, List<Dimension>> detailDimMap) {
        this.detailDimMap = detailDimMap;
    }

    public Map<String, List<Long>> getDimType2DimIdMap() {
        return dimType2DimIdMap;
    }

    public void setDimType2DimIdMap(Map<String, List<Long>> dimType2DimIdMap) {
        this.dimType2DimIdMap = dimType2DimIdMap;
    }

    public Map<Integer, Long> getSeqCustomDimMap() {
        return seqCustomDimMap;
    }

    public void setSeqCustomDimMap(Map<Integer, Long> seqCustomDimMap) {
        this.seqCustomDimMap = seqCustomDimMap;
    }

    /**
     * Parameter order differs from field order: seqCustomDimMap comes before dimType2DimIdMap, so
     * callers must pass the two in this order. The maps are stored without copying.
     */
    public ReportRowData(Row row, Map<Long, ReportTemplate> reportTemplateMap, Map<Long, List<Dimension>> detailDimensionMap, Map<Integer, Long> seqCustomDimMap, Map<String, List<Long>> dimType2DimIdMap) {
        this.row = row;
        this.reportTemplateMap = reportTemplateMap;
        this.detailDimMap = detailDimensionMap;
        this.seqCustomDimMap = seqCustomDimMap;
        this.dimType2DimIdMap = dimType2DimIdMap;
    }

    /**
     * Leaves every field null; set them through the setters before use.
     */
    public ReportRowData() {
    }
}
