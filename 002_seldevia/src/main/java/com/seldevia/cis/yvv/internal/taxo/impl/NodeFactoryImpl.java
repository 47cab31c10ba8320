package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticFactory;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.internal.linguistic.token.WordTokenizer;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.taxo.atom.Atom;
import com.seldevia.cis.yvv.taxo.atom.AtomFactory;
import com.seldevia.cis.yvv.taxo.atom.PatternValidator;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryFactory;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.expression.CloseCategoryRefExpression;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.expression.ExpressionFactory;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyFactory;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;
import com.seldevia.cis.yvv.util.TextStripper;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Implements the AtomFactory, CategoryFactory, ExpressionFactory, and 
 * TaxonomyFactory abstract API and constructs the internal object classes that represent the entities 
 * other that implement the same API 
 */

public class NodeFactoryImpl implements AtomFactory, 
                                        CategoryFactory, 
                                        ExpressionFactory, 
                                        TaxonomyFactory {
   /**
    * The TaxoSupportData instance containing all the support data referenced by the created objects
    */
   private final TaxoSupportData m_supportData;
   
   /**
    * true: <code>createKeywordAtom()</code> and <code>createPhraseAtom()</code> are allowed  
    * to create stemmed keywords and phrases.
    */
   private final boolean m_stemmingAllowed;
   
   /**
    * The word tokenizer
    */
   private final WordTokenizer m_wordTokenizer;
   
    /**
	 * Creates a new Factory instance.
         *
	 */	
	public NodeFactoryImpl( TaxoSupportData tsd) throws ConfigurationException
	{
		// Only an assertion. With assertions off, a null argument fails with NullPointerException
		// at getProperties below.
		assert tsd != null;
		m_supportData = tsd;
        
        CISProperties properties = m_supportData.getProperties();
        
        // The properties are validated before any value is read from them.
        LinguisticProperty.validate(properties);
        // Read once: later property changes do not affect this factory.
        m_stemmingAllowed = LinguisticProperty.STEMMING_ALLOWED.getBooleanValue(properties);
        m_wordTokenizer = LinguisticFactory.getOrCreateWordTokenizer(properties);        
	}	

	/**
	 * Creates a Atom to represent a keyword
	 * 
	 * @param keyword
	 *	The keyword to create an atom for. This keyword is tokenized before the atom
	 * is created. This means that the atom may represent an expression that 
	 * corresponds to several keywords.
	 * @param language
	 * 	the keyword language
	 * @param stemmingEnabled
	 * 	specify whether stemming shall be enabled for the keyword(s).
         * 
         * @throws IllegalArgumentException if the keyword, once tokenized is empty
	 */	
	public Atom createKeywordAtom(String keyword, Language language,
	      boolean stemmingEnabled)
        throws LinguisticException {
       // A keyword that tokenizes into several tokens becomes an ordered phrase with proximity 1,
       // so one extra word may appear between its tokens.
       List<String> keywords = tokenizePhrase(keyword, language, stemmingEnabled);
       
	   return keywords.size() == 1 ?
	         doCreateKeywordAtom
	            (keyword, keywords.get(0), stemmingEnabled)
	         : doCreatePhraseAtom(keyword, keywords, true, 1, stemmingEnabled);
	}
	
    /**
     * Creates a Atom to represent a phrase
     * 
         * @param phrase
     *    The phrase to create the atom for. This phrase is tokenized 
     * before the atom
     * is created. 
     * @param language
     *  the keyword language
     * @param order
     * 	true: create an ordered phrase atom
     * @param proximity
     *	The maximum number of words not part of the expression that can be
     *	encountered within the expression. For example, if this parameter is one, 
     * "press center" will match "press agency center".
     *	@see ExpressionFactory
     * @param stemmingEnabled
     *  specify whether stemming shall be enabled for the keywords constituing
     * the phrase
         * 
         * @throws IllegalArgumentException if the phrase, once tokenized is empty 
         * 
     */  
    public Atom createPhraseAtom(String phrase, Language language, 
        boolean order, int proximity, 
        boolean stemmingEnabled) throws LinguisticException {
      List<String> keywords = tokenizePhrase(phrase, language, stemmingEnabled);
      
       // A single token always gives a keyword atom, and order and proximity are then ignored.
       return keywords.size() == 1 ? 
          doCreateKeywordAtom(phrase, keywords.get(0), stemmingEnabled) 
          : doCreatePhraseAtom(phrase, keywords, order, proximity, stemmingEnabled);
    }

    /**
     * Creates a Atom to represent a phrase
     * 
     * @param phraseKeywords
     * 	The keywords composing the phrase. They are joined with spaces and
     * the resulting phrase is tokenized again.
     * @param language
     *	the phrase language
     * @param order
     * 	true: keywords within this phrase must appear in the specified order
     * @param proximity
     *	The maximum number of words not part of the expression that can be
     *	encountered within the expression. For example, if this parameter is one, 
     * "press center" will match "press agency center".
     *	@see ExpressionFactory
     * @param stemmingEnabled
         * 	specify whether stemming shall be enabled for the keyword(s) composing
     * this phrase
     * 
     * @throws IllegalArgumentException if the phrase, once tokenized is empty
     */	
	public Atom createPhraseAtom(List<String> phraseKeywords, Language language, 
		boolean order, int proximity, 
		boolean stemmingEnabled) throws LinguisticException {
		// The words are joined with spaces and tokenized again, so the resulting tokens can differ
		// from the given list. For example, an element holding a space yields two tokens.
		return createPhraseAtom(buildPhrase(phraseKeywords), language, order, proximity, 
             stemmingEnabled);
	}	

	/**
	  * Creates a new Pattern Atom instance with the specified name
	  * 
	  * @see AtomFactory#createPatternAtom(String, String)
	  */
	public PatternAtomImpl createPatternAtom(String name, String pattern) {
	   return createValidatedPatternAtom(name, pattern, null);
	}

	/**
	  * Creates a new Validated Pattern Atom instance with the specified name and the specified
	  * validator
	  * 
	  * @see AtomFactory#createValidatedPatternAtom(String, String, PatternValidator)
	  */	
	public PatternAtomImpl createValidatedPatternAtom(String name, String pattern, PatternValidator validator) {
      // A null name is replaced so that the atom's text and assertion messages always have a name.
      if (name == null) {
         name = "(no name)";
      }
      // Atoms are shared per pattern string, so the name and validator of the first creation win.
      // Case sensitivity is always true for atoms created here.
      PatternAtomImpl atomPattern = m_supportData.getPatternEntry(pattern);
      if(atomPattern == null) {
         atomPattern = new PatternAtomImpl(name, pattern, true, validator, m_supportData);
         m_supportData.addPatternEntry(pattern, atomPattern);
      }
      // A reuse with a different validator is detected only with assertions on, and validators are
      // compared by reference.
      assert validator == atomPattern.getValidator() :
         "Pattern " + name + ", " + pattern +
         " created twice with different validators (previous=" + atomPattern.getValidator() + ", new=" + validator + ")";
      return atomPattern;      
	}	
	
   /**
	  * Creates a new Category instance 
	  *
	  * @param categoryName
	  *  The name of the Category being created
	  * @param candidateThreshold
	  *  the threshold used to declared this category a candidate
	  * @param onTargetthreshold
	  *  the threshold used to declared this category on target
	  * @param language
	  *  the language being handled by this category
	  * @param categoryRef 
	  *  the category reference 
	  */

   public CategoryImpl createCategory(String categoryName, 
      int candidateThreshold, 
      int onTargetthreshold,
      Language language,
      CategoryReference categoryRef){
      // No lookup is done: every call creates a new category.
      return new CategoryImpl (categoryName, candidateThreshold, 
         onTargetthreshold, language, categoryRef, m_supportData);
   }
	
    /**
	  * Creates a new Community instance 
	  *
	  */

	public CommunityImpl createCommunity() {return new CommunityImpl(m_supportData);}

   /**
	  * Creates a new OrExpressionImpl instance.
	  *
	  * @param exp1
	  * 	one operand of the OR expression
	  * @param exp2
	  *	  the other operand of the OR expression
	  */	
	public OrExpressionImpl createOrExpression(Expression exp1, Expression exp2) {
		return new OrExpressionImpl(exp1, exp2, m_supportData);
	}	   

   /**
	  * Creates a new AndExpressionImpl instance.
	  *
	  * @param exp1
	  * 	one operand of the AND expression
	  * @param exp2
	  *	  the other operand of the AND expression
	  */	
	public AndExpressionImpl createAndExpression(Expression exp1, Expression exp2) {
		return new AndExpressionImpl(exp1, exp2, m_supportData);
	}	   
		
   /**
	  * Creates a new SumExpressionImpl instance.
	  *
	  * @param exp1
	  * 	one operand of the SUM expression
	  * @param exp2
	  *	  the other operand of the SUM expression
	  */	
	public SumExpressionImpl createSumExpression(Expression exp1, Expression exp2) {
		return new SumExpressionImpl(exp1, exp2, m_supportData);
	}
	
   /**
	  * Creates a new NotExpressionImpl instance.
	  *
	  * @param exp
	  * 	the operand of the NOT expression
	  */	
	public NotExpressionImpl createNotExpression(Expression exp) {
		// The operand must not yet be in a tree; it is marked as added, so passing it to a second
		// NOT throws IllegalStateException.
		return new NotExpressionImpl(exp, m_supportData);
	}	
	
	public BooleanConstantExpressionImpl createBooleanConstantExpression(boolean val) {
		return new BooleanConstantExpressionImpl(val, m_supportData);
	}

	public CloseCategoryRefExpressionImpl createCloseCategoryRefExpression(CloseCategoryRefExpression.CloseCatRefType type, int scaledWeight ) {
		return new CloseCategoryRefExpressionImpl (type, scaledWeight, m_supportData);
	}

	public CategoryRefExpressionImpl createCategoryRefExpression(Category refCategory, int scaledWeight) {
		return new CategoryRefExpressionImpl(refCategory, scaledWeight, m_supportData);
	}	
	   
   /**
	  * Creates a new TaxonomyImpl instance 
	  *
	  * @param taxoName
	  *  The name of the Taxonomy 
	  * @param taxoRef 
	  *  the taxonomy reference 
     * @param catRef
     *  the category reference
	  */

   public TaxonomyImpl createTaxonomy(String taxoName, TaxonomyReference taxoRef, CategoryReference catRef){
      return new TaxonomyImpl(taxoName, taxoRef, catRef, m_supportData);
   }

   /**
    * Splits a phrase into tokens, and strips each token.
    * 
    * @param phrase the phrase to be tokenized
    * @param language the phrase language 
    * @param stemmingEnabled specify whether the phrase is stemmed or not
    * @return the tokenized phrase, never empty. The returned list is
    * considered modifiable.
    * @throws IllegalArgumentException if the tokenized phrase is empty
    * @throws LinguisticException if the tokenization process fails for some reason
    */
   private List<String> tokenizePhrase(String phrase, Language language,
         boolean stemmingEnabled) throws IllegalArgumentException, 
         LinguisticException {
      // The list returned by the tokenizer is modified in place below, so it must support set().
      List<String> processedKeywords = 
         m_wordTokenizer.tokenizePhrase(phrase, language, stemmingEnabled);
      
      // Rejected here so that both callers can rely on at least one token.
      if(processedKeywords.isEmpty()) {
         throw new IllegalArgumentException("Invalid keyword or phrase ("+phrase+")");
      }
      
      ListIterator<String> processedKeywordIter = processedKeywords.listIterator();
      
      while (processedKeywordIter.hasNext()) {
         String processedKeyword = processedKeywordIter.next();
         // Each token is replaced in place by its stripped form.
         processedKeywordIter.set(TextStripper.strip(processedKeyword));
      }
         
      return processedKeywords;
   }
   
   /**
    * Method used to rebuild the original phrase string from a list of words.
    * For example, if (jump, high) is specified, jump high is built, exactly as specified.
    * 
    * @param phraseKeywords
    * @return a phrase composed of the words suppolied in phraseKeywords, 
    * as a single string
    */
   private static String buildPhrase(List<String> phraseKeywords) {
      StringBuilder phraseBuilder = new StringBuilder(100);
      for (String keyword : phraseKeywords) {
         // A space goes before every word but the first, e.g. (jump, high) gives "jump high". An
         // empty first word leaves the length at 0, so no space is added before the next word.
         if(phraseBuilder.length() > 0) {
            phraseBuilder.append(' ');
         }
         phraseBuilder.append(keyword);
      }
      return phraseBuilder.toString();
   }

   /**
    * Creates a single keyword atom, or returns the existing one
    * 
    * @param keyword The keyword
    * @param processedKeyword The keyword, after tokenization
    * @param stemmingEnabled  Specify whether stemming is enabled for the keyword
    *   string. Only honoured if stemming is allowed by the configuration.
    *    
    * @return the keyword atom 
    */
   private KeywordAtomImpl doCreateKeywordAtom(String keyword, 
         String processedKeyword, boolean stemmingEnabled) {
      // Stemming applies only when requested and allowed by configuration. The lookup key uses the
      // resulting flag, so stemmed and unstemmed forms of one token are distinct atoms.
      stemmingEnabled &= m_stemmingAllowed;

      KeywordAtomImpl atomKeyword =
         m_supportData.getKeywordEntry(processedKeyword,
         stemmingEnabled);
      if(atomKeyword == null) {
         // Keyed by the processed token but storing the original keyword text. A reused atom
         // therefore keeps the text of its first creation.
         atomKeyword = new KeywordAtomImpl(keyword, stemmingEnabled, m_supportData);
         m_supportData.addKeywordEntry(processedKeyword, atomKeyword,
               stemmingEnabled);
      }
      return atomKeyword;
   }

   /**
    * Creates a complex (phrase) atom, or returns the existing one
    * 
    * @param phrase the original phrase
    * @param processedKeywords the keywords composing the phrase 
    * @param order Specified whether the phrase must be ordered
    * @param proximity specifies the phrase proximity
    * @param stemmingEnabled specify whether the phrase is enabled for stemming.
    * Only honoured if stemming is allowed by the configuration.
    * @return the phrase atom
    */
   private PhraseAtomImpl doCreatePhraseAtom(String phrase,
         List<String> processedKeywords, boolean order, int proximity,
         boolean stemmingEnabled) {
      // Single tokens go through doCreateKeywordAtom; both public entry points send only lists of
      // more than one token here.
      assert processedKeywords.size() > 1;
      
      // Applied before the lookup so that the key matches the flag the phrase atom is stored with.
      stemmingEnabled &= m_stemmingAllowed;

      PhraseAtomImpl atomPhrase =
         m_supportData.getPhraseEntry(processedKeywords, order, proximity, 
               stemmingEnabled);

      if(atomPhrase == null) {
         List<KeywordAtomImpl> atomPhraseKeywords =
            new ArrayList<KeywordAtomImpl>(processedKeywords.size());

         // Each word becomes its own keyword atom, shared with any standalone keyword having the
         // same token and stemming flag.
         for (String processedKeyword : processedKeywords) {
            atomPhraseKeywords.add
               (doCreateKeywordAtom(processedKeyword, processedKeyword, stemmingEnabled));
         }

         atomPhrase =
            new PhraseAtomImpl(atomPhraseKeywords, phrase.trim(), order, proximity,
                  stemmingEnabled, m_supportData);
         // The key is the token list, order, proximity and stemming flag. The phrase text is not
         // part of it, so a later phrase with the same tokens and settings gets this atom.
         m_supportData.addPhraseEntry(processedKeywords, order, proximity, 
               atomPhrase, stemmingEnabled);
      }
      return atomPhrase;
   }
   
   /**
    * Get the contained TaxoSupportData object. Made available for testing purposes only.
    * Do not use in production code.
    * 
    * @return the TaxoSupportData object
    */    
   public TaxoSupportData getTaxoSupportData_FOR_TEST_ONLY() {
	   return m_supportData;
   }	
}
