/*
 * Runs Parser.parse and Evaluator.evaluate against one fixed event map. It checks the comparison,
 * text, set, network and null operators, and/or precedence, field-name collection, and the error
 * messages for malformed input. check asserts the same expected result for every expression it is
 * given and uses the expression as the failure message.
 */
package com.lanretro.archive.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.archive.IllegalCharacterException;
import com.lanretro.archive.InvalidExpressionException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Parser and Evaluator: each operator and value kind, precedence, malformed input.
 */
class QueryTest {
    static final Map<String, Object> event = new HashMap<>();

    static {
        // The capital W shows the case rules: = and like ignore case, while in compares exactly,
        // so "Web-01" is in the list but "web-01" is not.
        event.put("machine", "Web-01");
        event.put("port", 8080);
        event.put("bytes", 5_000_000_000L);
        event.put("ratio", 0.5);
        event.put("ip", "10.1.4.20");
        event.put("ok", Boolean.TRUE);
        // Together with bytes, which is above int range, the short checks that numbers of
        // different boxed types compare by value.
        event.put("short", (short) 80);
    }

    static boolean eval(String exp) throws InvalidExpressionException {
        return Evaluator.evaluate(Parser.parse(exp), event);
    }

    static void check(boolean expected, String... expressions) throws InvalidExpressionException {
        for (String exp : expressions) {
            assertEquals(expected, eval(exp), exp);
        }
    }

    @Test
    void equalityAndOrdering() throws InvalidExpressionException {
        check(true, "machine = \"web-01\"", "machine != \"web-02\"", "port = 8080", "port >= 8080",
            "port > 80", "port <= 8080", "port < 9000", "bytes > 4000000000", "ratio < 1", "ok = true",
            "machine > \"a\"", "port != 80", "short = 80");
        check(false, "machine = \"web\"", "port != 8080", "port > 8080", "port < 8080", "ok = false",
            "bytes < 4000000000", "ratio >= 0.6");
    }

    @Test
    void likeAndMatch() throws InvalidExpressionException {
        check(true, "machine like \"WEB\"", "machine ~ \"eb-0\"", "machine not_like \"db\"", "machine !~ \"db\"",
            "machine match \"^web-[0-9]+$\"", "machine not_match \"^db\"",
            "machine match \"-\\d+$\"", "machine !~ \"\\\"\"");
        check(false, "machine like \"db\"", "machine !~ \"web\"", "machine match \"^db\"",
            "machine not_match \"b-0\"", "machine match \"(\"");
    }

    @Test
    void setsNetworksAndNull() throws InvalidExpressionException {
        check(true, "port in (80, 8080)", "machine in (\"Web-01\", 3)", "port not in (80, 443)",
            "ip in 10.1.0.0/16", "ip not in 10.2.0.0/16", "ip in 10.1.4.20", "missing = null", "missing is null",
            "machine is not null", "machine != null", "bytes in (5000000000)");
        check(false, "port in (80, 443)", "machine in (\"web-01\")", "port not in (8080)", "ip in 192.168.0.0/16",
            "ip not in 10.0.0.0/8", "machine = null", "machine is null", "missing is not null", "missing = \"x\"");
    }

    @Test
    void andBindsTighterThanOrAndParenthesesGroup() throws InvalidExpressionException {
        // Because and binds first, the opening expression reads (1 and 2) or 8080, which is true;
        // if or bound first it would read 1 and (2 or 8080), which is false.
        check(true, "port = 1 and port = 2 or port = 8080", "port = 8080 | port = 1 & port = 2",
            "port = 8080 & (port = 1 | machine ~ \"web\")", "(port = 1 or port = 8080) AND machine != null");
        check(false, "port = 8080 and (port = 1 or port = 2)", "(port = 8080 or port = 1) and port = 2",
            "port = 1 & port = 8080");
    }

    @Test
    void fieldNamesAreDistinctInOrder() throws InvalidExpressionException {
        Parser parser = new Parser("b.c = 1 and (a = 2 or b.c = 3) | x_y is null");
        parser.parse();
        // b.c occurs twice but is listed once, in first-seen order.
        assertArrayEquals(new String[] { "b.c", "a", "x_y" }, parser.getFieldNames());
    }

    @Test
    void malformedExpressionsAreRejected() {
        // Positions count from zero: "machine = " has length 10, so end of input is reported at
        // 10, and in "machine == 1" the second = sits at index 9.
        assertEquals("Illegal character (EOS) at 10",
            assertThrows(IllegalCharacterException.class, () -> Parser.parse("machine = ")).getMessage());
        assertEquals("Illegal character (=) at 9",
            assertThrows(IllegalCharacterException.class, () -> Parser.parse("machine == 1")).getMessage());
        for (String exp : new String[] { "(port = 1", "port = 1)", "port = \"open", "port in (1,", "= 1", "",
            "port 1", "port between 1", "port = abc", "ip in 10.1/40", "port = 1 and", "port = 1 2", "port = 1.2.3" }) {
            assertThrows(InvalidExpressionException.class, () -> Parser.parse(exp), exp);
        }
    }
}
