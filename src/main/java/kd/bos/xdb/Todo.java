package kd.bos.xdb;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Notes on work still open in a code path. The first time a note's path runs, the note is logged
 * at debug level; later runs are silent.
 */
public final class Todo implements XDBLogable {

    private static final Set<String> reported = ConcurrentHashMap.newKeySet();

    private Todo() {
    }

    public static void todo(String note) {
        if (reported.add(String.valueOf(note)) && log.isDebugEnabled()) {
            log.debug("TODO: " + note);
        }
    }
}
