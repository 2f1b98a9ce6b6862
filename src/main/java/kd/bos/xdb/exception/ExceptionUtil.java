package kd.bos.xdb.exception;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Turns exceptions into the kind a caller may throw, keeping their messages.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * An unchecked exception with the given message.
     */
    public static RuntimeException wrap(String message) {
        return new XdbException(message);
    }

    public static RuntimeException wrap(String message, Throwable cause) {
        return new XdbException(message, cause);
    }

    /**
     * e itself when unchecked (after unwrapping ExecutionException and the like), else an
     * XdbException with e's message and e as cause. An Error is wrapped too.
     */
    public static RuntimeException wrap(Throwable e) {
        Throwable t = unwrap(e);
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new XdbException(messageOf(t), t);
    }

    public static RuntimeException asRuntimeException(Throwable e) {
        return wrap(e);
    }

    /**
     * e as an exception of type cls: e itself (after unwrapping ExecutionException and the like, and
     * plain wraps made by {@link #wrap(Throwable)}) when it is one, else a new cls with e's message
     * and e as cause.
     */
    public static <T extends Throwable> T as(Class<T> cls, Throwable e) {
        Throwable t = unwrap(e);
        if (cls.isInstance(t)) {
            return cls.cast(t);
        }
        // A plain wrap added nothing but the wrapper, so its cause is returned as it is.
        if (t instanceof XdbException && t.getClass() == XdbException.class && cls.isInstance(t.getCause())
                && Objects.equals(t.getMessage(), messageOf(t.getCause()))) {
            return cls.cast(t.getCause());
        }
        return create(cls, messageOf(t), t);
    }

    private static Throwable unwrap(Throwable e) {
        Throwable t = e;
        while ((t instanceof ExecutionException || t instanceof InvocationTargetException
                || t instanceof UndeclaredThrowableException || t instanceof CompletionException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static String messageOf(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    private static <T extends Throwable> T create(Class<T> cls, String message, Throwable cause) {
        try {
            try {
                Constructor<T> c = cls.getConstructor(String.class, Throwable.class);
                return c.newInstance(message, cause);
            } catch (NoSuchMethodException e) {
                Constructor<T> c = cls.getConstructor(String.class);
                T ret = c.newInstance(message);
                ret.initCause(cause);
                return ret;
            }
        } catch (ReflectiveOperationException | IllegalStateException e) {
            XdbException x = new XdbException("Can not create " + cls.getName() + ": " + message, cause);
            x.addSuppressed(e);
            throw x;
        }
    }
}
