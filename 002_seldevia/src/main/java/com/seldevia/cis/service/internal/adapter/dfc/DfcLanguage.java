package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

/**
 * <p>
 * Helper class for setting/getting the document language.
 * </p>
 * 
 */
class DfcLanguage {

   private static final String ATTRIBUTE_LANGUAGE_CODE = "language_code";

   /**
    * Default country code, indicating that the country is unknown.
    */
   private static final String DEFAULT_COUNTRY_CODE = "_xx";

   
   /**
    * Gets the document language.
    * 
    * @param object
    *           the doc for which language is requested
    * @return doc's language, or <code>null</code>, if the language is unknown or not set or 
    *         not supported
    * @throws DfException
    *           on error accessing the repository
    */
   static Language getLanguage(IDfSysObject object) 
   throws DfException {
      Language language;
      
      // An object type without this attribute yields null instead of an error.
      if (!object.hasAttr(ATTRIBUTE_LANGUAGE_CODE)) {
         language = null;
      }
      else {
         String languageCode = object.getString(ATTRIBUTE_LANGUAGE_CODE);
         // An empty string means that no language is set.
         if (languageCode.length() == 0) {
            language = null;
         }
         else {
            language = parseLanguage(languageCode);
         }
      }
      
      return language;
   }


   /**
    * Sets the language of the document. The language is set only on the repository object.
    * 
    * @param object
    *           the doc for which language must be set
    * @param language
    *           the language to set, can be <code>null</code> (in which case the language code is
    *           cleared)
    * @throws DfException
    *           on error accessing the repository
    */
   static void setLanguage(IDfSysObject object, Language language) 
   throws DfException {
      String languageCode = null;
      
      if (language != null) {
         // A country part is always appended, e.g. a code "fr" is stored as "fr_xx".
         languageCode = language.getCode() + DEFAULT_COUNTRY_CODE;
      }
      
      // A null languageCode clears the attribute.
      object.setString(ATTRIBUTE_LANGUAGE_CODE, languageCode);
   }
   

   /**
    * Creates a language from its language code.
    */
   private static Language parseLanguage(String languageCode) {
      // The value is expected to have 5 characters with '_' or '-' in third place. This is checked
      // only with assertions enabled.
      assert languageCode.length()==5 && (languageCode.charAt(2)=='_' || languageCode.charAt(2)=='-') : 
                     "Invalid language_code value=[" + languageCode + "]";

      // Only the first two characters are used, so the country part is ignored.
      Language language = Language.parseLanguage(languageCode.substring(0, 2));
      // An unsupported code yields null. The warning is logged under the DfcDocHandle class.
      if(language==null && Logger.isWarnEnabled(DfcDocHandle.class)) {
         Logger.logWarn(DfcDocHandle.class, "Unsupported language (" + languageCode + ")");
      }
      
      return language;
   }
}
