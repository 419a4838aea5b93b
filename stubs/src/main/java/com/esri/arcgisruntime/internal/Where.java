// Stand-in helper for the map SDK: evaluates a SQL-92 style where clause against a feature's attributes.
package com.esri.arcgisruntime.internal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Supports: comparisons (=, <>, !=, <, <=, >, >=), [NOT] LIKE with % and _, [NOT] IN (...), IS [NOT] NULL,
 * [NOT] BETWEEN, AND, OR, NOT, parentheses, UPPER() and LOWER(), string and number literals, and field names
 * (matched ignoring case). A comparison with NULL is false, as in SQL.
 */
public final class Where {
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private interface Node {
        Object eval(Map<String, Object> attributes);
    }

    private static final class Field {
        final String name;

        Field(String name) {
            this.name = name;
        }
    }

    private Where(String clause) {
        tokenize(clause);
    }

    /** A predicate for the clause; an empty or null clause matches every feature. */
    public static Predicate<Map<String, Object>> compile(String clause) {
        if (clause == null || clause.trim().isEmpty()) {
            return a -> true;
        }
        Where w = new Where(clause);
        Node node = w.or();
        // SQL-92 forms outside the supported list stop parsing early and make compile throw
        // IllegalArgumentException here instead of being evaluated: DATE '2001-01-01' is read as a
        // field named DATE followed by a stray string, and in a + 1 = 2 the + is left over.
        if (w.pos != w.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + w.tokens.get(w.pos) + "' in where clause: " + clause);
        }
        return a -> Boolean.TRUE.equals(node.eval(a));
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("Unterminated string in where clause: " + s);
                    }
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                tokens.add(sb.toString());
            } else if (c == '"' || c == '[') {
                char end = c == '"' ? '"' : ']';
                int j = s.indexOf(end, i + 1);
                tokens.add("\"" + s.substring(i + 1, j));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))
                    || (c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)) && startsOperand())) {
                int j = i + 1;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.' || s.charAt(j) == 'e'
                        || s.charAt(j) == 'E')) {
                    j++;
                }
                tokens.add("#" + s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if ("<>!".indexOf(c) >= 0 && i + 1 < s.length() && "=>".indexOf(s.charAt(i + 1)) >= 0) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private boolean startsOperand() {
        if (tokens.isEmpty()) {
            return true;
        }
        String last = tokens.get(tokens.size() - 1);
        return "(".equals(last) || ",".equals(last) || "=".equals(last) || "<".equals(last) || ">".equals(last)
                || "<>".equals(last) || "!=".equals(last) || "<=".equals(last) || ">=".equals(last)
                || isWord(last, "AND") || isWord(last, "OR") || isWord(last, "IN") || isWord(last, "BETWEEN");
    }

    private static boolean isWord(String token, String word) {
        return token.equalsIgnoreCase(word);
    }

    private boolean peek(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        if (peek(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("Expected '" + word + "' in where clause at token " + pos);
        }
    }

    private Node or() {
        Node left = and();
        while (accept("OR")) {
            Node l = left;
            Node r = and();
            left = a -> Boolean.TRUE.equals(l.eval(a)) || Boolean.TRUE.equals(r.eval(a));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("AND")) {
            Node l = left;
            Node r = not();
            left = a -> Boolean.TRUE.equals(l.eval(a)) && Boolean.TRUE.equals(r.eval(a));
        }
        return left;
    }

    private Node not() {
        if (accept("NOT")) {
            Node inner = not();
            // NOT turns anything that is not true into true, so NOT (x = 1) matches a feature
            // whose x is null, while SQL's three-valued logic leaves that unknown and unmatched.
            return a -> !Boolean.TRUE.equals(inner.eval(a));
        }
        return predicate();
    }

    private Node predicate() {
        Node left = operand();
        if (accept("IS")) {
            boolean negate = accept("NOT");
            expect("NULL");
            return a -> (left.eval(a) == null) != negate;
        }
        boolean negate = accept("NOT");
        if (accept("LIKE")) {
            Node pattern = operand();
            return a -> {
                Object v = left.eval(a);
                Object p = pattern.eval(a);
                if (v == null || p == null) {
                    return false;
                }
                return like(text(v), text(p)) != negate;
            };
        }
        if (accept("IN")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            do {
                items.add(operand());
            } while (accept(","));
            expect(")");
            return a -> {
                Object v = left.eval(a);
                if (v == null) {
                    return false;
                }
                for (Node item : items) {
                    Integer c = compare(v, item.eval(a));
                    if (c != null && c == 0) {
                        return !negate;
                    }
                }
                // A NULL item gives no comparison and is skipped, so 2 NOT IN (1, NULL) matches
                // here, while in SQL it is unknown and does not match.
                return negate;
            };
        }
        if (accept("BETWEEN")) {
            Node low = operand();
            expect("AND");
            Node high = operand();
            return a -> {
                Integer c1 = compare(left.eval(a), low.eval(a));
                Integer c2 = compare(left.eval(a), high.eval(a));
                return c1 != null && c2 != null && (c1 >= 0 && c2 <= 0) != negate;
            };
        }
        if (negate) {
            throw new IllegalArgumentException("Expected LIKE, IN or BETWEEN after NOT in where clause");
        }
        if (pos < tokens.size()) {
            String op = tokens.get(pos);
            if ("=".equals(op) || "<>".equals(op) || "!=".equals(op) || "<".equals(op) || ">".equals(op)
                    || "<=".equals(op) || ">=".equals(op)) {
                pos++;
                Node right = operand();
                return a -> {
                    Integer c = compare(left.eval(a), right.eval(a));
                    if (c == null) {
                        return false;
                    }
                    switch (op) {
                        case "=": return c == 0;
                        case "<>":
                        case "!=": return c != 0;
                        case "<": return c < 0;
                        case ">": return c > 0;
                        case "<=": return c <= 0;
                        default: return c >= 0;
                    }
                };
            }
        }
        return left;
    }

    private Node operand() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Where clause ends too early");
        }
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            Node inner = or();
            expect(")");
            return inner;
        }
        if (t.startsWith("'")) {
            String value = t.substring(1);
            return a -> value;
        }
        if (t.startsWith("#")) {
            double value = Double.parseDouble(t.substring(1));
            return a -> value;
        }
        if (t.startsWith("\"")) {
            Field field = new Field(t.substring(1));
            return a -> lookup(a, field.name);
        }
        if (isWord(t, "NULL")) {
            return a -> null;
        }
        if ((isWord(t, "UPPER") || isWord(t, "LOWER")) && peek("(")) {
            boolean upper = isWord(t, "UPPER");
            pos++;
            Node inner = or();
            expect(")");
            return a -> {
                Object v = inner.eval(a);
                return v == null ? null : upper ? text(v).toUpperCase(Locale.ROOT) : text(v).toLowerCase(Locale.ROOT);
            };
        }
        if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
            Field field = new Field(t);
            return a -> lookup(a, field.name);
        }
        throw new IllegalArgumentException("Unexpected '" + t + "' in where clause");
    }

    private static Object lookup(Map<String, Object> attributes, String name) {
        if (attributes.containsKey(name)) {
            return attributes.get(name);
        }
        String bare = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            if (e.getKey().equalsIgnoreCase(bare)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String text(Object v) {
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return String.valueOf(v);
    }

    private static Double number(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1.0 : 0.0;
        }
        if (v instanceof Calendar) {
            return (double) ((Calendar) v).getTimeInMillis();
        }
        if (v instanceof Date) {
            return (double) ((Date) v).getTime();
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Compares as numbers when either side is a number, else as text; null when either side is null. */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        return text(a).compareTo(text(b));
    }

    /** SQL LIKE: % any run, _ one character; letters match ignoring case. */
    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(value).matches();
    }
}
