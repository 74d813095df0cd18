/*
 * Keeps, for each body system, the assignment of custom dimensions to slots 1 to 3 in table
 * t_fpm_dim_seq. Its static maps link each slot to the custom-member property name used on
 * reports, adjustment reports and supplement bill entries. All reads go through
 * loadCustomDimSeqMapWithoutHistoryData. When a system has no rows, loadCustomDimSeqMap calls
 * initHistoryData, which works under a class-wide lock in a new transaction, infers slots from
 * existing report data through calHistoryData and inserts them. addCustomDimSeq picks a slot with
 * calSeq and inserts a row, and delCustomDimSeq deletes by dimension id.
 */
package kd.tmc.fpm.business.service.dimension.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;

import org.apache.commons.collections4.CollectionUtils;

public class CustomDimSeqServiceImpl implements ICustomDimSeqService {

    /**
     * The lock is static, so it is shared by all instances, but it only orders threads within one
     * JVM.
     */
    private static final Object lock = new Object();

    private static final String ROUTE_KEY = "fpm";
    private static final String ID = "fid";
    private static final String SEQ = "fseq";
    private static final String BODY_SYSTEM = "fbodysystem";
    /**
     * getQuerySql fills %s with the ids joined by commas, e.g. ids 10 and 20 give "where
     * fbodysystem in (10,20)".
     */
    private static final String QUERY_SQL_BY_SYSTEM = "select fid, fseq from t_fpm_dim_seq where fbodysystem in (%s);";
    private static final String QUERY_SQL_BY_ID = "select fid, fseq from t_fpm_dim_seq where fid in (%s);";
    private static final String INSERT_SQL = "insert into t_fpm_dim_seq(fid, fbodysystem, fseq) values(?, ?, ?);";
    /**
     * The delete matches on fid alone, so the dimension's row goes whichever system it belongs to.
     */
    private static final String DELETE_SQL = "delete t_fpm_dim_seq where fid = ?";
    /**
     * This sets the size of calSeq's slot array, and the three-entry property maps below match it.
     */
    private static final int CUSTOM_DIM_MAX_SEQ = 3;

    /**
     * 自定义维度的Java属性（seq）与报表自定义成员的Java属性的映射关系
     */
    public static final Map<Integer, String> seq2ReportCustomPropertyMap = new HashMap<>(4, 1);

    /**
     * 自定义维度的Java属性（seq）与调整报表（调报单）自定义成员的Java属性的映射关系
     */
    public static final Map<Integer, String> seq2AdjustReportCustomPropertyMap = new HashMap<>(4, 1);

    static {
        //初始化映射关系
        seq2ReportCustomPropertyMap.put(1, "extmem1");
        seq2ReportCustomPropertyMap.put(2, "extmem2");
        seq2ReportCustomPropertyMap.put(3, "extmem3");

        seq2AdjustReportCustomPropertyMap.put(1, "main_extmem1");
        seq2AdjustReportCustomPropertyMap.put(2, "main_extmem2");
        seq2AdjustReportCustomPropertyMap.put(3, "main_extmem3");
    }

    /**
     * 调整报表（调报单）自定义成员的Java属性（main_extmem1）与维度序号Java属性1的映射关系
     */
    public static final Map<String, Integer> adjustReportCustomProperty2SeqMap = new HashMap<>(4, 1);

    static {
        // This is the inverse of seq2AdjustReportCustomPropertyMap, e.g. "main_extmem2" maps to
        // slot 2.
        adjustReportCustomProperty2SeqMap.put("main_extmem1",1);
        adjustReportCustomProperty2SeqMap.put("main_extmem2",2);
        adjustReportCustomProperty2SeqMap.put("main_extmem3",3);
    }

    /**
     * 补充单分录自定义成员的Java属性（custom1）与维度序号Java属性（1）的映射关系
     */
    public static final Map<Integer, String> SUPPLEMENT_BILL_CUSTOM_PROP_MAP = new HashMap<>(4,1);

    static {
        SUPPLEMENT_BILL_CUSTOM_PROP_MAP.put(1, "custom1");
        SUPPLEMENT_BILL_CUSTOM_PROP_MAP.put(2, "custom2");
        SUPPLEMENT_BILL_CUSTOM_PROP_MAP.put(3, "custom3");
    }

    /**
     * An empty result starts the backfill from report data and then reads again. If the backfill
     * finds nothing to insert, the second read is empty as well, and later calls try the backfill
     * again.
     */
    @Override
    public Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        Map<Long, Integer> customDimSeqMap = loadCustomDimSeqMapWithoutHistoryData(systemId);
        if (customDimSeqMap.isEmpty()) {
            this.initHistoryData(systemId);
            return this.loadCustomDimSeqMapWithoutHistoryData(systemId);
        }
        return customDimSeqMap;
    }

    /**
     * Inverts the stored map to slot -> dimension id, with no backfill, so a system that has not
     * been set up yet gives an empty map. If two dimensions held the same slot, the one visited
     * later would win.
     */
    @Override
    public Map<Integer, Long> loadSeqCustomDimMap(Long systemId) {
        Map<Long, Integer> customDimSeqMap = loadCustomDimSeqMapWithoutHistoryData(systemId);
        Map<Integer, Long> seqCustomDimMap = new HashMap<>(4, 1);
        customDimSeqMap.forEach((k, v) -> {
            Long l = seqCustomDimMap.put(v, k);
        });
        return seqCustomDimMap;
    }

    /**
     * Returns 0 with no write when either id is null. Otherwise calSeq returns the dimension's
     * existing slot, or the lowest free one (e.g. with slots {1,3} taken the result is 2), and a
     * row is inserted with that slot. It throws KDBizException when all three slots are taken.
     */
    @Override
    public int addCustomDimSeq(Long dimensionId, Long systemId) {
        if (Objects.isNull(dimensionId) || Objects.isNull(systemId)) {
            return 0;
        }
        Map<Long, Integer> customDimSeqMap = this.loadCustomDimSeqMap(systemId);
        int currSeq = calSeq(dimensionId, customDimSeqMap, CUSTOM_DIM_MAX_SEQ);
        List<Object[]> paramList = new ArrayList<>(1);
        Object[] param = new Object[]{dimensionId, systemId, currSeq};
        paramList.add(param);
        DB.executeBatch(DBRouteConst.TMC, INSERT_SQL, paramList);
        return currSeq;
    }

    /**
     * Returns false only for a null id; otherwise it returns true whether or not a row matched.
     */
    @Override
    public boolean delCustomDimSeq(Long dimensionId) {
        if (Objects.isNull(dimensionId)) {
            return false;
        }
        List<Object[]> paramList = new ArrayList<>(1);
        Object[] param = new Object[]{dimensionId};
        paramList.add(param);
        DB.executeBatch(DBRouteConst.TMC, DELETE_SQL, paramList);
        return true;
    }

    /**
     * Works in its own transaction inside the static lock. Any exception marks the transaction for
     * rollback before it is rethrown. The outer finally closes the handle, and when an error is
     * already in flight a close failure is added to it as suppressed instead of replacing it.
     */
    private void initHistoryData(Long systemId) {
        synchronized (lock) {
            TXHandle tx = TX.requiresNew();
            Throwable primaryError = null;
            try {
                try {
                    // 加锁后再次检查，已有数据则无需初始化
                    Map<Long, Integer> customDim2SeqMap = this.loadCustomDimSeqMapWithoutHistoryData(systemId);
                    if (!customDim2SeqMap.isEmpty()) {
                        // Returning here closes the transaction without a rollback mark; nothing
                        // has been written.
                        return;
                    }
                    customDim2SeqMap = this.calHistoryData(systemId);
                    if (customDim2SeqMap.isEmpty()) {
                        return;
                    }
                    List<Object[]> paramList = new ArrayList<>(1);
                    customDim2SeqMap.forEach((dimId, seq) -> {
                        Object[] param = new Object[]{dimId, systemId, seq};
                        paramList.add(param);
                    });
                    // All inferred rows go in one batch inside the transaction, so they commit or
                    // roll back together.
                    DB.executeBatch(DBRouteConst.TMC, INSERT_SQL, paramList);
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            } catch (Throwable ex) {
                primaryError = ex;
                throw ex;
            } finally {
                if (tx != null) {
                    if (primaryError != null) {
                        try {
                            tx.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        tx.close();
                    }
                }
            }
        }
    }

    /**
     * Reads one system's rows into a map of dimension id -> slot, with no backfill. The DataSet is
     * closed in finally, and a failure while closing is added as suppressed to a reading error
     * instead of hiding it.
     */
    @Override
    public Map<Long, Integer> loadCustomDimSeqMapWithoutHistoryData(Long systemId) {
        List<Long> systemIdList = new ArrayList<>(1);
        systemIdList.add(systemId);
        DataSet dataSet = DB.queryDataSet(CustomDimSeqServiceImpl.class.getName(), DBRouteConst.TMC,
                getQuerySql(QUERY_SQL_BY_SYSTEM, new ArrayList<>(systemIdList)));
        Throwable primaryError = null;
        Map<Long, Integer> customDimSeqMap;
        try {
            customDimSeqMap = new HashMap<>(4, 1);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                customDimSeqMap.put(row.getLong(ID), row.getInteger(SEQ));
            }
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        return customDimSeqMap;
    }

    /**
     * Null or empty input gives an empty map. Copying the ids into a set removes duplicates before
     * the query.
     */
    @Override
    public Map<Long, Integer> loadCustomDimSeqMapByIds(Collection<Long> customDimIds) {
        if (CollectionUtils.isEmpty(customDimIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Set<Long> customDimIdSet = new HashSet<>(customDimIds);
        DataSet dataSet = DB.queryDataSet(CustomDimSeqServiceImpl.class.getName(), DBRouteConst.TMC,
                getQuerySql(QUERY_SQL_BY_ID, customDimIdSet));
        Throwable primaryError = null;
        Map<Long, Integer> allSyStemCustomDimSeqMap;
        try {
            allSyStemCustomDimSeqMap = Maps.newHashMapWithExpectedSize(customDimIdSet.size());
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                allSyStemCustomDimSeqMap.put(row.getLong(ID), row.getInteger(SEQ));
            }
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        // 与入参的自定义维度集合做对比，发现allSyStemCustomDimSeqMap有遗漏的entry，补充其他的体系查询
        if (allSyStemCustomDimSeqMap.size() != customDimIdSet.size()) {
            String systemIdProperty = "bodysystem.id";
            QFilter qFilter = new QFilter("id", "in", customDimIdSet);
            DynamicObject[] customDimDyArray = TmcDataServiceHelper.load("fpm_dimension",
                    "id," + systemIdProperty, qFilter.toArray());
            Set<Long> systemIdSet = Arrays.stream(customDimDyArray)
                    .map(dy -> dy.getLong(systemIdProperty))
                    .collect(Collectors.toSet());
            for (Long systemId : systemIdSet) {
                Map<Long, Integer> customDimSeqMap = this.loadCustomDimSeqMap(systemId);
                allSyStemCustomDimSeqMap.putAll(customDimSeqMap);
            }
        }
        return allSyStemCustomDimSeqMap;
    }

    /**
     * Infers slots from reports of the system. For each extmem field it takes one report in which
     * that field is set and treats the field number as the slot of the member's dimension. Custom
     * dimensions that are not found this way get the lowest free slot through calSeq.
     */
    private Map<Long, Integer> calHistoryData(Long systemId) {
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                .and("basedata", "=", DimensionType.CUSTOM.getNumber());
        DynamicObject[] customDimDyArr = TmcDataServiceHelper.load("fpm_dimension", "id",
                qFilter.toArray());
        if (EmptyUtil.isEmpty(customDimDyArr)) {
            return new HashMap<>(2);
        }
        List<Long> customDimIdList = Arrays.stream(customDimDyArr).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());

        List<String> properties = new ArrayList<>(5);
        properties.add("id");
        properties.add("maindimentry.id");
        properties.add("maindimentry.extmem1");
        properties.add("maindimentry.extmem2");
        properties.add("maindimentry.extmem3");
        String propertiesStr = String.join(",", properties);
        // The LinkedHashMap keeps the order in which members were found, i.e. by field 1 to 3, and
        // the forEach below relies on that order.
        Map<Long, Long> member2DimMap = new LinkedHashMap<>(4, 1);
        Map<Long, Integer> member2SeqMap = new HashMap<>(4, 1);

        // 从该体系的报表中按各自定义成员字段取一个已使用的成员，确定成员对应的序号
        List<String> customProperties = Arrays.asList("maindimentry.extmem1",
                "maindimentry.extmem2", "maindimentry.extmem3");
        Set<Long> keySet = member2DimMap.keySet();
        // keySet is a live view of member2DimMap. A member found in two fields counts once, and
        // member2SeqMap keeps the later field's number as its slot.
        for (int i = 0; keySet.size() < 3 && i < 3; i++) {
            // The "> 0" condition only keeps reports in which that field holds a member id.
            qFilter = new QFilter("bodysys", "=", systemId).and(customProperties.get(i), ">", 0L);
            DynamicObject customValDy = QueryServiceHelper.queryOne("fpm_report", propertiesStr,
                    qFilter.toArray());
            if (Objects.nonNull(customValDy)) {
                member2DimMap.put(customValDy.getLong(customProperties.get(i)), null);
                member2SeqMap.put(customValDy.getLong(customProperties.get(i)), i + 1);
            }
        }

        keySet = member2DimMap.keySet();
        if (keySet.size() > 0) {
            String dimIdProperty = "dimension.id";
            QFilter qFilter1 = new QFilter("id", "in", member2DimMap.keySet());
            // Only members found here get a dimension id; the others keep their null value.
            DynamicObject[] memberDyArr = TmcDataServiceHelper.load("fpm_member",
                    "id," + dimIdProperty,
                    qFilter1.toArray());
            Arrays.stream(memberDyArr).forEach(dy -> {
                Long memberId = dy.getLong("id");
                Long dimensionId = dy.getLong(dimIdProperty);
                member2DimMap.put(memberId, dimensionId);
            });
        }

        Map<Long, Integer> customDim2SeqMap = new HashMap<>(4, 1);
        // A member whose dimension was not found keeps a null dimId and is skipped.
        member2DimMap.forEach((memberId, dimId) -> {
            if (dimId == null) {
                return;
            }
            Integer seq = member2SeqMap.get(memberId);
            // If two members belong to the same dimension, the later one in field order wins, so
            // that dimension gets the higher slot.
            customDim2SeqMap.put(dimId, seq);
        });

        // Dimensions whose seq could not be inferred from report data get the lowest free seq. The
        // limit is CUSTOM_DIM_MAX_SEQ.
        customDimIdList.removeIf(customDim2SeqMap.keySet()::contains);
        if (CollectionUtils.isNotEmpty(customDimIdList)) {
            customDimIdList.stream().forEach(customDimId -> {
                // calSeq sees the map as it grows, so each leftover dimension takes a different
                // slot. E.g. if report data gave one dimension slot 2, the next two get 1 and 3,
                // and a fourth throws.
                int seq = calSeq(customDimId, customDim2SeqMap, CUSTOM_DIM_MAX_SEQ);
                customDim2SeqMap.put(customDimId, seq);
            });
        }
        return customDim2SeqMap;
    }

    private String getQuerySql(String sql, Collection<Long> paramIdList) {
        return String.format(sql, getInIdParameter(paramIdList));
    }

    /**
     * Each element is turned into text with String.valueOf and joined with commas and no spaces.
     */
    private <T> String getInIdParameter(Collection<T> ctrRecordList) {
        return ctrRecordList.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Returns the stored slot at once if dimensionId is already a key. Otherwise it marks each
     * used slot at index slot - 1 and returns the first unmarked index plus one. E.g. taken slots
     * {1,3} mark indices 0 and 2, so index 1 gives slot 2. When all maxSeq indices are marked it
     * throws KDBizException naming the dimension.
     */
    private static int calSeq(Long dimensionId, Map<Long, Integer> existDimSeqMap, int maxSeq) {
        int[] seqArr = new int[maxSeq];
        for (Map.Entry<Long, Integer> entry : existDimSeqMap.entrySet()) {
            //若为同一个dimId,则已分配好seq，直接返回
            if (entry.getKey().equals(dimensionId)) {
                return entry.getValue();
            }
            seqArr[entry.getValue() - 1] = 1;
        }
        //找到第一个未使用过的seq
        OptionalInt currSeqOpt = IntStream.range(0, maxSeq).filter(i -> seqArr[i] < 1).findFirst();
        if (!currSeqOpt.isPresent()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("新增加的自定义维度【%1$s】，超过最大允许数量。", "CustomDimSeqDataHelper_0",
                            "tmc-fpm-business", new Object[0]), dimensionId));
        }
        return currSeqOpt.getAsInt() + 1;
    }
}
