package kd.bos.xdb;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Gives implementing classes the sharding layer's shared logger as {@code log}.
 */
public interface XDBLogable {

    Log log = LogFactory.getLog("kd.bos.xdb");
}
