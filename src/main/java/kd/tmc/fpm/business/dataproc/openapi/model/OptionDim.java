/*
 * Pairs one optional dimension, by code and name, with the member of that dimension that applies
 * to a balance result row. All four fields are plain strings, set and read through simple
 * accessors with no checks.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 可选维度
 */
@ApiModel
public class OptionDim  implements Serializable {

    @ApiParam(value = "可选维度编码")
    private String optionDimNumber;

    @ApiParam(value = "可选维度名称")
    private String optionDimName;

    /**
     * The member's code and name are stored separately from the dimension's own code and name, and
     * nothing here ensures that the member belongs to that dimension.
     */
    @ApiParam(value = "可选维度成员编码")
    private String memberNumber;

    @ApiParam(value = "可选维度成员名称")
    private String memberName;

    public String getOptionDimNumber() {
        return optionDimNumber;
    }

    public void setOptionDimNumber(String optionDimNumber) {
        this.optionDimNumber = optionDimNumber;
    }

    public String getOptionDimName() {
        return optionDimName;
    }

    public void setOptionDimName(String optionDimName) {
        this.optionDimName = optionDimName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
}
