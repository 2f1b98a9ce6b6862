/*
 * Bundles three values of independent types, each stored as passed to the constructor, without
 * copying or null checks.
 */
package kd.bos.xdb.util;

/**
 * Three values, immutable.
 */
public class Ternary<V1, V2, V3> {

    private final V1 v1;
    private final V2 v2;
    private final V3 v3;

    public Ternary(V1 v1, V2 v2, V3 v3) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    public V1 getV1() {
        return v1;
    }

    public V2 getV2() {
        return v2;
    }
}
