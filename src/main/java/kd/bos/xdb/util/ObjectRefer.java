package kd.bos.xdb.util;

/**
 * A mutable holder of one object reference.
 */
public class ObjectRefer {

    private Object ref;

    public ObjectRefer() {
    }

    public Object getRef() {
        return ref;
    }

    public void setRef(Object ref) {
        this.ref = ref;
    }
}
