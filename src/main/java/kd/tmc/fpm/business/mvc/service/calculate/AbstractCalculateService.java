/*
 * Runs a fixed calculation pipeline for report data and leaves formula execution to subclasses.
 * calculateReport checks the request and gives temporary ids to data items that lack one. It then
 * collects formulas from each registered FormulaGenerateStrategy in the order they were added,
 * sorts them, hands them to executeCalculate, and resets the temporary ids on both the input and
 * the results. The strategy list, the comparator and the temporary id set live on the instance, so
 * strategies and an order (sort or sortBy) are set up before calculateReport is called.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * 计算服务通用步骤
 */
public abstract class AbstractCalculateService implements ReportCalculateService {

    private static final Log LOGGER = LogFactory.getLog(AbstractCalculateService.class);

    /**
     * 生成公式的策略
     */
    private List<FormulaGenerateStrategy> formulaGenerateStrategyList = new ArrayList<>(8);

    /**
     * Holds the ids assigned by fillDataId, and rollbackDataId resets any data id found here back
     * to null.
     */
    private Set<Long> tempIdSet;

    /**
     * Sets the order applied to the collected formulas; if neither sort nor sortBy has run, it
     * stays null and List.sort falls back to natural ordering.
     */
    private Comparator<ReportDataFormula> comparator;

    public AbstractCalculateService addStrategy(FormulaGenerateStrategy strategy) {
        formulaGenerateStrategyList.add(strategy);
        return this;
    }

    /**
     * 排序
     */
    public void sort() {
        this.sortBy(defaultCompare());
    }

    /**
     * 指定排序方法
     */
    public void sortBy(Comparator<ReportDataFormula> comparator) {
        this.comparator = comparator;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ReportData> List<T> calculateReport(ReportCalculateDTO calculateDTO) {
        ReportDataSource report = calculateDTO.getReport();

        // 1、参数校验；明细表直接返回
        if (checkParam(calculateDTO)) {
            // A detail template stops here before any id is filled or any strategy runs, so the
            // input report is left untouched.
            return new ArrayList<>(0);
        }

        // 2、补充报表暂时ID
        fillDataId(report);

        // 3、在具体实现类中生成公式
        List<ReportDataFormula> formulaResult = new ArrayList<>(report.getReportDataList().size());
        // Strategies run after fillDataId, so each one sees a report whose data items all have an
        // id.
        this.formulaGenerateStrategyList.forEach(strategy -> {
            List<ReportDataFormula> reportDataFormulas = strategy.generateFormula(calculateDTO);
            formulaResult.addAll(reportDataFormulas);
        });
        if (EmptyUtil.isEmpty(formulaResult)) {
            LOGGER.warn("AbstractCalculateService.calculateReport " +
                    "stop calc, init formula is empty.");
            // Temporary ids are removed before the early return, so the caller's data keeps its
            // null ids.
            rollbackDataId(report.getReportDataList());
            return new ArrayList<>(0);
        }

        // 4、根据策略进行排序
        formulaResult.sort(this.comparator);

        // 5、在具体实现类中执行计算操作
        List<T> data = executeCalculate(calculateDTO, formulaResult);
        //6、补充的ID移除
        rollbackDataId(report.getReportDataList());
        // Results are cleaned as well, because executeCalculate may return items carrying
        // temporary ids; the unchecked cast lets one method handle both lists.
        rollbackDataId((List<ReportData>) data);

        return data;
    }

    private void rollbackDataId(List<ReportData> reportDataList) {
        if (EmptyUtil.isEmpty(tempIdSet)) {
            return;
        }
        reportDataList.forEach(item -> {
            if (Objects.isNull(item.getId())) {
                return;
            }
            boolean contains = tempIdSet.contains(item.getId());
            if (contains) {
                item.setId(null);
            }
        });
    }

    /**
     * Numbers the items without an id from 1 in list order. With three such items they get ids 1,
     * 2 and 3, and tempIdSet becomes {1, 2, 3}. When every item already has an id, tempIdSet is
     * not touched.
     */
    private void fillDataId(ReportDataSource report) {
        List<ReportData> idIsNullReportData = report.getReportDataList().stream()
                .filter(item -> Objects.isNull(item.getId())).collect(Collectors.toList());
        boolean hasNullIdData = !EmptyUtil.isEmpty(idIsNullReportData);
        if (hasNullIdData) {
            this.tempIdSet = new HashSet<>(idIsNullReportData.size());
            for (long i = 1; i <= idIsNullReportData.size(); i++) {
                tempIdSet.add(i);
                idIsNullReportData.get(Math.toIntExact(i) - 1).setId(i);
            }
        }
    }

    /**
     * 检查参数
     */
    private boolean checkParam(ReportCalculateDTO calculateDTO) {
        // Asserts that the system and report are not null, then returns true only for a DETAIL
        // template, which calculateReport treats as a stop.
        FundPlanSystem system = calculateDTO.getSystem();
        FpmAssertUtil.isNotNull(system,"system is null");
        FpmAssertUtil.isNotNull(calculateDTO.getReport(),"report is null");
        ReportTemplate template = calculateDTO.getReport().getTemplate();
        // 明细表不执行计算
        return template.getTemplateType() == TemplateType.DETAIL;
    }

    /**
     * 默认排序
     */
    protected static Comparator<ReportDataFormula> defaultCompare() {
        // Orders by column ascending and, within one column, by the formula type's compareTo; a
        // formula on column 2 comes before one on column 5 whatever its type.
        return (o1, o2) -> {
            ReportData reportData1 = o1.getReportData();
            ReportData reportData2 = o2.getReportData();
            if (NumberUtils.notEquals(reportData1.getCol(), reportData2.getCol())) {
                return Integer.compare(reportData1.getCol(), reportData2.getCol());
            }
            return o1.getFormulaType().compareTo(o2.getFormulaType());
        };
    }

    /**
     * 执行计算
     */
    protected abstract <T extends ReportData> List<T> executeCalculate(ReportCalculateDTO calculateDTO,
                                                                       List<ReportDataFormula> formulaResult);

}
