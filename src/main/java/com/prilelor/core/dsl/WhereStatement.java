/*
 * Builds a Druid SQL condition tree step by step through a fluent API. Each and or or call turns
 * its input into an SQLExpr and hands it to append, which folds it into the single where root. The
 * input can be raw SQL text, a ready expression, another builder, a key-operator-value triple, a
 * function call or an IN list. Key-value calls first drop null or blank values, map the operator
 * text through getBinaryOperator and turn Java values into SQL literals with convert. Instances
 * start empty from create and change in place, so each call returns the same builder; build hands
 * out the tree and toString renders it.
 */
package com.prilelor.core.dsl;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.parser.Token;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 构造where 表达式
 */
public class WhereStatement {

    /**
     * Root of the condition tree; it stays null until the first non-null expression is appended,
     * which is why build can return null.
     */
    private SQLExpr where;
    private SQLSelectGroupByClause groupBy;

    private WhereStatement() {
    }

    /**
     * Instances come only from here, starting with no condition.
     */
    public static WhereStatement create() {
        return new WhereStatement();
    }

    public WhereStatement and(SQLExpr sqlExpr) {
        append(sqlExpr, SQLBinaryOperator.BooleanAnd);
        return this;
    }

    /**
     * Parses the text with Druid's MySQL expression parser, so a string like "age > 3" becomes a
     * binary expression node before it is ANDed.
     */
    public WhereStatement and(String sqlExpr) {
        and(SQLUtils.toMySqlExpr(sqlExpr));
        return this;
    }

    /**
     * Nests the other builder's whole tree as one operand, so its own grouping is kept; an empty
     * builder builds null and adds nothing.
     */
    public WhereStatement and(WhereStatement builder) {
        append(builder.build(), SQLBinaryOperator.BooleanAnd);
        return this;
    }

    public WhereStatement andFunction(String functionName, String... parameters) {
        and(createFunction(functionName, parameters));
        return this;
    }

    /**
     * Each parameter is wrapped in single quotes and stored as identifier text, so
     * createFunction("f", "a", "b") gets the arguments 'a' and 'b' as written.
     */
    private SQLMethodInvokeExpr createFunction(String functionName, String... parameters) {
        SQLMethodInvokeExpr func = new SQLMethodInvokeExpr(functionName);
        for (String parameter : parameters) {
            func.addArgument(new SQLIdentifierExpr(StringUtils.wrap(parameter, "'")));
        }
        return func;
    }

    public WhereStatement andFunction(String functionName, WhereStatement where, String... parameters) {
        and(createFunction(functionName, where, parameters));
        return this;
    }

    /**
     * The other builder's tree becomes the first argument, ahead of the quoted parameters.
     */
    private SQLMethodInvokeExpr createFunction(String functionName, WhereStatement where, String... parameters) {
        SQLMethodInvokeExpr func = new SQLMethodInvokeExpr(functionName);
        func.addArgument(where.build());
        for (String parameter : parameters) {
            func.addArgument(new SQLIdentifierExpr(StringUtils.wrap(parameter, "'")));
        }
        return func;
    }

    public WhereStatement andFunction(String functionName, WhereStatement where) {
        and(createFunction(functionName, where));
        return this;
    }

    private SQLMethodInvokeExpr createFunction(String functionName, WhereStatement where) {
        SQLMethodInvokeExpr func = new SQLMethodInvokeExpr(functionName);
        func.addArgument(where.build());
        return func;
    }


    /**
     * A null or empty collection adds nothing, so callers need not guard an unused filter.
     */
    public WhereStatement andWithIn(String var, Collection<?> values) {
        if (CollectionUtils.isEmpty(values)) {
            return this;
        }
        append(in(var, values), SQLBinaryOperator.BooleanAnd);
        return this;
    }

    /**
     * A null value or a blank string drops the whole condition, which lets optional filters be
     * chained without checks. The operator is upper-cased first, so "in" and "IN" match; text not
     * handled here or in getBinaryOperator throws IllegalArgumentException.
     */
    public WhereStatement and(String key, String operator, Object value) {
        if (value == null) {
            return this;
        }
        if (value instanceof String) {
            String str = (String) value;
            if (StringUtils.isBlank(str)) {
                return this;
            }
        }
        String operatorUpper = operator.toUpperCase();
        switch (operatorUpper) {
            case "IN":
                if (value instanceof List) {
                    return andWithIn(key, (List) value);
                }
                // A non-list value is split on the comma token's name, so "1,2,3" becomes the
                // strings "1", "2" and "3", and convert turns each into a character literal, not a
                // number.
                return andWithIn(key, Arrays.asList(value.toString().split(Token.COMMA.name)));
            case "NOT IN":
                if (value instanceof List) {
                    // An empty list adds nothing; a non-empty one becomes key NOT IN (...).
                    return CollectionUtils.isEmpty((List) value) ? this : and(notIn(key, (List) value));
                }
                return and(notIn(key, Arrays.asList(value.toString().split(Token.COMMA.name))));
            case "NOT CONTAINS":
                // Builds NOT (key = value): getBinaryOperator maps NOT CONTAINS to equality, and
                // notCondition adds the negation.
                return and(notCondition(key, getBinaryOperator(operatorUpper), value));
            case "OR":
                return andWithIn(key, Arrays.asList(value.toString().split(Token.COMMA.name)));
            default:
                return and(condition(key, getBinaryOperator(operatorUpper), value));
        }
    }

    /**
     * Maps upper-cased operator text to Druid operators. CONTAINS and NOT CONTAINS both yield
     * equality, while IN and NOT IN are handled by the callers before this point.
     */
    private SQLBinaryOperator getBinaryOperator(String operator) {
        switch (operator) {
            case "IS":
                return SQLBinaryOperator.Is;
            case "IS NOT":
                return SQLBinaryOperator.IsNot;
            case "==":
            case "=":
            case "CONTAINS":
            case "NOT CONTAINS":
                return SQLBinaryOperator.Equality;
            case "!=":
                return SQLBinaryOperator.NotEqual;
            case ">":
                return SQLBinaryOperator.GreaterThan;
            case ">=":
                return SQLBinaryOperator.GreaterThanOrEqual;
            case "<":
                return SQLBinaryOperator.LessThan;
            case "<=":
                return SQLBinaryOperator.LessThanOrEqual;
            default:
                throw new IllegalArgumentException("wrong operator" + operator);
        }
    }

    public WhereStatement or(WhereStatement builder) {
        append(builder.build(), SQLBinaryOperator.BooleanOr);
        return this;
    }

    public WhereStatement or(SQLExpr sqlExpr) {
        append(sqlExpr, SQLBinaryOperator.BooleanOr);
        return this;
    }

    public WhereStatement or(String sqlExpr) {
        or(SQLUtils.toMySqlExpr(sqlExpr));
        return this;
    }

    /**
     * Uses the same null and blank filtering and the same operator handling as the keyed and, but
     * every result joins with OR. This method has no "OR" case, so that text reaches
     * getBinaryOperator and throws.
     */
    public WhereStatement or(String key, String operator, Object value) {
        if (value == null) {
            return this;
        }
        if (value instanceof String) {
            String str = (String) value;
            if (StringUtils.isBlank(str)) {
                return this;
            }
        }
        String operatorUpper = operator.toUpperCase();
        switch (operatorUpper) {
            case "IN":
                if (value instanceof List) {
                    return orWithIn(key, (List) value);
                }
                return orWithIn(key, Arrays.asList(value.toString().split(Token.COMMA.name)));
            case "NOT IN":
                if (value instanceof List) {
                    return orWithNotIn(key, (List) value);
                }
                return orWithNotIn(key, Arrays.asList(value.toString().split(Token.COMMA.name)));
            case "NOT CONTAINS":
                return or(notCondition(key, getBinaryOperator(operatorUpper), value));
            default:
                return or(condition(key, getBinaryOperator(operatorUpper), value));
        }
    }

    public WhereStatement orWithIn(String var, List<?> values) {
        if (CollectionUtils.isEmpty(values)) {
            return this;
        }
        append(in(var, values), SQLBinaryOperator.BooleanOr);
        return this;
    }

    /**
     * Works like orWithIn but negated through notIn; a null or empty list adds nothing.
     */
    public WhereStatement orWithNotIn(String var, List<?> values) {
        if (CollectionUtils.isEmpty(values)) {
            return this;
        }
        append(notIn(var, values), SQLBinaryOperator.BooleanOr);
        return this;
    }

    /**
     * Returns the live tree, not a copy, or null when nothing was added. and(WhereStatement) and
     * or(WhereStatement) pass that null to append, which then skips the empty builder.
     */
    public SQLExpr build() {
        return where;
    }

    @Override
    public String toString() {
        // An empty builder renders as an empty string rather than failing on the null root.
        return where == null ? "" : toSqlString(where);
    }

    /**
     * Renders any Druid node through NebulaOutputVisitor, taking the upper-case, pretty-format and
     * parameterized settings from Druid's default format option. The visitor writes into out,
     * which is returned as the text.
     */
    public static String toSqlString(SQLObject sqlObject) {
        final StringBuilder out = new StringBuilder();
        final SQLASTOutputVisitor visitor = new NebulaOutputVisitor(out);
        final SQLUtils.FormatOption option = SQLUtils.DEFAULT_FORMAT_OPTION;

        visitor.setUppCase(option.isUppCase());
        visitor.setPrettyFormat(option.isPrettyFormat());
        visitor.setParameterized(option.isParameterized());

        sqlObject.accept(visitor);

        return out.toString();
    }

    /**
     * Builds key <operator> value, with the key as a bare identifier and the value turned into a
     * literal by convert.
     */
    private SQLBinaryOpExpr condition(String var, SQLBinaryOperator operator, Object val) {
        SQLBinaryOpExpr condition = new SQLBinaryOpExpr();
        condition.setLeft(new SQLIdentifierExpr(var));
        condition.setOperator(operator);
        condition.setRight(convert(val));
        return condition;
    }

    /**
     * Builds the same comparison as condition, then wraps it in NOT.
     */
    private SQLNotExpr notCondition(String var, SQLBinaryOperator operator, Object val) {
        SQLBinaryOpExpr condition = new SQLBinaryOpExpr();
        condition.setLeft(new SQLIdentifierExpr(var));
        condition.setOperator(operator);
        condition.setRight(convert(val));
        return new SQLNotExpr(condition);
    }

    private SQLInListExpr in(String var, Collection<?> values) {
        SQLInListExpr sqlInListExpr = new SQLInListExpr();
        sqlInListExpr.setExpr(new SQLIdentifierExpr(var));
        // Each element goes through convert, so the list may mix numbers, strings and booleans.
        sqlInListExpr.setTargetList(values.stream().map(this::convert).collect(Collectors.toList()));
        return sqlInListExpr;
    }

    private SQLInListExpr notIn(String var, Collection<?> values) {
        SQLInListExpr sqlInListExpr = new SQLInListExpr();
        sqlInListExpr.setExpr(new SQLIdentifierExpr(var));
        // A new SQLInListExpr is not negated, so flipping the flag here yields NOT IN.
        sqlInListExpr.setNot(!sqlInListExpr.isNot());
        sqlInListExpr.setTargetList(values.stream().map(this::convert).collect(Collectors.toList()));
        return sqlInListExpr;
    }

    /**
     * Numbers, booleans and ready SQLExpr values become matching nodes. The string "NULL" in any
     * letter case becomes SQL NULL, so and("x", "IS", "null") gives x IS NULL. Any other type
     * falls back to an empty character literal.
     */
    private SQLExpr convert(Object value) {
        if (value instanceof Number) {
            return new SQLNumberExpr((Number) value);
        } else if (value instanceof String) {
            String str = (String) value;
            if ("NULL".equalsIgnoreCase(str)) {
                return new SQLNullExpr();
            }
            return new SQLCharExpr(str);
        } else if (value instanceof Boolean) {
            return new SQLBooleanExpr((Boolean) value);
        } else if (value instanceof SQLExpr) {
            return (SQLExpr) value;
        }

        return new SQLCharExpr();
    }

    /**
     * Builds a left-deep tree. The first expression becomes the root, and each later one wraps the
     * whole previous tree as the left operand. So and(a).and(b).or(c) becomes ((a AND b) OR c), in
     * call order, with no regrouping. A null expression, such as an empty statement's build(), adds
     * nothing.
     */
    private void append(SQLExpr expr, SQLBinaryOperator logic) {
        if (expr == null) {
            return;
        }
        if (where == null) {
            where = expr;
        } else {
            SQLBinaryOpExpr parent = new SQLBinaryOpExpr();
            parent.setLeft(where);
            parent.setOperator(logic);
            parent.setRight(expr);
            where = parent;
        }
    }
}
