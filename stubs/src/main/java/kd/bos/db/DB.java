// Stand-in for the host platform: ids and raw SQL, run on an in-memory H2 database.
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.Transaction;

/**
 * Gives ids from one increasing sequence and runs SQL on one in-memory H2 database (SQL Server
 * mode), made from schema.sql on the classpath on first use. Inside a transaction the SQL runs on
 * that transaction's connection, otherwise on its own auto-committed connection.
 */
public class DB {

    /**
     * Every DBRoute and algo key passed to this class is ignored, and all SQL runs on this one H2
     * database in SQL Server mode, which DB_CLOSE_DELAY=-1 keeps alive between connections; the
     * host instead sends each route key to the database configured for it.
     */
    public static final String URL = "jdbc:h2:mem:fpm;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000L);
    private static boolean schemaLoaded;

    public static long genLongId(String tableOrEntity) {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(String tableOrEntity, int count) {
        return genGlobalLongIds(count);
    }

    public static long genGlobalLongId() {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = SEQUENCE.incrementAndGet();
        }
        return ids;
    }

    /**
     * @return a new connection to the database, the schema made on the first one
     */
    public static synchronized Connection openConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!schemaLoaded) {
            schemaLoaded = true;
            runSchema(connection);
        }
        return connection;
    }

    /**
     * Drops every table; the schema is made again on the next connection, as a new start of the
     * host does.
     */
    public static synchronized void reset() {
        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        schemaLoaded = false;
    }

    private static void runSchema(Connection connection) throws SQLException {
        InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql");
        if (in == null) {
            return;
        }
        String text = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                .filter(line -> !line.trim().startsWith("--"))
                .collect(Collectors.joining("\n"));
        try (Statement statement = connection.createStatement()) {
            for (String sql : text.split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static <T> T run(Work<T> work) {
        Transaction tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection());
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            } else if (value instanceof DynamicObject) {
                // a reference is written as the id it refers to
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Boolean) {
                // a check box is kept as "1" or "0", as the host's tables keep it
                value = (Boolean) value ? "1" : "0";
            }
            statement.setObject(i + 1, value);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * @return the rows of the query; columns are named by their lower-case labels
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<String> fields = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                fields.add(meta.getColumnLabel(i).toLowerCase());
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= fields.size(); i++) {
                    row.put(fields.get(i - 1), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(fields, rows);
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.execute();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                return statement.executeUpdate();
            }
        });
    }

    /**
     * Runs the statement once per parameter row.
     *
     * @return the count of rows each run changed
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                int[] counts = new int[paramsList.size()];
                for (int i = 0; i < counts.length; i++) {
                    bind(statement, paramsList.get(i));
                    counts[i] = statement.executeUpdate();
                }
                return counts;
            }
        });
    }
}
