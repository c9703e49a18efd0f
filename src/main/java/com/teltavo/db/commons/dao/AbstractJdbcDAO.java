/*
 * Runs parameterised SQL for subclasses on the connection SqlMapClient gives the current thread,
 * and turns rows into objects through a caller's RowMapper or through a reflective bean mapper.
 * Every query method ends in queryForList, which prepares and binds through prepare and bind,
 * walks the result set, and on failure throws the converter's exception instead of the driver's.
 * update, batchUpdate and execute follow the same close-and-convert pattern. Values go to JDBC
 * through toJdbc and come back through convert, which both queryForColumn and the bean mapper use.
 */
package com.teltavo.db.commons.dao;

import com.teltavo.db.commons.mybatis.SqlMapClient;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

/**
 * The base of every DAO: runs parameterised SQL on the thread's connection (the transaction's one
 * inside a transaction), maps rows to beans by column name and lets SQLException out through the
 * client's converter, so that callers can catch UniqueException, ForeignKeyException and
 * DeadlockException.
 */
public abstract class AbstractJdbcDAO {
    /**
     * Setter tables per bean class, built once by findSetters and never evicted; the
     * ConcurrentHashMap lets DAOs on different threads share them.
     */
    private static final Map<Class<?>, Map<String, Method>> SETTERS = new ConcurrentHashMap<>();

    /**
     * Field injection: a DAO must come from the injector, since one built with new has no client
     * for getConnection.
     */
    @Inject
    private SqlMapClient sqlMapClient;

    /**
     * Maps the current row of a result set.
     */
    public interface RowMapper<T> {
        /**
         * Called once per row after rs.next() returned true; a mapper that advances the cursor
         * itself makes queryForList skip rows.
         */
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * A collection bound as an SQL array, for {@code column = ANY(?)}.
     */
    public static final class SqlArray {
        private final String elementType;
        private final Object[] values;

        private SqlArray(String elementType, Collection<?> values) {
            this.elementType = elementType;
            // Elements pass through toJdbc here, so a LocalDate in the collection is already a
            // java.sql.Date when createArrayOf sees it.
            this.values = values.stream().map(AbstractJdbcDAO::toJdbc).toArray();
        }
    }

    /**
     * Binds the values as an array of the named SQL element type (varchar, int4, int8, float8, date).
     */
    protected static SqlArray array(String elementType, Collection<?> values) {
        return new SqlArray(elementType, values);
    }

    protected Connection getConnection() throws SQLException {
        return sqlMapClient.getCurrentConnection();
    }

    protected <T> List<T> queryForList(String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        // Statement and result set both close on exit, even when the mapper throws; prepare has
        // already closed the statement if binding failed.
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<T> result = Lists.newArrayList();
            while (rs.next()) {
                result.add(mapper.map(rs));
            }
            return result;
        } catch (SQLException e) {
            throw sqlMapClient.getSqlExceptionConverter().convert(e);
        }
    }

    /**
     * The first row mapped, or null when there is none.
     */
    protected <T> T queryForObject(String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        List<T> list = queryForList(sql, mapper, params);
        // Further rows are still read and mapped, then dropped, so a query meant to match one row
        // gives no error when it matches several.
        return list.isEmpty() ? null : list.get(0);
    }

    protected <T> List<T> queryForBeans(String sql, Class<T> type, Object... params) throws SQLException {
        return queryForList(sql, beanMapper(type), params);
    }

    protected <T> T queryForBean(String sql, Class<T> type, Object... params) throws SQLException {
        return queryForObject(sql, beanMapper(type), params);
    }

    /**
     * The first column of each row, converted to the type.
     */
    protected <T> List<T> queryForColumn(String sql, Class<T> type, Object... params) throws SQLException {
        // Pass boxed classes (Integer.class, not int.class): Class.cast on a primitive class
        // rejects every non-null value. NULL cells become null elements.
        return queryForList(sql, rs -> type.cast(convert(rs.getObject(1), type)), params);
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    protected <T> T queryForValue(String sql, Class<T> type, Object... params) throws SQLException {
        // Null means either no row at all or a first row whose first column is NULL.
        List<T> list = queryForColumn(sql, type, params);
        return list.isEmpty() ? null : list.get(0);
    }

    protected int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params)) {
            // Returns the count of rows the statement changed.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw sqlMapClient.getSqlExceptionConverter().convert(e);
        }
    }

    protected int[] batchUpdate(String sql, List<Object[]> rows) throws SQLException {
        // An empty list returns at once without asking for a connection.
        if (rows.isEmpty()) {
            return new int[0];
        }
        // Each row array must hold one value per placeholder, in order; the result has one entry
        // per row.
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw sqlMapClient.getSqlExceptionConverter().convert(e);
        }
    }

    /**
     * Runs a statement that takes no values, such as CREATE TABLE.
     */
    protected void execute(String sql) throws SQLException {
        // A plain Statement, so the SQL text must already hold every value.
        try (Statement statement = getConnection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw sqlMapClient.getSqlExceptionConverter().convert(e);
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        // On success the caller owns the statement and closes it through its try-with-resources;
        // on a binding failure it is closed here before rethrowing.
        PreparedStatement ps = getConnection().prepareStatement(sql);
        try {
            bind(ps, params);
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    private void bind(PreparedStatement ps, Object[] params) throws SQLException {
        // JDBC parameters count from 1, so params[0] binds to the first placeholder.
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof SqlArray) {
                SqlArray array = (SqlArray) value;
                // The element type name, such as "int8", is passed to the driver as given.
                ps.setArray(i + 1, ps.getConnection().createArrayOf(array.elementType, array.values));
            } else {
                ps.setObject(i + 1, toJdbc(value));
            }
        }
    }

    /**
     * Converts a value to what setObject takes. The sql.Date and Timestamp checks are needed
     * because both extend java.util.Date: without them they would be rebuilt as Timestamps,
     * whereas now a plain java.util.Date becomes a Timestamp with its time of day. A LocalDate
     * becomes a java.sql.Date at the start of that day in the JVM's default time zone, and an enum
     * goes by name(), so ResultType.FULL binds the string "FULL". Anything else passes unchanged,
     * null included.
     */
    private static Object toJdbc(Object value) {
        if (value instanceof LocalDate) {
            return new java.sql.Date(((LocalDate) value).toDateTimeAtStartOfDay().getMillis());
        } else if (value instanceof DateTime) {
            return new Timestamp(((DateTime) value).getMillis());
        } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /**
     * Maps each column to the bean's setter of the same name, ignoring case and underscores
     * (asset_id to setAssetId); columns with no setter are skipped.
     */
    protected static <T> RowMapper<T> beanMapper(Class<T> type) {
        // The setter table is looked up once here and captured by the returned mapper, not looked
        // up per row.
        Map<String, Method> setters = SETTERS.computeIfAbsent(type, AbstractJdbcDAO::findSetters);
        return rs -> {
            try {
                // Needs a no-argument constructor the mapper can reach; a missing or inaccessible
                // one ends as the SQLException below.
                T bean = type.getDeclaredConstructor().newInstance();
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Column labels, so aliases count: "SELECT asset_id AS id" fills setId.
                    Method setter = setters.get(normalize(meta.getColumnLabel(i)));
                    if (setter != null) {
                        Class<?> target = setter.getParameterTypes()[0];
                        Object value = convert(rs.getObject(i), target);
                        // A NULL column for a primitive setter is skipped, leaving the field at
                        // its default (0 or false), since invoking with null would fail.
                        if (value != null || !target.isPrimitive()) {
                            setter.invoke(bean, value);
                        }
                    }
                }
                return bean;
            } catch (ReflectiveOperationException e) {
                // Also catches exceptions thrown by the setter itself, which arrive as
                // InvocationTargetException.
                throw new SQLException("Unable to map a row to " + type.getName(), e);
            }
        };
    }

    private static Map<String, Method> findSetters(Class<?> type) {
        Map<String, Method> setters = Maps.newHashMap();
        // getMethods gives public methods, inherited ones included; putIfAbsent keeps the first
        // overload met and that order is unspecified, so with setValue(int) and setValue(String)
        // either one may win.
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterCount() == 1) {
                setters.putIfAbsent(normalize(method.getName().substring(3)), method);
            }
        }
        return setters;
    }

    private static String normalize(String name) {
        // Locale.ROOT keeps the result independent of the default locale; "Asset_ID" and "assetId"
        // both give "assetid".
        return name.replace("_", "").toLowerCase(Locale.ROOT);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static Object convert(Object value, Class<?> target) throws SQLException {
        // Null stays null, also for primitive targets, which the bean mapper then skips.
        if (value == null || target.isInstance(value)) {
            return value;
        }
        if (target == LocalDate.class) {
            if (value instanceof java.sql.Date) {
                return LocalDate.fromDateFields((java.sql.Date) value);
            }
            // Values other than java.sql.Date are taken as java.util.Date, so a Timestamp gives
            // its day in the default time zone.
            return new LocalDate(((java.util.Date) value).getTime());
        } else if (target == DateTime.class) {
            return new DateTime(((java.util.Date) value).getTime());
        } else if (target == java.util.Date.class) {
            return new java.util.Date(((java.util.Date) value).getTime());
        } else if (target == Integer.class || target == int.class) {
            // Narrowed through Number: a BigDecimal 12.7 gives 12, and a long beyond int range
            // wraps.
            return ((Number) value).intValue();
        } else if (target == Long.class || target == long.class) {
            return ((Number) value).longValue();
        } else if (target == Double.class || target == double.class) {
            return ((Number) value).doubleValue();
        } else if (target == Float.class || target == float.class) {
            return ((Number) value).floatValue();
        } else if (target == Short.class || target == short.class) {
            return ((Number) value).shortValue();
        } else if (target == BigDecimal.class) {
            // Goes through toString, so a Double 0.1 gives BigDecimal 0.1 rather than its binary
            // expansion.
            return new BigDecimal(value.toString());
        } else if (target == Boolean.class || target == boolean.class) {
            // A number is true when non-zero (2 gives true); text is true only for "true" in any
            // case, so the string "1" gives false.
            return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString());
        } else if (target == String.class) {
            return value.toString();
        } else if (target.isEnum()) {
            // The text must match a constant name exactly, the same form toJdbc binds through
            // name().
            return Enum.valueOf((Class<Enum>) target, value.toString());
        }
        // Reached for any other target, such as a setter taking a List.
        throw new SQLException("Cannot convert " + value.getClass().getName() + " to " + target.getName());
    }
}
