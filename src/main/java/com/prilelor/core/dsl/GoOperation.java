/*
 * Builds the text of an nGQL GO statement through a fluent chain, adding optional WHERE and YIELD
 * clauses and ORDER BY and LIMIT parts piped after it, and can run it on a session. Each chain
 * method records its input in a field and returns this object as the next stage interface. build()
 * puts the clauses together in a fixed order and logs the result. WHERE conditions go to a
 * WhereStatement, while yield, order and limit parts are held as Druid SQL AST items and rendered
 * by Druid.
 */
package com.prilelor.core.dsl;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.prilelor.core.client.NebulaSession;
import com.prilelor.core.constant.Constant;
import com.prilelor.core.dsl.GoStatementBuilder.GoFrom;
import com.prilelor.core.dsl.GoStatementBuilder.GoFromOut;
import com.prilelor.core.dsl.GoStatementBuilder.GoOrderOut;
import com.prilelor.core.dsl.GoStatementBuilder.GoOver;
import com.prilelor.core.dsl.GoStatementBuilder.GoOverOut;
import com.prilelor.core.dsl.GoStatementBuilder.GoStepAndFrom;
import com.prilelor.core.dsl.GoStatementBuilder.GoWhereOut;
import com.prilelor.core.dsl.GoStatementBuilder.GoYieldOut;
import com.prilelor.core.dsl.StatementBuilder.Build;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class GoOperation implements GoStepAndFrom,
        GoOver, GoFromOut, GoOverOut,
        GoYieldOut, GoOrderOut,
        GoWhereOut {
    private static final Logger logger = LoggerFactory.getLogger(GoOperation.class);
    // NebulaSession
    private NebulaSession nebulaSession;

    // 步数
    private Integer start;
    /**
     * Set by both steps overloads; start is set only by the two-argument form, which is what makes
     * build() emit a range.
     */
    private Integer end;
    // from
    private List<String> vidList = new ArrayList<>();
    // reference
    private String reference;
    // over
    private List<String> edgeTypeList = new ArrayList<>();
    /**
     * Empty unless over() chooses REVERSELY or BIDIRECT. It is appended after the edge list as is,
     * so the empty value adds no keyword.
     */
    private String direction = "";
    // where
    private WhereStatement where;
    // order
    private SQLOrderBy orderBy;
    // limit
    private SQLLimit limit;
    // yield
    private List<SQLSelectItem> selectList = new ArrayList<>();

    /**
     * Leaves nebulaSession null; objects from create() can only build() text, and excute() needs
     * the session constructor.
     */
    private GoOperation() {
    }

    private GoOperation(NebulaSession nebulaSession) {
        this.nebulaSession = nebulaSession;
    }

    protected static GoStepAndFrom create() {
        return new GoOperation();
    }

    protected static GoStepAndFrom create(NebulaSession nebulaSession) {
        return new GoOperation(nebulaSession);
    }

    @Override
    public GoFrom steps(int end) {
        this.end = end;
        return this;
    }

    @Override
    public GoFrom steps(int start, int end) {
        this.start = start;
        this.end = end;
        return this;
    }

    @Override
    public GoFromOut from(String... vids) {
        this.vidList.addAll(Arrays.stream(vids).collect(Collectors.toList()));
        return this;
    }

    @Override
    public GoFromOut fromPipe(String reference) {
        this.reference = reference;
        return this;
    }

    @Override
    public GoOverOut over(boolean in, boolean out, String... edgeType) {
        // in and out together give BIDIRECT, and in alone gives REVERSELY. Any other case,
        // including out only or neither flag, leaves the direction empty.
        if (in && out) {
            this.direction = "BIDIRECT";
        } else if (in) {
            this.direction = "REVERSELY";
        }
        // The stage returned by over() has no over(), so through the interfaces this list is
        // filled by a single call.
        this.edgeTypeList.addAll(Arrays.stream(edgeType).collect(Collectors.toList()));
        return this;
    }

    @Override
    public GoWhereOut and(String key, String operator, Object value) {
        // The WhereStatement is created lazily on the first condition. A chain with no and/or
        // calls keeps where null, and build() then emits no WHERE.
        if (this.where == null) {
            this.where = WhereStatement.create();
        }
        this.where.and(key, operator, value);
        return this;
    }

    @Override
    public GoWhereOut or(String key, String operator, Object value) {
        if (this.where == null) {
            this.where = WhereStatement.create();
        }
        this.where.or(key, operator, value);
        return this;
    }

    @Override
    public GoYieldOut yield(String field, String alias) {
        // Wraps the field as a Druid identifier with an alias; build() writes the items
        // comma-separated in the order they were added.
        this.selectList.add(new SQLSelectItem(new SQLIdentifierExpr(field), alias));
        return this;
    }

    @Override
    public GoYieldOut yield(String field) {
        this.selectList.add(new SQLSelectItem(new SQLIdentifierExpr(field)));
        return this;
    }

    @Override
    public GoOrderOut orderBy(String field) {
        // A single-argument orderBy always sorts ascending.
        return this.orderBy(field, "ASC");
    }

    @Override
    public GoOrderOut orderBy(String field, String order) {
        if (this.orderBy == null) {
            this.orderBy = new SQLOrderBy();
        }
        SQLSelectOrderByItem item = new SQLSelectOrderByItem();
        item.setExpr(new SQLIdentifierExpr(field));
        if (StringUtils.isNoneBlank(order)) {
            // The order text is upper-cased and passed to Enum.valueOf, so "desc" maps to DESC and
            // an unrecognised word throws IllegalArgumentException. A blank order leaves the
            // item's type unset.
            item.setType(SQLOrderingSpecification.valueOf(order.toUpperCase()));
        }
        this.orderBy.addItem(item);
        return this;
    }

    @Override
    public Build limit(int pageNo, int pageSize) {
        this.limit = new SQLLimit();
        // pageNo counts from 1, so the offset skips the earlier pages. For example, pageNo 3 with
        // pageSize 20 gives offset 40 and row count 20, and pageNo 1 gives offset 0.
        this.limit.setOffset(pageSize * (pageNo - 1));
        this.limit.setRowCount(pageSize);
        return this;
    }

    @Override
    public String build() {
        // For example, steps(1,2).fromPipe("$-.id").over(true,true,"follow") builds "GO 1 TO 2
        // STEPS  FROM $-.id OVER follow BIDIRECT".
        StringBuilder builder = new StringBuilder("GO ");
        // 步数
        if (start != null && end != null) {
            builder.append(start);
            builder.append(" TO ");
            builder.append(end);
            builder.append(" STEPS ");
        } else if (end != null) {
            builder.append(end);
            builder.append(" STEPS ");
        }
        // from
        if (!CollectionUtils.isEmpty(vidList)) {
            // The "FROM " prefix has no leading space; it depends on the trailing space left by
            // "GO " or " STEPS ".
            builder.append(vidList.stream()
                    .map(vid -> String.format(Constant.QUOTED_LITERAL_FORMAT, escapeString(vid)))
                    .collect(Collectors.joining(",", "FROM ", " ")));
        }
        // reference
        if (StringUtils.isNotEmpty(reference)) {
            builder.append(" FROM ");
            builder.append(reference);
        }
        // over
        if (CollectionUtils.isEmpty(edgeTypeList)) {
            // With no edge types given, the traversal covers every edge type through the wildcard.
            builder.append(" OVER * ");
        } else {
            builder.append(edgeTypeList.stream().collect(Collectors.joining(",", " OVER ", " ")));
        }
        builder.append(direction);

        // where
        if (where != null && where.build() != null) {
            builder.append(" WHERE ");
            builder.append(where);
        }

        // yield
        if (!CollectionUtils.isEmpty(selectList)) {
            builder.append(" YIELD ");
            for (int i = 0; i < selectList.size(); i++) {
                if (i != 0) {
                    builder.append(",");
                }
                // Druid writes each select item, with its alias when one was given, straight into
                // the builder.
                selectList.get(i).output(builder);
            }
        }

        // order
        if (orderBy != null) {
            // Ordering and paging are appended as separate piped parts after the GO clause, each
            // rendered by Druid's MySQL formatter.
            builder.append(" | ");
            builder.append(SQLUtils.toMySqlString(orderBy));
        }

        // limit
        if (limit != null) {
            builder.append(" | ");
            builder.append(SQLUtils.toMySqlString(limit));
        }
        // Every built statement is logged at info level, including each time excute() rebuilds it.
        logger.info("查询sql:{}", builder);
        return builder.toString();
    }

    @Override
    public ResultSet excute() {
        // Builds again from the current fields and sends the text to the session's query.
        return nebulaSession.query(this.build());
    }

    private static String escapeString(Object value) {
        // Backslashes are doubled first, then single quotes escaped, so the backslashes added for
        // quotes are not doubled again.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
