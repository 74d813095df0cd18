package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class ControlParamDTO implements Serializable {
    private BillBizInfo billBizInfo;
    private ControlAmountCache controlAmountCache;
    private ControlStrategy controlStrategy;
    private Object controlStrategyDelegate;
    private DimMember currPeriodMember;
    private DetailControlInfo detailControlInfo;
    private FundPlanSystem fundPlanSystem;
    private Object matchedDimensions;
    private BigDecimal realAmount;
    private QueryIndexInfo<Long,  ReportData> relateReportDataQueryIndexInfo;
    private ReportData reportData;
    private ReportTemplate template;
    private boolean accurateMatch;

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public ControlAmountCache getControlAmountCache() {
        return controlAmountCache;
    }

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }

    public Object getControlStrategyDelegate() {
        return controlStrategyDelegate;
    }

    public DimMember getCurrPeriodMember() {
        return currPeriodMember;
    }

    public DetailControlInfo getDetailControlInfo() {
        return detailControlInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public Object getMatchedDimensions() {
        return matchedDimensions;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public QueryIndexInfo<Long,  ReportData> getRelateReportDataQueryIndexInfo() {
        return relateReportDataQueryIndexInfo;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public boolean isAccurateMatch() {
        return accurateMatch;
    }
}
