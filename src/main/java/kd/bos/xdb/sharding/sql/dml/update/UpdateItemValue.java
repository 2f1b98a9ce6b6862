package kd.bos.xdb.sharding.sql.dml.update;

/**
 * The value of one SET item of an UPDATE: its SQL text and the parameters its placeholders take.
 */
public class UpdateItemValue {
    /**
     * How many parameters the value takes.
     */
    public enum ValueType {
        /** No placeholder: a literal or an expression of columns and functions. */
        NONE,
        /** One placeholder: {@link UpdateItemValue#getParam()} is its parameter. */
        SINGLE,
        /** Several placeholders: {@link UpdateItemValue#getParam()} is an Object[] of their parameters. */
        MULTI
    }

    private final String expr;
    private final ValueType valueType;
    private final Object param;
    private final int varRefCount;
    private final boolean onlyVarRef;

    public UpdateItemValue(String expr, ValueType valueType, Object param, int varRefCount, boolean onlyVarRef) {
        this.expr = expr;
        this.valueType = valueType;
        this.param = param;
        this.varRefCount = varRefCount;
        this.onlyVarRef = onlyVarRef;
    }

    /**
     * @return the SQL text of the value, with its placeholders
     */
    public String getExpr() {
        return expr;
    }

    public ValueType getValueType() {
        return valueType;
    }

    /**
     * @return the parameter (SINGLE), the Object[] of parameters (MULTI), or for NONE the value of
     *         a literal (null for anything else)
     */
    public Object getParam() {
        return param;
    }

    public int getVarRefCount() {
        return varRefCount;
    }

    /**
     * @return true if the value is a single placeholder and nothing else
     */
    public boolean isOnlyVarRef() {
        return onlyVarRef;
    }
}
