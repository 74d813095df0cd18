/*
 * Caches the lookups gathered while handling a batch of reports, each kept in its own Long-keyed
 * map so a caller can fill it once and read it back by template, org member, report, period-report
 * or system id. Each put and get pair works with no checks, so a get returns null until the
 * matching put has run, and a second put for the same key replaces the first. Per-report data is
 * bundled in the nested ReportDataMap, which callers can add, read, remove, or walk through the
 * live map and its key set.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * @Description: 上报数据
 */
public class ReportBatchDataMapDTO {

	/**
	 * Only the starting size of each HashMap; the maps still grow past eight entries.
	 */
	private static final int INITIAL_CAPACITY = 8;

	private Map<Long, DynamicObject> templateMap = new HashMap<>(INITIAL_CAPACITY);

	private Map<Long, List<OrgMember>> orgDimMemberMap  = new HashMap<>(INITIAL_CAPACITY);

	private Map<Long, ReportPeriodType> reportPeriodTypeMap  = new HashMap<>(INITIAL_CAPACITY);

	private Map<Long, List<SumPlanReport.SunReportSumRecord>> sumRecordMap  = new HashMap<>(INITIAL_CAPACITY);

	private Map<Long, Set<Long>> periodListMap  = new HashMap<>(INITIAL_CAPACITY);

	private Map<Long, List<DimMember>> systemPeriodMemberMap  = new HashMap<>(INITIAL_CAPACITY);

	private Map<Long, FundPlanSystem> reportSystemMap = new HashMap<>(INITIAL_CAPACITY);

	private Map<Long, ReportDataMap> reportDataMap = new HashMap<>(INITIAL_CAPACITY);



	public DynamicObject getTemplate(Long templateId) {
		return templateMap.get(templateId);
	}

	public void putTemplate(DynamicObject template) {
		// Keyed by the template's own "id" value, boxed to Long, so getTemplate must be called
		// with that same id; a null template fails here with a NullPointerException.
		templateMap.put(template.getLong("id"), template);
	}

	public List<OrgMember> getOrgDimMember(Long reportOrgMemberId) {
		return orgDimMemberMap.get(reportOrgMemberId);
	}

	public void putOrgDimMember(Long reportOrgMemberId, List<OrgMember> orgDimMembers) {
		orgDimMemberMap.put(reportOrgMemberId, orgDimMembers);
	}

	public ReportPeriodType getReportPeriodType(Long periodReportId) {
		return reportPeriodTypeMap.get(periodReportId);
	}

	public void putReportPeriodType(Long periodReportId, ReportPeriodType reportPeriodType) {
		reportPeriodTypeMap.put(periodReportId, reportPeriodType);
	}

	public List<SumPlanReport.SunReportSumRecord> getSumRecords(Long reportId) {
		return sumRecordMap.get(reportId);
	}

	public void putSumRecords(Long reportId, List<SumPlanReport.SunReportSumRecord> sumRecords) {
		sumRecordMap.put(reportId, sumRecords);
	}

	public Set<Long> getPeriodList(Long reportId) {
		return periodListMap.get(reportId);
	}

	public void putPeriodList(Long reportId, Set<Long> periodList) {
		periodListMap.put(reportId, periodList);
	}

	/**
	 * Keyed by system id rather than by report id, unlike the per-report maps around it.
	 */
	public List<DimMember> getSystemPeriodMemberMap(Long systemId) {
		return systemPeriodMemberMap.get(systemId);
	}

	public void putSystemPeriodMemberMap(Long systemId, List<DimMember> dimMembers) {
		systemPeriodMemberMap.put(systemId, dimMembers);
	}

	public FundPlanSystem getReportSystemMap(Long reportId) {
		return reportSystemMap.get(reportId);
	}

	public void putReportSystemMap(Long reportId, FundPlanSystem fundSystem) {
		reportSystemMap.put(reportId, fundSystem);
	}

	public ReportDataMap getReportDataMap(Long reportId) {
		return reportDataMap.get(reportId);
	}

	public void putReportDataMap(Long reportId, ReportDataMap dataMap) {
		reportDataMap.put(reportId, dataMap);
	}

	/**
	 * Removing an id that was never put does nothing.
	 */
	public void removeReportDataMap(Long reportId) {
		reportDataMap.remove(reportId);
	}

	public Set<Long> getReportDataReportIds() {
		// The key set is a view backed by reportDataMap, so it reflects later puts and removes,
		// and removing an id from it also drops that entry from the map; calling
		// removeReportDataMap while iterating it can throw ConcurrentModificationException.
		return reportDataMap.keySet();
	}

	public Map<Long, ReportDataMap> getReportDataMap() {
		// Returns the map itself, not a copy, so changes made by the caller are seen by every
		// later call on this object.
		return reportDataMap;
	}



	/**
	 * Holds per-report data as plain references: each field stays null until its setter runs, and
	 * setters keep the given object rather than copying it.
	 */
	public static class ReportDataMap {

		private Long systemId;

		private Map<Long, Map<Long, String>> reportDataAuxMap;

        private Map<Long, List<Long>> reportDataSourceIdMap;

		/**
		 * The same array is stored and handed back, so writes to its slots through one caller are
		 * seen by the others.
		 */
		private DataSet[] dataSets;

        private Map<String, String> detailMapping;

        private List<Dimension> detailDimList;

		/**
		 * Keys are plain Objects, so a lookup must use a key of the same type as the stored one; a
		 * Long 5 and an Integer 5 are not equal and will not match.
		 */
		private Map<Object, BigDecimal> exchangeRateMap;

		public Long getSystemId() {
			return systemId;
		}

		public void setSystemId(Long systemId) {
			this.systemId = systemId;
		}

		public Map<Long, Map<Long, String>> getReportDataAuxMap() {
			return reportDataAuxMap;
		}

		public void setReportDataAuxMap(Map<Long, Map<Long, String>> reportDataAuxMap) {
			this.reportDataAuxMap = reportDataAuxMap;
		}

		public Map<Long, List<Long>> getReportDataSourceIdMap() {
			return reportDataSourceIdMap;
		}

		public void setReportDataSourceIdMap(Map<Long, List<Long>> reportDataSourceIdMap) {
			this.reportDataSourceIdMap = reportDataSourceIdMap;
		}

		public DataSet[] getDataSets() {
			return dataSets;
		}

		public void setDataSets(DataSet[] dataSets) {
			this.dataSets = dataSets;
		}

        public Map<String, String> getDetailMapping() {
            return detailMapping;
        }

        public void setDetailMapping(Map<String, String> detailMapping) {
            this.detailMapping = detailMapping;
        }

        public List<Dimension> getDetailDimList() {
            return detailDimList;
        }

        public void setDetailDimList(List<Dimension> detailDimList) {
            this.detailDimList = detailDimList;
        }

		public Map<Object, BigDecimal> getExchangeRateMap() {
			return exchangeRateMap;
		}

		public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
			this.exchangeRateMap = exchangeRateMap;
		}
	}




}
