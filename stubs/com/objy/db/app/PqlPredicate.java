// Stand-in for Objectivity/DB's predicate query language (PQL), evaluated in memory by reflection.
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Grammar: or := and ('||' and)* ; and := unary ('&&' unary)* ; unary := '!' unary | primary ;
 * primary := '(' or ')' | true | false | field op literal ; op := == != < <= > >= ;
 * literal := 'text' (escapes \' \\ and \") | number | true | false. null or blank matches all.
 */
public final class PqlPredicate {

    private final String pql;
    private final Predicate<Object> test;
    private final List<String> tokens = new ArrayList<>();  // used while parsing only
    private int pos;

    private PqlPredicate(String pql) {
        this.pql = pql;
        if (pql == null || pql.isBlank()) {
            test = o -> true;
            return;
        }
        tokenize();
        test = parseOr();
        if (pos < tokens.size())
            throw error("unexpected '" + tokens.get(pos) + "'");
    }

    public static PqlPredicate parse(String pql) {
        return new PqlPredicate(pql);
    }

    public boolean matches(Object o) {
        return test.test(o);
    }

    private ObjyRuntimeException error(String what) {
        return new ObjyRuntimeException("Invalid predicate \"" + pql + "\": " + what);
    }

    // Tokens are kept as strings; a text literal keeps its leading quote and is unescaped.
    private void tokenize() {
        int i = 0, n = pql.length();
        while (i < n) {
            char c = pql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                for (i++; ; i++) {
                    if (i >= n)
                        throw error("unterminated text literal");
                    char d = pql.charAt(i);
                    if (d == '\'')
                        break;
                    if (d == '\\') {
                        if (i + 1 >= n || "'\\\"".indexOf(pql.charAt(i + 1)) < 0)
                            throw error("bad escape at " + i);
                        d = pql.charAt(++i);
                    }
                    sb.append(d);
                }
                i++;
                tokens.add(sb.toString());
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(pql.charAt(i + 1)))) {
                int s = i++;
                while (i < n && Character.isDigit(pql.charAt(i)))
                    i++;
                if (i + 1 < n && pql.charAt(i) == '.' && Character.isDigit(pql.charAt(i + 1)))
                    for (i++; i < n && Character.isDigit(pql.charAt(i)); )
                        i++;
                tokens.add(pql.substring(s, i));
            } else if (Character.isJavaIdentifierStart(c)) {
                int s = i;
                while (i < n && Character.isJavaIdentifierPart(pql.charAt(i)))
                    i++;
                tokens.add(pql.substring(s, i));
            } else {
                String two = pql.substring(i, Math.min(i + 2, n));
                String tok = switch (two) {
                    case "==", "!=", "<=", ">=", "&&", "||" -> two;
                    default -> "<>!()".indexOf(c) >= 0 ? String.valueOf(c) : null;
                };
                if (tok == null)
                    throw error("unexpected character '" + c + "' at " + i);
                tokens.add(tok);
                i += tok.length();
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String next(String expected) {
        if (pos >= tokens.size())
            throw error(expected + " expected at end");
        return tokens.get(pos++);
    }

    private Predicate<Object> parseOr() {
        Predicate<Object> p = parseAnd();
        while ("||".equals(peek())) {
            pos++;
            p = p.or(parseAnd());
        }
        return p;
    }

    private Predicate<Object> parseAnd() {
        Predicate<Object> p = parseUnary();
        while ("&&".equals(peek())) {
            pos++;
            p = p.and(parseUnary());
        }
        return p;
    }

    private Predicate<Object> parseUnary() {
        String t = next("expression");
        switch (t) {
            case "!":
                return parseUnary().negate();
            case "(":
                Predicate<Object> p = parseOr();
                if (!")".equals(next("')'")))
                    throw error("')' expected");
                return p;
            case "true":
                return o -> true;
            case "false":
                return o -> false;
        }
        if (!Character.isJavaIdentifierStart(t.charAt(0)))
            throw error("unexpected '" + t + "'");
        String op = next("operator");
        if (!List.of("==", "!=", "<", "<=", ">", ">=").contains(op))
            throw error("operator expected after '" + t + "', found '" + op + "'");
        String lit = next("literal");
        Object value;
        if (lit.startsWith("'"))
            value = lit.substring(1);
        else if (lit.equals("true") || lit.equals("false"))
            value = Boolean.valueOf(lit);
        else if (lit.charAt(0) == '-' || Character.isDigit(lit.charAt(0)))
            value = new BigDecimal(lit);
        else
            throw error("literal expected after '" + t + " " + op + "', found '" + lit + "'");
        return o -> compare(t, op, value, read(o, t));
    }

    private boolean compare(String field, String op, Object literal, Object v) {
        if (v == null)
            return op.equals("!=");
        int c;
        if (v instanceof String s && literal instanceof String l) {
            c = s.compareTo(l);
        } else if (v instanceof Number num && literal instanceof BigDecimal l) {
            double d = num.doubleValue();
            c = (Double.isNaN(d) || Double.isInfinite(d)) ? Double.compare(d, l.doubleValue())
                    : new BigDecimal(num.toString()).compareTo(l);
        } else if (v instanceof Boolean b && literal instanceof Boolean l && (op.equals("==") || op.equals("!="))) {
            c = b.equals(l) ? 0 : 1;
        } else {
            throw error("cannot compare field '" + field + "' (" + v.getClass().getName() + ") " + op + " " + literal);
        }
        return switch (op) {
            case "==" -> c == 0;
            case "!=" -> c != 0;
            case "<" -> c < 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            default -> c >= 0;
        };
    }

    private Object read(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw error("cannot read field '" + name + "': " + e.getMessage());
            }
        }
        throw error("no field '" + name + "' in " + o.getClass().getName());
    }
}
