package com.prilelor.core.client;

import com.prilelor.core.config.NebulaProperties;
import com.prilelor.core.dsl.NgqlBuilder;
import com.prilelor.core.entity.vo.Edge;
import com.prilelor.core.entity.vo.MetaInfo;
import com.prilelor.core.entity.vo.Vertex;
import com.facebook.thrift.transport.TTransportException;
import com.prilelor.stub.NebulaGraphStub;
import com.vesoft.nebula.client.graph.data.ResultSet;
import com.vesoft.nebula.client.graph.exception.AuthFailedException;
import com.vesoft.nebula.client.graph.exception.NotValidConnectionException;
import com.vesoft.nebula.client.graph.net.NebulaPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.neo4j.cypherdsl.core.Cypher;
import org.neo4j.cypherdsl.core.Node;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Every NebulaTemplate job, through the auto-configuration, against the stand-in graph server,
 * which prints each statement it receives.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class NebulaTemplateTest {

    private static final int PORT = startStub();

    @Autowired
    private NebulaTemplate nebulaTemplate;

    @Autowired
    private NebulaProperties nebulaProperties;

    @Autowired
    private NebulaPool nebulaPool;

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    @DynamicPropertySource
    static void nebula(DynamicPropertyRegistry registry) {
        registry.add("nebula.address", () -> "127.0.0.1:" + PORT);
        registry.add("nebula.username", () -> "root");
        registry.add("nebula.password", () -> "nebula");
        registry.add("nebula.space", () -> "test");
    }

    private static int startStub() {
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            socket.close();
            Thread server = new Thread(NebulaGraphStub.create(port)::serve);
            server.setDaemon(true);
            server.start();
            return port;
        } catch (IOException | TTransportException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The statements the server received, the USE before each left out.
     */
    private static List<String> received(CapturedOutput output) {
        return output.getOut().lines().filter(line -> line.startsWith("USE test;"))
                .map(line -> line.substring("USE test;".length())).collect(Collectors.toList());
    }

    @Test
    void writesVerticesInBatchesOf5000(CapturedOutput output) {
        Vertex vertex = Vertex.builder().vid("p1").properties(Map.of("name", "Tim")).build();
        List<Vertex> vertices = new ArrayList<>();
        for (int i = 0; i < 12001; i++) {
            vertices.add(Vertex.builder().vid("v" + i).properties(Map.of("age", i)).build());
        }

        assertThat(nebulaTemplate.insertOneVertex("player", vertex)).isTrue();
        assertThat(nebulaTemplate.insertManyVertex("player", vertices)).isTrue();
        assertThat(nebulaTemplate.deleteVertex("p1")).isTrue();

        List<String> received = received(output);
        assertThat(received).hasSize(5);
        assertThat(received.get(0)).isEqualTo("INSERT VERTEX player(name) VALUES  'p1' :( 'Tim' )");
        assertThat(received.subList(1, 4)).extracting(statement -> statement.split(":\\(").length - 1)
                .containsExactly(5000, 5000, 2001);
        assertThat(received.get(2)).contains(" 'v5000' :(5000)").doesNotContain("'v4999'");
        assertThat(received.get(4)).isEqualTo("DELETE VERTEX  'p1' ");
    }

    @Test
    void writesEdgesInBatchesOf5000(CapturedOutput output) {
        Edge edge = Edge.builder().srcId("a").dstId("b").properties(Map.of("degree", 95)).build();
        List<Edge> edges = new ArrayList<>();
        for (int i = 0; i < 5001; i++) {
            edges.add(Edge.builder().srcId("a").dstId("d" + i).properties(Map.of("degree", i)).build());
        }

        assertThat(nebulaTemplate.insertOneEdge("follow", edge)).isTrue();
        assertThat(nebulaTemplate.insertManyEdge("follow", edges)).isTrue();
        assertThat(nebulaTemplate.deleteEdge("follow", edge)).isTrue();

        List<String> received = received(output);
        assertThat(received).hasSize(4);
        assertThat(received.get(0)).isEqualTo("INSERT EDGE follow(degree) VALUES  'a'->'b' @0:(95)");
        assertThat(received.get(2)).isEqualTo("INSERT EDGE follow(degree) VALUES  'a'->'d5000' @0:(5000)");
        assertThat(received.get(3)).isEqualTo("DELETE EDGE follow  'a'->'b'  ");
    }

    @Test
    void reportsAFailedBatch() {
        NebulaSession session = mock(NebulaSession.class);
        when(session.execute(anyString())).thenReturn(false, true, false, true);
        NebulaTemplate template = new NebulaTemplate(session);

        assertThat(template.insertManyVertex("player",
                Collections.nCopies(5001, Vertex.builder().vid("v").properties(Map.of("age", 1)).build()))).isFalse();
        assertThat(template.insertManyEdge("follow",
                Collections.nCopies(5001, Edge.builder().srcId("a").dstId("b").properties(Map.of()).build()))).isFalse();
        verify(session, times(4)).execute(anyString());
    }

    @Test
    void runsTheBuildersThroughTheSession(CapturedOutput output) {
        List<ResultSet> results = Arrays.asList(
                nebulaTemplate.go().steps(2).from("a").over(false, true, "follow").yield("follow._dst").excute(),
                nebulaTemplate.fetch().on("player").from("a").yield("player.name", "name").excute(),
                nebulaTemplate.findPath().all().from("a").to("b").excute(),
                nebulaTemplate.getSubgraph().steps(1).from("a").both("follow").excute(),
                NgqlBuilder.lookup(new NebulaSession(nebulaProperties, nebulaPool)).on("player").and("player.name", "==", "Tim").yield("player.age").excute());

        assertThat(results).allMatch(ResultSet::isSucceeded);
        assertThat(received(output)).containsExactly(
                "GO 2 STEPS FROM  'a'   OVER follow  YIELD follow._dst",
                "FETCH PROP ON  player   'a'   YIELD player.name AS name",
                "FIND ALL PATH FROM  'a'  TO  'b'   OVER * ",
                "GET SUBGRAPH 1 STEPS  FROM  'a'   BOTH follow ",
                "LOOKUP ON  player  WHERE player.name == 'Tim' YIELD player.age");
    }

    @Test
    void readsTheSchemaAfterCreate() throws Exception {
        assertThat(nebulaTemplate.execute("CREATE TAG IF NOT EXISTS player(name string NOT NULL COMMENT 'full name', age int DEFAULT 0)")).isTrue();
        assertThat(nebulaTemplate.execute("CREATE EDGE IF NOT EXISTS follow(degree int)")).isTrue();

        assertThat(nebulaTemplate.showTags()).containsExactly("player");
        assertThat(nebulaTemplate.showEdges()).containsExactly("follow");
        assertThat(nebulaTemplate.describeTag("player")).containsExactly(
                MetaInfo.builder().field("name").type("string").nullable("NO").comment("full name").build(),
                MetaInfo.builder().field("age").type("int").nullable("YES").defaultValue("0").build());
        assertThat(nebulaTemplate.describeEdge("follow")).containsExactly(
                MetaInfo.builder().field("degree").type("int").nullable("YES").build());
    }

    @Test
    void runsRawAndCypherStatements(CapturedOutput output) {
        Node player = Cypher.node("player").named("v");

        assertThat(nebulaTemplate.query("FETCH PROP ON player 'a' YIELD properties(vertex)").isSucceeded()).isTrue();
        assertThat(nebulaTemplate.query(Cypher.match(player)
                .where(player.property("player", "name").isEqualTo(Cypher.literalOf("Tim"))).returning(player).build())
                .isSucceeded()).isTrue();
        assertThat(nebulaTemplate.execute(Cypher.match(player).returning(player).build())).isTrue();
        assertThat(nebulaTemplate.execute("NO SUCH STATEMENT")).isFalse();
        assertThat(nebulaTemplate.query("DESCRIBE TAG nothing").getErrorMessage()).isEqualTo("Tag not existed!");

        assertThat(received(output)).contains("MATCH (v:`player`) WHERE v.player.name == 'Tim' RETURN v");
    }

    @Test
    void clientFailuresReachTheCaller() {
        ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(Application.class)
                .withPropertyValues("nebula.username=root", "nebula.space=test");

        runner.withPropertyValues("nebula.address=127.0.0.1:" + PORT, "nebula.password=wrong")
                .run(context -> assertThatThrownBy(() -> context.getBean(NebulaTemplate.class).showTags())
                        .isInstanceOf(RuntimeException.class).hasCauseInstanceOf(AuthFailedException.class));
        runner.withPropertyValues("nebula.address=127.0.0.1:1", "nebula.password=nebula")
                .run(context -> assertThatThrownBy(() -> context.getBean(NebulaTemplate.class).execute("YIELD 1"))
                        .isInstanceOf(RuntimeException.class).hasCauseInstanceOf(NotValidConnectionException.class));
    }
}
