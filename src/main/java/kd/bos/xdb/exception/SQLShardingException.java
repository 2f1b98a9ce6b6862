package kd.bos.xdb.exception;

/**
 * A statement could not be routed to its shard tables.
 */
public class SQLShardingException extends XdbException {

    private static final long serialVersionUID = 1L;

    public SQLShardingException(String message) {
        super(message);
    }
}
