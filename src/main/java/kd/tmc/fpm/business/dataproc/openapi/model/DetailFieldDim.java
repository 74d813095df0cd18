/*
 * Describes one detail plan field matched for a balance result row: its code, its name and the
 * value that was matched. Each is a plain string with a getter and a setter, and none is checked.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 明细维度
 */
@ApiModel
public class DetailFieldDim  implements Serializable {

    @ApiParam(value = "明细计划字段编码")
    private String detailFieldDimNumber;

    @ApiParam(value = "明细计划字段名称")
    private String detailFieldDimName;

    /**
     * Held as a String whatever the type of the underlying field, and null until set.
     */
    @ApiParam(value = "匹配到的明细计划字段的值")
    private String detailFieldValue;

    public String getDetailFieldDimNumber() {
        return detailFieldDimNumber;
    }

    public void setDetailFieldDimNumber(String detailFieldDimNumber) {
        this.detailFieldDimNumber = detailFieldDimNumber;
    }

    public String getDetailFieldDimName() {
        return detailFieldDimName;
    }

    public void setDetailFieldDimName(String detailFieldDimName) {
        this.detailFieldDimName = detailFieldDimName;
    }

    public String getDetailFieldValue() {
        return detailFieldValue;
    }

    public void setDetailFieldValue(String detailFieldValue) {
        this.detailFieldValue = detailFieldValue;
    }
}
