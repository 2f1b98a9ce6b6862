package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.merge.feature.OrderByInfo;

/**
 * The rows of result sets that are each sorted by the ORDER BY, merged into one sorted sequence.
 */
public class ResultSetsOrderBy extends SetsOrderBy {

    public ResultSetsOrderBy(ResultSet[] resultSets, OrderByInfo orderByInfo) throws SQLException {
        setSources(sources(resultSets), comparator(orderByInfo));
    }
}
