package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * Condition (member of evaluator rule) that returns true if value pointed by zone expression is not null and not empty.
 * 
 */
class NotNullCondition extends ValueCondition {
    
    NotNullCondition(String zoneExpression, ValueCondition.ValueSource valueSource) {
        super(zoneExpression, valueSource);
    }

    @Override
    boolean isTrue(MEContext context) throws MetadataExtractionException {
        // True for any non-null array with at least one element. The elements themselves, even
        // empty strings, are not examined.
        final String[] values = getValues(context);
        return (values != null && values.length > 0);
    }

}
