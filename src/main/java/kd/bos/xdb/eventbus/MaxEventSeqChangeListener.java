package kd.bos.xdb.eventbus;

/**
 * Told the new highest event sequence of a channel when an event has been published on it.
 */
@FunctionalInterface
public interface MaxEventSeqChangeListener {

    void onChanged(long maxEventSeq);
}
