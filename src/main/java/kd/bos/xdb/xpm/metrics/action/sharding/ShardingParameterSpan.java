/*
 * Turns the routing parameters into strings at construction, so later changes to the caller's list
 * do not alter what is printed.
 */
package kd.bos.xdb.xpm.metrics.action.sharding;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.ParamsGroup.ParameterKey;
import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * The sharding-field conditions (field and comparison) a strategy routed by.
 */
public class ShardingParameterSpan extends ActionSpan {
    private final List<String> parameters;

    /**
     * shardingParameters must be non-null; an empty list prints as parameters=[].
     */
    public ShardingParameterSpan(List<ParameterKey> shardingParameters) {
        this.parameters = new ArrayList<>(shardingParameters.size());
        for (ParameterKey pk : shardingParameters) {
            parameters.add(pk.toString());
        }
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("parameters=").append(parameters);
    }
}
