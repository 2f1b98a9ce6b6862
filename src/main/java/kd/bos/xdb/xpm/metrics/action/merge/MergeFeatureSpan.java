package kd.bos.xdb.xpm.metrics.action.merge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * How the results of a query were merged: the select feature and the merge sets stacked on each
 * other, innermost first.
 */
public class MergeFeatureSpan extends ActionSpan {

    private static final MergeFeatureSpan BLACK_HOLE = new MergeFeatureSpan(null) {
        @Override
        public void addMergePath(String mergeSet) {
        }
    };

    private final SelectFeature selectFeature;
    private final List<String> mergePath = new ArrayList<>(4);

    public MergeFeatureSpan(SelectFeature selectFeature) {
        this.selectFeature = selectFeature;
    }

    /**
     * A span that records nothing, for when metrics are off.
     */
    public static MergeFeatureSpan blackHole() {
        return BLACK_HOLE;
    }

    public void addMergePath(String mergeSet) {
        mergePath.add(mergeSet);
    }

    @Override
    public String getName() {
        return MergeFeatureSpan.class.getSimpleName();
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("path=").append(String.join("->", mergePath)).append(", selectFeature=").append(selectFeature);
    }
}
