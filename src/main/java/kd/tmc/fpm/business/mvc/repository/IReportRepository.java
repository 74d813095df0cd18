package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;

/**
 * Repository for fund plan reports. Load methods differ in how much dimension and entry data they
 * populate.
 */
public interface IReportRepository {

    /**
     * 生成报表时使用，检查是否存在相同的模板、体系、版本、币别、期间
     * @return 判断结果
     */
    Map<ReportUniqueCondition, Boolean> loadReportGenInfo(List<ReportUniqueCondition> conditions);
    /**
     * 加载报表准备
     *
     * @param id 报表标识
     * @return 报表准备
     */
    ReportPrepare loadReportPrepare(Long id);

    /**
     * 加载报表模型
     *
     * @param id 标识
     * @return 报表模型
     */
    Report loadReport(long id);

    /**
     * Unlike loadReport(long), this variant also loads every dimension of the report.
     */
    Report loadReportWithAllDimension(long id);


    /**
     * 获取全维度的报表
     * @param reportIds 报表Ids
     * @return 返回报表列表
     */
    List<Report> loadReportWithAllDimension(Set<Long> reportIds);

    /**
     * Loads reports with all dimensions, selected by query parameters instead of ids.
     */
    List<Report> loadReportWithAllDimensionByParam(ReportQDTO param);

    /**
     * 加载
     *
     * @param reportIds 标识
     * @return 报表模型
     */
    List<Report> loadReport(Set<Long> reportIds);

    /**
     * 加载报表编码 allowNull
     *
     * @param reportIds 标识
     * @return 报表编码
     */
    Map<Long, String> loadReportNumber(Set<Long> reportIds);

    /**
     * 批量获取报表体系ID
     * @param reportIds 报表id
     * @return k:报表id, v:体系id
     */
    Map<Long, Long> loadReportSystemId(Collection<Long> reportIds);
    /**
     * 加载报表模型
     *
     * @param reportIds 标识
     * @return 报表模型
     */
    List<Report> loadSimpleReport(Set<Long> reportIds, ReportNeedPropDTO needPropDTO);

    /**
     * The consumer is applied to a ReportNeedPropDTO to choose which properties are loaded.
     */
    List<Report> loadSimpleReport(Set<Long> reportIds, Consumer<ReportNeedPropDTO> needPropDTO);

    /**
     * Same as the id-based variant, but reports are selected by query parameters.
     */
    List<Report> loadSimpleReport(ReportQDTO queryParam, Consumer<ReportNeedPropDTO> needPropDTO);

    /**
     * 保存报表模型
     *
     * @param report 报表模型
     * @return 保存后的报表模型
     */
    Report saveReport(Report report);

    /**
     *
     * @param report 报表
     * @param flag 是否需要设置辅助资料
     * @return 保存后的报表模型
     */
    @Deprecated
    Report saveReport(Report report,boolean flag);
    /**
     * 更新报表模型（不代表保存底层）
     *
     * @param report  报表
     */
    void updateReport(List<? extends Report> report);

    /**
     *
     * @param report 报表
     * @param flag 是否更新辅助资料
     */
    @Deprecated
    void updateReport(List<? extends Report> report,boolean flag);

    /**
     * 保存报表（不回写报表）
     * @param report 报表
     */
    void save(DynamicObject report);

    /**
     * 提交
     *
     * @param id 报表标识
     */
    void submit(long id);

    /**
     * 审批
     *
     * @param id 报表标识
     */
    void audit(long id);

    /**
     * 反审批
     *
     * @param id 报表标识
     */
    void unAudit(long id);

    /**
     * 反提交
     *
     * @param id 报表标识
     */
    void unSubmit(long id);

    /**
     * 保存报表
     *
     * @param reports 报表
     */
    List<Long> saveReportWithoutData(List<Report> reports);

    /**
     * Deprecated overload. The flag's meaning mirrors the deprecated saveReport(Report, boolean).
     */
    @Deprecated
    List<Long> saveReportWithoutData(List<Report> reports,boolean flag);

    /**
     * Finds the parent report for a system, version and org combination.
     */
    Report queryParentReport(Long systemId, Long versionId, Long orgId);

    /**
     * 加载母报表id
     *
     * @param subReportId 子报表id
     * @return 母报表id
     */
    Long queryParentReportId(Long subReportId);

    /**
     * 加载子表模型
     *
     * @param parentReportId 母报表id
     * @return 子报表列表
     */
    List<Report> querySubReport(Long parentReportId);

    /**
     * 加载子表标识
     *
     * @param parentReportId 母报表id
     * @return 子报表标识
     */
    List<Long> querySubReportId(Long parentReportId);


    /**
     * Batch form that collects sub report ids for several parent reports.
     */
    List<Long> querySubReportId(List<Long> parentReportId);

    /**
     * 更新报表基础信息
     *
     * @param reportUpdateDTOS 更新参数
     */
    void updateBaseInfo(List<ReportUpdateDTO> reportUpdateDTOS);

    /**
     * 获取报表
     *
     * @param reportQDTO 查询条件
     * @return
     */
    List<Report> loadReport(ReportQDTO reportQDTO);

    /**
     * @param systemId     体系id
     * @param versionId    版本id
     * @param reportDTOConsumer 查询条件
     * @return
     */
    List<Report> loadReport(Long systemId, Long versionId, Consumer<ReportQDTO> reportDTOConsumer);

    /**
     * Loads a single report identified by system, version, org and period together.
     */
    Report loadReport(Long systemId, Long versionId, Long orgId, Long periodId);

    /**
     * 删除关联映射的 菜单数据
     * @param report  报表list 删除其中的 租户 + 源单据ID 数据
     */
    void deleteAuxDataList(Report report);


    /**
     * 根据查询条件，得到符合条件的报表ID，供内存处理
     *
     * @param reportQDTO 查询条件
     * @return
     */
    Map<Long, Set<Long>> getExistsReportId(Consumer<ReportQDTO> reportQDTO);


    /**
     * 根据来源单据类型的分录ID, 获取已存在的报表对应的分录ID
     * @param srcType
     * @param recordIds 分录ID
     * @return key：分录ID, value:引入后的报表分录ID
     */
    Map<Long, List<Long>> getSourceId2ReportDataIdMap(Long srcType, Collection<Long> recordIds);


    /**
     * 根据报表ID, 查询对应的数据和来源ID的映射关系
     * @param reportId
     * @return key : 报表ID,  value: 该子表上每行数据对应的来源单据的分录ID
     */
    Map<Long, List<Long>> getReportDataId2SourceIdMapByReportId(Long reportId);


    /**
     * 根据查询条件获取报表 ID
     * @param reportQDTO
     * @return
     */
    Set<Long> loadReportIdsByParam(ReportQDTO reportQDTO);


    /**
     * Loads reports shaped for rule verification.
     */
    List<VerifyReport> getReportForVerifyRule(Collection<Long> reportIds);

    /**
     * 获取报表的简单数据 - 指标分录有星空关联字段，使用loadreference 会导致加载列表时仅加载到指标分录的fid，无法加载数据
     *      描述转名称：使用queryReportByIds 并设置selectProps添加关联字段
     *      描述转代码：使用queryReportByIds 重写加载数据的selectProps，不用重写就是默认bizDesc信息
     * @param reportIds
     * @return
     */
    default Map<Long, Report> getReportForControl(Collection<Long> reportIds) {
        // The default returns null rather than an empty map. Callers must null-check unless the
        // implementation overrides it.
        return null;
    }

    /**
     * 根据报表ID 获取报表模型dy
     * @param reportIds 报表ID
     * @param selectProps 需要加载的属性
     * @return
     */
    default Map<Long, DynamicObject> queryReportByIds(Collection<Long> reportIds, String selectProps) {
        // The default also returns null, so null-check the result unless the implementation
        // overrides it.
        return null;
    }
}
