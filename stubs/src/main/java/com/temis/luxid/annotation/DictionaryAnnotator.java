/*
 * Stand-in for the entity-extraction server: the annotator of its annotation plans. It finds the
 * terms of a dictionary in the text and reports them as entity occurrences.
 */
package com.temis.luxid.annotation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

import com.temis.uima.Entity;
import com.temis.uima.EntityOccurrence;
import com.temis.uima.Information;
import com.temis.uima.WorkflowInformation;
import com.temis.uima.util.InformationHelper;

/**
 * Finds the terms of a dictionary in the document text. Each line of the dictionary holds a term,
 * a tab and the path of its entity in the entity hierarchy, e.g.
 * <code>IBM&lt;tab&gt;Entity/Company/IBM</code>; blank lines and lines starting with '#' are
 * skipped. A term is found where it stands as whole words (case counts); where terms overlap, the
 * longest wins. Each find becomes an {@link EntityOccurrence} whose entity chain gives the path.
 * The document's {@link Information} then gets the workflow status {@link #STATUS_DONE}.
 */
public class DictionaryAnnotator extends JCasAnnotator_ImplBase
{
    /** The parameter naming the dictionary: a file, or else a classpath resource. */
    static final String PARAM_DICTIONARY = "Dictionary";

    /** The workflow status of an analysed document (statuses of 70000 and above are errors). */
    private static final int STATUS_DONE = 0;

    private static final String ROOT = "Entity";
    private static final String ENCODING = "UTF-8";

    /** The terms, longest first. */
    private List<Term> m_terms;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException
    {
        super.initialize(context);
        String dictionary = (String) context.getConfigParameterValue(PARAM_DICTIONARY);
        try {
            m_terms = readDictionary(dictionary);
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public void process(JCas jcas)
    {
        String text = jcas.getDocumentText();
        if (text == null) {
            text = "";
        }
        boolean[] taken = new boolean[text.length()];
        Map<String, Entity> nodes = new HashMap<String, Entity>();
        for (Term term : m_terms) {
            int length = term.m_text.length();
            for (int begin = text.indexOf(term.m_text); begin >= 0; begin = text.indexOf(term.m_text, begin + 1)) {
                int end = begin + length;
                if (isWordBound(text, begin - 1) && isWordBound(text, end) && isFree(taken, begin, end)) {
                    for (int i = begin; i < end; i++) {
                        taken[i] = true;
                    }
                    EntityOccurrence occurrence = new EntityOccurrence(jcas, begin, end);
                    occurrence.setEntity(getNode(jcas, term.m_path, term.m_path.length, nodes));
                    occurrence.addToIndexes();
                }
            }
        }

        Information information = new InformationHelper(jcas).getInformation();
        if (information != null) {
            WorkflowInformation state = new WorkflowInformation(jcas);
            state.setStatus(STATUS_DONE);
            information.setWorkflowState(state);
        }
    }

    /**
     * Returns the node of the first <code>depth</code> levels of the path, made once per document.
     */
    private static Entity getNode(JCas jcas, String[] path, int depth, Map<String, Entity> nodes)
    {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            key.append('/').append(path[i]);
        }
        Entity node = nodes.get(key.toString());
        if (node == null) {
            node = new Entity(jcas);
            node.setValue(path[depth - 1]);
            if (depth > 1) {
                node.setEntity(getNode(jcas, path, depth - 1, nodes));
            }
            nodes.put(key.toString(), node);
        }
        return node;
    }

    private static boolean isWordBound(String text, int index)
    {
        return index < 0 || index >= text.length() || !Character.isLetterOrDigit(text.charAt(index));
    }

    private static boolean isFree(boolean[] taken, int begin, int end)
    {
        for (int i = begin; i < end; i++) {
            if (taken[i]) {
                return false;
            }
        }
        return true;
    }

    private static List<Term> readDictionary(String dictionary) throws IOException
    {
        InputStream in;
        File file = new File(dictionary);
        if (file.isFile()) {
            in = new FileInputStream(file);
        } else {
            in = DictionaryAnnotator.class.getClassLoader().getResourceAsStream(dictionary);
            if (in == null) {
                throw new IOException("Cannot find the dictionary " + dictionary);
            }
        }
        List<Term> terms = new ArrayList<Term>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, ENCODING));
        try {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().length() == 0 || line.trim().charAt(0) == '#') {
                    continue;
                }
                String[] columns = line.split("\t");
                String[] path = columns.length == 2 ? columns[1].trim().split("/") : null;
                if (path == null || path.length < 3 || !path[0].equals(ROOT) || columns[0].trim().length() == 0) {
                    throw new IOException("Invalid line " + lineNumber + " of the dictionary " + dictionary
                        + ": expected a term, a tab and a path " + ROOT + "/<type>/.../<name>");
                }
                terms.add(new Term(columns[0].trim(), path));
            }
        } finally {
            reader.close();
        }
        Collections.sort(terms, new Comparator<Term>() {
            public int compare(Term t1, Term t2)
            {
                return t2.m_text.length() - t1.m_text.length();
            }
        });
        return terms;
    }

    /** A term of the dictionary and the path of its entity. */
    private static class Term
    {
        private final String m_text;
        private final String[] m_path;

        private Term(String text, String[] path)
        {
            m_text = text;
            m_path = path;
        }
    }
}
