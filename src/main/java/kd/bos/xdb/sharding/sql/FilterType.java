package kd.bos.xdb.sharding.sql;

/**
 * How a field is compared with its values in a condition.
 */
public enum FilterType {
    eq("="),
    not_eq("!="),
    gt(">"),
    ge(">="),
    lt("<"),
    le("<="),
    between_and("between"),
    not_between_and("not between"),
    in_range("in"),
    not_in_range("not in"),
    like("like"),
    not_like("not like");

    private final String cp;

    FilterType(String cp) {
        this.cp = cp;
    }

    /**
     * @return the SQL comparison operator, e.g. "=" or "not in"
     */
    public String getCP() {
        return cp;
    }
}
