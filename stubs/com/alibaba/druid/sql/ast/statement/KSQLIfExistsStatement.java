/* Stand-in for a KSQL grammar node of the druid build the code was written for (not served by any registry): only the members this project calls. The served druid 1.2.28 parser never produces it, so code that tests for it simply never matches. */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.SQLStatementImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * KSQL {@code IF [NOT] EXISTS (condition) statement...}: runs its statements when the condition
 * (e.g. a query on a catalogue view) finds rows.
 */
public class KSQLIfExistsStatement extends SQLStatementImpl {
    private SQLExpr condition;
    private final List<SQLStatement> statements = new ArrayList<>();

    public SQLExpr getCondition() {
        return condition;
    }

    public List<SQLStatement> getStatements() {
        return statements;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        // druid's visitors have no visit method for this node: its parts are visited directly
        if (condition != null) {
            condition.accept(visitor);
        }
        for (SQLStatement stmt : statements) {
            stmt.accept(visitor);
        }
    }
}
