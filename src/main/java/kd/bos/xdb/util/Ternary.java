package kd.bos.xdb.util;

import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Ternary)) {
            return false;
        }
        Ternary<?, ?, ?> t = (Ternary<?, ?, ?>) o;
        return Objects.equals(v1, t.v1) && Objects.equals(v2, t.v2) && Objects.equals(v3, t.v3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(v1, v2, v3);
    }

    @Override
    public String toString() {
        return "(" + v1 + ", " + v2 + ", " + v3 + ")";
    }
}
