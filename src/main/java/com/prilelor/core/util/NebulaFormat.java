/*
 * Converts NebulaGraph query ResultSets into Java lists: either a flat list of every cell's string
 * value, or one MetaInfo per row built from named schema columns. Both methods walk rows in order,
 * and a private helper turns each metadata cell into text or null.
 */
package com.prilelor.core.util;

import com.prilelor.core.constant.Constant;
import com.prilelor.core.entity.vo.MetaInfo;
import com.vesoft.nebula.client.graph.data.ResultSet;
import com.vesoft.nebula.client.graph.data.ValueWrapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NebulaFormat {

    /**
     * Flattens cells row by row, then column by column, so 3 rows of 2 columns give 6 strings in
     * row order. Every cell goes through asString with no type check, unlike getMetaInfo.
     */
    public static List<String> getTagsOrEdges(ResultSet resultSet) throws UnsupportedEncodingException {
        List<String> nodes = new ArrayList<>();
        /**遍历获取行数据进行赋值操作**/
        for (int i = 0; i < resultSet.rowsSize(); i++) {
            ResultSet.Record record = resultSet.rowValues(i);
            //拿到第 i 行有几列，再做循环以获取到第 i 行所有列的值
            int length = record.values().size();
            for (int j = 0; j < length; j++) {
                //拿到了第 i 行第 j 个column的值
                ValueWrapper value = record.values().get(j);

                nodes.add(value.asString());
            }

        }
        return nodes;
    }

    /**
     * One MetaInfo per row of DESCRIBE TAG|EDGE.
     */
    public static List<MetaInfo> getMetaInfo(ResultSet resultSet) throws UnsupportedEncodingException {
        List<MetaInfo> metaInfos = new ArrayList<>();
        for (int i = 0; i < resultSet.rowsSize(); i++) {
            ResultSet.Record record = resultSet.rowValues(i);
            // Cells are fetched by column name through Constant keys, so column order in the
            // result does not matter.
            metaInfos.add(MetaInfo.builder()
                    .field(asText(record.get(Constant.META_FIELD)))
                    .type(asText(record.get(Constant.META_TYPE)))
                    .nullable(asText(record.get(Constant.META_NULL)))
                    .defaultValue(asText(record.get(Constant.META_DEFAULT)))
                    .comment(asText(record.get(Constant.META_COMMENT)))
                    .build());
        }
        return metaInfos;
    }

    /**
     * Default and Comment come as an empty value when a column has none, which gives null here.
     */
    private static String asText(ValueWrapper value) throws UnsupportedEncodingException {
        if (value.isString()) {
            return value.asString();
        }
        // Non-empty values that are not strings, such as numbers, fall back to toString.
        return value.isEmpty() ? null : value.toString();
    }
}
