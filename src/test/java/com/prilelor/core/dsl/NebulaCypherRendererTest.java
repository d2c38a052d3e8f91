package com.prilelor.core.dsl;

import org.junit.jupiter.api.Test;
import org.neo4j.cypherdsl.core.Cypher;
import org.neo4j.cypherdsl.core.Node;

import static org.assertj.core.api.Assertions.assertThat;

class NebulaCypherRendererTest {

    @Test
    void writesEqualityAsDoubleEqualsOnly() {
        Node v = Cypher.node("player").named("v");
        Node w = Cypher.node("player").named("w");

        assertThat(NebulaCypherRenderer.create().render(Cypher.match(Cypher.path("p").definedBy(v.relationshipTo(w, "follow")))
                .where(v.property("name").isEqualTo(Cypher.literalOf("a = 'b' \\")))
                .and(w.property("age").gte(Cypher.literalOf(3))).and(w.property("age").isNotEqualTo(v.property("age")))
                .returning(Cypher.name("p")).build()))
                .isEqualTo("MATCH p = (v:`player`)-[:`follow`]->(w:`player`) "
                        + "WHERE (v.name == 'a = \\'b\\' \\\\' AND w.age >= 3 AND w.age <> v.age) RETURN p");
    }
}
