/*
 * Models a report fill-in template: its page, row and column dimensions, its layout, metrics,
 * account settings, remark fields and header settings, plus helpers that derive sheet geometry
 * from them. fillBaseInfo copies the header settings from a TemplateBaseInfo, and setTemplateDim
 * files each dimension into the page, row or column list by its location. getDataStartRow and
 * getTotalRow turn the column dimensions, metrics and template type into header and total row
 * counts; getTotalRow also queries subject members from the fpm_member entity.
 * buildPageDimAndValGroup expands the visible page dimensions into every member combination. The
 * display name is kept both as a plain string and as a multi-language value that
 * setMultiLanguageName, getName and serializeClone keep in step.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 填报模板对象
 */
public class ReportTemplate implements Serializable{

    /** 填报模板表头最大层级 */
    public static final int MAX_DIM_LEVEL = 3;

    /**
     * 主表ID
     */
    private long id;

    /**
     * 被复制模板ID，为0时表示未被复制
     */
    private long copyId;

    /**
     * 系统ID
     */
    private Long systemId;

    /**
     * 行维度信息列表
     */
    private List<TemplateDim> rowDimList;

    /**
     * 列维度信息列表
     */
    private List<TemplateDim> colDimList;

    /**
     * 页面维度信息列表
     */
    private List<TemplateDim> pageDimList;
    
    /**
     * 显示指标维度
     */
    private TemplateDim metricTplDim;

    /**
     * 报表维度布局
     */
    private TemplateLayout dimLayout;

    private boolean showcombine;

    private boolean distinguish;
    /**
     * 备注是否显示
     */
    private boolean remarkVisible;

    /**
     * 备注列标题名称
     */
    @Deprecated
    private String remarkName;
    /**
     * 启用状态
     */
    private boolean enable;

    /**
     * 备注：记录备注关联的辅助项
     */
    private List<Long> remarkFieldList;

    private List<AuxiliaryField> remarkEntityList;

    private List<TemplateAccountSetting> accountSettings;

    private List<Long> userIdList;

    private DimensionIndexTree indexTree;

    private String spreadData;

    private String name;

    /**
     * Raw name as received (a String, LocaleString, OrmLocaleValue or other object); name is
     * derived from it by getNameValue. It is marked transient, so serializeClone sets it on the
     * copy directly instead of relying on the serialization round trip.
     */
    private transient Object multiLanguageName;

    private String number;

    private TemplateType templateType;

    private boolean mainTable;

    private String startLocation;

    private Integer maxLineCount;

    /** 详细子表是否展示合计行 */
    private boolean detailIncludeSum;

    @Deprecated
    private List<Long> reportPeriods;

    private String description;

    private AmountUnit amountUnit;

    private Long creatorId;

    private boolean isRelease;
    
    private List<Long> currencyMemberIdList;

    private List<TemplateReportType> reportTypeList;

    /** 提数设置信息 */
    private TemplateSmartGetValSetType smartGetValSetType;

    private List<TemplateMetric> metrics;

    private TemplateUseType templateUse;

    private boolean totalSumVisible;

    private boolean totalSumDictMem;

    private boolean isDistSubject;

    // 统计分析子表模板是否显示小计行
    private boolean subSumVisible = true;

    /**
     * 重分类分析表关联模板
     */
    private List<ReportTemplate> statAnalysisTemplateList;

    private Date effectiveDate;

    /**
     * Marked transient, and unlike multiLanguageName it is not set on the copy by serializeClone,
     * so a clone should not be assumed to carry it.
     */
    private transient TemplateShowConfig config;

    /**
     * Allocates six lists: row, column and page dimensions, account settings, remark field ids and
     * remark entities. setTemplateDim and the getters can use these without a null check, while
     * userIdList, metrics, currencyMemberIdList, reportTypeList and statAnalysisTemplateList start
     * as null.
     */
    public ReportTemplate() {
        //初始容量均为4
        rowDimList = new ArrayList<>(4);
        colDimList = new ArrayList<>(4);
        pageDimList = new ArrayList<>(4);
        accountSettings = new ArrayList<>(4);
        remarkFieldList = new ArrayList<>(4);
        remarkEntityList = new ArrayList<>(4);
    }

    /**
     * Copies the header settings from baseInfo but leaves id, dimensions, layout, metrics and
     * remark settings untouched. The name is stored twice: as a display string resolved through
     * getNameValue, and as the raw object in multiLanguageName for later use.
     */
    public void fillBaseInfo(TemplateBaseInfo baseInfo) {
        this.systemId = baseInfo.getSystemId();
        this.number = baseInfo.getNumber();
        this.name = getNameValue(baseInfo.getName());
        this.multiLanguageName = baseInfo.getName();
        this.templateType = baseInfo.getTemplateType();
        this.mainTable = baseInfo.isMainTable();
        this.startLocation = baseInfo.getStartLocation();
        this.maxLineCount = baseInfo.getMaxLineCount();
        this.reportPeriods = baseInfo.getReportPeriods();
        this.amountUnit = baseInfo.getAmountUnit();
        this.description = baseInfo.getDescription();
        this.enable = baseInfo.isEnable();
        this.detailIncludeSum = baseInfo.isDetailIncludeSum();
        this.reportTypeList = baseInfo.getReportTypeList();
        this.smartGetValSetType = baseInfo.getSmartGetValSetType();
        this.templateUse = baseInfo.getTemplateUses();

        this.statAnalysisTemplateList = baseInfo.getStatAnalysisTemplateList();
        this.effectiveDate = baseInfo.getEffectiveDate();
    }

    /**
     * Reduces a name object to one string: empty input gives "", a String is trimmed, a
     * LocaleString or OrmLocaleValue gives its value for the current locale, and any other object
     * falls back to toString.
     */
    private String getNameValue(Object name) {
        if(EmptyUtil.isEmpty(name)) {
            return "";
        }
        if(name instanceof String) {
            return ((String) name).trim();
        }
        if(name instanceof LocaleString) {
            return ((LocaleString) name).getLocaleValue();
        }
        if(name instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) name).getLocaleValue();
        }
        return  name.toString();
    }

    /**
     * Appends the dimension to the list matching its location; any other location, including null,
     * is silently ignored. Repeated calls keep insertion order, which buildPageDimAndValGroup
     * relies on when it reads the page dimensions by position.
     */
    public void setTemplateDim(TemplateDim dim, DimLocation location) {
        if(location == DimLocation.PAGE) {
            this.pageDimList.add(dim);
        } else if(location == DimLocation.ROW) {
            this.rowDimList.add(dim);
        } else if(location == DimLocation.COL) {
            this.colDimList.add(dim);
        }
    }

    /**
     * Requires dimLayout to be set. Returns the first layout entry whose dimension id equals the
     * argument, or null when none matches.
     */
    public TemplateLayout.LayoutInfo getTemplateLayoutInfoByDimId(Long dimensionId) {
        List<TemplateLayout.LayoutInfo> layoutInfoList = this.dimLayout.getDimLayoutInfoList();
        TemplateLayout.LayoutInfo layoutInfo = layoutInfoList.stream()
                .filter(o -> o.getDimensionId().equals(dimensionId))
                .findFirst()
                .orElse(null);
        return layoutInfo;
    }

    /**
     * Builds a new list in page, row, column order; adding to or removing from the result does not
     * change the template's own lists, though the dimension objects are shared.
     */
    public List<TemplateDim> getAllTemplateDim() {
        List<TemplateDim> allDimList = new ArrayList<>(this.getPageDimList());
        allDimList.addAll(this.getRowDimList());
        allDimList.addAll(this.getColDimList());
        return allDimList;
    }

    /**
     * 对象深拷贝
     */
    public ReportTemplate serializeClone() {
        // Deep copy by serializing this object and deserializing the bytes as a new
        // ReportTemplate. Setting multiLanguageName afterwards also recomputes the clone's name
        // from it.
        ReportTemplate deserialize = FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(this), ReportTemplate.class);
        deserialize.setMultiLanguageName(this.multiLanguageName);
        return deserialize;
    }

    public boolean isSubSumVisible() {
        return subSumVisible;
    }

    public void setSubSumVisible(boolean subSumVisible) {
        this.subSumVisible = subSumVisible;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<TemplateDim> getPageDimList() {
        return pageDimList;
    }

    public void setPageDimList(List<TemplateDim> pageDimList) {
        this.pageDimList = pageDimList;
    }

    public List<TemplateAccountSetting> getAccountSettings() {
        return accountSettings;
    }

    public void setAccountSettings(List<TemplateAccountSetting> accountSettings) {
        this.accountSettings = accountSettings;
    }

    public List<TemplateDim> getRowDimList() {
        return rowDimList;
    }

    public void setRowDimList(List<TemplateDim> rowDimList) {
        this.rowDimList = rowDimList;
    }

    public List<TemplateDim> getColDimList() {
        return colDimList;
    }

    public void setColDimList(List<TemplateDim> colDimList) {
        this.colDimList = colDimList;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    public String getSpreadData() {
        return spreadData;
    }

    public void setSpreadData(String spreadData) {
        this.spreadData = spreadData;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public Integer getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(Integer maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    public List<Long> getReportPeriods() {
        return reportPeriods;
    }

    public void setReportPeriods(List<Long> reportPeriods) {
        this.reportPeriods = reportPeriods;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getName() {
        // Lazily resolves the display name: when name is empty but a multi-language value exists,
        // name is filled from it and cached. For example, after fillBaseInfo received a blank
        // string but setMultiLanguageName later supplied a LocaleString, the first call stores and
        // returns its locale value.
        if(EmptyUtil.isEmpty(name) && EmptyUtil.isNoEmpty(multiLanguageName)) {
            this.name = this.getNameValue(this.multiLanguageName);
        }
        return name;
    }

    /**
     * Changes only the string; multiLanguageName keeps its old value, and getName will not fall
     * back to it while this string is non-empty.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isShowcombine() {
        return showcombine;
    }

    public void setShowcombine(boolean showcombine) {
        this.showcombine = showcombine;
    }

    public boolean isDistinguish() {
        return distinguish;
    }

    public void setDistinguish(boolean distinguish) {
        this.distinguish = distinguish;
    }

    public boolean isRemarkVisible() {
        return remarkVisible;
    }

    public void setRemarkVisible(boolean remarkVisible) {
        this.remarkVisible = remarkVisible;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public TemplateLayout getDimLayout() {
        return dimLayout;
    }

    public void setDimLayout(TemplateLayout dimLayout) {
        this.dimLayout = dimLayout;
    }

    public boolean isDetailIncludeSum() {
        return detailIncludeSum;
    }

    public void setDetailIncludeSum(boolean detailIncludeSum) {
        this.detailIncludeSum = detailIncludeSum;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isRelease() {
        return isRelease;
    }

    public void setRelease(boolean release) {
        isRelease = release;
    }

    public List<Long> getCurrencyMemberIdList() {
        return currencyMemberIdList;
    }

    public void setCurrencyMemberIdList(List<Long> currencyMemberIdList) {
        this.currencyMemberIdList = currencyMemberIdList;
    }

	public long getCopyId() {
		return copyId;
	}

	public void setCopyId(long copyId) {
		this.copyId = copyId;
	}

	public boolean isDistSubject() {
		return isDistSubject;
	}

	public void setDistSubject(boolean distSubject) {
		isDistSubject = distSubject;
	}

    public List<TemplateReportType> getReportTypeList() {
        // Replaces null with an empty mutable list and keeps it, so callers can add report types
        // to the returned list.
        if (reportTypeList == null) {
            reportTypeList = new ArrayList<>(1);
        }
        return reportTypeList;
    }

    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public void setSmartGetValSetType(TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }

    public List<TemplateMetric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<TemplateMetric> metrics) {
        this.metrics = metrics;
    }

    public TemplateUseType getTemplateUse() {
        return templateUse;
    }

    public void setTemplateUse(TemplateUseType templateUse) {
        this.templateUse = templateUse;
    }

	public boolean isTotalSumVisible() {
        return totalSumVisible;
    }

	public void setTotalSumVisible(boolean totalSumVisible) {
        this.totalSumVisible = totalSumVisible;
    }

	public boolean isTotalSumDictMem() {
        return totalSumDictMem;
    }

	public void setTotalSumDictMem(boolean totalSumDictMem) {
        this.totalSumDictMem = totalSumDictMem;
    }

    public List<Long> getRemarkFieldList() {
        return remarkFieldList;
    }

    public void setRemarkFieldList(List<Long> remarkFieldList) {
        this.remarkFieldList = remarkFieldList;
    }

    public List<AuxiliaryField> getRemarkEntityList() {
        return remarkEntityList;
    }

    public void setRemarkEntityList(List<AuxiliaryField> remarkEntityList) {
        this.remarkEntityList = remarkEntityList;
    }

    public List<ReportTemplate> getStatAnalysisTemplateList() {
        // Null or empty is replaced by Collections.emptyList, which is immutable: adding to the
        // returned list throws UnsupportedOperationException, so set a new list through the setter
        // instead.
        if (EmptyUtil.isEmpty(statAnalysisTemplateList)) {
            statAnalysisTemplateList = Collections.emptyList();
        }
        return statAnalysisTemplateList;
    }

    public void setStatAnalysisTemplateList(List<ReportTemplate> statAnalysisTemplateList) {
        this.statAnalysisTemplateList = statAnalysisTemplateList;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public DimensionIndexTree getIndexTree() {
        return indexTree;
    }

    public void setIndexTree(DimensionIndexTree indexTree) {
        this.indexTree = indexTree;
    }

    public Object getMultiLanguageName() {
        return multiLanguageName;
    }

    /**
     * Keeps both name forms in step by recomputing name from the new value; passing an empty value
     * sets name to "".
     */
    public void setMultiLanguageName(Object multiLanguageName) {
        this.multiLanguageName = multiLanguageName;
        this.name = this.getNameValue(multiLanguageName);
    }

    public TemplateShowConfig getConfig() {
        return config;
    }

    public void setConfig(TemplateShowConfig config) {
        this.config = config;
    }

    /**
     * 表头行数
     */
    public int getDataStartRow(boolean isDetailPeriod){
        // Counts header rows above the data for the current column dimensions; isDetailPeriod adds
        // a row when the period is shown in detail.
        List<TemplateDim> colDimList = this.getColDimList();
        // Fixed template: the base is one less than the number of column dimensions, plus one when
        // isDetailPeriod is set and any column dimension is a PERIOD, plus one when metrics is
        // non-empty. Example: three column dimensions including PERIOD, isDetailPeriod true and
        // metrics present give 2 + 1 + 1 = 4. An empty column list starts from -1.
        if(this.templateType == TemplateType.FIXED){
            int size = colDimList.size() - 1;
            Optional<TemplateDim> periodColDimOp = colDimList.stream()
                    .filter(item -> item.getDimType() == DimensionType.PERIOD)
                    .findFirst();
            if(isDetailPeriod && periodColDimOp.isPresent()){
                size++;
            }
            if(CollectionUtils.isNotEmpty(metrics)){
                size++;
            }
            return size;
        }else{
            // Other template types start from one row and add rows only for what is expanded or
            // shown separately.
            int size = 1;
            // 有非指标维度被展开，才累加1行
            Optional<TemplateDim> first = colDimList.stream()
                    .filter(TemplateDim::isExpand)
                    .filter(item -> item.getDimType() != DimensionType.METRIC)
                    .findFirst();
            // Only the first expanded non-metric column dimension counts, so several expanded
            // dimensions still add a single row. A second row is added only when that first one is
            // PERIOD and isDetailPeriod is set.
            if(first.isPresent()){
                size++;
                if(isDetailPeriod && first.get().getDimType() == DimensionType.PERIOD){
                    size++;
                }
            }
            // Two or more metrics take their own header row; with none or exactly one, only a
            // statistic template with an expanded METRIC column dimension adds it. Example: an
            // expanded PERIOD with isDetailPeriod and two metrics gives 1 + 1 + 1 + 1 = 4.
            if (CollectionUtils.isNotEmpty(metrics) && metrics.size() != 1) {
                size++;
            } else {
                // 统计表中，展开了指标维度也会单独一行
                if (this.templateUse == TemplateUseType.STATISTIC
                        && colDimList.stream()
                                .filter(item -> item.getDimType() == DimensionType.METRIC)
                                .anyMatch(TemplateDim::isExpand)) {
                    size++;
                }
            }
            return size;
        }
    }

    /**
     * 构建页面维度和维值的组合
     * @return Pair=<页面维度列表ID,成员维值>
     */
    public Pair<List<Long>,List<List<Long>>> buildPageDimAndValGroup(){
        // Only visible page dimensions take part, and there must be one, two or three of them;
        // zero or more than three raises a KDBizException. The returned id list follows the order
        // of pageDimList, and each combination lists member ids in the same order.
        List<Long> pageDimIdList = new ArrayList<>(pageDimList.size());
        List<List<Long>> pageDimGroupIdList = new ArrayList<>(pageDimList.size());
        List<TemplateDim> visibleList = pageDimList.stream().filter(TemplateDim::isVisible).collect(Collectors.toList());
        // 1.页面单维度的场景
        if(visibleList.size() == 1){
            // 1.1.页面维度列表ID
            pageDimIdList.add(visibleList.get(0).getDimensionId());
            // 1.2.成员维值的所有成员组合
            TemplateDim templateDim = visibleList.get(0);
            // One dimension: each member in its scope becomes a one-element combination, so three
            // members give three combinations.
            List<Long> memberScope = templateDim.getMemberScope();
            memberScope.stream().map(memberId -> {
                List<Long> resultIdList1 = new ArrayList<>(1);
                resultIdList1.add(memberId);
                return resultIdList1;
            }).forEach(pageDimGroupIdList::add);
        }
        // 2.页面双维度的场景
        else if(visibleList.size() == 2){
            // Two dimensions: the Cartesian product, with the first dimension varying slowest.
            // Example: members {a, b} and {x, y, z} give six pairs, from [a, x] through [b, z].
            List<Long> firstMemberScope = visibleList.get(0).getMemberScope();
            List<Long> secondMemberScope = visibleList.get(1).getMemberScope();
            // 2.1.页面维度ID列表
            pageDimIdList.add(visibleList.get(0).getDimensionId());
            pageDimIdList.add(visibleList.get(1).getDimensionId());
            // 2.2.成员维值的所有成员组合
            for(Long firstId : firstMemberScope){
                for(Long secondId : secondMemberScope){
                    List<Long> resultIdList = new ArrayList<>(visibleList.size());
                    resultIdList.add(firstId);
                    resultIdList.add(secondId);
                    pageDimGroupIdList.add(resultIdList);
                }
            }
        }
        // 3.页面三维度的场景
        else if(visibleList.size() == 3){
            // Three dimensions: nested loops over the three scopes give size1 × size2 × size3
            // combinations, so scopes of 2, 3 and 4 members produce 24 triples; an empty scope
            // gives no combinations at all.
            List<Long> firstMemberScope = visibleList.get(0).getMemberScope();
            List<Long> secondMemberScope = visibleList.get(1).getMemberScope();
            List<Long> thirdMemberScope = visibleList.get(2).getMemberScope();
            // 3.1.页面维度ID列表
            pageDimIdList.add(visibleList.get(0).getDimensionId());
            pageDimIdList.add(visibleList.get(1).getDimensionId());
            pageDimIdList.add(visibleList.get(2).getDimensionId());
            // 3.2.成员维值的所有成员组合
            for(Long firstId : firstMemberScope){
                for(Long secondId : secondMemberScope){
                    for(Long thirdId : thirdMemberScope){
                        List<Long> resultIdList = new ArrayList<>(visibleList.size());
                        resultIdList.add(firstId);
                        resultIdList.add(secondId);
                        resultIdList.add(thirdId);
                        pageDimGroupIdList.add(resultIdList);
                    }
                }
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("页面维度数量有误。", "ReportTemplate_0", "tmc-fpm-business", new Object[0]));
        }
        return Pair.of(pageDimIdList, pageDimGroupIdList);
    }

    public TemplateDim getMetricTplDim() {
        return metricTplDim;
    }

    public void setMetricTplDim(TemplateDim metricTplDim) {
        this.metricTplDim = metricTplDim;
    }

    /**
     * 获取明细表合计行占用行数
     *
     */
    public int getTotalRow() {
        // Number of total rows in a detail template: any other template type, or one without a
        // column dimension flagged as a total row, gets 0. colRow stays 0, so the results below
        // are the counts themselves.
        int colRow = 0;
        if (this.templateType != TemplateType.DETAIL) {
            return colRow;
        }

        long totalColCount = colDimList.stream().filter(TemplateDim::isTotalRow).count();
        if (totalColCount < 1) {
            return colRow;
        }
        Optional<TemplateDim> currencyOptional = colDimList.stream().filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY).findFirst();
        // When any column dimension asks for subject flow totals, the flows of every subject
        // member in the column scope are looked up and each distinct flow type that FlowType
        // accepts for total rows gets its own total row.
        boolean isSubjectFlowTotal = colDimList.stream().anyMatch(TemplateDim::isSubjectFlowTotal);
        // 可合计的资金流向数量
        int subjectFlowSize = 0;
        if (isSubjectFlowTotal) {
            List<Long> allSubjectMemberIds = colDimList.stream()
                    .filter(tpl -> tpl.getDimType() == DimensionType.SUBJECTS)
                    .map(TemplateDim::getMemberScope)
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Reads only id and flow for the collected subject member ids; null ids are dropped
            // before the filter is built, and flow values are compared as strings.
            DynamicObjectCollection allSubjectMembers = QueryServiceHelper.query("fpm_member", "id,flow", new QFilter[]{new QFilter("id", "in", allSubjectMemberIds)});
            Set<String> allFlowTypeSet = allSubjectMembers.stream()
                    .map(dy -> dy.getString("flow"))
                    .filter(FlowType::isTotalRowsShowType)
                    .collect(Collectors.toSet());

            //启用净流，多一个合计行
            subjectFlowSize = TemplateInfoHelper.hasEnableNetInFlowTotalRow(this,allFlowTypeSet)? allFlowTypeSet.size()+1: allFlowTypeSet.size();
        }
        // A currency column multiplies the rows only when it is not expanded: each currency member
        // then repeats the set. Example: three currencies and three flow rows give 9; without flow
        // totals, three currencies give 3. An expanded currency, or no currency column, gives one
        // set: the flow row count, or 1.
        if (currencyOptional.isPresent()) {
            TemplateDim currencyDim = currencyOptional.get();
            if (currencyDim.isExpand()) {
                // 科目资金流向列可合计
                return isSubjectFlowTotal ? colRow + subjectFlowSize : colRow + 1;
            } else {
                return isSubjectFlowTotal ? colRow + currencyDim.getMemberScope().size() * subjectFlowSize : colRow + currencyDim.getMemberScope().size();
            }
        } else {
            // 科目包含资金流向并且科目资金流向可合计
            return isSubjectFlowTotal ? colRow + subjectFlowSize : colRow + 1;
        }
    }
}
