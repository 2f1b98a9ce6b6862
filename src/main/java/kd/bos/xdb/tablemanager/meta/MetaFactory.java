/*
 * Picks the metadata implementation for the database type of the current connection holder,
 * mapping several related types onto one shared singleton. A type without a mapping raises an
 * UnsupportedOperationException whose localised message names the type.
 */
package kd.bos.xdb.tablemanager.meta;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;

public class MetaFactory {

	public static Imeta getMeta() {
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		Imeta imeta = null;
		// The type is read on every call, so the result follows whichever connection holder is
		// current.
		switch (dbType) {
		case oracle:
		case oceanbase_oracle:
		case hana:
			imeta = OracleMetaImpl.instance;
			break;
		case sqlserver:
			imeta = MsSqlMetaImpl.instance;
			break;
		case mysql:
		case derby:
		case tdsql:
		case tidb:
			imeta = MysqlMetaImpl.instance;
			break;
		case postgresql:
		case gs:
		case gs100:
		case gaussdb:
		case gauss200:
		case gbase:
		case kingbase:
		case vastbase:
			imeta = PgMetaImpl.instance;
			break;
		case yasdb:
			imeta = YasdbMetaImpl.instance;
			break;
		case dm:
			imeta = DMMetaImpl.instance;
			break;
		default:
			throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AbstractTableManager_0", "尚未实现复制表结构和索引: dbType={0}", dbType));
		}

		return imeta;
	}
}
