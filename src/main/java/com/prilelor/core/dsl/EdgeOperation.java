/*
 * Static builders that turn Edge objects into nGQL text for INSERT EDGE, DELETE EDGE and UPDATE
 * EDGE. Each one escapes the source and destination IDs and quotes them with EDGE_VID_FORMAT.
 * Numeric property values are written bare and others as escaped single-quoted literals. The srcId
 * and dstId property keys are skipped because the IDs are written separately, and a blank edge
 * type is rejected up front.
 */
package com.prilelor.core.dsl;

import com.prilelor.core.entity.vo.Edge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import static com.prilelor.core.constant.Constant.EDGE_VID_FORMAT;
import static com.prilelor.core.constant.Constant.QUOTED_LITERAL_FORMAT;

public class EdgeOperation {

    protected static String insertEdge(String edgeType, List<Edge> edgeList) {

        if (StringUtils.isBlank(edgeType)) {

            throw new IllegalArgumentException("edgeType is not empty");
        }

        if (CollectionUtils.isEmpty(edgeList)) {

            throw new IllegalArgumentException("edgeList is not empty");
        }

        //drop srcId and dstId
        List<String> columns = new ArrayList<>();
        // Column names come only from the first edge, while the values below follow each edge's
        // own map order. Every edge must therefore carry the same keys in the same iteration order
        // for columns and values to line up.
        for (Map.Entry<String, Object> entry : edgeList.get(0).getProperties().entrySet()) {

            if (entry.getKey().equals("srcId")) {

                continue;
            }
            if (entry.getKey().equals("dstId")) {

                continue;
            }
            columns.add(entry.getKey());
        }


        StringBuilder ngql = new StringBuilder("INSERT EDGE ");
        ngql.append(edgeType);
        ngql.append(columns.stream().collect(Collectors.joining(",", "(", ")")));
        ngql.append(" VALUES ");

        StringJoiner edgeJoin = new StringJoiner(",");

        // For edge type follow and one edge a->b with rank 0 and properties {degree=95, note=x},
        // the text becomes INSERT EDGE follow(degree,note) VALUES  'a'->'b' @0:(95, 'x' ).
        for (Edge edge : edgeList) {

            StringBuilder edgeBuilder = new StringBuilder();

            //add src-dst
            edgeBuilder.append(String.format(EDGE_VID_FORMAT, escapeLiteral(edge.getSrcId()), escapeLiteral(edge.getDstId())));

            //add rank
            edgeBuilder.append("@");
            edgeBuilder.append(edge.getRank());

            //add value
            edgeBuilder.append(":(");

            // The src-dst-rank text is the joiner's prefix, so each edge's values attach directly
            // after ":(".
            StringJoiner valuesJoin = new StringJoiner(",", edgeBuilder.toString(), ")");

            for (Map.Entry<String, Object> entry : edge.getProperties().entrySet()) {

                if (entry.getKey().equals("srcId")) {

                    continue;
                }
                if (entry.getKey().equals("dstId")) {

                    continue;
                }
                Object value = entry.getValue();
                if (value instanceof Number) {
                    valuesJoin.add(value.toString());
                } else {
                    valuesJoin.add(String.format(QUOTED_LITERAL_FORMAT, escapeLiteral(value)));
                }
            }
            edgeJoin.add(valuesJoin.toString());
        }

        ngql.append(edgeJoin);

        return ngql.toString();
    }

    protected static String deleteEdge(String edgeType, Edge... edges) {

        if (StringUtils.isBlank(edgeType)) {

            throw new IllegalArgumentException("edgeType is not empty");
        }

        if (edges.length == 0) {

            throw new IllegalArgumentException("edges is not empty");
        }

        StringBuilder ngql = new StringBuilder("DELETE EDGE ");
        ngql.append(edgeType);
        // Each edge contributes only its two IDs: two edges give DELETE EDGE follow  'a'->'b' ,
        // 'c'->'d'  .
        ngql.append(Arrays.stream(edges).map(e -> String.format(EDGE_VID_FORMAT, escapeLiteral(e.getSrcId()), escapeLiteral(e.getDstId()))).collect(Collectors.joining(",", " ", " ")));

        return ngql.toString();
    }

    protected static String updateEdge(String edgeType, Edge edge) {

        if (StringUtils.isBlank(edgeType)) {

            throw new IllegalArgumentException("edgeType is not empty");
        }

        StringBuilder ngql = new StringBuilder("UPDATE EDGE ON ");

        ngql.append(edgeType);
        //add src-dst
        ngql.append(String.format(EDGE_VID_FORMAT, escapeLiteral(edge.getSrcId()), escapeLiteral(edge.getDstId())));

        // Assignments follow SET separated by commas, as in degree = 95,note = 'x'. With no
        // properties besides the IDs, only the bare SET prefix is written.
        StringJoiner valuesJoin = new StringJoiner(",", " SET ", "");
        for (Map.Entry<String, Object> entry : edge.getProperties().entrySet()) {

            // srcId and dstId are written before SET, as in insertEdge, and are not properties.
            if (entry.getKey().equals("srcId") || entry.getKey().equals("dstId")) {

                continue;
            }
            Object value = entry.getValue();
            if (value instanceof Number) {
                valuesJoin.add(String.format("%s = %s", entry.getKey(), value));
            } else {
                valuesJoin.add(String.format("%s = '%s'", entry.getKey(), escapeLiteral(value)));
            }
        }

        ngql.append(valuesJoin);

        return ngql.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again: it's becomes it\'s, and a\b becomes a\\b. A null value becomes the text null.
     */
    private static String escapeLiteral(Object value) {

        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
