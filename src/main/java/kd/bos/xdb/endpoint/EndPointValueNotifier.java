/*
 * Loads a helper class by name the first time this class is used, then calls the helper's public
 * endPointFireChange(String, String) method reflectively for each change.
 */
package kd.bos.xdb.endpoint;

import java.lang.reflect.Method;

import kd.bos.xdb.exception.ExceptionUtil;

public class EndPointValueNotifier {

    private static Class<?> endPointValueNotifierHelperCls;
    private static Method endPointFireChange;

    static {
        try {
            endPointValueNotifierHelperCls = Class.forName("kd.bos.eye.util.EndPointValueNotifierHelper");
            endPointFireChange = endPointValueNotifierHelperCls.getMethod("endPointFireChange", String.class, String.class);
            endPointFireChange.setAccessible(true);
        } catch (Exception e) {
            // If the helper class or its method is missing, class initialization fails and every
            // later use of this class fails as well.
            throw ExceptionUtil.asRuntimeException(e);
        }

    }

    public static void endPointFireChange(String watchKey, String newValue) {
        try {
            endPointFireChange.invoke(endPointValueNotifierHelperCls, watchKey, newValue);
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

}
