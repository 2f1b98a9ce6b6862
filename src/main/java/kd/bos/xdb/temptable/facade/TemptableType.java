/*
 * Kinds of temp-table data; only BIG_STRING reports a maximum length.
 */
package kd.bos.xdb.temptable.facade;

public enum TemptableType {

	PK_LONG,
	PK_STRING,
	BIG_STRING;
	
}
