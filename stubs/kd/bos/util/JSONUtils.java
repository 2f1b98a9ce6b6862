/* Stand-in for the platform's kd.bos.util.JSONUtils (not served by any registry): only the members this project calls. */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/**
 * Hands JSON on to fastjson.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object obj) throws IOException {
        try {
            return JSON.toJSONString(obj);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
