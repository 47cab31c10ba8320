/*
 * Collects masks with their identifiers and compiles them into one MaskPattern; addPattern only
 * records the pair, and all parsing happens in compile. compile parses each mask with ACPattern
 * and sorts it into one of three groups: plain masks, symbolic masks whose symbols clash with none
 * of their own characters, and clashing symbolic masks. Each group is turned into ACAutomaton
 * objects of the matching type. When there is more than one automaton, the results are joined in a
 * compound.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is compiler of UNIX like wildcard masks.
 * <p>
 * {@code .} - any symbol<br>
 * {@code \\d} - digit <br>
 * {@code \\l} - lower Latin letter <br>
 * {@code \x}  - {@code x} symbol itself if {@code x = \ | . | ? | * | + | { | } | ( | ) | [ | ] | ^ | $}
 *
 */
public class MaskPatternCompiler
{
    /**
     * Masks in the order they were added; compile reads them without clearing the list.
     */
    private Collection<IdentifiedPattern> m_idPatterns;

    public MaskPatternCompiler()
    {
        m_idPatterns = new ArrayList<IdentifiedPattern>(20);
    }

    public void addPattern(String pattern, Object patternId)
    {
        m_idPatterns.add(new IdentifiedPattern(pattern, patternId));
    }

    public MaskPattern compile()
    {
        Collection<IdentifiedPattern> staticPatterns =
                new ArrayList<IdentifiedPattern>(20);
        Collection<SymbolicPatternSet> symbolicWithoutConflictPatterns =
                new ArrayList<SymbolicPatternSet>(10);
        Collection<IdentifiedPattern> symbolicWithConflictPatterns =
                new ArrayList<IdentifiedPattern>(20);

        for (IdentifiedPattern idPattern : m_idPatterns)
        {
            ACPattern pattern = new ACPattern(idPattern.m_pattern);

            if (pattern.isSymbolic())
            {
                if (pattern.hasSymbolConflict())
                {
                    symbolicWithConflictPatterns.add(idPattern);
                }
                else
                {
                    // First fit: the mask joins the first set whose collected symbols represent
                    // none of its characters, otherwise it starts a new set. With "-\d", "\l=" and
                    // "b\d" added in that order, the first two share a set whose symbols become
                    // digit and letter, and "b\d" opens a second set because the letter symbol
                    // covers 'b'.
                    SymbolicPatternSet selectedSymbolicPatternSet = null;
                    for (SymbolicPatternSet symbolicPatternSet : symbolicWithoutConflictPatterns)
                    {
                        if (!pattern.hasSymbolConflict(symbolicPatternSet.m_symbolSet))
                        {
                            selectedSymbolicPatternSet = symbolicPatternSet;
                            break;
                        }
                    }
                    if (selectedSymbolicPatternSet == null)
                    {
                        selectedSymbolicPatternSet = new SymbolicPatternSet();
                        symbolicWithoutConflictPatterns.add(selectedSymbolicPatternSet);
                    }
                    selectedSymbolicPatternSet.addPattern(idPattern, pattern);
                }
            }
            else
            {
                staticPatterns.add(idPattern);
            }
        }

        // Sub-automata are added in a fixed order: the plain one first, then one per symbolic set,
        // then those for the clashing masks.
        List<MaskPattern> automata = new ArrayList<MaskPattern>(10);
        if (staticPatterns.size() != 0)
        {
            automata.add(compileSingleAutomaton(staticPatterns, ACAutomaton.AutomatonType.STATIC));
        }
        if (symbolicWithoutConflictPatterns.size() != 0)
        {
            for (SymbolicPatternSet symbolicPatternSet : symbolicWithoutConflictPatterns)
            {
                automata.add(compileSingleAutomaton(symbolicPatternSet.m_idPatterns,
                                                    ACAutomaton.AutomatonType.SYMBOLIC_WITHOUT_CONFLICT));
            }
        }
        if (symbolicWithConflictPatterns.size() != 0)
        {
            List<? extends MaskPattern> subAutomata =
                    compileAutomaton(symbolicWithConflictPatterns, ACAutomaton.AutomatonType.SYMBOLIC_WITH_CONFLICT);
            for (MaskPattern subAutomaton : subAutomata)
            {
                automata.add(subAutomaton);
            }
        }

        // With no masks at all the list is empty, and an empty compound is returned.
        return compileAutomaton(automata);
    }

    private MaskPattern compileSingleAutomaton(Collection<IdentifiedPattern> idPatterns,
                                               ACAutomaton.AutomatonType automatonType)
    {
        List<? extends MaskPattern> automata = compileAutomaton(idPatterns, automatonType);
        // Each plain group and each symbolic set is expected to fit into a single automaton; the
        // assertion checks this.
        assert (automata.size() == 1);
        return automata.get(0);
    }

    private List<? extends MaskPattern> compileAutomaton(Collection<IdentifiedPattern> idPatterns,
                                                         ACAutomaton.AutomatonType automatonType)
    {
        // Starts with one empty automaton so the list is never empty. Each mask goes into the
        // first automaton whose addPattern accepts it, and a new automaton is opened when none
        // does.
        List<ACAutomaton> automata = new ArrayList<ACAutomaton>(5);
        automata.add(new ACAutomaton());

        for (IdentifiedPattern idPattern : idPatterns)
        {
            boolean patternAdded = false;

            for (ACAutomaton automaton : automata)
            {
                if (automaton.addPattern(idPattern.m_pattern, idPattern.m_patternId))
                {
                    patternAdded = true;
                    break;
                }
            }

            if (!patternAdded)
            {
                ACAutomaton automaton = new ACAutomaton();
                automata.add(automaton);
                patternAdded = automaton.addPattern(idPattern.m_pattern, idPattern.m_patternId);
            }

            assert (patternAdded);
        }

        // Compilation runs only after every mask is placed, since any automaton may still receive
        // masks until the loop above ends.
        for (ACAutomaton automaton : automata)
        {
            automaton.compile(automatonType);
        }

        return automata;
    }

    private MaskPattern compileAutomaton(List<? extends MaskPattern> automata)
    {
        MaskPattern compiledAutomaton;

        // A single automaton is returned as it is, without a compound wrapper.
        if (automata.size() == 1)
        {
            compiledAutomaton = automata.get(0);
        }
        else
        {
            ACAutomatonCompound automatonCompound = new ACAutomatonCompound();
            for (MaskPattern automaton : automata)
            {
                automatonCompound.addSubAutomaton(automaton);
            }
            compiledAutomaton = automatonCompound;
        }

        return compiledAutomaton;
    }

    private static class IdentifiedPattern
    {
        private final String m_pattern;
        private final Object m_patternId;

        private IdentifiedPattern(String pattern, Object patternId)
        {
            m_pattern = pattern;
            m_patternId = patternId;
        }
    }

    /**
     * A group of non-clashing symbolic masks together with the union of their symbols, which
     * compile tests each new mask against.
     */
    private static class SymbolicPatternSet
    {
        private final Collection<IdentifiedPattern> m_idPatterns =
                new ArrayList<IdentifiedPattern>(20);
        private final ACSymbolSet m_symbolSet =
                new ACSymbolSet();

        public void addPattern(IdentifiedPattern idPattern, ACPattern pattern)
        {
            m_idPatterns.add(idPattern);
            m_symbolSet.addSymbols(pattern);
        }
    }
}
