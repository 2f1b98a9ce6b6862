package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds one value of one kind to a statement placeholder. ParameterFillerFactory picks the filler
 * for each value's class.
 */
public abstract class ParameterFiller {

    /**
     * @param index   the JDBC placeholder index, 1-based
     * @param sqlType Types.OTHER when the caller gave no SQL type
     */
    public abstract void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException;
}
