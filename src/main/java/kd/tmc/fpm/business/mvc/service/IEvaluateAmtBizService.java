package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.MainSubReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;

/**
 * 预算估算金额业务服务
 *
 */
public interface IEvaluateAmtBizService {

    /**
     * 加载估算记录
     * @param planId 预算方案id
     * @param periodIds 期间ids
     * @param isMutyPeriod 是否是跨期查询
     */
    ApprovedAmountRecord load(Long planId, List<String> periodIds, boolean isMutyPeriod);

    /**
     * 加载估算记录
     * @param recordId 记录id
     * @param periodId 期间id
     * @param isMutyPeriod 是否是跨期
     */
    List<ApprovedAmountAmtDetailInfo> load(Long recordId, Long periodId, Boolean isMutyPeriod);

    /**
     * 加载预算估算审批金额
     * @param evalLoadParamDTO 加载的参数入参
     */
    ApprovedAmountRecordMore load(EvalLoadParamDTO evalLoadParamDTO);


    /**
     * 保存估算记录
     * @param approvedAmountRecord 审批的实体本体
     */
    FpmOperateResult save(ApprovedAmountRecord approvedAmountRecord);

    /**
     * 更新预算估算金额
     * @param reportIds 报告ids
     */
    FpmOperateResult<Void> updateUnCompleteApprovedRecord(ApprovedAmountRecord approvedAmountRecord, SumPlanRecord planRecord, FundPlanSystem fundPlanSystem, List<Long> reportIds);

    /**
     * 获得单份待填报的信息明细
     * @param approvedAmountAmtDto 信息
     * @return 每个待填报的明细信息
     */
    List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO approvedAmountAmtDto);

    /**
     * 查询数值维度下钻数据
     * @param approvedAmountRecordId 预算估算
     * @param memberIds 预算成员
     * @return 下钻数据
     */
    List<ApprovedAmountAmtDetailInfo> queryDirectionDownLevel(Long approvedAmountRecordId, List<Long> memberIds);

    /**
     * 获得填报的子报告
     */
    List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountDetailInfo(List<EvalDetailParamDTO> evalDetailParamDTOS, boolean isMulPeriod);

    /**
     * 把同一组的主报告和子报告分一组
     * @param reports 报告，主表报告或者主表成员报告
     * @param record 估算记录
     */
    List<MainSubReport> groupMainSubReport(List<Report> reports, ApprovedAmountRecord record);
}
