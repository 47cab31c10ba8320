package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Accepts only the files that matches a pattern (i.e. regular expression).
 *
 */
public class PatternFileFilter implements FileFilter {

    /** The pattern used to filter files. */
    private final Pattern m_pattern;

    /**
     * Creates a filter accepting only files that matches the specified pattern (i.e. a regular expression).
     * @param regex
     *     the regular expression [in]
     * @throws PatternSyntaxException
     *     invalid pattern
     */
    public PatternFileFilter(final String regex) throws PatternSyntaxException {

        assert regex != null;

        // Compiled once here so each accept() only matches; an invalid regex throws at
        // construction.
        m_pattern = Pattern.compile(regex);
    }

    /**
     * Accepts a pathname if its filename matches the pattern.
     * @param pathname
     *     the path to filter [in]
     * @return only if the filename matches the pattern
     */
    @Override
    public boolean accept(final File pathname) {

        // Only the last name component is tested, and matches() needs the whole name to match,
        // e.g. "A" rejects "docA.txt" while ".*A.*" accepts it.
        final Matcher matcher = m_pattern.matcher(pathname.getName());
        return matcher.matches();
    }

}
