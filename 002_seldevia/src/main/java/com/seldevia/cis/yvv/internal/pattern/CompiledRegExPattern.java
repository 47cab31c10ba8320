package com.seldevia.cis.yvv.internal.pattern;

import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;

import java.util.regex.Pattern;

/**
 * Capsules pre-compiled {@link Pattern} with the original {@link PatternAtomImpl}.
 * @see NormalizedPattern
 * @see PatternCompiler
 * 
 */
class  CompiledRegExPattern
{
    /**
     * YVV pattern atom (contains id).
     */ 
    private final PatternAtomImpl m_atomPattern;
    
    /**
     * Normalized and compiled Pattern instance.
     */ 
    private final Pattern m_compiledPattern;
    

    /**
     * Initializes this class with the normalized pattern
     */ 
    CompiledRegExPattern(final  NormalizedPattern normalizedPattern)
    {
        // The atom is kept so that each regex match can be reported against its pattern atom.
        m_atomPattern = normalizedPattern.getAtomPattern();
        
        final String pattern = normalizedPattern.getNormalizedPattern();
        // Compiling here means a PatternSyntaxException is raised when the pattern is added, not
        // during matching. Each later match call reuses the compiled Pattern.
        m_compiledPattern = Pattern.compile(pattern);
    }
    

    /**
     * Returns associated YVV pattern atom.
     */ 
    PatternAtomImpl getAtomPattern()
    {
        return m_atomPattern;
    }
    
    
    /**
     * Returns compiled reg ex pattern.
     */
    Pattern getCompiledPattern()
    {
        return m_compiledPattern;
    }
    
}
