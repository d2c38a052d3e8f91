package com.prilelor.core.dsl;

import com.prilelor.core.client.NebulaSession;
import com.prilelor.core.entity.vo.Edge;
import com.prilelor.core.entity.vo.Vertex;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc Ngql 拼接
 */
public class NgqlBuilder {
    private static final Logger log = LoggerFactory.getLogger(NgqlBuilder.class);

    /**
     * All builders here are static; the instance from create() carries no state.
     */
    private NgqlBuilder() {
    }

    public static NgqlBuilder create() {
        return new NgqlBuilder();
    }

    // vertex

    /**
     * 插入一个顶点
     *
     * @param tagName 标签名字
     * @param vertex  顶点
     */
    public static String insertOneVertex(String tagName, Vertex vertex) {
        // Wraps the vertex in a one-element list so single and batch inserts share one path,
        // including its checks for a blank tag and an empty list.
        List<Vertex> list = new ArrayList<>();
        list.add(vertex);
        return VertexOperation.insertVertex(tagName, list);
    }

    /**
     * 插入多个顶点
     *
     * @param tagName    标签名字
     * @param vertexList 顶点列表
     */
    public static String insertManyVertex(String tagName, List<Vertex> vertexList) {
        return VertexOperation.insertVertex(tagName, vertexList);
    }

    /**
     * 删除顶点
     *
     * @param vids 顶点id
     */
    public static String deleteVertex(String... vids) {
        // Throws IllegalArgumentException when no vids are passed.
        return VertexOperation.deleteVertex(vids);
    }

    // edge

    /**
     * 插入一条边
     *
     * @param edgeType 边类型
     * @param edge     边
     */
    public static String insertOneEdge(String edgeType, Edge edge) {
        List<Edge> list = new ArrayList<>();
        list.add(edge);
        return EdgeOperation.insertEdge(edgeType, list);
    }

    /**
     * 插入多条边
     *
     * @param edgeType   边类型
     * @param edgeList   边列表
     */
    public static String insertManyEdge(String edgeType, List<Edge> edgeList) {
        return EdgeOperation.insertEdge(edgeType, edgeList);
    }

    /**
     * 删除边
     *
     * @param edgeType 边类型
     * @param edge     边
     */
    public static String deleteEdge(String edgeType, Edge... edge) {
        // Throws IllegalArgumentException for a blank edge type or when no edges are passed.
        return EdgeOperation.deleteEdge(edgeType, edge);
    }

    // query

    /**
     * go 和管道组合查询
     *
     * @return 构建Ngql构建器
     */
    public static GoStatementBuilder.GoStepAndFrom go() {
        // Builders made without a session can only produce text; excute() on them calls a session
        // field that stays null.
        return GoOperation.create();
    }

    /**
     * go 和管道组合查询
     *
     * @param nebulaSession session
     * @return 构建Ngql构建器
     */
    public static GoStatementBuilder.GoStepAndFrom go(NebulaSession nebulaSession) {
        return GoOperation.create(nebulaSession);
    }

    /**
     * 获取属性
     *
     * @return 构建Ngql构建器
     */
    public static FetchStatementBuilder.FetchType fetch() {
        return FetchOperation.create();
    }

    /**
     * 获取属性
     *
     * @param nebulaSession session
     * @return 构建Ngql构建器
     */
    public static FetchStatementBuilder.FetchType fetch(NebulaSession nebulaSession) {
        return FetchOperation.create(nebulaSession);
    }

    /**
     * 获取子图
     *
     * @return 构建Ngql构建器
     */
    public static GetSubgraphStatementBuilder.GetSubgraphStepStepAndFrom getSubgraph() {
        return GetSubgraphOperation.create();
    }

    /**
     * 获取子图
     *
     * @param nebulaSession session
     * @return 构建Ngql构建器
     */
    public static GetSubgraphStatementBuilder.GetSubgraphStepStepAndFrom getSubgraph(NebulaSession nebulaSession) {
        return GetSubgraphOperation.create(nebulaSession);
    }

    /**
     * 查找路径
     *
     * @return 构建Ngql构建器
     */
    public static FindPathStatementBuilder.FindPathType findPath() {
        return FindPathOperation.create();
    }

    /**
     * 查找路径
     *
     * @param nebulaSession session
     * @return 构建Ngql构建器
     */
    public static FindPathStatementBuilder.FindPathType findPath(NebulaSession nebulaSession) {
        return FindPathOperation.create(nebulaSession);
    }

    /**
     * LookUp查询
     *
     * @return 构建Ngql构建器
     */
    public static LookUpStatementBuilder.LookUpType lookup() {
        return LookUpOperation.create();
    }

    public static LookUpStatementBuilder.LookUpType lookup(NebulaSession nebulaSession) {
        return LookUpOperation.create(nebulaSession);
    }

    /**
     * 查看标签结构
     *
     * @param tag 标签名字
     */
    public static String describeTag(String tag) {
        // The tag name is appended without quoting or escaping.
        return "DESCRIBE TAG " + tag;
    }

    /**
     * 查看边类型结构
     *
     * @param edgeType 边类型名字
     */
    public static String describeEdge(String edgeType) {
        return "DESCRIBE EDGE " + edgeType;
    }

    /**
     * 展示标签
     */
    public static String showTags() {
        return "SHOW TAGS;";
    }

    /**
     * 展示边类型
     */
    public static String showEdges() {
        return "SHOW EDGES;";
    }

}
