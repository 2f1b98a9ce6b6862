package kd.bos.xdb.id;

/**
 * Generates ids unique across the nodes running XDB. The caller hands one in through
 * XDBConfig.setupIDGenner; IDUtil generates its own otherwise.
 */
public interface IDGenner {
    long genLongId();
}
