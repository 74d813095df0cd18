/*
 * Submits report records through ReportBizService. When the operation variable ReportOpType equals
 * the OP number, only the first record is handled. If its backed-up template is a main table with
 * at least one detail-input account, it is submitted directly. Otherwise no submit happens and
 * only its zero-report flag is written to t_fpm_report. For any other op type, all record ids are
 * submitted in batches of five.
 */
package kd.tmc.fpm.business.opservice.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;

public class ReportPlanSubmitService extends AbstractTmcBizOppService {

	private ReportBizService reportBizService = new ReportBizService();
	private final IDataSaveService dataSaveService = new DataSaveServiceImpl();
	private ITemplateRepository iTemplateRepository = new TemplateRepository();
	
	/**
	 * Adds the fields that process and setZeroReport read from each record, notably id,
	 * templatebak.id and reportperiod.id.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("billno");
		selector.add("informant");
		selector.add("reportperiod.id");
		selector.add("zeroreport");
		selector.add("templatebak.id");
		return selector;
	}
	
	public void process(DynamicObject[] dynamicObjects) throws KDException {
		String reportOpType = getOperationVariable().get("ReportOpType");
		if(ReportOpType.OP.getNumber().equals(reportOpType)) {
			// Only dynamicObjects[0] is read in this branch, so any further records passed with
			// the OP type are not processed.
			if(!genEmptyReportDataIfMainTable(dynamicObjects[0].getLong("id"), dynamicObjects[0].getLong("templatebak.id"))) {
				setZeroReport(dynamicObjects[0]);
			}
			return;
		}
		List<Long> reportIds = Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList());
		if(CollectionUtils.isEmpty(reportIds)) {
			return;
		}
		// 每5条一批提交
		int batchSize = 5;
		// Lists.partition keeps order, so 12 ids give batches of 5, 5 and 2. Each batch is
		// submitted as its own set, so duplicate ids within a batch collapse to one.
		List<List<Long>> partitionIds = Lists.partition(reportIds, batchSize);
		partitionIds.forEach(ids -> {
			Set<Long> reportIdSet = new HashSet<>(ids);
			reportBizService.batchSubmitReport(reportIdSet);
		});
	}

	private void setZeroReport(DynamicObject dynamicObject) {
		long reportId = dynamicObject.getLong("id");
		long reportPeriodId = dynamicObject.getLong("reportperiod.id");
		// Matches a main-dimension entry of this report, in the report's own period, whose plan
		// amount is not zero.
		QFilter qFilter = new QFilter("id", "=", reportId)
				.and("maindimentry.entryreportperiod", "=", reportPeriodId)
				.and("maindimentry.planamt", "!=", BigDecimal.ZERO);
		DynamicObject queryOne = QueryServiceHelper.queryOne("fpm_report", "maindimentry.id",
				new QFilter[]{qFilter});
		// Writes fzeroreport as "1" when no such entry exists and "0" otherwise. The lambda
		// appends the parameters in placeholder order: the flag value first, then the fid.
		dataSaveService.updateAndCheckResult(() -> "update t_fpm_report set fzeroreport = ? where fid =?",
				Collections.singletonList(reportId), (t, d) -> {
					d.add(Objects.isNull(queryOne) ? "1" : "0");
					d.add(t);
				});
	}

	private boolean genEmptyReportDataIfMainTable(Long reportId, Long templateBakId) {
		// 主表模板且存在明细录入科目时，直接提交生成数据
		ReportTemplate template = iTemplateRepository.loadTemplateBak(templateBakId);
		// Generation is skipped when the template is not a main table or when none of its account
		// settings uses DETAIL_INPUT. Returning false makes the caller run setZeroReport instead
		// of submitting.
		boolean noNeedGen = !template.isMainTable();
		noNeedGen = noNeedGen || template.getAccountSettings().stream()
				.noneMatch(item -> ReportInputType.DETAIL_INPUT == item.getInputType());
		if(noNeedGen) {
			return false;
		}
		reportBizService.batchSubmitReport(Sets.newHashSet(reportId));
		return true;
	}

}
