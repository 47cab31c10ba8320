/*
 * Root of the rule tree. process brackets each subclass's doProcess between context.startRule and
 * context.endRule so the trace stack follows rule nesting. toString prints the tree: print writes
 * the indent and simple class name, then printFields adds the subclass's own fields.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * Base abstract class for metadata extraction rules.
 */
abstract class MERule
{
    /**
     * Final so no subclass can skip the startRule/endRule pairing around doProcess.
     */
    final MERuleResult process(TextZone target, MEContext context)
        throws MetadataExtractionException
    {
        context.startRule(this, target);
        MERuleResult result = doProcess(target, context);
        context.endRule();
        return result;
    }
    
    abstract MERuleResult doProcess(TextZone target, MEContext context) 
        throws MetadataExtractionException;
    
    @Override
    public String toString()
    {
        StringBuilder printOutput = new StringBuilder();
        print(0, printOutput);
        return printOutput.toString();
    }

    void print(int indent, StringBuilder printOutput)
    {
        PrintUtil.printIndent(indent, printOutput);
        printOutput.append(getClass().getSimpleName());
        printFields(indent, printOutput);
    }
    
    abstract void printFields(int indent, StringBuilder printOutput);
}
