/* Stand-in for the platform's kd.bos.util.ConfigurationChangeListener (not served by any registry): only the members this project calls. */
package kd.bos.util;

/**
 * Told when a watched configuration value changes.
 */
public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
