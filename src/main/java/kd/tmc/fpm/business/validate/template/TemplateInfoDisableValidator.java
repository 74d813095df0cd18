/*
 * Decides whether each selected template may be disabled, adding a per-record error for every
 * reason found. Two batched lookups run before the loop. One collects the enabled main templates
 * that reference the selected enabled analysis templates. The other loads the enabled templates
 * whose subject entries point at selected templates that are neither main tables nor analysis
 * templates. Inside the loop, each record is checked against these two results, and one fpm_report
 * query per record looks for unaudited reports built on it within its report types.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

import org.apache.commons.collections4.CollectionUtils;

public class TemplateInfoDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // These properties are read in validate, both from the data entity and through getValue.
        List<String> selector = super.getSelector();
        selector.add("ismaintable");
        selector.add("reporttype");
        selector.add("templateuses");
        selector.add("id");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 判断模板是否为分析模板
        List<Long> analysisIds = Arrays.stream(extendedDataEntities).filter(item ->
                TemplateUsesEnum.ANALYSIS.getValue().equals(item.getDataEntity().getString("templateuses")) && "1".equals(item.getDataEntity().getString("enable")))
                .map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Only analysis templates whose enable is "1" are looked up, so the reference check never
        // fires for the others.
        Map<Long, String> analysisRelateMap = this.getAnalysisRelateMap(analysisIds);
        // Collects the bill ids of templates that are neither main tables nor analysis templates,
        // which are the only ones checked as possible sub-templates below.
        List<Object> idList = Stream.of(extendedDataEntities).filter(e -> !e.getDataEntity().getBoolean("ismaintable"))
                .filter(item -> !TemplateUsesEnum.ANALYSIS.getValue().equals(
                        item.getDataEntity().getString("templateuses")))
                //过滤不是分析模板
                .map(e -> e.getBillPkId()).collect(Collectors.toList());
        // Loads enabled templates whose subject entries name any of the collected ids as a
        // sub-template, together with those entries.
        DynamicObject[] subTemplateColl = TmcDataServiceHelper.load("fpm_template", "id,name,subjecttentry.subtemplate", new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("subjecttentry.subtemplate.id", "in", idList)});
        // Maps each sub-template id to the template that contains it. If several enabled templates
        // contain the same sub-template, the last one loaded wins, so only its name is reported.
        Map<Object,DynamicObject> subTemplateMap = new HashMap<>(1);
        if (subTemplateColl.length > 0) {
            for (DynamicObject subTemplate : subTemplateColl) {
                DynamicObjectCollection subjectEntry = subTemplate.getDynamicObjectCollection("subjecttentry");
                for (DynamicObject subjectDY : subjectEntry) {
                    // Every subject row of a matching template is mapped, including rows for
                    // sub-templates outside this batch. Lookups use only selected bill ids, so
                    // those extra keys are never read.
                    subTemplateMap.put(subjectDY.get("subtemplate.id"), subTemplate);
                }
            }
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object billPkId = extendedDataEntity.getBillPkId();
            // The primary key is cast to Long and serves as the template id in the report filter
            // and the analysis map lookup.
            Long id = (Long) dataEntity.getPkValue();
            String name = dataEntity.getString("name");
            //是否为主表模板
            extendedDataEntity.getValue("ismaintable");
            //若为主表模板，则不对主表模板进行校验
            if (!Boolean.TRUE.equals(extendedDataEntity.getValue("ismaintable"))  && subTemplateMap != null && subTemplateMap.get(billPkId) != null) {
                // Main-table templates skip this check. For the others, a hit means an enabled
                // template still holds this one in its subject entries.
                DynamicObject relMainDY = subTemplateMap.get(billPkId);
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("禁用失败，请先解除当前模板与%1$s模板的主子表关联关系后再操作。", "TemplateInfoDisableValidator_0", "tmc-fpm-business"), relMainDY.get("name")));
            }
            // reporttype is a multi-value base-data collection, and each row's fbasedataid carries
            // one report type id.
            DynamicObjectCollection reportType = (DynamicObjectCollection)extendedDataEntity.getValue("reporttype");
            // 关联的所有报表类型的primary key
            List<Long> reportTypeIdS = reportType.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // 存在关联存在非生效状态的编制单据提示语：模板“xxx”禁用失败。原因为：关联编报期间“xxx”下存在未生效的编制单据。
            QFilter qFilter = new QFilter("reportperiod.reporttype.id", "in", reportTypeIdS);
            // A report blocks the disable when its billstatus is anything other than AUDIT, it
            // falls in one of this template's report types, and it uses this template.
            qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
            qFilter.and(new QFilter("template", "=", id));
            DynamicObject[] reportArr = TmcDataServiceHelper.load("fpm_report",
                    "id,name,reportperiod", new QFilter[]{qFilter});
            if (reportArr.length > 0) {
                // The set removes repeated period names. For example, three unaudited reports in
                // periods P1, P1 and P2 yield "P1,P2", though HashSet order is not fixed.
                Set<String> reportPeriodNames = new HashSet<>(reportArr.length);
                Arrays.stream(reportArr).forEach(o1 -> {
                    DynamicObject reportperiod = o1.getDynamicObject("reportperiod");
                    reportPeriodNames.add(reportperiod.getString("name"));
                });
                String reportPeriodName = reportPeriodNames.stream().collect(Collectors.joining(","));
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("模板“%1$s”禁用失败。原因为：关联编报期间“%2$s”下存在未生效的编制单据。",
                        "TemplateInfoDisableValidator_1", "tmc-fpm-business"), name, reportPeriodName));
            }

            // 分析模板是否有被主表模板引用
            if (analysisRelateMap.containsKey(id)){
                // The map value already carries every referencing enabled main template, formatted
                // by getAnalysisRelateMap.
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("禁用失败，模板【%1$s（%2$s）】已被“可用”状态下的主表模板%3$s关联引用，暂不允许禁用。","TemplateInfoDisableValidator_2","tmc-fpm-business")
                        , dataEntity.getString("number"),name, analysisRelateMap.get(id)));
            }
        }
    }

    /**
     * Returns, for each analysis template id, a display string of the enabled templates that
     * reference it. An empty input returns an empty map without querying. For example, id 5
     * referenced by M1 named A and M2 named B gives "【M1(A)】、【M2(B)】".
     */
    private Map<Long, String> getAnalysisRelateMap(List<Long> analysisIds) {
        if (CollectionUtils.isEmpty(analysisIds)){
            return new HashMap<>(0);
        }
        String statTemplate = String.join(".","statanalysistemplate", "fbasedataid", "id");
        QFilter qFilter = new QFilter(statTemplate, "in", analysisIds).and("enable","=","1");
        String fields = String.join(",", "id", "name", "number",statTemplate);
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_template", fields, new QFilter[]{qFilter});
        Map<Long,String> relateMap = new HashMap<>(query.size());
        query.forEach(dynamicObject -> {
            // Each result row carries one analysis-template id from the multi-value field, and
            // that id is used as the key.
            long analysisId = dynamicObject.getLong(statTemplate);
            String tplName = dynamicObject.getString("number")+ "(" + dynamicObject.getString("name") + ")";
            // A later row for the same id is appended after "、" instead of replacing the earlier
            // names.
            if (relateMap.containsKey(analysisId)){
                String names = relateMap.get(analysisId);
                names = names + "、【"+tplName+"】";
                relateMap.put(analysisId,names);
            }else {
                relateMap.put(analysisId,"【"+tplName+"】");
            }
        });
        return relateMap;
    }
}
