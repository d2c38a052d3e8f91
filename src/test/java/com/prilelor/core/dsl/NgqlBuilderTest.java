package com.prilelor.core.dsl;

import com.prilelor.core.entity.vo.Edge;
import com.prilelor.core.entity.vo.Vertex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The nGQL text of every builder, without a session.
 */
class NgqlBuilderTest {

    private static final Edge EDGE = Edge.builder().srcId("a").dstId("it's").rank(2)
            .properties(Map.of("degree", 95)).build();

    @Test
    void writesVertices() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("Vid", "ignored");
        properties.put("name", "back\\slash");
        properties.put("age", 42);
        List<Vertex> vertices = List.of(Vertex.builder().vid("p'1").properties(properties).build(),
                Vertex.builder().vid("p2").properties(properties).build());

        assertThat(NgqlBuilder.insertManyVertex("player", vertices)).isEqualTo(
                "INSERT VERTEX player(name,age) VALUES  'p\\'1' :( 'back\\\\slash' ,42), 'p2' :( 'back\\\\slash' ,42)");
        assertThat(NgqlBuilder.deleteVertex("p1", "p2")).isEqualTo("DELETE VERTEX  'p1' , 'p2' ");
        assertThat(VertexOperation.updateVertex("player", vertices.get(1)))
                .isEqualTo("UPDATE VERTEX ON player 'p2'  SET name = 'back\\\\slash',age = 42");
        assertThatThrownBy(() -> NgqlBuilder.insertOneVertex(" ", vertices.get(0))).isInstanceOf(RuntimeException.class);
        assertThatThrownBy(() -> NgqlBuilder.insertManyVertex("player", Collections.emptyList()))
                .isInstanceOf(RuntimeException.class);
        assertThatThrownBy(NgqlBuilder::deleteVertex).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void writesEdges() {
        assertThat(NgqlBuilder.insertOneEdge("follow", EDGE))
                .isEqualTo("INSERT EDGE follow(degree) VALUES  'a'->'it\\'s' @2:(95)");
        assertThat(NgqlBuilder.deleteEdge("follow", EDGE, EDGE))
                .isEqualTo("DELETE EDGE follow  'a'->'it\\'s' , 'a'->'it\\'s'  ");
        assertThat(EdgeOperation.updateEdge("follow", Edge.builder().srcId("a").dstId("b")
                .properties(Map.of("srcId", "a", "dstId", "b", "degree", 95)).build()))
                .isEqualTo("UPDATE EDGE ON follow 'a'->'b'  SET degree = 95");
        assertThatThrownBy(() -> NgqlBuilder.insertOneEdge("", EDGE)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> NgqlBuilder.insertManyEdge("follow", List.of()))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> NgqlBuilder.deleteEdge("follow")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void buildsGo() {
        assertThat(NgqlBuilder.go().steps(1, 3).from("a", "b").over(true, true, "follow", "serve")
                .and("follow.degree", "==", 95).and("$$.player.name", "==", null)
                .yield("follow._dst", "id").orderBy("$-.id", "desc").limit(3, 10).build())
                .isEqualTo("GO 1 TO 3 STEPS FROM  'a' , 'b'   OVER follow,serve BIDIRECT WHERE follow.degree == 95"
                        + " YIELD follow._dst AS id | ORDER BY $-.id DESC | LIMIT 20, 10");
        assertThat(NgqlBuilder.go().steps(2).fromPipe("$-.id").over(true, false).and("x", "==", " ")
                .yield("$$.player.name").build())
                .isEqualTo("GO 2 STEPS  FROM $-.id OVER * REVERSELY YIELD $$.player.name");
    }

    @Test
    void buildsFetch() {
        assertThat(NgqlBuilder.fetch().on("player", "team").from("a").yield("player.name", "name").build())
                .isEqualTo("FETCH PROP ON  player,team   'a'   YIELD player.name AS name");
        assertThat(NgqlBuilder.fetch().on("follow").from(EDGE, EDGE).build())
                .isEqualTo("FETCH PROP ON  follow  'a' -> 'it\\'s' , 'a' -> 'it\\'s' ");
        assertThat(NgqlBuilder.fetch().on("player").fromPipe("$-.id").yield("player.age", "age").build())
                .isEqualTo("FETCH PROP ON  player $-.id YIELD player.age AS age");
    }

    @Test
    void buildsFindPath() {
        assertThat(NgqlBuilder.findPath().noloop().from("a").to("b", "c").over(false, true, "follow")
                .steps(4).limit(2, 5).build())
                .isEqualTo("FIND NOLOOP PATH FROM  'a'  TO  'b' , 'c'  OVER follow  UPTO 4 STEPS  | LIMIT 5, 5");
        assertThat(NgqlBuilder.findPath().shortest().from("a").to("b").over(true, false).build())
                .isEqualTo("FIND SHORTEST PATH FROM  'a'  TO  'b'   OVER * REVERSELY");
    }

    @Test
    void buildsGetSubgraph() {
        assertThat(NgqlBuilder.getSubgraph().withProp(true).steps(2).from("a").out("serve").in("follow").build())
                .isEqualTo("GET SUBGRAPH  WITH PROP 2 STEPS  FROM  'a'   IN follow  OUT serve ");
        assertThat(NgqlBuilder.getSubgraph().fromPipe("$-.id").build()).isEqualTo("GET SUBGRAPH  FROM $-.id");
    }

    @Test
    void buildsLookUp() {
        assertThat(NgqlBuilder.lookup().on("player").and("player.age", ">", 30).or("player.name", "in", "a,b")
                .yield("player.name", "name").yield("player.age").build())
                .isEqualTo("LOOKUP ON  player  WHERE player.age > 30\nOR player.name IN ['a', 'b']"
                        + " YIELD player.name AS name,player.age");
        assertThat(NgqlBuilder.lookup().on("follow").yield("follow.degree").build())
                .isEqualTo("LOOKUP ON  follow  YIELD follow.degree");
    }

    @Test
    void writesSchemaStatements() {
        assertThat(List.of(NgqlBuilder.showTags(), NgqlBuilder.showEdges(), NgqlBuilder.describeTag("player"),
                NgqlBuilder.describeEdge("follow")))
                .containsExactly("SHOW TAGS;", "SHOW EDGES;", "DESCRIBE TAG player", "DESCRIBE EDGE follow");
    }
}
