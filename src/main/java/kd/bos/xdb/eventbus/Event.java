package kd.bos.xdb.eventbus;

import java.io.Serializable;

/**
 * An event published on the EventBus. It is stored serialized in the cluster store and read back
 * on every node, so its fields must be Serializable.
 */
public abstract class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Called on each node that consumes the event from the bus. Does nothing by default.
     */
    public void onReceived() {
    }
}
