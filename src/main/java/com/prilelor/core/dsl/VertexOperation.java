/*
 * Static helpers that render nGQL text for inserting, deleting and updating vertices from Vertex
 * objects. Each method checks its inputs, then assembles the text with StringJoiner. Numeric
 * values are written bare, and all other values and every vid are escaped and formatted as quoted
 * literals. Property entries keyed "Vid" are skipped because the vid is written separately from
 * getVid().
 */
package com.prilelor.core.dsl;

import com.prilelor.core.entity.vo.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import static com.prilelor.core.constant.Constant.QUOTED_LITERAL_FORMAT;

/**
 * @desc VertexOperation
 */
public class VertexOperation {

    /**
     * 插入顶点
     *
     * @param tagName    标签名字
     * @param vertexList 顶点列表
     * @return NGQL
     */
    protected static String insertVertex(String tagName, List<Vertex> vertexList) {
        // A blank tag name or an empty or null vertex list throws before any text is built.
        if (StringUtils.isBlank(tagName)) {
            throw new RuntimeException("tagName is not empty");
        }
        if (CollectionUtils.isEmpty(vertexList)) {
            throw new RuntimeException("vertexList is not empty");
        }

        // 属性列表
        List<String> columns = new ArrayList<>();
        // The column list comes from the first vertex only. Each vertex's values are then written
        // in its own map's iteration order, so every vertex needs the same keys in the same order
        // for the values to line up with the columns.
        for (Map.Entry<String, Object> entry : vertexList.get(0).getProperties().entrySet()) {
            if (entry.getKey().equals("Vid")) {
                continue;
            }
            columns.add(entry.getKey());
        }

        StringBuilder ngql = new StringBuilder("INSERT VERTEX ");
        // 标签名字
        ngql.append(tagName);
        // 属性列表
        StringJoiner columsJoin = new StringJoiner(",", "(", ")");
        columns.forEach(c -> columsJoin.add(c));
        ngql.append(columsJoin);
        ngql.append(" VALUES ");
        StringJoiner vertexJoin = new StringJoiner(",");
        for (Vertex vertex : vertexList) {
            // vid
            StringJoiner valuesJoin = new StringJoiner(",", String.format(QUOTED_LITERAL_FORMAT, escapeString(vertex.getVid())) + ":(", ")");
            for (Map.Entry<String, Object> entry : vertex.getProperties().entrySet()) {
                if (entry.getKey().equals("Vid")) {
                    continue;
                }
                Object value = entry.getValue();
                // Number values are written bare. Anything else, including null, goes through
                // String.valueOf, so null becomes the quoted text null.
                if (value instanceof Number) {
                    valuesJoin.add(value.toString());
                } else {
                    valuesJoin.add(String.format(QUOTED_LITERAL_FORMAT, escapeString(value)));
                }
            }
            vertexJoin.add(valuesJoin.toString());
        }
        // For example, tag "t" with one vertex whose properties are name "a" and age 3 gives
        // "INSERT VERTEX t(name,age) VALUES " followed by the vid literal, then ":(", the quoted
        // name, ",3)".
        ngql.append(vertexJoin);
        return ngql.toString();
    }

    /**
     * 删除顶点
     *
     * @param vids 多个顶点vid
     * @return NGQL
     */
    protected static String deleteVertex(String... vids) {
        // An empty vids array throws IllegalArgumentException instead of producing "DELETE VERTEX
        // " with no ids.
        if (vids.length == 0) {
            throw new IllegalArgumentException("vids is not empty");
        }
        StringBuilder ngql = new StringBuilder("DELETE VERTEX ");
        StringJoiner vidsJoin = new StringJoiner(",");
        // Every vid is escaped and formatted as a quoted literal, and the literals are
        // comma-joined in argument order.
        Arrays.stream(vids).forEach(c -> vidsJoin.add(String.format(QUOTED_LITERAL_FORMAT, escapeString(c))));
        ngql.append(vidsJoin);
        return ngql.toString();
    }

    /**
     * 修改顶点
     *
     * @param tagName 标签名字
     * @param vertex  顶点属性
     * @return NGQL
     */
    protected static String updateVertex(String tagName, Vertex vertex) {
        if (StringUtils.isBlank(tagName)) {
            throw new IllegalArgumentException("tagName is not empty");
        }
        StringBuilder ngql = new StringBuilder("UPDATE VERTEX ON ");
        // 标签名字
        ngql.append(tagName);
        // vid
        ngql.append(String.format(QUOTED_LITERAL_FORMAT, escapeString(vertex.getVid())));
        // If the only property is Vid, the joiner holds no items and yields just its prefix, " SET
        // ".
        StringJoiner valuesJoin = new StringJoiner(",", " SET ", "");

        // Each property but the Vid key becomes key = value, in the map's iteration order. Numbers
        // are bare and other values escaped and quoted, e.g. SET age = 3,name = 'x'.
        for (Map.Entry<String, Object> entry : vertex.getProperties().entrySet()) {
            if (entry.getKey().equals("Vid")) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof Number) {
                valuesJoin.add(String.format("%s = %s", entry.getKey(), value));
            } else {
                valuesJoin.add(String.format("%s = '%s'", entry.getKey(), escapeString(value)));
            }
        }
        ngql.append(valuesJoin);
        return ngql.toString();
    }

    private static String escapeString(Object value) {
        // Backslashes are doubled before single quotes are escaped, so the escape backslashes are
        // not doubled again. For example, a'b becomes a\'b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
