package kd.bos.xdb.xpm.metrics.action;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * One action taken while handling a statement (a sharding decision, an index lookup, a table
 * check, ...), recorded with ActionMetric.stat. A span holds the action's attributes; callers may
 * still fill some in after recording it, so it renders itself only when printed.
 */
public abstract class ActionSpan {

    /**
     * At most this many elements of an array or collection are printed.
     */
    private static final int MAX_PRINT_ELEMENTS = 100;

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Appends the attributes, e.g. "table=t_a, exists=true".
     */
    protected abstract void appendAttributes(StringBuilder sb);

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(getName()).append('{');
        appendAttributes(sb);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Prints arrays (also primitive ones), collections and maps element by element.
     */
    protected static String format(Object value) {
        StringBuilder sb = new StringBuilder();
        append(sb, value);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            sb.append('[');
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                if (i == MAX_PRINT_ELEMENTS) {
                    sb.append("...(").append(len).append(')');
                    break;
                }
                append(sb, Array.get(value, i));
            }
            sb.append(']');
        } else if (value instanceof Collection) {
            Collection<?> c = (Collection<?>) value;
            sb.append('[');
            int i = 0;
            for (Iterator<?> it = c.iterator(); it.hasNext(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                if (i == MAX_PRINT_ELEMENTS) {
                    sb.append("...(").append(c.size()).append(')');
                    break;
                }
                append(sb, it.next());
            }
            sb.append(']');
        } else if (value instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) value;
            sb.append('{');
            int i = 0;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (i > 0) {
                    sb.append(", ");
                }
                if (i == MAX_PRINT_ELEMENTS) {
                    sb.append("...(").append(m.size()).append(')');
                    break;
                }
                append(sb, e.getKey());
                sb.append('=');
                append(sb, e.getValue());
                i++;
            }
            sb.append('}');
        } else {
            sb.append(value);
        }
    }
}
