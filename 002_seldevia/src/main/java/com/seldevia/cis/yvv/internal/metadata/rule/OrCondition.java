/*
 * True when any sub-condition is true; sub-conditions are evaluated in order and evaluation stops
 * at the first true one, so an empty list gives false.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

class OrCondition extends BooleanOperatorCondition
{
    OrCondition(Condition[] subConditions)
    {
        super(subConditions);
    }

    @Override
    boolean isTrue(MEContext context)
        throws MetadataExtractionException
    {
        for (Condition subCondition : getSubConditions())
        {
            if (subCondition.isTrue(context))
                return true;
        }
        return false;
    }
}
