/*
 * Gives callers one entry point to Nebula Graph through a single NebulaSession. Writes build nGQL
 * text with NgqlBuilder and pass it to execute, which reports success as a boolean; vertex and
 * edge lists longer than 5000 are sent in batches. Tag and edge schema lookups query the session
 * and parse the ResultSet with NebulaFormat. Raw strings and Cypher-DSL Statements pass straight
 * through, and go, fetch, findPath and getSubgraph hand out statement builders that are given the
 * same session.
 */
package com.prilelor.core.client;

import com.google.common.collect.Lists;
import com.prilelor.core.dsl.FetchStatementBuilder;
import com.prilelor.core.dsl.FindPathStatementBuilder;
import com.prilelor.core.dsl.GetSubgraphStatementBuilder;
import com.prilelor.core.dsl.GoStatementBuilder;
import com.prilelor.core.dsl.NebulaCypherRenderer;
import com.prilelor.core.dsl.NgqlBuilder;
import com.prilelor.core.entity.vo.Edge;
import com.prilelor.core.entity.vo.MetaInfo;
import com.prilelor.core.entity.vo.Vertex;
import com.prilelor.core.util.NebulaFormat;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.neo4j.cypherdsl.core.Statement;
import org.neo4j.cypherdsl.core.renderer.Renderer;

public class NebulaTemplate {

    /**
     * Created once per template and shared by both Statement overloads of query and execute, which
     * render the Cypher-DSL tree to text before it reaches the session.
     */
    private final Renderer cypherRenderer = NebulaCypherRenderer.create();

    /**
     * Every statement runs through this one session, whether it is built here or by the builders
     * handed out below.
     */
    private NebulaSession nebulaSession;

    public NebulaTemplate(NebulaSession nebulaSession) {

        this.nebulaSession = nebulaSession;
    }

    /**
     * <p> insertOneVertex</p>
     *
     * @param tagName tagName
     * @param vertex  vertex
     * @return boolean
     */
    public boolean insertOneVertex(String tagName, Vertex vertex) {

        return nebulaSession.execute(NgqlBuilder.insertOneVertex(tagName, vertex));
    }


    /**
     * <p>insertManyVertex</p>
     *
     * @param tagName    tagName
     * @param vertexList vertexList
     * @return boolean
     */
    public boolean insertManyVertex(String tagName, List<Vertex> vertexList) {

        // A holder rather than a local boolean because the lambda below may only capture
        // effectively final variables. It starts true, so a run of successful batches stays true.
        AtomicReference<Boolean> flag = new AtomicReference<>(true);

        // Up to 5000 vertices go in a single statement, so a list of exactly 5000 is not split.
        if (vertexList.size() <= 5000) {

            return nebulaSession.execute(NgqlBuilder.insertManyVertex(tagName, vertexList));
        }

        // Batches are consecutive slices of 5000, so 12000 vertices become statements of 5000,
        // 5000 and 2000, run one after another in list order. True only if every batch succeeds.
        List<List<Vertex>> partition = Lists.partition(vertexList, 5000);

        // execute is called before flag.get() is read, so && never skips a batch. After a failed
        // batch the later ones still run, and the flag stays false.
        partition.stream().forEach(list -> flag.set(nebulaSession.execute(NgqlBuilder.insertManyVertex(tagName, list)) && flag.get()));

        return flag.get();
    }

    /**
     * <p>deleteVertex</p>
     *
     * @param vids vids
     * @return boolean
     */
    public boolean deleteVertex(String... vids) {

        return nebulaSession.execute(NgqlBuilder.deleteVertex(vids));
    }

    /**
     * insertOneEdge 插入一个边
     *
     * @param edgeType 边类型
     * @param edge     边
     */
    public boolean insertOneEdge(String edgeType, Edge edge) {

        return this.nebulaSession.execute(NgqlBuilder.insertOneEdge(edgeType, edge));
    }

    /**
     * insertManyEdge 插入多个边
     *
     * @param edgeType 边类型
     * @param edgeList 边list
     */
    public boolean insertManyEdge(String edgeType, List<Edge> edgeList) {

        AtomicReference<Boolean> flag = new AtomicReference<>(true);

        // Uses the same 5000 limit and batching as insertManyVertex. 12000 edges run as 5000, 5000
        // and 2000, and the result is true only if all three succeed, with every batch run even
        // after one fails.
        if (edgeList.size() <= 5000) {

            return nebulaSession.execute(NgqlBuilder.insertManyEdge(edgeType, edgeList));
        }

        List<List<Edge>> partition = Lists.partition(edgeList, 5000);
        partition.stream().forEach(list -> flag.set(nebulaSession.execute(NgqlBuilder.insertManyEdge(edgeType, list)) && flag.get()));

        return flag.get();
    }

    /**
     * deleteEdge 删除边
     *
     * @param edgeType type
     * @param edge     边
     */
    public boolean deleteEdge(String edgeType, Edge... edge) {

        return nebulaSession.execute(NgqlBuilder.deleteEdge(edgeType, edge));
    }

    /**
     * Passes this template's session into the builder, so the statement it builds can be executed
     * without another connection.
     */
    public GoStatementBuilder.GoStepAndFrom go() {

        return NgqlBuilder.go(nebulaSession);
    }

    public FetchStatementBuilder.FetchType fetch() {

        return NgqlBuilder.fetch(nebulaSession);
    }

    public FindPathStatementBuilder.FindPathType findPath() {

        return NgqlBuilder.findPath(nebulaSession);
    }

    public GetSubgraphStatementBuilder.GetSubgraphStepStepAndFrom getSubgraph() {

        return NgqlBuilder.getSubgraph(nebulaSession);
    }

    public List<MetaInfo> describeTag(String tag) throws UnsupportedEncodingException {

        // Sends the built statement as a query and hands the ResultSet to NebulaFormat for
        // parsing. The checked exception comes up from that chain.
        return NebulaFormat.getMetaInfo(nebulaSession.query(NgqlBuilder.describeTag(tag)));
    }

    public List<String> showTags() throws UnsupportedEncodingException {

        return NebulaFormat.getTagsOrEdges(nebulaSession.query(NgqlBuilder.showTags()));
    }

    public List<MetaInfo> describeEdge(String edgeType) throws UnsupportedEncodingException {

        return NebulaFormat.getMetaInfo(nebulaSession.query(NgqlBuilder.describeEdge(edgeType)));
    }

    public List<String> showEdges() throws UnsupportedEncodingException {

        return NebulaFormat.getTagsOrEdges(nebulaSession.query(NgqlBuilder.showEdges()));
    }

    public ResultSet query(String statement) {

        return this.nebulaSession.query(statement);
    }

    public ResultSet query(Statement statement) {

        // Renders the Statement with the shared Nebula Cypher renderer, then sends the text
        // exactly as the String overload does.
        return this.nebulaSession.query(cypherRenderer.render(statement));
    }

    public boolean execute(String statement) {

        return this.nebulaSession.execute(statement);
    }

    public boolean execute(Statement statement) {

        return this.nebulaSession.execute(cypherRenderer.render(statement));
    }
}
