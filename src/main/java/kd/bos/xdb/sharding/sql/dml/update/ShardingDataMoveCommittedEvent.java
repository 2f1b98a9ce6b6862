package kd.bos.xdb.sharding.sql.dml.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.eventbus.Event;
import kd.bos.xdb.eventbus.RequestContextInfo;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Tells every node that moved rows of a main table were committed, so each node points its
 * sharding caches at the new sharding tables.
 */
public class ShardingDataMoveCommittedEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final String mainTable;
    private final List<ShardingDataMoveMeta> shardingDataMoveMetaList;
    private RequestContextInfo requestContextInfo;

    public ShardingDataMoveCommittedEvent(String mainTable, List<ShardingDataMoveMeta> dmList) {
        this.mainTable = mainTable;
        // The mover clears its list once the transaction ends, so the event keeps its own copy.
        this.shardingDataMoveMetaList = new ArrayList<>(dmList);
        this.requestContextInfo = RequestContextInfo.get();
    }

    public String getMainTable() {
        return mainTable;
    }

    public List<ShardingDataMoveMeta> getShardingDataMoveMetaList() {
        return shardingDataMoveMetaList;
    }

    public RequestContextInfo getRequestContextInfo() {
        return requestContextInfo;
    }

    public void setRequestContextInfo(RequestContextInfo requestContextInfo) {
        this.requestContextInfo = requestContextInfo;
    }

    /**
     * Runs on each node that consumes the event: the moved rows are recorded in the strategy's
     * caches under the sender's request context.
     */
    @Override
    public void onReceived() {
        RequestContextInfo rc = requestContextInfo != null ? requestContextInfo : RequestContextInfo.get();
        try (AutoCloseable ac = rc.setupThreadRequestContext()) {
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(mainTable);
            if (config != null) {
                config.getShardingStrategy().onShardingDataMoveCommitted(shardingDataMoveMetaList, true);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return "ShardingDataMoveCommittedEvent[" + mainTable + ": " + shardingDataMoveMetaList + ']';
    }
}
