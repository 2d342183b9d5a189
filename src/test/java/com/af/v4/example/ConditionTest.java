/*
 * Checks the SQL text that Condition builds from chained calls, comparing whole strings.
 */
package com.af.v4.example;

import com.af.v4.system.common.jpa.utils.Condition;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConditionTest {

    @Test
    void nullBecomesIsNullAndValuesAreQuoted() {
        // eq with null and neq with the string "null" become IS NULL and IS NOT NULL. Numbers are
        // quoted like strings, and a quote inside a value is doubled.
        assertEquals("a IS NULL AND b IS NOT NULL OR c = 'it''s' AND d != '1' AND e >= '2' AND f <= '3' AND g < '4'",
                Condition.build().eq("a", null).and().neq("b", "null").or().eq("c", "it's").and().neq("d", 1)
                        .and().gtEquals("e", 2).and().ltEquals("f", 3).and().lt("g", 4).getValue());
    }

    @Test
    void listsRangesAndLikes() {
        // like wraps the value in %, rightLike puts % after it, leftLike puts it before, and
        // orderBy appends its clause last.
        assertEquals("a IN ('x','y') AND b NOT IN ('z') AND c BETWEEN '1' AND '9'"
                        + " AND d LIKE '%m%' AND e LIKE 'n%' AND f LIKE '%o' ORDER BY c",
                Condition.build().in("a", "x", "y").and().notIn("b", "z").and().between("c", 1, 9)
                        .and().like("d", "m").and().rightLike("e", "n").and().leftLike("f", "o").orderBy("c").getValue());
    }
}
