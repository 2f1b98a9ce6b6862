/*
 * Contract for reading and altering a table's columns, primary key and indexes, and for renaming
 * tables, implemented once per database type. Most operations come in pairs: one takes an explicit
 * dbRoute, and the other omits it. In MetaAbs, the route-less form resolves the route from
 * ExtContext before delegating.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.List;

public interface Imeta {

	List<Column> queryColumns(String table);

	List<Column> queryColumns(String dbRoute, String table);

	void dropColumn(String table, String column);

	void dropColumn(String dbRoute, String table, String column);

	void addColumn(String table, Column column);

	void addColumn(String dbRoute, String table, Column column);

	String createTableSql(String table, List<Column> columns);

	String alterCommentSql(String table, Column column);

	PkInfo queryPkInfo(String table);

	PkInfo queryPkInfo(String dbRoute, String table);

	List<IndexInfo> queryIndexInfos(String likeTable);

	List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable);

	String createPkIndexSql(String table, PkInfo pkInfo);

	List<CreateIndexSqlInfo> createIndexSql(String table, String likeTable, PkInfo pkInfo);

	/**
	 * As DMMetaImpl implements it, this reads the indexes of likeTable and returns statements that
	 * recreate them on table, leaving out the primary-key index that pkInfo describes.
	 */
	List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String table, String likeTable, PkInfo pkInfo);

	CreateIndexSqlInfo createIndexSql(String table, IndexInfo index);

	void dropIndex(String table, String index);

	void dropIndex(String dbRoute, String table, String index);

	void dropPkIndex(String table, String index);

	void dropPkIndex(String dbRoute, String table, String index);

	void addIndex(String table, IndexInfo index);

	void addIndex(String dbRoute, String table, IndexInfo index);

	void renameTable(String fromTable,String toTable);

	void renameTable(String dbRoute,String fromTable,String toTable);
}
