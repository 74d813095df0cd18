/*
 * Pushes the selected reports to the multidimensional sync service. It refuses to run unless the
 * global config key startmutilsync is enabled. The ids of all selected records are collected in
 * order and handed to syncReport in a single call.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataServiceImpl;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

public class ReportPlanSyncMddService extends AbstractTmcBizOppService {

	private ISyncShrekReportDataService shrekReportDataService = new SyncShrekReportDataServiceImpl();

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("reportorg");
		selector.add("reportperiod");
		selector.add("bodysys");
		return selector;
	}
	
	public void process(DynamicObject[] dynamicObjects) throws KDException {
		// 如果未开启多维同步参数，那么给出提示
		if(!FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")){
			throw new KDBizException(ResManager.loadKDString("请先开启多维同步参数，再进行同步。", "ReportPlanSyncMddService_0", "tmc-fpm-business", new Object[0]));
		}
		// The config check runs first, so with the parameter off nothing is synced and the
		// operation fails with a business exception.
		List<Long> reportIds = Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList());
		shrekReportDataService.syncReport(reportIds);
	}

}
