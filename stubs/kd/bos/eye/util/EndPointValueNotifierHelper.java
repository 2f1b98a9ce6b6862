/* Stand-in for the platform's kd.bos.eye.util.EndPointValueNotifierHelper (not served by any registry): only the member this project loads by name. */
package kd.bos.eye.util;

import kd.bos.xdb.endpoint.EndPointValueChangeService;

/**
 * Tells every node's end point that a watched value changed. Here the cluster is this JVM alone,
 * so the change goes to the observers registered with EndPointValueChangeService in this JVM.
 */
public final class EndPointValueNotifierHelper {

    private EndPointValueNotifierHelper() {
    }

    public static void endPointFireChange(String watchKey, String newValue) {
        EndPointValueChangeService.receiveValueChange(watchKey, newValue);
    }
}
