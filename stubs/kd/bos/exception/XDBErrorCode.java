/* Stand-in for the platform's kd.bos.exception.XDBErrorCode (not served by any registry): only the members this project calls. */
package kd.bos.exception;

public final class XDBErrorCode {

    private XDBErrorCode() {
    }

    public static final ErrorCode xdbShardingCommon = new ErrorCode("xdb.shardingCommon", "{0}");

    public static final ErrorCode xdbMultiDBWrited = new ErrorCode("xdb.multiDBWrited", "{0}");

    public static final ErrorCode xdbDeleteShardingTable = new ErrorCode("xdb.deleteShardingTable", "{0}");

    public static final ErrorCode xdbDeleteShardingColumn = new ErrorCode("xdb.deleteShardingColumn", "{0}");

    public static final ErrorCode exceedShardingTableQueryLimit = new ErrorCode("xdb.exceedShardingTableQueryLimit", "{0}");
}
