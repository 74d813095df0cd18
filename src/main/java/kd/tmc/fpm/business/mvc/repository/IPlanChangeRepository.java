package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.mvc.repository.dto.PlanChangeReportQDTO;

/**
 * description: 调整单相关仓储
 *
 */
public interface IPlanChangeRepository {

	/**
	 * 根据id查询调整单.
	 *
	 * @param planChangeId 调整单Id。
	 * @return 调整单实体.
	 */
	PlanChangeRecord load(Long planChangeId);

	/**
	 * 根据id集合查询调整单集合.
	 *
	 * @param ids 调整单Id集合。
	 * @return 调整单集合.
	 */
	List<PlanChangeRecord> load(Collection<Long> ids);

	/**
	 * 根据id集合查询调整单集合,到分录,不要子分录
	 * @param ids
	 * @param isAll
	 * @return
	 */
	List<PlanChangeRecord> load(Collection<Long> ids,boolean isAll);

	/**
	 * 根据id集合查询调整单集合.
	 *
	 * @param ids      调整单Id集合。
	 * @param isAllSub 是否加载子分录
	 * @param isDetail 是否加载明细
	 * @return 调整单集合
	 */
	List<PlanChangeRecord> load(Collection<Long> ids, boolean isAllSub, boolean isDetail);

	/**
	 * 根据id集合查询调整单集合.
	 *
	 * @param ids      调整单Id集合。
	 * @param isDetail 是否加载到明细
	 * @param isFull   是否全加载
	 * @param loadData 是否加载数据
	 * @return 调整单集合
	 */
	List<PlanChangeRecord> load(Collection<Long> ids, boolean isDetail, boolean isFull, boolean loadData);

	/**
	 * 根据参数过滤调整单.
	 *
	 * @param changeReportQDTO 调整单报表查询数据传输对象。
	 * @return 调整单集合.
	 */
	List<PlanChangeRecord> load(PlanChangeReportQDTO changeReportQDTO);

	/**
	 * 根据planId 查询最新版本的调整单.
	 *
	 * @param versionId 表单预算方案id。
	 * @param planId 表单预算方案。
	 * @return
	 */
	PlanChangeRecord load(Long planId, Long versionId);

	/**
	 * 保存单个调整单.
	 *
	 * @param planChangeRecord 待保存的调整单实体.
	 * @return 调整单id
	 */
	Long save(PlanChangeRecord planChangeRecord);

}
