/*
 * Keeps a per-thread stack of query timeouts: timeout pushes a new entry linked to the previous
 * one, and close restores that entry or clears the thread-local when there is none. Nested
 * timeouts have to be closed innermost first for the restore to be correct.
 */
package kd.bos.xdb;

import kd.bos.util.ThreadLocals;

public class QueryTimeoutImpl implements QueryTimeout {

    private int seconds;
    private QueryTimeout parent;

    private QueryTimeoutImpl(int seconds, QueryTimeout parent) {
        this.seconds = seconds;
        this.parent = parent;
    }

    @Override
    public void close() {
        if (parent != null)
            thTimeout.set(parent);
        else
            thTimeout.remove();
    }

    @Override
    public int getSeconds() {
        return seconds;
    }

    private static ThreadLocal<QueryTimeout> thTimeout = ThreadLocals.create();

    /**
     * 动态设置线程的SQL执行超时时间 <br/>
     * <code>
     * try (QueryTimeout timeout = XDB.get().timeout(60 * 5)) {
     * //5分钟超时
     * }
     * </code>
     *
     * @param seconds 秒
     * @return QueryTimeout
     */
    static QueryTimeout timeout(int seconds) {
        QueryTimeoutImpl to = new QueryTimeoutImpl(seconds, thTimeout.get());
        thTimeout.set(to);
        return to;
    }

    /**
     * 获取当前线程的超时对象
     *
     * @return QueryTimeout
     */
    public static QueryTimeout getTimeout() {
        return thTimeout.get();
    }

    /**
     * 获取查询超时时间
     *
     * @return 查询超时时间
     */
    public static int getQueryTimeoutSeconds() {
        int webRequestTimeout = XDBConfig.handleWebRequestTimeout();
        int queryTimeout = (getTimeout() != null ? getTimeout().getSeconds() : XDBConfig.get().getQueryTimeoutSeconds());
        // The effective limit is the smaller of the web request timeout and either the thread's
        // current timeout or the configured default. Example: a request limit of 30 and a thread
        // timeout of 300 give 30.
        return Math.min(webRequestTimeout, queryTimeout);
    }
}
