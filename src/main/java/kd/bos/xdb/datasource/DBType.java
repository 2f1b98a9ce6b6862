/*
 * Names the supported database kinds, each paired with an id string.
 */
package kd.bos.xdb.datasource;

import com.alibaba.druid.util.JdbcConstants;

public enum DBType {
	/**
	 * postgresql and gs both take Druid's PostgreSQL name as their id. dm, oracle, mysql, derby
	 * and sqlserver also take Druid names; the rest use literal strings.
	 */
	postgresql(JdbcConstants.POSTGRESQL.name()), gs(JdbcConstants.POSTGRESQL.name()), gs100("gs100"), gaussdb(
			"gaussdb"), gauss200("gauss200"), gbase("gbase"), kingbase(
					"kingbase"), vastbase("vastbase"), dm(JdbcConstants.DM.name()), oracle(
							JdbcConstants.ORACLE.name()), yasdb("yasdb"), oceanbase_oracle("oceanbase_oracle"), hana(
									"hana"), mysql(JdbcConstants.MYSQL.name()), derby(
											JdbcConstants.DERBY.name()), tdsql("tdsql"), tidb("tidb"), sqlserver(
													JdbcConstants.SQL_SERVER.name()), greenplum(
															"greenplum"), clickhouse("clickhouse");

	private String id;

	DBType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
