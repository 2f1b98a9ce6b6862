package kd.bos.xdb.exception;

import kd.bos.exception.ErrorCode;

/**
 * A statement the sharding layer refuses by rule (writing to more than one database, dropping a
 * shard table or sharding column, too many shard tables in one query, ...). The message is the
 * caller's text, unchanged.
 */
public class LimitedSQLException extends XdbException {

    private static final long serialVersionUID = 1L;

    public LimitedSQLException(ErrorCode errorCode, String message) {
        super(message);
    }
}
