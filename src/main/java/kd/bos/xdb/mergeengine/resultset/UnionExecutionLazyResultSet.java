/*
 * Chains several ExecutionContexts into one row stream. Each context is turned into a MergeSet by
 * the merge engine chosen for its sharding result, and the next context is merged only when the
 * current merge set runs dry. The first next, getMergeSet or getMergeSetSet triggers the first
 * load through init. With stableUnionParallelSize of 1, each load builds a single merge set.
 */
package kd.bos.xdb.mergeengine.resultset;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.MergeEngineFactory;
import kd.bos.xdb.util.Pair;

public class UnionExecutionLazyResultSet implements XDBLogable {

    static final int stableUnionParallelSize = 1;
    private ExecutionContext[] executionContexts;
    /**
     * Index of the next context to merge; advanced only by doLoadMergeSet.
     */
    private int lastContext = 0;

    private MergeSet[] mergeSets;

    private int nextMergeSetIndex;

    private MergeSet mergeSet;

    private boolean hasNextLoad;

    private volatile boolean firstPrepare = false;
    public UnionExecutionLazyResultSet(ExecutionContext[] executionContextArray) {
        this.executionContexts = executionContextArray;
    }

    /**
     * Closes the current merge set and any loaded set not yet reached; contexts that have not been
     * merged have no set to close.
     */
    public void close() throws SQLException {
        if(mergeSet!=null){
            mergeSet.close();
            mergeSet = null;
            for (int j = nextMergeSetIndex; j < mergeSets.length; j++) {
                if(mergeSets[j]!=null){
                    mergeSets[j].close();
                    mergeSets[j] = null;
                }
            }
            mergeSets = null;
        }
    }

    public MergeSet getMergeSet() throws SQLException {
        init();
        return mergeSet;
    }

    public MergeSet[] getMergeSetSet() throws SQLException {
        init();
        return mergeSets;
    }

    private void init() throws SQLException {
        if (!firstPrepare) {
            loadMergeSet();
        }
    }


    public boolean next() throws SQLException {
        init();
        if (mergeSet.next()){
            return true;
        }

        while (nextResultSet()) {
            if (mergeSet.next()) {
                return true;
            }
        }

        return false;
    }

    private boolean nextResultSet() throws SQLException{
        // The used-up merge set is closed before it is replaced, since close() reaches only the
        // current one and those after it.
        if (nextMergeSetIndex<mergeSets.length){
            mergeSet.close();
            mergeSet = mergeSets[nextMergeSetIndex++];
            return true;
        }else{
            // Example with three contexts: after the first set runs dry, hasNextLoad is true (3 >
            // 1), so that set is closed and the second context is merged; the third load sees
            // leftover 1, not more than 1, so hasNextLoad becomes false and the end of that set
            // ends the stream.
            if(hasNextLoad) {
                mergeSet.close();
                mergeSet = null;
                return loadMergeSet();
            }
        }

        return false;
    }

    public boolean loadMergeSet() throws SQLException {
        Pair<Boolean, MergeSet[]> pair = doLoadMergeSet();
        hasNextLoad = pair.getKey();
        mergeSets = pair.getValue();
        if (mergeSets != null) {
            mergeSet = mergeSets[0];
            nextMergeSetIndex = 1;
            return true;
        }

        return false;
    }


    private Pair<Boolean, MergeSet[]> doLoadMergeSet() throws SQLException {
        int leftover = this.executionContexts.length - lastContext;
        if (leftover > 0) {
            int loadRsCnt = Math.min(leftover,stableUnionParallelSize);
            List<MergeSet> rsList = new ArrayList<>(loadRsCnt);
            try {
                for (int i = 0; i < loadRsCnt; i++) {
                    ExecutionContext executionContext = this.executionContexts[lastContext++];

                    rsList.add(MergeEngineFactory.get(executionContext.getShardingResult()).doMerge(executionContext));
                }
                if(!firstPrepare) {
                    firstPrepare = true;
                }

                return new Pair<>(leftover > loadRsCnt, rsList.toArray(new MergeSet[rsList.size()]));
            } catch (Exception e) {
                // Merge sets already built in this load are closed before the failure is rethrown
                // as SQLException.
                for (MergeSet mergeSet:rsList) {
                    mergeSet.close();
                }
                throw ExceptionUtil.as(SQLException.class, e);
            }

        }

        return new Pair<>(false, null);
    }

}
