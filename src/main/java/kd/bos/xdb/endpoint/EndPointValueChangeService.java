/*
 * Static entry points that forward endpoint value changes and listener registrations straight to
 * EndPointValueConfig, keyed by watch key.
 */
package kd.bos.xdb.endpoint;

import kd.bos.util.ConfigurationChangeListener;

public class EndPointValueChangeService {

    public static void receiveValueChange(String key, String value) {
        EndPointValueConfig.recieveChanged(key, value);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        EndPointValueConfig.observeChange(key, listener);
    }

}
