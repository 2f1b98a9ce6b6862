package kd.bos.xdb.ext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A parameter value that binds itself to the statement.
 */
public interface SelfSetParameter {
    void setValue(PreparedStatement stmt, int index) throws SQLException;
}
