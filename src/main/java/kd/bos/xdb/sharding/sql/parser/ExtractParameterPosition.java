package kd.bos.xdb.sharding.sql.parser;

import java.util.List;

/**
 * Remembers how the literals of a statement were moved into its parameters, so the parameters of
 * the other rows of a batch can be laid out the same way: each new parameter is either an original
 * parameter of the row or an extracted literal (taken from the first row's new parameters).
 */
public class ExtractParameterPosition {
    /** For each new parameter the index of the original parameter, or -1 for an extracted literal. */
    private int[] sources;

    /**
     * Records the layout of the new parameters.
     *
     * @param sources for each new parameter the original parameter index, -1 for a literal
     */
    void setSources(int[] sources) {
        this.sources = sources;
    }

    /**
     * @return true if literals were moved into the parameters
     */
    public boolean hasExtract() {
        if (sources == null) {
            return false;
        }
        for (int s : sources) {
            if (s < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out the rows from {@code from} on like the first row: each row is replaced in the list by
     * its new parameters.
     *
     * @param params0    the new parameters of the first row (holding the extracted literals)
     * @param paramsList the rows' original parameters, replaced in place
     * @param from       the first row to lay out
     */
    public void sameExtract(Object[] params0, List<Object[]> paramsList, int from) {
        if (!hasExtract()) {
            return;
        }
        for (int i = from, n = paramsList.size(); i < n; i++) {
            Object[] row = paramsList.get(i);
            Object[] ps = new Object[sources.length];
            for (int j = 0; j < sources.length; j++) {
                ps[j] = sources[j] < 0 ? params0[j] : row[sources[j]];
            }
            paramsList.set(i, ps);
        }
    }
}
