package kd.tmc.fpm.olap.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;
import kd.tmc.fpm.olap.model.ShrekReportData;

/**
 * Reads the values of a cube (table t_fpm_shrekdata: the cube, the dimensions and members of a
 * value, comma separated in the same order, its metric and amount).
 */
public final class ShrekQueryServiceHelper {

    private static final String QUERY_SQL = "select fdimensions, fmembers, fmetriccode, fmetricvalue "
            + "from t_fpm_shrekdata where fcubenumber = ?";

    private ShrekQueryServiceHelper() {
    }

    /**
     * @param cubeName         the cube
     * @param filters          per dimension, the members a value must have (a value without the
     *                         dimension does not match)
     * @param dynamicCalculate whether the values with the same members and metric are added up
     *                         into one
     * @return the matching values
     */
    public static List<ShrekReportData> queryDataSet(String cubeName, List<ShrekDimension> filters, boolean dynamicCalculate) {
        Map<String, Set<String>> filterMap = new HashMap<>(filters.size());
        for (ShrekDimension filter : filters) {
            // Each filter's members become a set; a second filter on the same dimension replaces
            // the first rather than narrowing it.
            filterMap.put(filter.getNumber(), filter.getDimMembers().stream().map(ShrekMember::getNumber).collect(Collectors.toSet()));
        }
        // Every row of the cube is read, and filtering happens here in memory, not in SQL.
        List<ShrekReportData> dataList = DB.query(DBRouteConst.TMC, QUERY_SQL, new Object[]{cubeName}, resultSet -> {
            List<ShrekReportData> rows = new ArrayList<>();
            while (resultSet.next()) {
                ShrekReportData data = new ShrekReportData();
                // split drops trailing empty strings, so "a,b," gives [a, b], which can leave
                // dimensions and members of different lengths; a null column throws.
                data.setDimensions(Arrays.asList(resultSet.getString(1).split(",")));
                data.setMembers(Arrays.asList(resultSet.getString(2).split(",")));
                data.setMetricCode(resultSet.getString(3));
                data.setMetricValue(resultSet.getBigDecimal(4));
                if (matches(data, filterMap)) {
                    rows.add(data);
                }
            }
            return rows;
        });
        return dynamicCalculate ? sum(dataList) : dataList;
    }

    private static boolean matches(ShrekReportData data, Map<String, Set<String>> filterMap) {
        for (Map.Entry<String, Set<String>> filter : filterMap.entrySet()) {
            int index = data.getDimensions().indexOf(filter.getKey());
            // A value lacking a filtered dimension never matches; with no filters, every row
            // matches.
            if (index < 0 || !filter.getValue().contains(data.getMembers().get(index))) {
                return false;
            }
        }
        return true;
    }

    private static List<ShrekReportData> sum(List<ShrekReportData> dataList) {
        // Linked so the sums keep the order in which their first rows were read.
        Map<String, ShrekReportData> sumMap = new LinkedHashMap<>(dataList.size());
        for (ShrekReportData data : dataList) {
            // The key uses the printed form of the lists, so only rows with the same dimensions
            // and members in the same order, and the same metric, add up.
            String key = data.getDimensions() + "|" + data.getMembers() + "|" + data.getMetricCode();
            ShrekReportData sum = sumMap.get(key);
            if (sum == null) {
                // The first row is kept and later amounts are added into it, so that row object
                // itself is changed.
                sumMap.put(key, data);
            } else {
                // A null counts as zero once a second row joins: null then 7 gives 7, while a lone
                // null stays null.
                BigDecimal value = data.getMetricValue() == null ? BigDecimal.ZERO : data.getMetricValue();
                sum.setMetricValue(sum.getMetricValue() == null ? value : sum.getMetricValue().add(value));
            }
        }
        return new ArrayList<>(sumMap.values());
    }
}
