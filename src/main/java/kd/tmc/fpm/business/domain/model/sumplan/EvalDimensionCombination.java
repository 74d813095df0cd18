/*
 * Builds a comparable key from a report data row's dimension values, each value holding a
 * dimension id, dimension type and value, for use in sets and lookups. Values are added while the
 * combination is unfrozen. freeze sorts them by dimension id and blocks further adds. equals,
 * hashCode, toString and getUniqueKey all freeze first, so insertion order never affects
 * comparison. The static factories read the row's parallel dimension and value lists, skip empty
 * values, filter dimensions by a predicate or template and return a frozen result. systemId plays
 * no part in equality.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * description: 评估维度组合，用于集合，增加了 hashcode、equals等方法
 */
public class EvalDimensionCombination implements Serializable {

    //评估维度值集合
    private List<EvalDimensionVal> evalDimensionValList;
    //所属预算体系
    private Long systemId;

    /**
     * Starts false; while true, addEvalDimensionVal ignores new values and freeze does nothing.
     */
    private boolean freeze;


    public EvalDimensionCombination(Long systemId) {
        // The initial capacity of 8 only sizes the list; it does not limit how many values can be
        // added.
        this.evalDimensionValList = new ArrayList<>(8);
        this.systemId = systemId;
    }

    public EvalDimensionCombination(Long systemId, List<EvalDimensionVal> evalDimensionValList) {
        this(systemId);
        // A null or empty list leaves the combination empty; the given values are added unsorted
        // and the combination stays unfrozen.
        if (EmptyUtil.isNoEmpty(evalDimensionValList)) {
            this.evalDimensionValList.addAll(evalDimensionValList);
        }
    }


    /**
     * 获取评估维度组合值集合
     *
     * @return 评估维度组合值集合
     */
    public List<EvalDimensionVal> getEvalDimensionValList() {
        // Returns the live internal list, not a copy, so changing it after the combination sits in
        // a HashSet changes its hash code and equality.
        return evalDimensionValList;
    }

    /**
     * 添加评估维度值,这里只添加参评维度 维度的值
     * 在freeze后不能再添加评估维度值
     *
     * @param evalDimensionVal 评估维度值
     * @return 组合对象
     */
    public EvalDimensionCombination addEvalDimensionVal(EvalDimensionVal evalDimensionVal) {
        // Adding to a frozen combination is silently ignored rather than raising an error, so
        // callers must unFreeze first if they need to add.
        if (freeze) {
            return this;
        }
        this.evalDimensionValList.add(evalDimensionVal);
        return this;
    }

    /**
     * freeze之后组合就不能再改变了，这样才能用hashcode和equals等方法进行比对
     *
     * @return A reference to this object.
     */
    public EvalDimensionCombination freeze() {
        if (freeze) {
            return this;
        }
        this.freeze = true;
        // Sorting replaces the list with a new one ordered by dimension id, so values added as
        // dimension 5 then dimension 2 become [2, 5], and two combinations built in different
        // orders compare equal.
        this.evalDimensionValList = this.evalDimensionValList.stream()
                .sorted(Comparator.comparing(EvalDimensionVal::getDimensionId)).collect(Collectors.toList());
        return this;
    }

    /**
     * 反freeze
     *
     * @return A reference to this object.
     */
    public EvalDimensionCombination unFreeze(){
        // Only clears the flag; the list keeps its sorted order, later adds append to its end, and
        // the next freeze sorts again.
        this.freeze = false;
        return this;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * 根据维度类型获取维度值
     *
     * @param dimensionType The dims.
     * @return Object
     */
    public Object getValueByDimType(DimensionType dimensionType) {
        // Takes the first value whose dimension type matches and returns the Long 0 when none
        // matches, so callers cannot tell a missing dimension from a stored 0L.
        Optional<EvalDimensionVal> first = this.evalDimensionValList.stream().filter(val -> val.getDimensionType() == dimensionType).findFirst();
        if (first.isPresent()) {
            return first.get().getValue();
        }
        return 0L;
    }


    /*------------------------------同hashcode&&equals--------------------------------*/

    /**
     * A combination is considered equal if its sorted evaluation dimension values
     * are identical.
     *
     * @param o The object to check.
     * @return <tt>true</tt> if this object is the same as the obj
     *         argument; <tt>false</tt> otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EvalDimensionCombination that = (EvalDimensionCombination) o;
        // Both sides are frozen as a side effect, so after any comparison, including a HashSet
        // lookup, further adds to either object are ignored.
        this.freeze();
        that.freeze();

        // Two empty combinations are equal even when their systemIds differ.
        if (EmptyUtil.isEmpty(evalDimensionValList) && EmptyUtil.isEmpty(that.evalDimensionValList)) {
            return true;
        }
        if (EmptyUtil.isEmpty(evalDimensionValList) || EmptyUtil.isEmpty(that.evalDimensionValList)) {
            return false;
        }
        if (this.evalDimensionValList.size() != that.evalDimensionValList.size()) {
            return false;
        }

        // Comparing by position is valid only because both lists were sorted by dimension id
        // during freeze; EvalDimensionVal.equals decides each pair.
        for (int i = 0; i < this.evalDimensionValList.size(); i++) {
            if (!Objects.equals(this.evalDimensionValList.get(i), that.evalDimensionValList.get(i))){
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        this.freeze();
        // Hashes the same sorted list that equals compares, so equal combinations get equal hash
        // codes.
        return Objects.hash(this.evalDimensionValList.toArray());
    }

    @Override
    public String toString() {
        // Printing freezes the combination, so logging it part-way through building stops later
        // values from being added.
        this.freeze();
        return evalDimensionValList.toString();
    }

    /**
     * Copies each value through EvalDimensionVal.copy, lets the consumer change the copy, then
     * adds it to a new unfrozen combination with the same systemId; a null consumer is replaced by
     * one that does nothing.
     */
    public EvalDimensionCombination copy(Consumer<EvalDimensionVal> consumer){
        EvalDimensionCombination combination = new EvalDimensionCombination(this.systemId);
        List<EvalDimensionVal> evalDimensionValList = this.getEvalDimensionValList();
        if (Objects.isNull(consumer)) {
            consumer = t -> {};
        }
        for (EvalDimensionVal evalDimensionVal : evalDimensionValList) {
            EvalDimensionVal copy = evalDimensionVal.copy();
            consumer.accept(copy);
            combination.addEvalDimensionVal(copy);
        }

        return combination;
    }
    /*------------------------------工具方法--------------------------------*/

    /**
     * 通过报表数据获取评估组合
     *
     * @param reportData The param reportData.
     * @return kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination
     */
    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData) {
        // Accepts every dimension, so the result holds all non-detail dimensions with non-empty
        // values.
        return getEvalDimensionCombinationByReportData(reportData, td -> true);
    }

    /**
     * 通过报表数据获取关联模板的的评估组合
     *
     * @param reportData The param reportData.
     * @param template   The template.
     * @return kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination
     */
    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData, ReportTemplate template) {

        // With no template every dimension passes; otherwise a dimension passes only if its id is
        // among the template's dimension ids.
        Predicate<TemplateDim> predicate = td -> {
            if (EmptyUtil.isEmpty(template)) {
                return true;
            }
            List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
            Set<Long> collect = allTemplateDim.stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
            return collect.contains(td.getDimensionId());
        };

        return getEvalDimensionCombinationByReportData(reportData, predicate);
    }

    /**
     * 通过报表数据获取评估组合
     *
     * @param reportData The param reportData.
     * @param predicate  Function.
     * @return kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination
     */
    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData,
                                                                                   Predicate<TemplateDim> predicate) {
        // The two lists are read in parallel by index, so dimValList must be at least as long as
        // dimList.
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();

        // A null predicate is replaced by one that accepts every dimension.
        if (EmptyUtil.isEmpty(predicate)) {
            predicate = id -> true;
        }

        EvalDimensionCombination evalDimensionCombination = new EvalDimensionCombination(reportData.getSystemId());
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            // 明细维度不参与组合
            if (!templateDim.isDetailDim() && predicate.test(templateDim)) {
                Object value = dimValList.get(i);
                // Values EmptyUtil treats as empty are skipped. For dimensions org (id 3), period
                // (id 1) and a detail dimension (id 7) with values A, P and D, the detail
                // dimension is skipped and freeze yields [period P, org A].
                if(!EmptyUtil.isEmpty(value)) {
                    evalDimensionCombination.addEvalDimensionVal(new EvalDimensionVal(templateDim.getDimensionId(),
                            templateDim.getDimType(), value));
                }
            }
        }

        //freeze
        evalDimensionCombination.freeze();

        return evalDimensionCombination;
    }

    /**
     * 通过报表数据获取评估组合,包含明细维度
     *
     * @param reportData The param reportData.
     * @param predicate  Function.
     * @return kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination
     */
    public static EvalDimensionCombination getEvalDimensionCombinationWithDetailDim(ReportData reportData,
                                                                                   Predicate<TemplateDim> predicate) {
        // Works like getEvalDimensionCombinationByReportData, except detail dimensions are kept
        // whenever the predicate accepts them.
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();

        if (EmptyUtil.isEmpty(predicate)) {
            predicate = id -> true;
        }

        EvalDimensionCombination evalDimensionCombination = new EvalDimensionCombination(reportData.getSystemId());
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);

            if (predicate.test(templateDim)) {
                Object value = dimValList.get(i);
                if(!EmptyUtil.isEmpty(value)) {
                    evalDimensionCombination.addEvalDimensionVal(new EvalDimensionVal(templateDim.getDimensionId(),
                            templateDim.getDimType(), value));
                }
            }
        }

        //freeze
        evalDimensionCombination.freeze();

        return evalDimensionCombination;
    }

    /**
     * 通过报表数据集获取评估组合对象集合
     *
     * @param reportDataList 报表数据集合
     * @return 评估组合对象集合
     */
    public static Set<EvalDimensionCombination> getEvalDimensionCombinationSetByReportDataSet(List<ReportData> reportDataList) {
        return getEvalDimensionCombinationSetByReportDataSet(reportDataList, null);

    }

    /**
     * 通过报表数据集获取评估组合对象集合
     *
     * @param reportDataList 报表数据集合
     * @param template       模板
     * @return 评估组合对象集合
     */
    public static Set<EvalDimensionCombination> getEvalDimensionCombinationSetByReportDataSet(List<ReportData> reportDataList, ReportTemplate template)
    {
        // Null or empty input returns the immutable Collections.emptySet, so callers must not add
        // to the result.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return Collections.emptySet();
        }

        // The HashSet merges rows that produce equal combinations, so the result can be smaller
        // than the input list; a null template keeps all non-detail dimensions.
        Set<EvalDimensionCombination> evalDimensionCombinationSet = new HashSet<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            evalDimensionCombinationSet.add(EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, template));
        }
        return evalDimensionCombinationSet;
    }

    /**
     * 获取唯一标识
     *
     * @return string
     */
    public String getUniqueKey() {
        // Joins the sorted values' string forms with "_" and drops empty strings; dimension ids
        // and types are not part of the key, so values P and A give "P_A".
        this.freeze();
        return evalDimensionValList.stream().map(EvalDimensionVal::getValue).map(Object::toString)
                .filter(StringUtils::isNotEmpty).collect(Collectors.joining("_"));
    }

    public boolean contains(EvalDimensionCombination evalDimensionCombination) {
        // True when every value of the argument appears in this list according to
        // EvalDimensionVal.equals, in any order; neither side is frozen, and an empty argument
        // always matches.
        List<EvalDimensionVal> evalDimensionValList = evalDimensionCombination.getEvalDimensionValList();
        return this.evalDimensionValList.containsAll(evalDimensionValList);
    }
}
