/*
 * A mutable FIND PATH builder that implements every stage interface and returns itself, so the
 * stages only constrain the caller. The path kind, source and target IDs, edge types with
 * direction, step bound and paging are stored as they are called. build writes them in that fixed
 * order, and excute sends the text through the session's query.
 */
package com.prilelor.core.dsl;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.prilelor.core.client.NebulaSession;
import com.prilelor.core.constant.Constant;
import com.prilelor.core.dsl.FindPathStatementBuilder.FindPathFrom;
import com.prilelor.core.dsl.FindPathStatementBuilder.FindPathOverOut;
import com.prilelor.core.dsl.FindPathStatementBuilder.FindPathStepOut;
import com.prilelor.core.dsl.FindPathStatementBuilder.FindPathTo;
import com.prilelor.core.dsl.FindPathStatementBuilder.FindPathToOut;
import com.prilelor.core.dsl.FindPathStatementBuilder.FindPathType;
import com.prilelor.core.dsl.StatementBuilder.Build;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class FindPathOperation implements FindPathType, FindPathFrom, FindPathTo, FindPathToOut, FindPathOverOut, FindPathStepOut {

    private NebulaSession nebulaSession;

    private String pathType;

    /**
     * Empty unless over sets it. Only in gives REVERSELY and both flags give BIDIRECT, while only
     * out, or neither flag, leaves no keyword.
     */
    private String direction = "";

    private List<String> fromVidList = new ArrayList<>();

    private List<String> toVidList = new ArrayList<>();

    private List<String> edgeTypeList = new ArrayList<>();

    /**
     * Boxed so that null means steps was never called, in which case the UPTO clause is left out.
     */
    private Integer steps;

    private SQLLimit limit;

    private FindPathOperation() {
    }

    private FindPathOperation(NebulaSession nebulaSession) {
        this.nebulaSession = nebulaSession;
    }

    protected static FindPathType create() {

        return new FindPathOperation();
    }

    protected static FindPathType create(NebulaSession nebulaSession) {

        return new FindPathOperation(nebulaSession);
    }

    @Override
    public FindPathFrom all() {

        pathType = "ALL";
        return this;
    }

    @Override
    public FindPathFrom shortest() {

        pathType = "SHORTEST";
        return this;
    }

    @Override
    public FindPathFrom noloop() {

        pathType = "NOLOOP";
        return this;
    }

    @Override
    public FindPathTo from(String... vids) {

        fromVidList.addAll(Arrays.stream(vids).collect(Collectors.toList()));
        return this;
    }

    @Override
    public FindPathToOut to(String... vids) {

        toVidList.addAll(Arrays.stream(vids).collect(Collectors.toList()));
        return this;
    }

    @Override
    public FindPathOverOut over(boolean in, boolean out, String... edgeType) {

        if (in && out) {

            direction = "BIDIRECT";
        } else if (in) {

            direction = "REVERSELY";
        }

        edgeTypeList.addAll(Arrays.stream(edgeType).collect(Collectors.toList()));

        return this;
    }

    @Override
    public FindPathStepOut steps(int steps) {

        this.steps = steps;

        return this;
    }

    @Override
    public Build limit(int pageNo, int pageSize) {

        limit = new SQLLimit();
        // pageNo counts from 1: pageNo 3 with pageSize 20 gives offset 40 and row count 20, and
        // pageNo 1 gives offset 0.
        limit.setOffset(pageSize * (pageNo - 1));
        limit.setRowCount(pageSize);

        return this;
    }

    @Override
    public String build() {

        // Tracing shortest().from("a").to("b").over(true, true, "follow").steps(3) gives FIND
        // SHORTEST PATH FROM  'a'  TO  'b'  OVER follow BIDIRECT UPTO 3 STEPS .
        StringBuilder builder = new StringBuilder("FIND ");
        builder.append(pathType);
        builder.append(" PATH ");

        builder.append(fromVidList.stream().map(vid -> String.format(Constant.QUOTED_LITERAL_FORMAT, escapeLiteral(vid))).collect(Collectors.joining(",", "FROM ", " ")));

        builder.append(toVidList.stream().map(vid -> String.format(Constant.QUOTED_LITERAL_FORMAT, escapeLiteral(vid))).collect(Collectors.joining(",", "TO ", " ")));

        // With no edge types the query covers all edges. The direction keyword follows either way.
        if (CollectionUtils.isEmpty(edgeTypeList)) {

            builder.append(" OVER * ");
        } else {

            builder.append(edgeTypeList.stream().collect(Collectors.joining(",", "OVER ", " ")));
        }
        builder.append(direction);

        if (steps != null) {

            builder.append(" UPTO ");
            builder.append(steps);
            builder.append(" STEPS ");
        }

        if (limit != null) {
            // Paging is a separate piped clause, rendered from the offset and row count by Druid's
            // MySQL formatter.
            builder.append(" | ");
            builder.append(SQLUtils.toMySqlString(limit));
        }

        return builder.toString();
    }

    @Override
    public ResultSet excute() {
        return this.nebulaSession.query(build());
    }

    private static String escapeLiteral(Object value) {

        // Uses the same escaping as the other builders: backslashes are doubled first, then single
        // quotes are escaped.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
