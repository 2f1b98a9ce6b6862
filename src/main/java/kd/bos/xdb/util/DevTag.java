package kd.bos.xdb.util;

/**
 * Markers naming code paths for developers. Each call tags the place it stands in and has no
 * effect at runtime; find the places by searching for the method's callers.
 */
public final class DevTag {

    private DevTag() {
    }

    /**
     * Tags the places where an array or list parameter is expanded into several SQL parameters.
     */
    public static void expandArrayParameters() {
    }
}
