package com.seldevia.ci.imp;

import com.seldevia.ci.IQualifier;
import com.seldevia.ci.util.LogUtil;

import java.util.StringTokenizer;

/**
 * Stored as "tag ## operation", followed by " ## value" when the value is not empty.
 */
public class Qualifier implements IQualifier
{

   // constants
   public static final int    Q_FIELD_LENGTH         = 255;
   /**
    * StringTokenizer treats each '#' as a delimiter and skips empty tokens, so " ## " splits
    * cleanly. A '#' inside a field splits that field, and any tokens after the third are ignored.
    */
   public static final String ATTR_TOKEN_SEPARATORS  = "#";
   public static final String DATA_SEPARATOR_W_SPACE = " ## ";

   /**
    * Default constructor.
    */
   public Qualifier()
   {
      // do nothing
   }


   /**
    * Creates a qualifier from the specified string
    */
   public Qualifier(String strQualifier)
   {
      setFromString(strQualifier);
   }

   // attribute accessors

   public String getValue()
   {
      return (mstrValue);
   }


   public void setValue(String strValue)
   {
      mstrValue = strValue;
   }


   public String getTag()
   {
      return (mstrTag);
   }


   public void setTag(String strTag)
   {
      mstrTag = strTag;
   }


   public String getOperation()
   {
      return (mstrOperation);
   }


   public void setOperation(String strOperation)
   {
      mstrOperation = strOperation;
   }


   /**
    * Loads the qualifier attributes from the fields of the specified string.
    * Validation of the string data is performed and an error is logged if the string is corrupt
    * Corrupt data can arise if bad data is saved to a qualifier docbase object.
    */
   public void setFromString(String strQualifier)
   {
      String strTag = null;
      String strOperation = null;
      String strValue = null;
      int iPosition = 0;

      // use string tokenizer to parse the attribute values
      StringTokenizer oTokenizer = new StringTokenizer(strQualifier, ATTR_TOKEN_SEPARATORS);

      while (oTokenizer.hasMoreTokens())
      {
         String strToken = oTokenizer.nextToken().trim();

         switch (iPosition)
         {
            case 0:
               strTag = strToken;
               break;
            case 1:
               strOperation = strToken;
               break;
            case 2:
               strValue = strToken;
               break;
         }
         ++iPosition;
      }

      // if there was a parsing error, log a corrupt data error
      if (strTag == null || strOperation == null)
      {
         LogUtil.error(this, "CI.Error.InvalidAttributeValue", new String[]{ strQualifier }, null);
         return;
      }

      // make sure the values are not null
      if (strValue == null)
         strValue = "";

      // set the qualifier attributes
      this.setTag(strTag);
      this.setOperation(strOperation);
      this.setValue(strValue);
   }


   /**
    * A qualifier is valid when it has a tag and an operation, as setFromString requires; for
    * corrupt data setFromString leaves both empty.
    */
   public boolean isValid()
   {
      return mstrTag != null && mstrTag.length() != 0
            && mstrOperation != null && mstrOperation.length() != 0;
   }


   /**
    * Converts the qualifier attributes to a string
    */
   public String getAsString()
   {
      // Example: tag "author", operation "=", value "x" gives "author ## = ## x".
      StringBuffer strBuf = new StringBuffer(256); // buffer with initial capacity

      // add the tag
      strBuf.append(mstrTag);
      strBuf.append(DATA_SEPARATOR_W_SPACE);

      // add the operation
      strBuf.append(mstrOperation);

      // add the value if not empty
      if (mstrValue != null && mstrValue.length() != 0)
      {
         strBuf.append(DATA_SEPARATOR_W_SPACE);
         strBuf.append(mstrValue);
      }

      return (strBuf.toString());
   }


   // private

   /** holds the value */
   private String mstrValue     = "";

   /** holds the tag */
   private String mstrTag       = "";

   /** holds the operation */
   private String mstrOperation = "";
}
