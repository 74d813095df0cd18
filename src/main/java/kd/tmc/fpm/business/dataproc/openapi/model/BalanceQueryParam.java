/*
 * Request body of the available balance query, bound from the API call through the platform's
 * model annotations. It names the business object and bill, both marked required. It can
 * optionally narrow the query by plan organization, body system and report type codes, with a flag
 * that asks for accurate matching.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BalanceQueryParam implements Serializable {

    /**
     * Only the business object and bill codes are flagged required; the other codes may be absent
     * from a request.
     */
    @ApiParam(value = "业务对象.编码", required = true)
    private String bizObjectNo;
    @ApiParam(value = "业务单据.编码", required = true)
    private String bizBillNo;
    @ApiParam(value = "计划组织.编码")
    private String reportOrgNumber;
    @ApiParam("体系.编码")
    private String bodySysNumber;
    @ApiParam("编报类型.编码")
    private String reportTypeNumber;
    /**
     * Primitive boolean, so a request that omits it reads as false.
     */
    @ApiParam("是否精确查询")
    private boolean accurate;

    public String getBizObjectNo() {
        return bizObjectNo;
    }

    public void setBizObjectNo(String bizObjectNo) {
        this.bizObjectNo = bizObjectNo;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getReportOrgNumber() {
        return reportOrgNumber;
    }

    public void setReportOrgNumber(String reportOrgNumber) {
        this.reportOrgNumber = reportOrgNumber;
    }

    public String getBodySysNumber() {
        return bodySysNumber;
    }

    public void setBodySysNumber(String bodySysNumber) {
        this.bodySysNumber = bodySysNumber;
    }

    public String getReportTypeNumber() {
        return reportTypeNumber;
    }

    public void setReportTypeNumber(String reportTypeNumber) {
        this.reportTypeNumber = reportTypeNumber;
    }

    public boolean isAccurate() {
        return accurate;
    }

    public void setAccurate(boolean accurate) {
        this.accurate = accurate;
    }

}
