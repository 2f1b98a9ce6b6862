/*
 * Runs a prepared statement and chooses, by the connection holder's database type, whether to
 * return the raw ResultSet or one of two wrappers.
 */
package kd.bos.xdb.merge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.mergeengine.QueryConnHolder;

public class ResultSetFactory {

	public static ResultSet get(PreparedStatement ps, QueryConnHolder connHolder) throws SQLException {
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();

		ResultSet resultSet = ps.executeQuery();

		boolean oracleSeries = dbType == DBType.oracle || dbType == DBType.dm || dbType == DBType.yasdb
				|| dbType == DBType.oceanbase_oracle || dbType == DBType.hana;

		// The order of the checks matters: with a non-null connHolder, MySQL and PostgreSQL get
		// WrapNextCloseAll. Only without connHolder do they get WrapNextCloseResultSet. The
		// Oracle-like types never get a wrapper.
		if (connHolder != null && !oracleSeries) {
			return new WrapNextCloseAll(resultSet, ps, connHolder);
		} else if (dbType == DBType.mysql || dbType == DBType.postgresql) {
			return new WrapNextCloseResultSet(resultSet, ps);
		} else {
			return resultSet;
		}
	}

}
