/*
 * Declares a category qualifier as a property, an operation and a value. The nested Operation enum
 * wraps each QualifierValidationHelper operation one to one. It keeps a reverse map so that a
 * textual operation name can be parsed by the helper and then turned back into this enum. Its
 * getName returns the wrapped operation's name.
 */
package com.seldevia.cis.yvv.taxo.category;

import com.seldevia.cis.shared.validation.QualifierValidationHelper;

import java.util.EnumMap;
import java.util.Map;

/**
 * Represents qualifier associated with the certain category
 */
public interface Qualifier
{

    /**
     * List of operations, available for qualifiers
     */
    public enum Operation
    {
        EQUAL(QualifierValidationHelper.Operation.EQUAL),
        NOT_EQUAL(QualifierValidationHelper.Operation.NOT_EQUAL),
        CONTAINS(QualifierValidationHelper.Operation.CONTAINS),
        DOES_NOT_CONTAIN(QualifierValidationHelper.Operation.DOES_NOT_CONTAIN),
        GREATER(QualifierValidationHelper.Operation.GREATER),
        GREATER_EQUAL(QualifierValidationHelper.Operation.GREATER_EQUAL),
        LESS(QualifierValidationHelper.Operation.LESS),
        LESS_EQUAL(QualifierValidationHelper.Operation.LESS_EQUAL);

        /**
         * The map sits in a nested holder class because an enum constructor may not touch the
         * enum's own static fields, which are not yet set while the constants are built. The
         * holder is initialized on first use, so the map already exists when the first constructor
         * runs.
         */
        private static class OperationsMap
        {
            private static final Map<QualifierValidationHelper.Operation, Operation> OPERATIONS
                    = new EnumMap<QualifierValidationHelper.Operation, Operation>(
                            QualifierValidationHelper.Operation.class);
        }

        private final QualifierValidationHelper.Operation m_operation;

        private Operation(QualifierValidationHelper.Operation operation)
        {
            m_operation = operation;
            // Each constant registers itself as the reverse mapping of its wrapped operation, so
            // every helper operation listed above resolves to exactly one constant.
            OperationsMap.OPERATIONS.put(operation, this);
        }

        public String getName()
        {
            return m_operation.getName();
        }

        /**
         * Parsing is delegated to the helper, and its result is looked up in the reverse map. If
         * no constant is found, an IllegalArgumentException that quotes the input is thrown.
         */
        public static Operation parseOperation(String operationName)
        {
            final Operation operation = OperationsMap.OPERATIONS
                    .get(QualifierValidationHelper.Operation.parseOperation(operationName));
            if (operation == null)
            {
                throw new IllegalArgumentException("Unknown operation " + operationName);
            }
            return operation;
        }
    }

    public String getProperty();

    public Operation getOperation();

    public String getValue();

}
