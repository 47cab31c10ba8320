/*
 * Runs pattern strings through NormalizedPattern, then checks the rewritten regex and how
 * MaskPatternValidator classifies it. The cases cover escaped operators, groups, character classes
 * and lookbehinds.
 */
package com.seldevia.cis.yvv.internal.pattern;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.pattern.mask.MaskPatternValidator;
import com.seldevia.cis.yvv.internal.taxo.impl.NodeFactoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;

/**
 * The unit test for pattern normalization {@link NormalizedPattern}.
 */
public class TestNormalizedPattern extends YvvTestCase
{
    private NodeFactoryImpl m_nodeFactory;
    
    
    public void doSetUp()
        throws Exception
    {
        // The factory is built once per test instance and is kept across later doSetUp calls.
        if(m_nodeFactory == null)
            m_nodeFactory = new NodeFactoryImpl(new TaxoSupportData(new CISProperties()));
    }

    
    public void testPatternNormalization()
        throws Exception
    {
        checkPattern("\\d\\d\\d-\\d\\d\\d-\\d\\d\\d\\d", "\\d\\d\\d-\\d\\d\\d-\\d\\d\\d\\d", true, true);
        checkPattern("Highly Confidential \\d", "Highly Confidential \\d", true, true);
        checkPattern("Highly Confidential \\D", "Highly Confidential \\D", false, false);
        // The group opens as "(?:" and the trailing "+" becomes the bounded repetition {1,20}, so
        // "(-[a-z])+" ends as "(?:-[a-z]){1,20}".
        checkPattern("(-[a-z])+", "(?:-[a-z]){1,20}", false, false);
        checkPattern("a\\+b", "a\\+b", true, true);
        // Only unescaped operators are rewritten: each "\d+" gains {1,20} and the closing "*"
        // becomes {0,20}, while "\*", "\(", "\+" and "\)" stay literal.
        checkPattern("(\\d+\\*\\(\\d+\\+\\d+\\))*", "(?:\\d{1,20}\\*\\(\\d{1,20}\\+\\d{1,20}\\)){0,20}", false, false);
        // Inside a character class "+", "*" and "(" stand for themselves and are kept.
        checkPattern("[+-]\\d+", "[+-]\\d{1,20}", false, false);
        // A lookbehind keeps its "(?<=".
        checkPattern("(?<=ref )\\d+", "(?<=ref )\\d{1,20}", false, false);
        checkPattern("1\\d", "1\\d", true, false);
    }
    
    
    private void checkPattern(String pattern, String expectedNormalizedPattern,
        boolean expectedMaskPattern, boolean expectedFastMaskPattern)
    {
        PatternAtomImpl atomPattern = m_nodeFactory.createPatternAtom("name", pattern);
        NormalizedPattern normalizedPattern = new NormalizedPattern(atomPattern);
        
        assertEquals(atomPattern, normalizedPattern.getAtomPattern());
        assertEquals(expectedNormalizedPattern, normalizedPattern.getNormalizedPattern());
        assertEquals(expectedMaskPattern, MaskPatternValidator.isMaskPattern(normalizedPattern.getNormalizedPattern()));
        // The fast-mask flag is asserted only for patterns expected to be mask patterns; for the
        // others the last argument is never checked.
        if(expectedMaskPattern)
        {
            assertEquals(expectedFastMaskPattern,
                MaskPatternValidator.isFastMaskPattern(normalizedPattern.getNormalizedPattern()));
        }
    }
}
