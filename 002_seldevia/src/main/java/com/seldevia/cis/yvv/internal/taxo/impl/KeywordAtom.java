/*
 * Atom matching a single keyword, stored trimmed, with a stemming flag; toStringWithoutIndex
 * appends (S) when stemming is on, as in keyword: bank(S).
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

public class KeywordAtom extends InternalAtom {

    private final String m_keyword;
    private final boolean m_stemmingEnabled;

    /**
     * Construct a keyword atom
     * @param word
     * @param stemmingEnabled
     * @param taxoSupportData
     */
    KeywordAtom(String word, boolean stemmingEnabled, TaxoSupportData taxoSupportData) {
        super(taxoSupportData);

        // The check runs before trimming, so a word made only of whitespace passes it and is
        // stored as an empty keyword.
        assert word != null && word.length() != 0 : "Null keyword";

        m_keyword = word.trim();
        m_stemmingEnabled = stemmingEnabled;
        assignAtomIndex();
    }

    public String getKeyword() {
        return m_keyword;
    }

    public boolean isStemmingEnabled() {
        return m_stemmingEnabled;
    }

    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException {
        return t.visitKeywordAtom(this, arg);
    }

    @Override
    public String toStringWithoutIndex() {
        return "keyword: " + m_keyword + (m_stemmingEnabled ? "(S)" : "");
    }
}
