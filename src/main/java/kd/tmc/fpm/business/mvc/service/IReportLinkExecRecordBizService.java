package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Loads the limit records, execute records and execute details linked from a report.
 */
public interface IReportLinkExecRecordBizService {

    /**
     * @return the limit records of the linked report data
     */
    FpmOperateResult<List<LimitRecordDTO>> loadLimitRecords(LinkExecRecordParamDTO queryParam);

    /**
     * @return each bill and report data pair of the linked execute records once, before they are loaded
     */
    FpmOperateResult<List<ExecRecordVO>> beforeLoadExecRecords(LinkExecRecordParamDTO queryParam);

    /**
     * @return the execute records of the linked report data
     */
    FpmOperateResult<List<ExecRecordVO>> loadExecRecords(LinkExecRecordParamDTO queryParam);

    /**
     * @return the ids of the linked execute records, before their details are loaded
     */
    FpmOperateResult<List<ExecDetailRecordVO>> beforeLoadExecDetailRecords(LinkExecRecordParamDTO queryParam);

    /**
     * @return the execute details of the linked report data
     */
    FpmOperateResult<List<ExecDetailRecordVO>> loadExecDetailRecords(LinkExecRecordParamDTO queryParam);
}
