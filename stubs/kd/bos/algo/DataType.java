/* Stand-in for the platform's kd.bos.algo.DataType (not served by any registry): only the members this project calls. */
package kd.bos.algo;

import java.sql.Types;

/**
 * Column type of a row held in memory.
 */
public enum DataType {
    BooleanType(Types.BOOLEAN), IntegerType(Types.INTEGER), LongType(Types.BIGINT), DoubleType(Types.DOUBLE),
    BigDecimalType(Types.DECIMAL), StringType(Types.VARCHAR), DateType(Types.DATE), TimeType(Types.TIME),
    TimestampType(Types.TIMESTAMP), BinaryType(Types.VARBINARY), AnyType(Types.OTHER);

    private final int sqlType;

    DataType(int sqlType) {
        this.sqlType = sqlType;
    }

    /**
     * The java.sql.Types code this type stands for.
     */
    public int getSqlType() {
        return sqlType;
    }

    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return BooleanType;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return IntegerType;
            case Types.BIGINT:
                return LongType;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return DoubleType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimalType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return StringType;
            case Types.DATE:
                return DateType;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return TimeType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return BinaryType;
            default:
                return AnyType;
        }
    }
}
