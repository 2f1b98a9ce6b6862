/* Stand-in for the platform's kd.bos.thread.SetThreadName (not served by any registry): only the members this project calls. */
package kd.bos.thread;

/**
 * Brackets a task run on a pooled thread: start() remembers the thread's name, end() puts it back,
 * so a task that renames its thread leaves no trace in the pool.
 */
public final class SetThreadName {

    private static final ThreadLocal<String> original = new ThreadLocal<>();

    private SetThreadName() {
    }

    public static void start() {
        original.set(Thread.currentThread().getName());
    }

    public static void end() {
        String name = original.get();
        original.remove();
        if (name != null && !name.equals(Thread.currentThread().getName())) {
            Thread.currentThread().setName(name);
        }
    }
}
