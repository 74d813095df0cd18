package kd.tmc.fpm.business.mvc.service.calculate;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;

/**
 * 计算服务接口
 */
public interface ReportCalculateService {

    /**
     * 计算报表数据
     */
    <T extends ReportData> List<T> calculateReport(ReportCalculateDTO calculateDTO);

}
