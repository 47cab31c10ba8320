package com.seldevia.cis.yvv.internal.pattern;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.pattern.mask.MaskPatternCompiler;
import com.seldevia.cis.yvv.internal.pattern.mask.MaskPatternValidator;
import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;

/**
 * Compiles patterns to the set of object than can be used to
 * do pattern matching of strings.
 * The compiler is stateful and cannot be used in multi-threaded environment.
 * Compilation should be done in a single thread with a single compiler instance.
 * @see PatternMatcher
 */
public class PatternCompiler
{
    /**
     * The maximal count of reg ex patters permitted by {@link MaskPattern}.
     * If count of reg ex patters exceeds this value then {@link MaskPattern}
     * will be built even from non-MaskPattern patterns if it is possible.
     */
    private static final int FAST_REG_EX_PATTERNS_MAX = 500;

    /**
     * The resulting pattern matcher, being built.
     */
    private PatternMatcher m_patternMatcher = new PatternMatcher();
    
    /**
     * The instance of the mask pattern compiler which creates pattern
     * matcher based on fast masks. 
     * <code>null</code> if no mask based matching is needed. 
     */
    private MaskPatternCompiler m_maskPatternCompiler = null;
    
    /**
     * Count of reg ex patters that cannot be represented in terms
     * of {@link MaskPattern}.  
     */
    private int m_regExPatternCount = 0;

    
    /**
     * Adds YVV pattern atom to the compiler. 
     * @param atomPattern
     * @throws PatternSyntaxException
     */
    public void addPattern(final PatternAtomImpl atomPattern)
    {
        if(Logger.isDebugEnabled(this))
            Logger.logDebug(this, "Adding pattern atom " + atomPattern);
            
        // Normalization happens before routing. Only the regex branch compiles a Pattern here, so
        // a syntax error from java.util.regex surfaces from addPattern.
        final NormalizedPattern normalizedPattern = new NormalizedPattern(atomPattern);
        final String pattern = normalizedPattern.getNormalizedPattern();
        // Fast mask patterns always go to the mask compiler. Other mask-capable patterns go there
        // only after more than FAST_REG_EX_PATTERNS_MAX patterns (that is, 501 or more) are
        // already on the regex route. Because of this, the routing depends on the order in which
        // patterns are added.
        if(MaskPatternValidator.isMaskPattern(pattern) &&
            (MaskPatternValidator.isFastMaskPattern(pattern) ||
                m_regExPatternCount > FAST_REG_EX_PATTERNS_MAX))
        {
            getMaskPatternCompiler().addPattern(pattern, atomPattern);
        }
        else
        {
            m_patternMatcher.addRegExPattern(new CompiledRegExPattern(normalizedPattern));
            // Only patterns on the regex route are counted.
            m_regExPatternCount++;
        }
    }


    /**
     * Compiles pattern atoms added to this compiler and returns them in
     * the {@link PatternMatcher} object that is ready for pattern matching.
     * @return {@link PatternMatcher} instance.
     */
    public PatternMatcher compile()
    {
        // The mask compiler exists only if at least one pattern took the mask route. Without it,
        // the matcher keeps a null mask pattern and skips mask matching.
        if(m_maskPatternCompiler != null)
            m_patternMatcher.setMaskPattern(m_maskPatternCompiler.compile());
        
        // This is the same instance that addPattern fills, not a copy.
        return m_patternMatcher;
    }
    
    
    /**
     * Returns mask pattern compiler instance. If instance is not yet
     * created, method creates it.
     */
    private MaskPatternCompiler getMaskPatternCompiler()
    {
        // The mask compiler is created lazily, so a compiler that only holds regex patterns never
        // creates one.
        if(m_maskPatternCompiler == null)
            m_maskPatternCompiler = new MaskPatternCompiler();
            
        return m_maskPatternCompiler; 
    }

}
