package com.prilelor.core.dsl;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;

import java.util.List;

/**
 * Prints WHERE conditions as nGQL: equality is ==, an IN list is an nGQL list in square brackets,
 * strings are escaped with a backslash, and NOT and an OR under an AND keep their parentheses.
 * The rest is printed as Druid writes it.
 */
public class NebulaOutputVisitor extends SQLASTOutputVisitor {

    public NebulaOutputVisitor(StringBuilder appender) {
        super(appender);
    }

    @Override
    protected void printOperator(SQLBinaryOperator operator) {
        // In nGQL = is assignment.
        if (operator == SQLBinaryOperator.Equality) {
            print0("==");
            return;
        }
        super.printOperator(operator);
    }

    @Override
    public boolean visit(SQLBinaryOpExpr x) {
        // An OR under an AND keeps its parentheses, as the tree has it: and(a).or(b).and(c) is
        // (a OR b) AND c, and and(a).and(b.or(c)) is a AND (b OR c).
        if (x.getOperator() == SQLBinaryOperator.BooleanOr && !x.isParenthesized()
                && x.getParent() instanceof SQLBinaryOpExpr
                && ((SQLBinaryOpExpr) x.getParent()).getOperator() == SQLBinaryOperator.BooleanAnd) {
            print('(');
            super.visit(x);
            print(')');
            return false;
        }
        return super.visit(x);
    }

    @Override
    public boolean visit(SQLInListExpr x) {
        printExpr(x.getExpr());
        print0(x.isNot() ? " NOT IN [" : " IN [");
        List<SQLExpr> targetList = x.getTargetList();
        for (int i = 0; i < targetList.size(); i++) {
            if (i != 0) {
                print0(", ");
            }
            printExpr(targetList.get(i));
        }
        print(']');
        return false;
    }

    @Override
    protected void printChars(String text) {
        if (text == null) {
            super.printChars(null);
            return;
        }
        // Backslashes are doubled before quotes are escaped, as the builders' escapeString does.
        print0("'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'");
    }

    @Override
    public boolean visit(SQLNotExpr x) {
        // NOT binds tighter than a comparison in nGQL.
        print0("NOT (");
        printExpr(x.getExpr());
        print(')');
        return false;
    }
}
