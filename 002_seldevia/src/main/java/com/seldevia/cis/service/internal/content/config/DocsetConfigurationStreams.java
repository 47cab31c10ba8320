/*
 * Pairs the type-wide default configuration stream with the docset-specific one; either may be
 * null, and the parser then reads sections only from the other.
 */
package com.seldevia.cis.service.internal.content.config;

import java.io.InputStream;

public class DocsetConfigurationStreams {
    public DocsetConfigurationStreams(final InputStream defaultConfigStream, final InputStream docsetConfigStream) {
        m_defaultConfigStream = defaultConfigStream;
        m_docsetConfigStream = docsetConfigStream;
    }

    public InputStream getDefaultConfigStream() {
        return m_defaultConfigStream;
    }

    public InputStream getDocsetConfigStream() {
        return m_docsetConfigStream;
    }

    private final InputStream m_defaultConfigStream;
    private final InputStream m_docsetConfigStream;
}
