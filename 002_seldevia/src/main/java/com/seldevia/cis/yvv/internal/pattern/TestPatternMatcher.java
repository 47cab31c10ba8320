/*
 * Builds matchers through PatternCompiler from node-factory pattern atoms, runs them over fixed
 * sample strings and checks the occurrence list in index order. It also checks that the compiler
 * accepts given regex syntax, and it offers an already compiled empty occurrence list. Each
 * matching test makes a fresh compiler, adds atoms, then calls compile() and match() in that
 * order.
 */
package com.seldevia.cis.yvv.internal.pattern;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.taxo.impl.NodeFactoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;

import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * The class implements unit testing for {@link PatternMatcher}.
 * The implementation performs testing of pattern matching for various pre-defined
 * set of patterns on the sample test string. The sample test string
 * includes at least 3-4 sub-strings that match to some complex patterns.
 * @see PatternMatcher 
 */ 
public class TestPatternMatcher extends YvvTestCase
{
    
    private NodeFactoryImpl m_nodeFactory;
    
    
    public void doSetUp()
        throws Exception
    {
        if(m_nodeFactory == null)
            m_nodeFactory = new NodeFactoryImpl(new TaxoSupportData(new CISProperties()));
    }

    
    public void testMatchingAll()
        throws Exception
    {
        // The first SSN starts at index 36, right after the 36 characters of "Document that
        // contains a SSN number ".
        final String TEST_DOCUMENT =
            "Document that contains a SSN number 111-22-3333. The second sentence " +
            "contains a two-words reg ex highly confidential A. \n" + 
            "And another number 222-33-4444 in the third sentence";
        
        PatternCompiler patternCompiler = new PatternCompiler();
        
        PatternAtomImpl ssnPatternAtom = m_nodeFactory.createPatternAtom("$SSN",  "\\d\\d\\d-\\d\\d-\\d\\d\\d\\d");
        patternCompiler.addPattern(ssnPatternAtom);
        
        PatternAtomImpl confidentialPatternAtom = m_nodeFactory.createPatternAtom("$Confidential",
            "highly confidential \\D"); 
        patternCompiler.addPattern(confidentialPatternAtom);

        // The formula pattern has no match in this text, so it adds no occurrence.
        PatternAtomImpl formulaPatternAtom = m_nodeFactory.createPatternAtom("$Formula",
            "(\\d+\\*\\(\\d+\\+\\d+\\))"); 
        patternCompiler.addPattern(formulaPatternAtom);
        
        PatternMatcher patternMatcher = patternCompiler.compile();
        
        PatternOccurrences patternOccurrences = patternMatcher.match(TEST_DOCUMENT);
        List<PatternOccurrence> list = patternOccurrences.getPatternOccurrences();
        
        // The SSN hits and the confidential hit come from different atoms. The test expects them
        // in index order, 36, 97, 140, which is what PatternOccurrences gives when more than one
        // source matched and the list is sorted.
        assertEquals(3, list.size());
        assertEquals(new PatternOccurrence(36, ssnPatternAtom), list.get(0));
        assertEquals(new PatternOccurrence(97, confidentialPatternAtom), list.get(1));
        assertEquals(new PatternOccurrence(140, ssnPatternAtom), list.get(2));
    }
    
    
    /**
     * Performs test of pattern matching using reg ex atoms.
     */
    public void testMatchingRegEx()
        throws Exception
    {
        final String TEST_DOCUMENT =
            "Nelidy a Ruffano, Idrund Taugrey, PharmD, b "    
                    + "and Tolsamiry c Ramberan, PharmD";

        PatternCompiler patternCompiler = new PatternCompiler();
        
        // "ff+" is normalized to "ff{1,20}", so the "ff" in "Ruffano" matches at index 11.
        PatternAtomImpl patternAtom1 = m_nodeFactory.createPatternAtom("Pat1", "ff+");
        patternCompiler.addPattern(patternAtom1);
        
        PatternAtomImpl patternAtom2 = m_nodeFactory.createPatternAtom("Pat1", "[a-c]");
        patternCompiler.addPattern(patternAtom2);
        
        PatternAtomImpl patternAtom3 = m_nodeFactory.createPatternAtom("Pat2", "[efg]");
        patternCompiler.addPattern(patternAtom3);
        
        PatternAtomImpl patternAtom4 = m_nodeFactory.createPatternAtom("Pat1", "d[^u]");
        patternCompiler.addPattern(patternAtom4);
        
        PatternMatcher patternMatcher = patternCompiler.compile();
        
        PatternOccurrences patternOccurrences = patternMatcher.match(TEST_DOCUMENT);
        
        List<PatternOccurrence> list = patternOccurrences.getPatternOccurrences();
        // The expected start of the list: index 1 is the "e" of "Nelidy" for [efg], index 4 is
        // "dy" for d[^u], and index 7 is the lone "a" for [a-c].
        assertEquals(23, list.size());
        assertEquals(new PatternOccurrence(1, patternAtom3), list.get(0));
        assertEquals(new PatternOccurrence(4, patternAtom4), list.get(1));
        assertEquals(new PatternOccurrence(7, patternAtom2), list.get(2));
        // Index 11 is also matched by [efg] on "f". Collections.sort is stable, so occurrences
        // with equal indices keep the order in which they were added, and the test expects the
        // "ff" atom first.
        assertEquals(new PatternOccurrence(11, patternAtom1), list.get(3));
    }
    
    
    public void testPatternValidity()
        throws Exception
    {
        checkPatternValidity(
            "https?://([\\\\w-]{1,20}\\" + "\\.){1,20}[\\" + "\\w-]{1,20}(/[\\" +
            "\\w\\-\\./\\?%\\&=]{0,20})?", true);
        // The existing "(?:" group must survive normalization unchanged, because replaceNonEscaped
        // skips a "(" that is already followed by "?".
        checkPatternValidity("\\b[0-9]{5}(?:-[0-9]{4})?\\b", true);
    }
    
    
    private void checkPatternValidity(String pattern, boolean expectedValidity)
    {
        PatternCompiler patternCompiler = new PatternCompiler();
        PatternAtomImpl patternAtom = m_nodeFactory.createPatternAtom("test", pattern);
        
        try
        {
            // If the pattern takes the reg-ex route, CompiledRegExPattern calls Pattern.compile,
            // which throws PatternSyntaxException on bad syntax.
            patternCompiler.addPattern(patternAtom);
            // Reaching this line means the pattern was accepted, and the assertion passes only
            // when validity was expected.
            assertTrue("Expected that the pattern is invalid: " + pattern,
                expectedValidity);
        }
        catch(PatternSyntaxException e)
        {
            assertFalse("Expected that the pattern is valid: " + pattern + "\n" + e,
                expectedValidity);
        }
    }
    

    /**
     * Returns pattern statistics containing 0 pattern occurrences.
     */
    public static PatternOccurrences getEmptyPatternStats()
    {
        final PatternOccurrences fakePatternOccurrences = new PatternOccurrences();
        // Marking the list compiled lets getPatternOccurrences pass its assertion when assertions
        // are enabled.
        fakePatternOccurrences.compileOccurrenceList(false);
        
        return fakePatternOccurrences;
    }

}
