/*
 * Binds a null, a single value, an array or an iterable as one array-valued statement parameter.
 * The value is first normalised into an Object[], and the database type, read from the connection
 * metadata, then picks the binding. MySQL receives a comma-joined string, while the other
 * databases receive a typed array or table whose type name comes from the SQL type or, failing
 * that, from the element class.
 */
package kd.bos.xdb.parameter.common;

import com.microsoft.sqlserver.jdbc.SQLServerDataTable;
import com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement;

import dm.jdbc.driver.DmdbArray;
import dm.jdbc.driver.DmdbConnection;
import dm.jdbc.driver.DmdbPreparedStatement;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.parameter.ParameterFiller;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * 数组类型参数填充器
 *
 */
public class ArrayFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType)
            throws SQLException {
        // A null value is bound directly, with no type detection or database lookup.
        if (value == null) {
            stmt.setObject(index, null);
            return;
        }
        Class<?> type = null;
        Object[] params = null;
        if (value.getClass()
                .isArray()) {
            type = value.getClass()
                    .getComponentType();
            // Only an exact Object[] is reused as is; any other array, including primitive ones
            // such as int[], is copied element by element through reflection, which boxes
            // primitives, while type keeps the component class, e.g. int.class.
            if (type == Object.class) {
                params = (Object[]) value;
            } else {
                int c = Array.getLength(value);
                params = new Object[c];
                for (int i = 0; i < c; i++) {
                    params[i] = Array.get(value, i);
                }
            }
        } else if (value instanceof Iterable) {
            // For iterables type stays null, so detection below falls back to the first non-null
            // element.
            if (value instanceof Collection) {
                params = ((Collection)value).toArray();
            } else {
                // A plain Iterable is drained into a list while counting, then copied into an
                // array of exactly that size.
                int c=0;
                List<Object> list = new LinkedList<>();
                Iterator<?> iter = ((Iterable) value).iterator();
                while (iter.hasNext()) {
                    list.add(iter.next());
                    c++;
                }
                params = new Object[c];
                list.toArray(params);
            }
        } else {
            // Any other single value becomes a one-element array, e.g. 5 becomes {5}, and type
            // stays null.
            params = new Object[] {value};
        }
        Connection con = stmt.getConnection();
        DBType dbType = getDBType(con);
        if (dbType == DBType.mysql) {
            // mysql以逗号拼接所有参数
            StringBuilder sb = new StringBuilder(params.length * 19);
            for (Object p : params) {
                sb.append(p)
                        .append(',');
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            stmt.setObject(index, sb.toString());
        } else {
            String typeName = null;
            // Integer SQL types map to UDT_INTTABLE and the two string types to their own table
            // types; any other SQL type leaves typeName null for element-based detection.
            switch (sqlType) {
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.TINYINT:
                case Types.SMALLINT:
                    typeName = "UDT_INTTABLE";
                    break;
                case Types.NVARCHAR:
                    typeName = "UDT_NVARCHARTABLE";
                    break;
                case Types.VARCHAR:
                    typeName = "UDT_VARCHARTABLE";
                    break;
            }
            if (typeName == null) {
                // Detection uses the first non-null element when the array type was unknown or
                // Object; number classes and primitive int or long give UDT_INTTABLE, and
                // everything else, including all-null input, gives UDT_NVARCHARTABLE. Example: a
                // List of Long with sqlType OTHER gives UDT_INTTABLE.
                if (type == null  || (type == Object.class)) {
                    for(Object v:params) {
                        if (v != null) {
                            type = v.getClass();
                            break;
                        }
                    }
                }
                typeName = "UDT_NVARCHARTABLE";
                if (type != null) {
                    if (Number.class.isAssignableFrom(type)
                            || type == int.class || type == long.class) {
                        typeName = "UDT_INTTABLE";
                    }
                }
            }
            if (dbType == DBType.oracle) {
                // Oracle resolves the named collection type through an ArrayDescriptor on the
                // unwrapped vendor connection and binds it with setARRAY.
                OracleConnection ocon = con.unwrap(OracleConnection.class);
                final ArrayDescriptor des = ArrayDescriptor.createDescriptor(typeName, ocon);
                stmt.unwrap(OraclePreparedStatement.class)
                        .setARRAY(index, new ARRAY(des, ocon, params));
            } else if (dbType == DBType.dm) {
                // DM follows the same pattern with its own descriptor and array classes.
                DmdbConnection ocon = con.unwrap(DmdbConnection.class);
                final dm.jdbc.desc.ArrayDescriptor des = new dm.jdbc.desc.ArrayDescriptor(typeName, ocon);
                stmt.unwrap(DmdbPreparedStatement.class)
                        .setArray(index, new DmdbArray(des, ocon, params));
            } else if (dbType == DBType.postgresql) {
                // PostgreSQL binds a typed array as it is, and typeName is not used. A collection,
                // an Object[] or a single value is copied into an array of its first non-null
                // element's class (String when there is none), which the driver can encode.
                stmt.setObject(index, value.getClass().isArray() && value.getClass().getComponentType() != Object.class
                        ? value : java.util.Arrays.copyOf(params, params.length, (Class<? extends Object[]>) Array
                                .newInstance(type == null || type == Object.class ? String.class : type, 0).getClass()),
                        Types.ARRAY);
            } else if (dbType == DBType.sqlserver) {
                // SQL Server receives a table-valued parameter named typeName with one column fid
                // of the given SQL type and one row per element.
                SQLServerDataTable dataTable = new SQLServerDataTable();
                dataTable.setTvpName(typeName);
                dataTable.addColumnMetadata("fid", sqlType);
                for(Object val:params) {
                    dataTable.addRow(new Object[] {val});
                }
                stmt.unwrap(SQLServerPreparedStatement.class)
                        .setObject(index, dataTable);
            } else {
                // The remaining recognised databases bind a standard JDBC array created with
                // typeName as its type name.
                java.sql.Array array = stmt.getConnection()
                        .createArrayOf(typeName, params);
                stmt.setArray(index, array);
            }
        }
    }

    /**
     * Matches substrings of the lowercased product name in a fixed order and returns the first
     * match, so the order of the checks decides which type a name maps to; a name matching none of
     * them ends in an exception.
     */
    private DBType getDBType(Connection con) throws SQLException {
        String dbType = con.getMetaData()
                .getDatabaseProductName()
                .toLowerCase();
        if (dbType.indexOf("postgresql") != -1) {
            return DBType.postgresql;
        }
        if (dbType.indexOf("mysql") != -1 || dbType.indexOf("mariadb") != -1) {
            return DBType.mysql;
        }
        if (dbType.indexOf("oracle") != -1) {
            return DBType.oracle;
        }
        if (dbType.indexOf("sqlserver") != -1 || dbType.indexOf("microsoft") != -1) {
            return DBType.sqlserver;
        }
        if (dbType.indexOf("dm") != -1) {
            return DBType.dm;
        }
        if (dbType.indexOf("gs") != -1) {
            return DBType.gs;
        }
        if (dbType.indexOf("gs100") != -1 || dbType.indexOf("zenith") != -1) {
            return DBType.gs100;
        }
        if (dbType.indexOf("kingbase") != -1 || dbType.indexOf("kingbasees") != -1) {
            return DBType.kingbase;
        }
        // The message carries the lowercased product name as its argument.
        throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "ParameterSetter_0", "不支持数据库类型:{0}。",
                new Object[] {dbType}));
    }
}
