/*
 * Atom for a multi-word phrase, holding the trimmed phrase text, its keyword atoms, whether their
 * order matters, a proximity of at least 1 and a stemming flag. The constructor marks each keyword
 * atom as added to the tree, but unlike the expression nodes it does not first check whether an
 * atom is already there.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import java.util.List;

public class PhraseAtom extends InternalAtom {

    private final String m_phrase;
    private final List<KeywordAtom> m_keywordAtoms;
    private final boolean m_order;
    private final int m_proximity;
    private final boolean m_stemmingEnabled;

    PhraseAtom(List<KeywordAtom> phraseKeywordAtoms, String phrase, boolean order, int proximity,
            boolean stemmingEnabled, TaxoSupportData taxoSupportData) {
        super(taxoSupportData);

        // A phrase needs at least two keyword atoms; the list is stored as passed, and
        // getPhraseKeywords returns that same list.
        assert phraseKeywordAtoms != null && phraseKeywordAtoms.size() > 1 : "Invalid phrase keywords ("
                + phraseKeywordAtoms + ")";
        assert phrase != null && phrase.length() != 0 : "Null phrase";
        assert proximity >= 1 : "Invalid phrase proximity (" + proximity + ")";

        m_phrase = phrase.trim();
        m_order = order;
        m_proximity = proximity;
        m_stemmingEnabled = stemmingEnabled;
        assignAtomIndex();

        // mark keyword atoms as added to the tree
        m_keywordAtoms = phraseKeywordAtoms;
        for (KeywordAtom keywordAtom : m_keywordAtoms) {
            keywordAtom.setAddedToTree();
        }
    }

    public String getPhrase() {
        return m_phrase;
    }

    public List<KeywordAtom> getPhraseKeywords() {
        return m_keywordAtoms;
    }

    public boolean isOrdered() {
        return m_order;
    }

    public int getProximity() {
        return m_proximity;
    }

    public boolean isStemmingEnabled() {
        return m_stemmingEnabled;
    }

    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException {
        return t.visitPhraseAtom(this, arg);
    }

    @Override
    public String toStringWithoutIndex() {
        // Gives, for example, phrase: new york(S), order=true, proximity=2.
        return "phrase: " + m_phrase + (m_stemmingEnabled ? "(S)" : "") + ", order=" + m_order + ", proximity="
                + m_proximity;
    }
}
