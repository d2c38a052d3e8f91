/*
 * Builds the text of an nGQL LOOKUP statement through a fluent chain and can run it on a session.
 * on() records the tag or edge type, and and/or add conditions to a lazily created WhereStatement.
 * yield adds Druid select items. build() joins the types, the WHERE text and the YIELD list in
 * that order. excute() sends the built text to the session given at creation.
 */
package com.prilelor.core.dsl;

import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.prilelor.core.client.NebulaSession;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class LookUpOperation implements
        LookUpStatementBuilder.LookUpType,
        LookUpStatementBuilder.LookUpYieldOut,
        LookUpStatementBuilder.LookUpWhereOut {

    // 类型
    private List<String> typeList = new ArrayList<>();
    // where
    private WhereStatement where;
    // yield
    private List<SQLSelectItem> selectList = new ArrayList<>();

    // NebulaSession
    private NebulaSession nebulaSession;

    /**
     * Leaves nebulaSession null; such an object can only build() text, and excute() needs the
     * session constructor.
     */
    private LookUpOperation() {
    }

    private LookUpOperation(NebulaSession nebulaSession) {
        this.nebulaSession = nebulaSession;
    }

    protected static LookUpStatementBuilder.LookUpType create() {
        return new LookUpOperation();
    }

    protected static LookUpStatementBuilder.LookUpType create(NebulaSession nebulaSession) {
        return new LookUpOperation(nebulaSession);
    }

    @Override
    public LookUpStatementBuilder.LookUpWhereOut on(String type) {
        // The stage returned by on() does not offer on() again, so through the interfaces the list
        // holds exactly one type.
        typeList.add(type);
        return this;
    }

    @Override
    public LookUpStatementBuilder.LookUpWhereOut and(String key, String operator, Object value) {
        // Created on the first condition only; with no conditions, where stays null and no WHERE
        // is emitted.
        if (this.where == null) {
            this.where = WhereStatement.create();
        }
        this.where.and(key, operator, value);
        return this;
    }

    @Override
    public LookUpStatementBuilder.LookUpWhereOut or(String key, String operator, Object value) {
        if (this.where == null) {
            this.where = WhereStatement.create();
        }
        this.where.or(key, operator, value);
        return this;
    }

    @Override
    public LookUpStatementBuilder.LookUpYieldOut yield(String field, String alias) {
        this.selectList.add(new SQLSelectItem(new SQLIdentifierExpr(field), alias));
        return this;
    }

    @Override
    public LookUpStatementBuilder.LookUpYieldOut yield(String field) {
        this.selectList.add(new SQLSelectItem(new SQLIdentifierExpr(field)));
        return this;
    }

    @Override
    public String build() {
        StringBuilder builder = new StringBuilder("LOOKUP ON ");
        // The type is padded with spaces on both sides. For example, on("player") followed by a
        // yield gives "LOOKUP ON  player  YIELD ...".
        builder.append(typeList.stream().collect(Collectors.joining(",", " ", " ")));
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
                // Druid writes each select item and its optional alias straight into the builder,
                // comma-separated in insertion order.
                selectList.get(i).output(builder);
            }

        }
        return builder.toString();
    }

    @Override
    public ResultSet excute() {
        // Builds the text again and sends it to the session's query.
        return nebulaSession.query(this.build());
    }
}
