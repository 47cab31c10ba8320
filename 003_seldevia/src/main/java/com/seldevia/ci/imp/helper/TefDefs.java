package com.seldevia.ci.imp.helper;

/**
*
* Contains definitions used within the TEF process.
*
*/
public class TefDefs
{

    /*
     * Tef Processor Class Name
     */
    public static final String kstrTefProcessor = "com.seldevia.ci.imp.TefProcessor";

    /*
     * XML tag names
     */
    public static final String kstrClass = "class";
    /**
     * Element and attribute names must match exactly, since XML names are case-sensitive. The
     * XPath paths below spell several of these names out again rather than using the constants, so
     * a rename must be made in both places.
     */
    public static final String kstrTaxonomy = "taxonomy";
    public static final String kstrCategory = "category";

    /*
     * Specialized bracket XPath Substitute Tags
     */
    public static final String kstrClassXPathRef = "classObject";
    public static final String kstrTaxonomyXPathRef = "taxonomyObject";
    public static final String kstrCategoryXPathRef = "categoryObject";
    public static final String kstrCategoryParentRef = "withinParentReference";

    /*
     * Specialized bracket DFC ID Substitute Tags
     */
    public static final String kstrClassDfcRef = "classReference";
    public static final String kstrCategoryDfcRef = "categoryReference";

    /*
     * Attribute names
     */
    public static final String kstrAdd = "add";
    public static final String kstrDelete = "delete";
    public static final String kstrExport = "export";
    public static final String kstrUpdate = "update";
    public static final String kstrRelink = "relink";
    public static final String kstrName = "name";
    public static final String kstrFileName = "fileName";
    public static final String kstrXsdFileName = "xsdFileName";
    public static final String kstrXPath = "xPath";
    public static final String kstrClassName = "className";
    public static final String kstrBranch = "branch";
    public static final String kstrBranchLevels = "branchLevels";
    public static final String kstrAll = "all";
    public static final String kstrSource = "source";
    public static final String kstrTargetAttribute = "targetAttribute";
    public static final String kstrTitle = "title";
    public static final String kstrInternalId = "internalId";
    public static final String kstrType = "type";
    public static final String kstrConfidence = "confidence";
    public static final String kstrStem = "stem";
    public static final String kstrPhraseOrderExact = "phraseOrderExact";
    public static final String kstrTaxonomyVersion = "taxonomyVersion";
    public static final String kstrLanguageCode = "languageCode";
    public static final String kstrTranslatedName = "translatedName";
    public static final String kstrCandidateThreshold = "candidateThreshold";
    public static final String kstrOnTargetThreshold = "onTargetThreshold";
    /**
     * This is distinct from kstrLanguageCode above because it uses an underscore. Each spelling
     * matches a different name, so the two must not be merged.
     */
    public static final String kstrLanguage_Code = "language_code";
    public static final String kstrKeywordLanguage = "keywordLanguage";
    public static final String kstrImpliedKeyword = "impliedKeyword";
    public static final String kstrKeyword = "keyword";
    public static final String kstrCategoryEvidence = "categoryEvidence";
    public static final String kstrQualifiers = "qualifiers";
    public static final String kstrQualifier = "qualifier";
    public static final String kstrTag = "tag";
    public static final String kstrValue = "value";
    public static final String kstrCategoryLink = "categoryLink";
    public static final String kstrDetails = "details";
    public static final String kstrDescription = "description";
    public static final String kstrDefinitions = "definitions";
    public static final String kstrCategoryDefaults = "categoryDefaults";
    public static final String kstrEvidencePropagation = "evidencePropagation";
    public static final String kstrImpliedKeywordDefaults = "impliedKeywordDefaults";
    public static final String kstrKeywordDefaults = "keywordDefaults";
    public static final String kstrCategoryEvidenceDefaults = "categoryEvidenceDefaults";
    public static final String kstrOwners = "owners";
    public static final String kstrOwner = "owner";
    public static final String kstrOperations = "operations";
    public static final String kstrOperation = "operation";
    public static final String kstrLanguageInfo = "languageInfo";
    /**
     * Unlike most names here, this one uses an underscore. kstrXPathExtendedAttributes repeats it
     * literally, so both must change together.
     */
    public static final String kstrExtendedAttributes = "extended_attributes";
    public static final String kstrAttribute = "attribute";
    public static final String kstrSupportedLanguage = "supportedLanguage";
    public static final String kstrDefinition = "definition";
    public static final String kstrEvidence = "evidence";
    public static final String kstrEvidenceSet = "evidenceSet";
    public static final String kstrActions = "actions";
    public static final String kstrTef = "tef";
    public static final String kstrAbsoluteParentList = "absoluteParentList";
    public static final String kstrAddParentList = "addParentList";
    public static final String kstrRemoveParentList = "removeParentList";

    /*
     * Miscellaneous definitions
     */
    public static final String kstrEmpty = "";
    public static final String kstrCDATA = "CDATA";
    public static final String kstrXmlEncoding = "UTF-8";
    public static final String kstrXML = "XML";
    /**
     * The schema location attribute uses the xsi prefix. It only resolves if kstrXsi declares that
     * same prefix.
     */
    public static final String kstrSchemaLocation = "xsi:noNamespaceSchemaLocation";
    public static final String kstrXsi = "xmlns:xsi";

    /*
     * XPath definitions
     */
    public static final String kstrXPathWildcard = "./*";
    public static final String kstrXPathActionsWildcard = "/actions/*";
    /**
     * This path selects the list element itself, while the next one selects each of its children.
     * When the list is absent, either path gives an empty result rather than an error.
     */
    public static final String kstrXPathAbsoluteParentList = "./absoluteParentList";
    public static final String kstrXPathAbsoluteParentListWildcard = "./absoluteParentList/*";
    public static final String kstrXPathAddParentListWildcard = "./addParentList/*";
    public static final String kstrXPathCategory = "./category";
    public static final String kstrXPathCategoryEvidenceDefaults = "./categoryDefaults/categoryEvidenceDefaults";
    public static final String kstrXPathEvidencePropagation = "./categoryDefaults/evidencePropagation";
    public static final String kstrXPathImpliedKeywordDefaults = "./categoryDefaults/impliedKeywordDefaults";
    public static final String kstrXPathKeywordDefaults = "./categoryDefaults/keywordDefaults";
    public static final String kstrXPathCategoryEvidence = "./categoryEvidence";
    public static final String kstrXPathCategoryLink = "./categoryLink";
    public static final String kstrXPathDefinition = "./definition";
    public static final String kstrXPathEvidence = "./definition/evidence";
    public static final String kstrXPathEvidenceSet = "./definition/evidence/evidenceSet";
    public static final String kstrXPathQualifier = "./definition/qualifiers/qualifier";
    public static final String kstrXPathDetails = "./details";
    public static final String kstrXPathDescription = "./details/description";
    public static final String kstrXPathOperation = "./details/operations/operation";
    public static final String kstrXPathSupportedLanguage = "./details/languageInfo/supportedLanguage";
    public static final String kstrXPathExtendedAttributes = "./details/extended_attributes/attribute";
    public static final String kstrXPathValue = "./value";

    public static final String kstrXPathOwner = "./details/owners/owner";
    public static final String kstrXPathKeyword = "./keyword";
    public static final String kstrXPathRemoveParentListWildcard = "./removeParentList/*";

    public static final String kstrNullDate = "nulldate";

    /******************************************************************************
     * 
     * Is a string valid for XML processing?
     * 
     * @param strAttribute	String to check
     * @return	true if the string is non-null and has length, false otherwise
     *  
     ******************************************************************************/
    public static boolean isXmlStringValid(String strAttribute)
    {
        // Only null and the empty string fail. A string of spaces counts as valid.
        if (strAttribute == null || strAttribute.length() == 0)
        {
            return false;
        }

        return true;
    }
}
