// Stand-in for Jira's JqlQueryParser: parses plain JQL only (field = value, field in (v1, v2), joined by AND) and refuses the rest.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;

import java.util.ArrayList;
import java.util.List;

/** Empty text means every issue; any other form (OR, NOT, other operators, functions, ORDER BY) gives a JqlParseException. */
public class JqlQueryParser {
    public Query parseQuery(String jql) throws JqlParseException {
        List<String[]> tokens = tokens(jql == null ? "" : jql);
        List<Clause.Condition> conditions = new ArrayList<>();
        int at = 0;
        while (at < tokens.size()) {
            if (!conditions.isEmpty()) {
                if (!isWord(tokens.get(at), "and")) {
                    throw refused("expected AND before '" + tokens.get(at)[1] + "'");
                }
                at++;
            }
            String field = value(tokens, at++, "a field name");
            List<String> values = new ArrayList<>();
            if (at < tokens.size() && tokens.get(at)[0].equals("=")) {
                // Any unquoted word is taken as a field or value, so "a = and" gives the value
                // "and", whereas Jira refuses reserved words such as AND unless they are quoted.
                values.add(value(tokens, at + 1, "a value after '='"));
                at += 2;
            } else if (at < tokens.size() && isWord(tokens.get(at), "in")) {
                at = expect(tokens, at + 1, "(");
                values.add(value(tokens, at++, "a value in the list"));
                while (at < tokens.size() && tokens.get(at)[0].equals(",")) {
                    values.add(value(tokens, at + 1, "a value after ','"));
                    at += 2;
                }
                at = expect(tokens, at, ")");
            } else {
                throw refused("expected '=' or IN after '" + field + "'");
            }
            conditions.add(new Clause.Condition(field, values));
        }
        return new QueryImpl(new Clause(conditions), null, jql);
    }

    private static JqlParseException refused(String detail) {
        return new JqlParseException("The stand-in's JQL takes only 'field = value' and 'field in (values)' joined by AND: " + detail);
    }

    private static boolean isWord(String[] token, String word) {
        return token[0].equals("word") && token[1].equalsIgnoreCase(word);
    }

    private static String value(List<String[]> tokens, int at, String what) throws JqlParseException {
        if (at >= tokens.size() || !(tokens.get(at)[0].equals("word") || tokens.get(at)[0].equals("quoted"))) {
            throw refused("expected " + what);
        }
        return tokens.get(at)[1];
    }

    private static int expect(List<String[]> tokens, int at, String symbol) throws JqlParseException {
        if (at >= tokens.size() || !tokens.get(at)[0].equals(symbol)) {
            throw refused("expected '" + symbol + "'");
        }
        return at + 1;
    }

    /** Tokens as {kind, text}: kind is "word", "quoted" or the symbol itself ("=", "(", ")", ","). */
    private static List<String[]> tokens(String jql) throws JqlParseException {
        List<String[]> tokens = new ArrayList<>();
        int i = 0;
        while (i < jql.length()) {
            char c = jql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '=' || c == '(' || c == ')' || c == ',') {
                tokens.add(new String[] {String.valueOf(c), String.valueOf(c)});
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder text = new StringBuilder();
                int j = i + 1;
                while (j < jql.length() && jql.charAt(j) != c) {
                    if (jql.charAt(j) == '\\' && j + 1 < jql.length()) {
                        j++;
                    }
                    text.append(jql.charAt(j++));
                }
                if (j >= jql.length()) {
                    throw refused("a quoted value is not closed");
                }
                tokens.add(new String[] {"quoted", text.toString()});
                i = j + 1;
            } else if ("!<>~".indexOf(c) >= 0) {
                throw refused("the operator at '" + jql.substring(i) + "' is not supported");
            } else {
                int j = i;
                while (j < jql.length() && !Character.isWhitespace(jql.charAt(j)) && "=(),\"'!<>~".indexOf(jql.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(new String[] {"word", jql.substring(i, j)});
                i = j;
            }
        }
        return tokens;
    }
}
