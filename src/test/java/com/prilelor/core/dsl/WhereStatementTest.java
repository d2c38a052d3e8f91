package com.prilelor.core.dsl;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * WHERE conditions as nGQL.
 */
class WhereStatementTest {

    @Test
    void printsOperatorsAsNgql() {
        WhereStatement where = WhereStatement.create()
                .and("a", "=", "x")
                .and("b", "!=", 1)
                .and("c", ">=", 2.5)
                .and("d", "is", "null")
                .and("e", "IS NOT", "NULL")
                .and("f", "<", 3)
                .and("g", "contains", true);

        assertThat(where.toString()).isEqualTo(
                "a == 'x'\nAND b != 1\nAND c >= 2.5\nAND d IS NULL\nAND e IS NOT NULL\nAND f < 3\nAND g == true");
    }

    @Test
    void printsInListsAsNgqlLists() {
        WhereStatement where = WhereStatement.create()
                .and("a", "IN", List.of(1, 2))
                .and("b", "not in", "x,y")
                .and("c", "OR", "p,q")
                .or("e", "NOT IN", List.of("z"))
                .orWithIn("f", List.of("w"));

        assertThat(where.toString()).isEqualTo("a IN [1, 2]\nAND b NOT IN ['x', 'y']\nAND c IN ['p', 'q']"
                + "\nOR e NOT IN ['z']\nOR f IN ['w']");
    }

    @Test
    void escapesStringsWithBackslash() {
        assertThat(WhereStatement.create().and("name", "==", "it's a\\b").toString())
                .isEqualTo("name == 'it\\'s a\\\\b'");
    }

    @Test
    void keepsNotOperandInParentheses() {
        assertThat(WhereStatement.create().and("a", "==", 1).or("name", "NOT CONTAINS", "Tim").toString())
                .isEqualTo("a == 1\nOR NOT (name == 'Tim')");
    }

    @Test
    void nestsStatementsAndFunctions() {
        WhereStatement inner = WhereStatement.create().and("b", "==", 2).or("c", "==", 3);
        WhereStatement where = WhereStatement.create()
                .and("a", "==", 1)
                .and(inner)
                .andFunction("has", "v", "k")
                .andFunction("exists", WhereStatement.create().and("d", ">", 0), "p")
                .or("e > 5");

        assertThat(where.toString()).isEqualTo("a == 1\nAND (b == 2\n\tOR c == 3)\nAND has('v', 'k')"
                + "\nAND exists(d > 0, 'p')\nOR e > 5");
    }

    @Test
    void blankOrNullValuesAddNothing() {
        WhereStatement where = WhereStatement.create()
                .and("a", "==", null)
                .and("b", "==", "  ")
                .or("c", "IN", null)
                .andWithIn("d", List.of())
                .orWithNotIn("e", null)
                .and("f", "IN", List.of())
                .and("g", "NOT IN", List.of());
        WhereStatement empty = WhereStatement.create();

        assertThat(where.build()).isNull();
        assertThat(where.toString()).isEmpty();
        assertThat(WhereStatement.create().and("a", "==", 1).and(empty).or(empty).toString()).isEqualTo("a == 1");
    }

    @Test
    void rejectsUnknownOperator() {
        assertThatThrownBy(() -> WhereStatement.create().and("a", "LIKE", "x"))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
