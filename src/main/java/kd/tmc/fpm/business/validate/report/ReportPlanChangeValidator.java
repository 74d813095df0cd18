/*
 * Guards the start of a plan-amount adjustment on the selected reports, throwing on the first rule
 * the whole selection breaks. There are three rules, checked in order. First, the reports must
 * share one org, one period and one main/sub template set. Second, all of them must be effective.
 * Third, their main report must not already be in the changing state. Because the checks throw, a
 * failure stops the whole operation rather than marking single reports.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发起调整的校验器
 */
public class ReportPlanChangeValidator extends AbstractTmcBizOppValidator {

    /**
     * 获取单据字段
     *
     * @return 结果
     */
    @Override
    public List<String> getSelector() {
        // Adds the status, key and template fields that validate and its helpers read to the
        // parent's field list.
        List<String> selector = super.getSelector();
        selector.add("planstatus");
        selector.add("billno");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("parenttemplate");
        selector.add("changestatus");
        selector.add("name");
        selector.add("template.ismaintable");
        return selector;
    }

    /**
     * 校验
     *
     * @param extendedDataEntities 数据对象
     * @throws KDBizException ex
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // The checks below work on the selection as a whole, so the entities are first flattened
        // to their data objects.
        List<DynamicObject> dataList = Arrays.stream(extendedDataEntities)
                .map(item -> item.getDataEntity())
                .collect(Collectors.toList());

        // 是否属于同一个主体、相同编报期间、相同模板范围内
        boolean belongSameTable = this.belongSameTable(dataList);
        // This throws instead of calling addErrorMessage, so one mismatched report blocks the
        // entire selection.
        if (!belongSameTable) {
            throw new KDBizException(ResManager.loadKDString("仅支持选择“同一个编报主体在同一编报期间下，且对应同一套主子表范围内的一张/多张单据”发起计划额度调整，请再次确认本次调整的计划编制单据范围。", "ReportPlanChangeValidator_0", "tmc-fpm-business"));
        }

        // 如果存在未生效的数据，那么不能发起计划额度调整
        List<DynamicObject> unEffectList = dataList.stream().filter(item ->
                !ReportPlanStatusEnum.EFFECTIVE.getValue().equals(item.getString("planstatus"))
        ).collect(Collectors.toList());
        // Only the first non-effective report's bill number appears in the message, even when
        // several are not effective.
        if (unEffectList.size() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前所选择的资金计划单据中，单据“%s”的计划状态尚未生效。暂不支持进行计划额度调整，请确认后再次操作。", "ReportPlanChangeValidator_1", "tmc-fpm-business"), unEffectList.get(0).getString("billno")));
        }

        // The left side says whether the main report is changing. The right side is that main
        // report, so the message names the main report, not a selected sub-table.
        Pair<Boolean, DynamicObject> changeIng = this.isChangeIng(dataList);
        if (changeIng.getLeft()) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前所选择的计划编制单据“%s”的调整状态为“计划调整中”。暂不支持发起调整。", "ReportPlanChangeValidator_2", "tmc-fpm-business"), changeIng.getRight().getString("name")));
        }

    }


    /**
     * 是否属于同一个主体、相同编报期间、相同模板范围内
     *
     * @param selectedDataS 选中的数据
     * @return 是否属于同一个主体、相同编报期间、相同模板范围内
     */
    private boolean belongSameTable(List<DynamicObject> selectedDataS) {
        // More than one main table means the selection spans several main/sub sets, which fails at
        // once.
        List<DynamicObject> mainTableList = selectedDataS.stream().filter(item -> item.getBoolean("template.ismaintable")).collect(Collectors.toList());
        if (mainTableList.size() > 1) {
            return false;
        }
        Long templateId;
        Long periodId;
        Long orgId;
        List<DynamicObject> subDataList = selectedDataS;
        // The reference key is the main table's own template id. Sub-tables are then compared by
        // their parent template id against it.
        if (CollectionUtils.isNotEmpty(mainTableList)) {
            DynamicObject mainTable = mainTableList.get(0);
            templateId = mainTable.getLong("template.id");
            periodId = mainTable.getLong("reportperiod.id");
            orgId = mainTable.getLong("reportorg.id");
            // The main table is excluded from the comparison because its parent template is not
            // part of the key.
            subDataList = selectedDataS.stream()
                    .filter(item -> !item.getBoolean("template.ismaintable"))
                    .collect(Collectors.toList());
        } else {
            // With no main table selected, the first sub-table's parent template, period and org
            // become the key the others must match.
            DynamicObject firstSubData = selectedDataS.get(0);
            templateId = firstSubData.getLong("parenttemplate.id");
            periodId = firstSubData.getLong("reportperiod.id");
            orgId = firstSubData.getLong("reportorg.id");
        }

        // Example: main template 10, period 5, org 7. A sub with parent template 10, period 5 and
        // org 7 passes. A sub with period 6 makes the method return false.
        return !subDataList.stream()
                .anyMatch(
                        item -> {
                            return !templateId.equals(item.getLong("parenttemplate.id"))
                                    || !periodId.equals(item.getLong("reportperiod.id"))
                                    || !orgId.equals(item.getLong("reportorg.id"));
                        }
                );
    }

    /**
     * 所选单据对应的主表是否是变更中状态
     *
     * @param selectedDataS 选中的数据
     * @return 是否变更中，主表
     */
    private Pair<Boolean, DynamicObject> isChangeIng(List<DynamicObject> selectedDataS) {
        DynamicObject mainTable = null;

        // A selected main table is used directly; only when none is selected is the main report
        // loaded from the database.
        Optional<DynamicObject> first = selectedDataS.stream()
                .filter(item -> item.getBoolean("template.ismaintable"))
                .findFirst();
        if (first.isPresent()) {
            mainTable = first.get();
        } else {
            // 所有子数据所属的主表，根据子表数据查询
            DynamicObject firstSubData = selectedDataS.get(0);
            // The main report is found by the first selected sub-table's org, period and parent
            // template. This is valid because belongSameTable already forced every sub-table to
            // share that key.
            List<QFilter> qFilterList = new ArrayList<>(3);
            qFilterList.add(new QFilter("reportorg.id", "=", firstSubData.getLong("reportorg.id")));
            qFilterList.add(new QFilter("reportperiod.id", "=", firstSubData.getLong("reportperiod.id")));
            qFilterList.add(new QFilter("template.id", "=", firstSubData.getLong("parenttemplate.id")));
            DynamicObject[] mainTableArr = TmcDataServiceHelper.load("fpm_report", "id,changestatus,name",
                    qFilterList.toArray(new QFilter[0]));
            // Takes the first loaded row; if no main report exists for that key, the selection is
            // rejected.
            if (mainTableArr == null || mainTableArr.length == 0) {
                throw new KDBizException(ResManager.loadKDString("当前所选择的计划编制单据未找到对应的主表单据，暂不支持发起调整。", "ReportPlanChangeValidator_3", "tmc-fpm-business"));
            }
            mainTable = mainTableArr[0];
        }

        // Compares the main report's changestatus with the CHANGING value and returns the result
        // together with that main report.
        return Pair.of(mainTable.getString("changestatus").equals(ReportPlanChangeStatusEnum.CHANGING.getValue()), mainTable);
    }

}
