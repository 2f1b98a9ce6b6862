package kd.bos.xdb.transaction;

/**
 * Told when the transaction of the current thread is about to end.
 */
public interface TransactionListener {
    /**
     * @param rollbacked true when the transaction is being rolled back
     */
    void onBeforeEnd(boolean rollbacked);
}
