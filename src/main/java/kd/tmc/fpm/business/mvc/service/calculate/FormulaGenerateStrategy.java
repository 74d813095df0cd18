package kd.tmc.fpm.business.mvc.service.calculate;

import java.util.List;

import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;

/**
 * 生成计算公式的策略抽象
 */
public interface FormulaGenerateStrategy {

    /**
     * 生成计算公式
     */
    List<ReportDataFormula> generateFormula(ReportCalculateDTO calculateDTO);

}
