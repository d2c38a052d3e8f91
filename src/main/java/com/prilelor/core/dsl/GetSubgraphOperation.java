/*
 * Builds the text of an nGQL GET SUBGRAPH statement through a fluent chain and can run it on a
 * session. Each chain method stores its argument in a field and returns this same object, typed as
 * the next stage interface, so the compiler limits which call may come next. build() reads every
 * field and appends only the clauses that were set, in a fixed order: WITH PROP, steps, source
 * vertices or pipe reference, then IN, OUT and BOTH edge lists. excute() sends build()'s result to
 * the session passed at creation.
 */
package com.prilelor.core.dsl;

import com.prilelor.core.client.NebulaSession;
import com.prilelor.core.constant.Constant;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 获取子图
 */
public class GetSubgraphOperation implements
        // 起始跳
        GetSubgraphStatementBuilder.GetSubgraphStepStepAndFrom,
        // from
        GetSubgraphStatementBuilder.GetSubgraphFromOut,
        // edge
        GetSubgraphStatementBuilder.GetSubgraphEdge,
        GetSubgraphStatementBuilder.GetSubgraphEdgeOut {

    // NebulaSession
    private NebulaSession nebulaSession;

    // 属性
    private boolean withProp = false;
    // 步数
    private Integer steps;
    // from
    private List<String> vidList = new ArrayList<>();
    // reference
    private String reference;
    //in
    private List<String> inEdgeTypeList = new ArrayList<>();
    //out
    private List<String> outEdgeTypeList = new ArrayList<>();
    //both
    private List<String> bothEdgeTypeList = new ArrayList<>();

    /**
     * Leaves nebulaSession null, so an object made this way can only build() text; excute() needs
     * the session constructor.
     */
    private GetSubgraphOperation() {
    }

    private GetSubgraphOperation(NebulaSession nebulaSession) {
        this.nebulaSession = nebulaSession;
    }

    /**
     * Entry point for text-only use; the returned start stage allows withProp, steps or a source
     * call.
     */
    protected static GetSubgraphStatementBuilder.GetSubgraphStepStepAndFrom create() {
        return new GetSubgraphOperation();
    }

    /**
     * Entry point when the statement is to be run through excute() on the given session.
     */
    protected static GetSubgraphStatementBuilder.GetSubgraphStepStepAndFrom create(NebulaSession nebulaSession) {
        return new GetSubgraphOperation(nebulaSession);
    }

    @Override
    public GetSubgraphStatementBuilder.GetSubgraphStep withProp(boolean withProp) {
        this.withProp = withProp;
        return this;
    }

    @Override
    public GetSubgraphStatementBuilder.GetSubgraphFrom steps(int steps) {
        this.steps = steps;
        return this;
    }

    @Override
    public GetSubgraphStatementBuilder.GetSubgraphFromOut from(String... vids) {
        // Appends to the list, so the vids given here are kept in call order; they are escaped and
        // quoted only in build().
        this.vidList.addAll(Arrays.stream(vids).collect(Collectors.toList()));
        return this;
    }

    @Override
    public GetSubgraphStatementBuilder.GetSubgraphFromOut fromPipe(String reference) {
        // Through the stage interfaces a chain reaches either from or fromPipe, not both, because
        // both return GetSubgraphFromOut, which has neither.
        this.reference = reference;
        return this;
    }

    @Override
    public GetSubgraphStatementBuilder.GetSubgraphEdgeOut in(String... edgeType) {
        // The edge stage returns itself, so in, out and both can be chained and repeated; each
        // call adds to its own list, and each non-empty list becomes a separate clause.
        this.inEdgeTypeList.addAll(Arrays.stream(edgeType).collect(Collectors.toList()));
        return this;
    }

    @Override
    public GetSubgraphStatementBuilder.GetSubgraphEdgeOut out(String... edgeType) {
        this.outEdgeTypeList.addAll(Arrays.stream(edgeType).collect(Collectors.toList()));
        return this;
    }

    @Override
    public GetSubgraphStatementBuilder.GetSubgraphEdgeOut both(String... edgeType) {
        this.bothEdgeTypeList.addAll(Arrays.stream(edgeType).collect(Collectors.toList()));
        return this;
    }

    @Override
    public String build() {
        // Parts are appended with their own surrounding spaces, so the text can hold double
        // spaces. For example, steps(2).fromPipe("$-.id").in("e1","e2") builds "GET SUBGRAPH 2
        // STEPS  FROM $-.id IN e1,e2 ".
        StringBuilder builder = new StringBuilder("GET SUBGRAPH ");
        if (withProp) {
            builder.append(" WITH PROP ");
        }
        // steps stays null unless steps() was called, and then the step count is left out of the
        // statement.
        if (steps != null) {
            builder.append(steps);
            builder.append(" STEPS ");
        }
        // from
        if (!CollectionUtils.isEmpty(vidList)) {
            // Each vid is escaped and then formatted with Constant.QUOTED_LITERAL_FORMAT. The vids
            // are joined with commas after " FROM ".
            builder.append(vidList.stream()
                    .map(vid -> String.format(Constant.QUOTED_LITERAL_FORMAT, escapeString(vid)))
                    .collect(Collectors.joining(",", " FROM ", " ")));
        }
        // reference
        if (StringUtils.isNotEmpty(reference)) {
            builder.append(" FROM ");
            // The pipe reference is appended exactly as given, without escaping or quoting.
            builder.append(reference);
        }
        //in
        if (!CollectionUtils.isEmpty(inEdgeTypeList)) {
            // Edge type names are appended as given, comma-joined and unescaped; the same holds
            // for the OUT and BOTH lists below.
            builder.append(inEdgeTypeList.stream().collect(Collectors.joining(",", " IN ", " ")));
        }
        //out
        if (!CollectionUtils.isEmpty(outEdgeTypeList)) {
            builder.append(outEdgeTypeList.stream().collect(Collectors.joining(",", " OUT ", " ")));
        }
        //both
        if (!CollectionUtils.isEmpty(bothEdgeTypeList)) {
            builder.append(bothEdgeTypeList.stream().collect(Collectors.joining(",", " BOTH ", " ")));
        }
        return builder.toString();
    }

    @Override
    public ResultSet excute() {
        // Rebuilds the text on every call and passes it to the session's query.
        return nebulaSession.query(this.build());
    }

    private static String escapeString(Object value) {
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added before each quote would be doubled again. For example, a'b becomes a\'b and a\b
        // becomes a\\b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
