/*
 * Stand-in for the content repository's client library: reads the query language and rewrites it
 * to the SQL of the H2 store.
 */
package com.seldevia.fc.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfPreferences;
import com.seldevia.fc.common.IDfAttr;

/**
 * The query language and its rewriting to SQL. Object types are views of the same name
 * (&lt;type&gt;_all with (ALL)); registered tables are tables of the schema dm_dbo, the default
 * schema, so they are found with and without the dm_dbo. prefix. Rewritten forms:
 * <ul>
 * <li>FOLDER('/path' | ID('id') [, DESCEND]): the object is linked to the folder (or to one below
 * it);</li>
 * <li>TYPE(name): the object is of the type or of a subtype;</li>
 * <li>ANY attr op value: some value of a repeating attribute matches;</li>
 * <li>DATE('text [utc]'): a time in the date format of DfPreferences, local or UTC;</li>
 * <li>ID('id'): the id as a text; a boolean attribute compared with 0 or 1;</li>
 * <li>a repeating attribute in the select list of a query: its values are read per result row
 * (by the row's r_object_id).</li>
 * </ul>
 */
final class Dql
{
    private static final String[] CLAUSE_END = {"WHERE", "GROUP", "ORDER", "HAVING", "UNION", "ENABLE", "INTERSECT",
        "EXCEPT"};

    /** A token: kind w (word), s (string literal), q (quoted identifier), n (number), p (punctuation). */
    static final class Tok
    {
        final char m_kind;
        final String m_text;

        Tok(char kind, String text)
        {
            m_kind = kind;
            m_text = text;
        }

        boolean is(String word)
        {
            return (m_kind == 'w' || m_kind == 'p') && m_text.equalsIgnoreCase(word);
        }

        /**
         * @return the unquoted text of a string literal or the name of a word or quoted identifier
         */
        String value()
        {
            if (m_kind == 's')
            {
                return m_text.substring(1, m_text.length() - 1).replace("''", "'");
            }
            if (m_kind == 'q')
            {
                return m_text.substring(1, m_text.length() - 1).toLowerCase(Locale.ROOT);
            }
            return m_text.toLowerCase(Locale.ROOT);
        }

        @Override
        public String toString()
        {
            return m_text;
        }
    }

    /** A query scope: a SELECT and its FROM items. */
    private static final class Scope
    {
        final int m_depth;
        final int m_select;
        final List<String[]> m_items = new ArrayList<String[]>(); // name, qualifier, type?"t":""
        String m_mainQualifier;

        Scope(int depth, int select)
        {
            m_depth = depth;
            m_select = select;
        }
    }

    /** The SQL of a query and the repeating attributes of its select list. */
    static final class Select
    {
        String m_sql;
        /** result label -> repeating attribute read per row */
        final Map<String, String> m_repeating = new LinkedHashMap<String, String>();
        /** label of the column that holds the row's object id, when repeating attributes are read */
        String m_idLabel;
        /** labels of columns added for the stand-in's own use, not shown to the caller */
        final List<String> m_hidden = new ArrayList<String>();
    }

    private final DfSession m_session;
    private final Docbase m_docbase;

    Dql(DfSession session)
    {
        m_session = session;
        m_docbase = session.docbase();
    }

    // ------------------------------------------------------------------ tokens

    static List<Tok> tokenize(String text) throws DfException
    {
        List<Tok> toks = new ArrayList<Tok>();
        int i = 0;
        int n = text.length();
        while (i < n)
        {
            char c = text.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'' || c == '"')
            {
                int j = i + 1;
                while (true)
                {
                    if (j >= n)
                    {
                        throw DfException.withId("DM_QUERY_E_SYNTAX", "Unterminated quote in: " + text);
                    }
                    if (text.charAt(j) == c)
                    {
                        if (j + 1 < n && text.charAt(j + 1) == c)
                        {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                toks.add(new Tok(c == '\'' ? 's' : 'q', text.substring(i, j + 1)));
                i = j + 1;
            }
            else if (Character.isLetter(c) || c == '_' || c == '$')
            {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
                    || text.charAt(j) == '$'))
                {
                    j++;
                }
                toks.add(new Tok('w', text.substring(i, j)));
                i = j;
            }
            else if (Character.isDigit(c))
            {
                int j = i + 1;
                while (j < n && (Character.isDigit(text.charAt(j)) || (text.charAt(j) == '.' && j + 1 < n
                    && Character.isDigit(text.charAt(j + 1)))))
                {
                    j++;
                }
                toks.add(new Tok('n', text.substring(i, j)));
                i = j;
            }
            else
            {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if (two.equals("<>") || two.equals("!=") || two.equals(">=") || two.equals("<=") || two.equals("||"))
                {
                    toks.add(new Tok('p', two));
                    i += 2;
                }
                else
                {
                    toks.add(new Tok('p', String.valueOf(c)));
                    i++;
                }
            }
        }
        return toks;
    }

    static String join(List<Tok> toks)
    {
        StringBuilder b = new StringBuilder();
        Tok prev = null;
        for (Tok t : toks)
        {
            if (prev != null && !(t.is(".") || t.is(",") || t.is(")") || prev.is(".") || prev.is("(")))
            {
                b.append(' ');
            }
            b.append(t.m_text);
            prev = t;
        }
        return b.toString();
    }

    static int closing(List<Tok> toks, int open) throws DfException
    {
        int depth = 0;
        for (int i = open; i < toks.size(); i++)
        {
            if (toks.get(i).is("("))
            {
                depth++;
            }
            else if (toks.get(i).is(")") && --depth == 0)
            {
                return i;
            }
        }
        throw DfException.withId("DM_QUERY_E_SYNTAX", "Unbalanced parentheses in: " + join(toks));
    }

    private static boolean isClauseEnd(Tok t)
    {
        for (String w : CLAUSE_END)
        {
            if (t.is(w))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a script into statements: each ends with a semicolon outside quotes; lines starting
     * with -- or # are comments.
     */
    static List<String> splitScript(String text)
    {
        StringBuilder clean = new StringBuilder();
        for (String line : text.split("\r?\n"))
        {
            String t = line.trim();
            if (!t.startsWith("--") && !t.startsWith("#"))
            {
                clean.append(line).append('\n');
            }
        }
        List<String> statements = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : clean.toString().toCharArray())
        {
            if (c == '\'')
            {
                quoted = !quoted;
            }
            if (c == ';' && !quoted)
            {
                if (!current.toString().trim().isEmpty())
                {
                    statements.add(current.toString().trim());
                }
                current.setLength(0);
            }
            else
            {
                current.append(c);
            }
        }
        if (!current.toString().trim().isEmpty())
        {
            statements.add(current.toString().trim());
        }
        return statements;
    }

    /**
     * Reads attribute definitions: name type[(length)] [REPEATING], ... with the types STRING,
     * CHAR, CHARACTER, INTEGER, INT, SMALLINT, TINYINT, BOOLEAN, DOUBLE, FLOAT, ID, TIME, DATE.
     */
    static List<AttrDef> parseAttrDefs(String text) throws DfException
    {
        List<AttrDef> attrs = new ArrayList<AttrDef>();
        List<Tok> toks = tokenize(text);
        int i = 0;
        while (i < toks.size())
        {
            String name = toks.get(i++).value();
            if (i >= toks.size())
            {
                throw DfException.withId("DM_QUERY_E_SYNTAX", "No type for the attribute " + name);
            }
            String type = toks.get(i++).value();
            int length = 0;
            if (i < toks.size() && toks.get(i).is("("))
            {
                length = Integer.parseInt(toks.get(i + 1).m_text);
                i += 3;
            }
            boolean repeating = false;
            if (i < toks.size() && toks.get(i).is("REPEATING"))
            {
                repeating = true;
                i++;
            }
            if (i < toks.size() && toks.get(i).is(","))
            {
                i++;
            }
            int dataType;
            switch (type)
            {
                case "string":
                case "char":
                case "character":
                    dataType = IDfAttr.DM_STRING;
                    break;
                case "integer":
                case "int":
                case "smallint":
                case "tinyint":
                    dataType = IDfAttr.DM_INTEGER;
                    break;
                case "boolean":
                    dataType = IDfAttr.DM_BOOLEAN;
                    break;
                case "double":
                case "float":
                    dataType = IDfAttr.DM_DOUBLE;
                    break;
                case "id":
                    dataType = IDfAttr.DM_ID;
                    length = 16;
                    break;
                case "time":
                case "date":
                    dataType = IDfAttr.DM_TIME;
                    break;
                default:
                    throw DfException.withId("DM_QUERY_E_SYNTAX", "Unknown attribute type " + type + " of " + name);
            }
            attrs.add(new AttrDef(name, dataType, length, repeating));
        }
        return attrs;
    }

    // ------------------------------------------------------------------ rewriting

    /**
     * Rewrites a statement (a query, an SQL statement on registered tables or a condition) to SQL.
     * @param toks the statement's tokens
     * @param select when not null, the repeating attributes of the top query's select list are
     *        replaced and recorded there
     * @return the SQL text
     */
    String rewrite(List<Tok> toks, Select select) throws DfException
    {
        List<Scope> scopes = new ArrayList<Scope>();
        Scope[] scopeOf = scopes(toks, scopes);
        List<Tok> out = new ArrayList<Tok>(toks);
        int idColumnInsert = -1;
        String idColumnQualifier = null;
        if (select != null && !scopes.isEmpty() && scopes.get(0).m_depth == 0)
        {
            Scope top = scopes.get(0);
            boolean union = false;
            for (Scope s : scopes)
            {
                union |= s != top && s.m_depth == 0;
            }
            if (!union)
            {
                idColumnInsert = repeatingColumns(out, top, scopeOf, select);
                idColumnQualifier = top.m_mainQualifier;
                scopes.clear();
                scopeOf = scopes(out, scopes);
            }
        }
        List<Tok> result = new ArrayList<Tok>();
        for (int i = 0; i < out.size(); i++)
        {
            Tok t = out.get(i);
            Scope scope = scopeOf[i];
            if (i == idColumnInsert)
            {
                result.add(new Tok('p', ","));
                result.add(new Tok('w', (idColumnQualifier == null ? "" : idColumnQualifier + ".") + "r_object_id"));
                result.add(new Tok('w', "AS"));
                result.add(new Tok('w', "dmi_object_id"));
            }
            boolean call = t.m_kind == 'w' && i + 1 < out.size() && out.get(i + 1).is("(");
            if (call && i + 3 < out.size() && out.get(i + 2).is("ALL") && out.get(i + 3).is(")")
                && m_docbase.type(t.value()) != null)
            {
                result.add(new Tok('w', t.value() + "_all"));
                i += 3;
            }
            else if (call && t.is("FOLDER"))
            {
                int end = closing(out, i + 1);
                result.add(new Tok('w', folder(out.subList(i + 2, end), scope)));
                i = end;
            }
            else if (call && t.is("TYPE"))
            {
                int end = closing(out, i + 1);
                result.add(new Tok('w', typeCondition(out.get(i + 2).value(), scope)));
                i = end;
            }
            else if (call && t.is("DATE") && out.get(i + 2).m_kind == 's' && out.get(i + 3).is(")"))
            {
                result.add(new Tok('w', dateLiteral(out.get(i + 2).value())));
                i += 3;
            }
            else if (call && t.is("ID") && out.get(i + 2).m_kind == 's' && out.get(i + 3).is(")"))
            {
                result.add(out.get(i + 2));
                i += 3;
            }
            else if (t.is("ANY") && t.m_kind == 'w' && i + 3 < out.size() && out.get(i + 1).m_kind == 'w')
            {
                i = any(out, i, scope, result);
            }
            else if (t.m_kind == 'w' && i + 2 < out.size() && m_docbase.attrType(t.value()) == IDfAttr.DM_BOOLEAN
                && (out.get(i + 1).is("=") || out.get(i + 1).is("<>") || out.get(i + 1).is("!="))
                && (out.get(i + 2).m_text.equals("0") || out.get(i + 2).m_text.equals("1")))
            {
                result.add(t);
                result.add(out.get(i + 1));
                result.add(new Tok('w', out.get(i + 2).m_text.equals("1") ? "TRUE" : "FALSE"));
                i += 2;
            }
            else
            {
                result.add(t);
            }
        }
        return join(result);
    }

    /**
     * Finds the query scopes of a statement and their FROM items.
     * @return for each token, its innermost scope (null outside any query)
     */
    private Scope[] scopes(List<Tok> toks, List<Scope> scopes) throws DfException
    {
        Scope[] scopeOf = new Scope[toks.size()];
        Deque<Scope> stack = new ArrayDeque<Scope>();
        int depth = 0;
        for (int i = 0; i < toks.size(); i++)
        {
            Tok t = toks.get(i);
            if (t.is("("))
            {
                depth++;
            }
            else if (t.is(")"))
            {
                depth--;
                while (!stack.isEmpty() && stack.peek().m_depth > depth)
                {
                    stack.pop();
                }
            }
            else if (t.is("SELECT") && t.m_kind == 'w')
            {
                while (!stack.isEmpty() && stack.peek().m_depth == depth)
                {
                    stack.pop();
                }
                Scope s = new Scope(depth, i);
                scopes.add(s);
                stack.push(s);
            }
            scopeOf[i] = stack.peek();
        }
        for (Scope s : scopes)
        {
            int i = s.m_select + 1;
            depth = s.m_depth;
            int d = depth;
            while (i < toks.size() && !(d == depth && toks.get(i).is("FROM")))
            {
                d += toks.get(i).is("(") ? 1 : toks.get(i).is(")") ? -1 : 0;
                if (d < depth)
                {
                    break;
                }
                i++;
            }
            if (i >= toks.size() || !toks.get(i).is("FROM"))
            {
                continue;
            }
            i++;
            while (i < toks.size())
            {
                Tok t = toks.get(i);
                if (t.is(")") || isClauseEnd(t))
                {
                    break;
                }
                if (t.is("dm_dbo") && i + 1 < toks.size() && toks.get(i + 1).is("."))
                {
                    i += 2;
                    continue;
                }
                String name = t.value();
                i++;
                boolean all = false;
                if (i + 2 < toks.size() && toks.get(i).is("(") && toks.get(i + 1).is("ALL") && toks.get(i + 2).is(")"))
                {
                    all = true;
                    i += 3;
                }
                if (i < toks.size() && toks.get(i).is("AS"))
                {
                    i++;
                }
                String alias = null;
                if (i < toks.size() && (toks.get(i).m_kind == 'w' || toks.get(i).m_kind == 'q') && !isClauseEnd(toks.get(i)))
                {
                    alias = toks.get(i).value();
                    i++;
                }
                boolean isType = m_docbase.type(name) != null;
                String qualifier = alias != null ? alias : all && isType ? name + "_all" : name;
                s.m_items.add(new String[] {name, qualifier, isType ? "t" : ""});
                if (s.m_mainQualifier == null && isType)
                {
                    s.m_mainQualifier = qualifier;
                }
                while (i < toks.size() && !toks.get(i).is(",") && !toks.get(i).is(")") && !isClauseEnd(toks.get(i)))
                {
                    i++;
                }
                if (i < toks.size() && toks.get(i).is(","))
                {
                    i++;
                }
                else
                {
                    break;
                }
            }
            if (s.m_mainQualifier == null && !s.m_items.isEmpty())
            {
                s.m_mainQualifier = s.m_items.get(0)[1];
            }
        }
        return scopeOf;
    }

    /**
     * Replaces the repeating attributes of the top query's select list by NULL columns and records
     * them.
     * @return the index before which an object id column must be added, or -1
     */
    private int repeatingColumns(List<Tok> toks, Scope top, Scope[] scopeOf, Select select)
    {
        int i = top.m_select + 1;
        if (i < toks.size() && (toks.get(i).is("DISTINCT") || toks.get(i).is("ALL")))
        {
            i++;
        }
        boolean hasId = false;
        boolean aggregate = false;
        int itemStart = i;
        int depth = 0;
        List<int[]> items = new ArrayList<int[]>();
        for (; i < toks.size(); i++)
        {
            Tok t = toks.get(i);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0 && (t.is(",") || (t.is("FROM") && scopeOf[i] == top)))
            {
                items.add(new int[] {itemStart, i});
                itemStart = i + 1;
                if (t.is("FROM"))
                {
                    break;
                }
            }
        }
        int fromIndex = i;
        if (fromIndex >= toks.size())
        {
            return -1;
        }
        List<String> types = new ArrayList<String>();
        for (String[] item : top.m_items)
        {
            if (!item[2].isEmpty())
            {
                types.add(item[0]);
            }
        }
        for (int k = items.size() - 1; k >= 0; k--)
        {
            int s = items.get(k)[0];
            int e = items.get(k)[1];
            List<Tok> item = toks.subList(s, e);
            int len = item.size();
            String label = null;
            String attr = null;
            if (len >= 3 && item.get(len - 2).is("AS"))
            {
                label = item.get(len - 1).value();
                len -= 2;
            }
            if (len == 1 && item.get(0).m_kind != 's')
            {
                attr = item.get(0).value();
            }
            else if (len == 3 && item.get(1).is("."))
            {
                attr = item.get(2).value();
            }
            else
            {
                for (Tok t : item)
                {
                    aggregate |= t.is("(");
                }
            }
            if (attr == null)
            {
                continue;
            }
            if (attr.equals("r_object_id") && (label == null || label.equals("r_object_id")))
            {
                hasId = true;
            }
            if (isRepeatingIn(types, attr))
            {
                String l = label == null ? attr : label;
                select.m_repeating.put(l, attr);
                List<Tok> replacement = new ArrayList<Tok>();
                replacement.add(new Tok('w', "NULL"));
                replacement.add(new Tok('w', "AS"));
                replacement.add(new Tok('w', l));
                item.clear();
                item.addAll(replacement);
                fromIndex += replacement.size() - (e - s);
            }
        }
        if (select.m_repeating.isEmpty())
        {
            return -1;
        }
        if (hasId)
        {
            select.m_idLabel = "r_object_id";
            return -1;
        }
        if (aggregate)
        {
            return -1;
        }
        select.m_idLabel = "dmi_object_id";
        select.m_hidden.add("dmi_object_id");
        return fromIndex;
    }

    private boolean isRepeatingIn(List<String> types, String attr)
    {
        for (String type : types)
        {
            AttrDef a = m_docbase.type(type).find(attr);
            if (a != null)
            {
                return a.m_repeating;
            }
        }
        return false;
    }

    private String folder(List<Tok> args, Scope scope) throws DfException
    {
        String q = qualifier(scope, "FOLDER");
        boolean descend = false;
        String folderId;
        int i = 0;
        if (args.get(0).is("ID") && args.size() > 3)
        {
            folderId = args.get(2).value();
            i = 4;
        }
        else
        {
            String path = args.get(0).value();
            folderId = m_session.folderIdByPath(path);
            i = 1;
        }
        if (i < args.size() && args.get(i).is(",") && i + 1 < args.size() && args.get(i + 1).is("DESCEND"))
        {
            descend = true;
        }
        if (folderId == null)
        {
            return "(1=0)";
        }
        List<String> ids = descend ? m_session.folderTree(folderId) : java.util.Collections.singletonList(folderId);
        StringBuilder b = new StringBuilder("(" + q + "r_object_id IN (SELECT dmi_f.r_object_id FROM dmi_repeating dmi_f"
            + " WHERE dmi_f.attr_name = 'i_folder_id' AND dmi_f.r_value IN (");
        for (int k = 0; k < ids.size(); k++)
        {
            b.append(k > 0 ? ", " : "").append('\'').append(ids.get(k).replace("'", "''")).append('\'');
        }
        return b.append(")))").toString();
    }

    private String typeCondition(String typeName, Scope scope) throws DfException
    {
        String q = qualifier(scope, "TYPE");
        StringBuilder b = new StringBuilder("(" + q + "r_object_type IN (");
        List<String> names = m_docbase.subtypeNames(typeName);
        if (names.isEmpty())
        {
            return "(1=0)";
        }
        for (int k = 0; k < names.size(); k++)
        {
            b.append(k > 0 ? ", " : "").append('\'').append(names.get(k)).append('\'');
        }
        return b.append("))").toString();
    }

    private int any(List<Tok> toks, int i, Scope scope, List<Tok> result) throws DfException
    {
        String q = qualifier(scope, "ANY");
        int k = i + 1;
        String attr = toks.get(k).value();
        if (k + 2 < toks.size() && toks.get(k + 1).is("."))
        {
            q = toks.get(k).value() + ".";
            attr = toks.get(k + 2).value();
            k += 2;
        }
        k++;
        StringBuilder cond = new StringBuilder();
        int depth = 0;
        List<Tok> rest = new ArrayList<Tok>();
        while (k < toks.size())
        {
            Tok t = toks.get(k);
            if (depth == 0 && (t.is("AND") || t.is("OR") || t.is(")") || isClauseEnd(t)))
            {
                break;
            }
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            rest.add(t);
            k++;
        }
        cond.append("EXISTS (SELECT 1 FROM dmi_repeating dmi_a WHERE dmi_a.r_object_id = ").append(q)
            .append("r_object_id AND dmi_a.attr_name = '").append(attr).append("' AND dmi_a.r_value ")
            .append(join(rest)).append(')');
        result.add(new Tok('w', cond.toString()));
        return k - 1;
    }

    private static String qualifier(Scope scope, String what) throws DfException
    {
        if (scope == null || scope.m_mainQualifier == null)
        {
            throw DfException.withId("DM_QUERY_E_SYNTAX", what + "() needs an object type in the FROM clause");
        }
        return scope.m_mainQualifier + ".";
    }

    /**
     * @param text a time in the date format of DfPreferences, with " utc" when it is in UTC
     * @return the SQL literal of the time as the store keeps it (UTC)
     */
    static String dateLiteral(String text) throws DfException
    {
        String s = text.trim();
        boolean utc = s.toLowerCase(Locale.ROOT).endsWith(" utc");
        if (utc)
        {
            s = s.substring(0, s.length() - 4).trim();
        }
        if (s.equalsIgnoreCase("nulldate"))
        {
            return "NULL";
        }
        Date date = null;
        for (String pattern : new String[] {DfPreferences.getInstance().getDateFormat(), "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy"})
        {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            if (utc)
            {
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            try
            {
                date = f.parse(s);
                break;
            }
            catch (ParseException e)
            {
                // next pattern
            }
        }
        if (date == null)
        {
            throw DfException.withId("DM_QUERY_E_BAD_DATE", "Cannot read the date '" + text + "'");
        }
        return "TIMESTAMP '" + Docbase.timeText(date) + "'";
    }

    /**
     * Replaces the select list of a query: SELECT a, b FROM ... becomes SELECT &lt;list&gt; FROM ...
     */
    static List<Tok> replaceSelectList(List<Tok> toks, String list) throws DfException
    {
        int depth = 0;
        for (int i = 1; i < toks.size(); i++)
        {
            Tok t = toks.get(i);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth == 0 && t.is("FROM"))
            {
                List<Tok> out = new ArrayList<Tok>();
                out.add(toks.get(0));
                out.addAll(tokenize(list));
                out.addAll(toks.subList(i, toks.size()));
                return out;
            }
        }
        throw DfException.withId("DM_QUERY_E_SYNTAX", "No FROM clause in: " + join(toks));
    }
}
