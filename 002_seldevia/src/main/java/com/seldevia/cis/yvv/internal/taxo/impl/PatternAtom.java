package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.PatternValidator;

public class PatternAtom extends InternalAtom {
    private final String m_name;
    private final String m_pattern;
    private final boolean m_caseSensitive;
    private final PatternValidator m_validator;
    /**
     * Public mirror of validator != null, fixed at construction.
     */
    public final boolean hasPattenValidation;

    /**
     * Construct a pattern atom.
     * <p>
     * Pattern atoms hold a regular expression, and optionally a name and a {@link PatternValidator}.
     * @param name The name of the pattern or null for no name.
     * @param pattern The regular expression that the pattern will match against document's text.
     * @param caseSensitive Are name and pattern case-sensitive?
     * @param validator Optional validator.
     * @param tsd The taxonomy support data for this tree
     */
    PatternAtom(String name, String pattern, boolean caseSensitive, PatternValidator validator, TaxoSupportData tsd) {
        super(tsd);

        // The pattern is kept as text and is neither compiled nor syntax-checked here. The
        // assertion runs only with assertions enabled.
        assert pattern != null && pattern.length() != 0 : "Null pattern";

        m_name = name;
        m_pattern = pattern;
        m_caseSensitive = caseSensitive;
        m_validator = validator;
        hasPattenValidation = (validator != null);
        assignAtomIndex();
    }

    /**
     * @return The name of the pattern.
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return The pattern itself.
     */
    public String getPattern() {
        return m_pattern;
    }

    /**
     * @return Whether pattern is case sensitive or not.
     */
    public boolean isCaseSensitive() {
        return m_caseSensitive;
    }

    /**
     * @return The validator for this pattern (can be null).
     */
    public PatternValidator getValidator() {
        return m_validator;
    }

    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException {
        return t.visitPatternAtom(this, arg);
    }

    @Override
    public String toStringWithoutIndex() {
        // A null name is left out, giving e.g. "pattern: \d+".
        return "pattern: " + (m_name == null ? "" : m_name + " ") + m_pattern;
    }

}
