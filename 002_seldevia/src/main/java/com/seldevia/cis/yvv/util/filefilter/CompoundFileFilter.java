package com.seldevia.cis.yvv.util.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * {@link FileFilter} that combines two filters by applying a logical boolean operation (AND and OR).
 *
 */
public class CompoundFileFilter implements FileFilter {

    /** The boolean operator to apply to the two file filters. */
    public enum Operator {

        /** The logical boolean AND applied to the two file filters. */
        AND,

        /** The logical boolean OR applied to the two file filters. */
        OR
    }

    /** The first file filter. */
    private final FileFilter m_fileFilter1;

    /** The second file filter. */
    private final FileFilter m_fileFilter2;

    /** The boolean operator applied to the two file filters. */
    private final Operator m_operator;

    /**
     * Creates a file filter.
     * @param fileFilter1
     *     the first file filter [in]
     * @param fileFilter2
     *     the second file filter [in]
     * @param operator
     *     the boolean operator to apply to the two file filters [in]
     */
    public CompoundFileFilter(final FileFilter fileFilter1,
                              final FileFilter fileFilter2,
                              final Operator operator) {

        // These checks run only with assertions enabled.
        assert fileFilter1 != null;
        assert fileFilter2 != null;
        assert operator != null;

        m_fileFilter1 = fileFilter1;
        m_fileFilter2 = fileFilter2;
        m_operator = operator;
    }

    /**
     * Applies a boolean operator to the two filters.
     * @param pathname
     *     the path to filter [in]
     * @return only if the pathname should be included
     */
    @Override
    public boolean accept(final File pathname) {

        switch (m_operator) {
            case AND:
                // Short-circuits: the second filter is not called when the first rejects.
                return m_fileFilter1.accept(pathname)
                    && m_fileFilter2.accept(pathname);

            case OR:
                // Short-circuits: the second filter is not called when the first accepts.
                return m_fileFilter1.accept(pathname)
                    || m_fileFilter2.accept(pathname);
        }

        // Reached only if a constant is added to Operator without a case above; with assertions
        // off it then acts as AND.
        assert false : "Unsupported operator " + m_operator;
        return m_fileFilter1.accept(pathname) && m_fileFilter2.accept(pathname);
    }
}
