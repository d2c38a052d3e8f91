/*
 * A single mutable FETCH PROP builder that implements every fetch stage interface and returns
 * itself from each call, so the staged interfaces only limit what a caller sees. Calls append to
 * lists of types, vertex IDs, edges and yield items, or set the pipe reference. build assembles
 * these in a fixed order, and excute sends that text through the session's query. Calls
 * accumulate, so reusing an instance adds to the earlier statement.
 */
package com.prilelor.core.dsl;

import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.prilelor.core.client.NebulaSession;
import com.prilelor.core.constant.Constant;
import com.prilelor.core.dsl.FetchStatementBuilder.FetchFrom;
import com.prilelor.core.dsl.FetchStatementBuilder.FetchFromEdge;
import com.prilelor.core.dsl.FetchStatementBuilder.FetchType;
import com.prilelor.core.dsl.FetchStatementBuilder.FetchYield;
import com.prilelor.core.dsl.FetchStatementBuilder.FetchYieldOut;
import com.prilelor.core.dsl.StatementBuilder.Build;
import com.prilelor.core.entity.vo.Edge;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class FetchOperation implements FetchFrom, Build, FetchType, FetchFromEdge, FetchYield, FetchYieldOut {

    private List<String> vidList = new ArrayList<>();

    private String reference;

    private List<Edge> edgeList = new ArrayList<>();

    private List<String> typeList = new ArrayList<>();

    private WhereStatement where;

    private List<SQLSelectItem> selectList = new ArrayList<>();

    private NebulaSession nebulaSession;

    private FetchOperation() {
    }

    /**
     * Without a session, build() still gives the text; excute queries through the session field,
     * which only this constructor sets.
     */
    private FetchOperation(NebulaSession nebulaSession) {
        this.nebulaSession = nebulaSession;
    }

    protected static FetchType create() {

        return new FetchOperation();
    }

    protected static FetchType create(NebulaSession nebulaSession) {

        return new FetchOperation(nebulaSession);
    }

    @Override
    public FetchFrom on(String... types) {

        // Repeated calls add to the list rather than replace it.
        typeList.addAll(Arrays.stream(types).collect(Collectors.toList()));
        return this;
    }

    @Override
    public FetchYieldOut from(String... vids) {

        vidList.addAll(Arrays.stream(vids).collect(Collectors.toList()));
        return this;
    }

    @Override
    public FetchYield fromPipe(String reference) {

        this.reference = reference;
        return this;
    }

    @Override
    public FetchYieldOut from(Edge... edges) {

        edgeList.addAll(Arrays.stream(edges).collect(Collectors.toList()));
        return this;
    }

    @Override
    public FetchYieldOut yield(String field, String alias) {

        selectList.add(new SQLSelectItem(new SQLIdentifierExpr(field), alias));
        return this;
    }

    @Override
    public String build() {

        StringBuilder builder = new StringBuilder("FETCH PROP ON ");

        // Types are joined with commas and padded with spaces, so on("player","team") yields FETCH
        // PROP ON  player,team .
        builder.append(typeList.stream().collect(Collectors.joining(",", " ", " ")));

        if (!CollectionUtils.isEmpty(vidList)) {

            // Each vertex ID is escaped and quoted, so from("a","b") adds  'a' , 'b'  .
            builder.append(vidList.stream().map(vid -> String.format(Constant.QUOTED_LITERAL_FORMAT, escapeLiteral(vid))).collect(Collectors.joining(",", " ", " ")));
        }

        if (!CollectionUtils.isEmpty(edgeList)) {
            // Edges are written as a quoted source, then ->, then a quoted destination, with
            // commas between them, as in  'a' -> 'b' , 'c' -> 'd' .
            for (int i = 0; i < edgeList.size(); i++) {
                Edge edge = edgeList.get(i);
                if (i != 0) {
                    builder.append(",");
                }
                builder.append(String.format(Constant.QUOTED_LITERAL_FORMAT, escapeLiteral(edge.getSrcId())));
                builder.append("->");
                builder.append(String.format(Constant.QUOTED_LITERAL_FORMAT, escapeLiteral(edge.getDstId())));
            }
        }

        if (StringUtils.isNotEmpty(reference)) {

            // The pipe reference is appended verbatim, with no quoting or escaping, right after
            // the type list.
            builder.append(reference);
        }

        if (!CollectionUtils.isEmpty(selectList)) {

            builder.append(" YIELD ");
            // Yield items are comma separated, and each SQLSelectItem writes its own field and
            // alias into the builder.
            for (int i = 0; i < selectList.size(); i++) {

                if (i != 0) {
                    builder.append(",");
                }
                selectList.get(i).output(builder);
            }
        }

        return builder.toString();
    }

    @Override
    public ResultSet excute() {
        return this.nebulaSession.query(build());
    }

    private static String escapeLiteral(Object value) {

        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
