package com.seldevia.ci.imp;

import com.seldevia.ci.IEvidenceElement;
import com.seldevia.ci.IEvidenceSet;
import com.seldevia.ci.util.LogUtil;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A single piece of evidence, serialized as "value ## confidence ## set ## options".
 */
public class EvidenceElement implements IEvidenceElement
{

   // constants for evidence parsing
   public static final int    EV_FIELD_LENGTH          = 255;
   /**
    * Parsing splits on "##" and trims each field, while writing uses " ## ", so spaces around
    * separators do not matter.
    */
   public static final String ATTR_TOKEN_SEPARATORS    = "##";
   public static final String DATA_SEPARATOR_W_SPACE   = " ## ";
   public static final String TOKEN_DELIMITERS         = (" ;");

   public EvidenceElement()
   {
      //do nothing
   }


   public EvidenceElement(String strType, String strValue, String strConfidence)
   {
      mstrType = strType;
      mstrValue = strValue;
      mstrConfidence = strConfidence;
   }


   public String getType()
   {
      return (mstrType);
   }


   public void setType(String strType)
   {
      mstrType = strType;
   }


   public String getValue()
   {
      return (mstrValue);
   }


   public void setValue(String strValue)
   {
      mstrValue = strValue;
   }


   public String getConfidence()
   {
      return (mstrConfidence);
   }


   public void setConfidence(String strConfidence)
   {
      mstrConfidence = strConfidence;
   }


   public String getCustomOptions()
   {
      return (mstrCustomOptions);
   }


   public void setCustomOptions(String strOptions)
   {
      if (strOptions != null)
      {
         parseOptions(strOptions, true);
      }
      else
      {
         // Null clears only the custom options and leaves both flags as they are.
         mstrCustomOptions = "";
      }
   }


   public boolean isKeywordStemmed()
   {
      return mfKeywordStemmed;
   }


   public void setKeywordStemmed(boolean fValue)
   {
      mfKeywordStemmed = fValue;
   }


   public boolean isKeywordPhraseOrderExact()
   {
      return mfKeywordPhraseOrderExact;
   }


   public void setKeywordPhraseOrderExact(boolean fValue)
   {
      mfKeywordPhraseOrderExact = fValue;
   }


   /**
    * Converts the evidence element to string
    */
   public String getAsString(int iEvidenceSetIndex)
   {
      // Example: value "merger", empty confidence, index 2, stemming off, exact order, no custom
      // options gives "merger ## high ## 2 ## nostem". An empty confidence is always written as
      // "high".
      StringBuffer strBuf = new StringBuffer(256); // buffer with initial capacity

      // add the value
      strBuf.append(mstrValue);
      strBuf.append(DATA_SEPARATOR_W_SPACE);

      // add the confidence
      if (mstrConfidence == null || mstrConfidence.length() == 0)
         strBuf.append("high");
      else
         strBuf.append(mstrConfidence);
      strBuf.append(DATA_SEPARATOR_W_SPACE);

      // add the evidence set index
      strBuf.append(iEvidenceSetIndex);

      boolean fOptionsModified = false;

      // write the options if either flag differs from its default or there are custom options
      if (mfKeywordStemmed == false || mfKeywordPhraseOrderExact == false || mstrCustomOptions.length() > 0)
      {
         // add the options
         strBuf.append(DATA_SEPARATOR_W_SPACE);

         // If default, do not write anything
         if (mfKeywordStemmed == false)
         {
            strBuf.append("nostem");
            fOptionsModified = true;
         }

         if (mfKeywordPhraseOrderExact == false)
         {
            // append delimiter if other values are already written to buffer
            if (fOptionsModified == true)
               strBuf.append(";");

            strBuf.append("random");
            fOptionsModified = true;
         }

         // append custom option
         if (mstrCustomOptions.length() > 0)
         {
            // append delimiter if other values are already written to buffer
            if (fOptionsModified == true)
               strBuf.append(";");
            strBuf.append(mstrCustomOptions);
         }
      }

      return (strBuf.toString());

   }


   /**
    * Converts the evidence string to an evidence element and adds to the specified set.
    * The evidence element string format is <evidence> ## <confidence> ## <set #> ## <options>
    * where, <options> is a ';' or ' ' separated list of options.
    */
   public static void parseEvidence(String strEvidence, String strType, Vector oEvidenceSetVector)
   {
      int tokenStartPos = 0;
      String strValue = null;
      String strConfidence = null;
      String strSet = null;
      String strOptions = null;
      int iSetIndex = 0;

      for (int position = 0; position < 4; ++position)
      {
         int delimPos = strEvidence.indexOf(ATTR_TOKEN_SEPARATORS, tokenStartPos);
         boolean lastToken = (delimPos == -1);
         String token;
         if (lastToken)
         {
            token = strEvidence.substring(tokenStartPos);
         }
         else
         {
            token = strEvidence.substring(tokenStartPos, delimPos);
            tokenStartPos = delimPos + ATTR_TOKEN_SEPARATORS.length();
         }

         switch (position)
         {
            case 0:
               strValue = token.trim();
               break;
            case 1:
               strConfidence = token.trim();
               break;
            case 2:
               strSet = token.trim();
               break;
            case 3:
               strOptions = token.trim();
               break;
         }

         if (lastToken)
         {
            break;
         }
      }

      if (strValue == null || strConfidence == null || strSet == null)
      {
         // A temporary element exists only as the log source.
         IEvidenceElement oEvidenceElement = new EvidenceElement();
         LogUtil.error(oEvidenceElement, "CI.Error.InvalidAttributeValue", new String[]{ strEvidence }, null);
         return;
      }

      try
      {
         iSetIndex = Integer.parseInt(strSet);
      }
      catch (NumberFormatException e)
      {
         IEvidenceElement oEvidenceElement = new EvidenceElement();
         LogUtil.error(oEvidenceElement, "CI.Error.InvalidAttributeValue", new String[]{ strEvidence }, null);
         return;
      }
      if (strOptions == null)
         strOptions = "";

      // find the correct evidence set object
      IEvidenceSet oEvidenceSet = null;
      // Pads the vector with empty sets until the index exists. For example, index 3 on an empty
      // vector adds four sets, and the element goes into the last one.
      while (iSetIndex >= oEvidenceSetVector.size())
      {
         // create a new set(s) if needed
         oEvidenceSet = new EvidenceSet();
         oEvidenceSetVector.add(oEvidenceSet);
      }

      oEvidenceSet = (IEvidenceSet) oEvidenceSetVector.elementAt(iSetIndex);

      // build the evidence element and add to the set
      IEvidenceElement oElement = new EvidenceElement(strType, strValue, strConfidence);
      ((EvidenceElement) oElement).parseOptions(strOptions, false);

      // add the new element to the evidence set
      oEvidenceSet.getEvidence().add(oElement);

      return;
   }


   /**
    * Parse options to get distinct keywords.
    */
   private void parseOptions(String strOptions, boolean fCustomOnly)
   {

      if (!fCustomOnly)
      {
         mfKeywordStemmed = true;
         mfKeywordPhraseOrderExact = true;
      }
      mstrCustomOptions = "";

      StringBuffer oBuffer = new StringBuffer(EvidenceElement.EV_FIELD_LENGTH); // buffer with initial capacity

      // Tokens are lowercased and split on space or ';'. For example, "NoStem; Foo bar" turns
      // stemming off and gives custom options "foo;bar".
      StringTokenizer oParser = new StringTokenizer(strOptions.toLowerCase(), TOKEN_DELIMITERS);
      while (oParser.hasMoreTokens())
      {
         String strToken = oParser.nextToken().trim();

         if (strToken.equals("nostem"))
         {
            if (!fCustomOnly)
               mfKeywordStemmed = false;
         }
         else if (strToken.equals("random"))
         {
            if (!fCustomOnly)
               mfKeywordPhraseOrderExact = false;
         }
         else
         // custom options
         {
            if (oBuffer.length() > 0)
               oBuffer.append(";"); // add semicolon for multiple options in custom option.
            oBuffer.append(strToken);
         }

      }

      if (oBuffer.length() > 0)
      {
         mstrCustomOptions = oBuffer.toString();
      }

   }


   private String  mstrType                    = "";
   private String  mstrValue                   = "";
   private String  mstrConfidence              = "";
   private String  mstrOptions                 = "";
   private String  mstrCustomOptions           = "";
   private boolean mfKeywordStemmed            = true;
   private boolean mfKeywordPhraseOrderExact   = true;

}
