/*
 * Describes a qualifier as a property, an operation and a value; each operation wraps a
 * validation-helper operation and is parsed from text through a reverse map that is filled as the
 * constants are built.
 */
package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.shared.validation.QualifierValidationHelper;

import java.util.EnumMap;
import java.util.Map;

public interface Qualifier
{
    public enum Operation
    {

    	EQUAL            (QualifierValidationHelper.Operation.EQUAL),
    	NOT_EQUAL        (QualifierValidationHelper.Operation.NOT_EQUAL),
    	CONTAINS         (QualifierValidationHelper.Operation.CONTAINS),
    	DOES_NOT_CONTAIN (QualifierValidationHelper.Operation.DOES_NOT_CONTAIN),
    	GREATER          (QualifierValidationHelper.Operation.GREATER),
    	GREATER_EQUAL    (QualifierValidationHelper.Operation.GREATER_EQUAL),
    	LESS             (QualifierValidationHelper.Operation.LESS),
    	LESS_EQUAL       (QualifierValidationHelper.Operation.LESS_EQUAL);

    	private Operation(QualifierValidationHelper.Operation operation)
    	{
    		m_operation = operation;
    		// Fills the reverse map while the enum initializes.
    		OperationsMap.OPERATIONS.put(operation, this);
    	}

    	public String getName()
    	{
    		return m_operation.getName();
    	}

    	public static Operation parseOperation(String operation)
    	{
    		// The helper parses the text first; EnumMap.get returns null for a null key, so a null
    		// from the helper also ends in the exception.
    		Operation op = OperationsMap.OPERATIONS.get(QualifierValidationHelper.Operation.parseOperation(operation));
    		if (op == null)
        		throw new IllegalArgumentException("Unknown operation " + operation);
    		else
    			return op;
    	}

    	private final QualifierValidationHelper.Operation m_operation;

    	/**
    	 * A holder class is used because an enum constructor cannot read the enum's own static
    	 * fields; the holder is initialized on first access.
    	 */
    	private static class OperationsMap
    	{
    		private static final Map<QualifierValidationHelper.Operation, Operation> OPERATIONS = 
    					new EnumMap<QualifierValidationHelper.Operation, Operation>(QualifierValidationHelper.Operation.class);
    	}
    }
    
    public String getProperty();
    public Operation getOperation();
    public String getValue();
}
