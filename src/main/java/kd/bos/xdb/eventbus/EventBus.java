package kd.bos.xdb.eventbus;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.util.Pair;

/**
 * The cluster event bus of the channel named by the sharding configs' context key (the default
 * channel without one). publish stores the event and signals the new
 * highest sequence to every node; each node then consumes, in sequence order, the events it has
 * not consumed yet and calls their onReceived.
 */
public final class EventBus {

    private static final Log log = LogFactory.getLog(EventBus.class);

    private static volatile EventStore store;

    /**
     * Highest sequence this node has consumed; starts at the highest one found when the bus is
     * first used, so earlier events are not replayed.
     */
    private static long consumedSeq;

    private EventBus() {
    }

    private static EventStore getStore() {
        EventStore es = store;
        if (es == null) {
            synchronized (EventBus.class) {
                es = store;
                if (es == null) {
                    String contextKey = XDBConfig.getShardingConfigProvider().getContextKey();
                    es = contextKey == null ? new EventStore() : new EventStore(contextKey);
                    consumedSeq = es.getMaxEventSeq();
                    EventStore s = es;
                    es.addMaxEventSeqChangeListener(max -> consume(s, max));
                    store = es;
                }
            }
        }
        return es;
    }

    public static void publish(Event event) {
        getStore().publish(event);
    }

    private static synchronized void consume(EventStore es, long max) {
        if (max < consumedSeq) {
            // The sequence counter was reset (it restarts at 0): read again from sequence 0.
            consumedSeq = -1;
        }
        while (consumedSeq < max) {
            Pair<Long, Event> p = es.consumeEvent(consumedSeq);
            long seq = p.getKey();
            consumedSeq = seq;
            Event event = p.getValue();
            if (event != null) {
                try {
                    event.onReceived();
                } catch (Exception e) {
                    log.error("EventBus consume event " + seq + " error: " + e.getMessage(), e);
                }
            }
        }
    }
}
