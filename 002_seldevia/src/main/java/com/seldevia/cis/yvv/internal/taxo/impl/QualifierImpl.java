package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.shared.validation.QualifierValidationHelper;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.category.Qualifier;

import java.text.ParseException;

/**
 * A <code>QualifierImpl</code> represents a property on which we need
 * to qualify a category.
 */
public class QualifierImpl
     implements Qualifier
{
   // Attributes
   //

   /** The property to be qualified. */
   private final String    m_property;

   /** The operation to be performed on the property. */
   private final Operation m_operation;

   /** The value associated with the property. Might be <code>null</code>. */
   private final String    m_value;

   // Constructors
   //
   /**
    * Create a qualifier.
    * @param property
    * @param operation
    * @param value
    * @throws TreeDefinitionException if operation not supported by value
    */
   public QualifierImpl(String property, String operation, String value)
   throws TreeDefinitionException
   {
      assert property != null;
      assert operation != null;

      // Check the operation is supported by the value
      checkConsistency(property, operation, value);

      m_property = property;
      try
      {
         m_operation = Operation.parseOperation(operation);
      }
      catch(IllegalArgumentException exception)
      {
         // The cause is kept, and the message names the property so a bad TEF entry can be
         // located.
         throw new TreeDefinitionException("Unknown operation " + operation + " (qualifier on property " + property + ")", exception);
      }

      // Empty values are stored as being null
      m_value = ((value == null) || (value.length() == 0)) ? null : value;
   }

   // Methods implementing Qualifier
   //
   /**
    * @return  The property on which the qualifier applies is returned.
    */
   public String getProperty()
   {
      return m_property;
   }

   /**
    * @return  The operation to be performed on the property.
    */
   public Operation getOperation()
   {
      return m_operation;
   }

   /**
    * @return  The value associated with the property. Might be <code>null</code>.
    */
   public String getValue()
   {
      return m_value;
   }

   // Methods overriding Object
   //
   public String toString()
   {
      return "{property=" + m_property + ", operation=" + m_operation + ", value=" + m_value + "}";
   }

   /**
    * Fails when the type detected from the value does not support the operation, e.g. an operation
    * the NUMBER type rejects given the value "12".
    */
   private static void checkConsistency(String property, String operation, String value)
   throws TreeDefinitionException
   {
      // The value is typed here. An empty string is typed as NULL, the same way it is stored
      // as null afterwards.
      QualifierValidationHelper.Type type = detectType(((value == null) || (value.length() == 0)) ? null : value);
      QualifierValidationHelper.Operation op = QualifierValidationHelper.Operation.parseOperation(operation);
      if( ! type.isOperationSupported(op))
      {
         throw new TreeDefinitionException("Operation " + operation + " is not supported by the type " + type + " (qualifier on property " + property + " with value=[" + value + "])");
      }
   }

   // Tries number, then date; anything else is text
   private static QualifierValidationHelper.Type detectType(String value)
   {
   	// Order matters: a value that parses both as a number and as a date is typed NUMBER.
   	if(value == null)
   	{
   		return QualifierValidationHelper.Type.NULL;
   	}
      try
      {
         QualifierValidationHelper.parseNumber(value);
         return QualifierValidationHelper.Type.NUMBER;
      }
      catch(ParseException e)
      {}
      try
      {
         QualifierValidationHelper.parseDate(value);
         return QualifierValidationHelper.Type.DATE;
      }
      catch(ParseException e)
      {}
      return QualifierValidationHelper.Type.TEXT;
   }
}
