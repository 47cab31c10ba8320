package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.atom.KeywordAtom;

/**
 * Implementation of the <code>KeywordAtom</code> interface.
 * 
 */
public class KeywordAtomImpl extends InternalAtom implements KeywordAtom {
   
   /**
    * The string representing this keyword atom
    */
   private final String m_keyword;
   
	   /**
     * Indicates whether stemming is enabled for this keyword atom
     */
   private final boolean m_stemmingEnabled;

   /**
     * Creates a new KeywordAtomImpl instance.
     * <p>
     *
     * @param keyword
     * 	the keyword
     * @param stemmingEnabled
     * 	true: the keyword is to be analyzed with stemming enabled
     * @param tsd
    *            the TaxoSupportData instance to be used by this object for
    *            creating other referenced objects
     */
   KeywordAtomImpl(String keyword, boolean stemmingEnabled, TaxoSupportData tsd) {
      super(tsd);
      // Checked before trimming, so a keyword of spaces only passes and is stored as an empty
      // string. With assertions off, a null keyword throws NullPointerException at trim.
      assert keyword != null && keyword.length() != 0 : "Null keyword";
      m_keyword = keyword.trim();
      m_stemmingEnabled = stemmingEnabled;
      
      // Called last so that the fields are set before an index is taken from the support data.
      assignAtomIndex();
   }
   	
	/**
	 * Gets the keyword of this KeywordAtom, trimmed
	 */
	public String getKeyword() {
		return m_keyword;
	}
	
	
	/**
	 * Get the stemming status for this object.
	 * <p>
	 * This is the value that was passed to the constructor.
	 */
	public boolean isStemmingEnabled() {
	   return m_stemmingEnabled;
	}
	
	/**
	 * Allows this KeywordAtom to be visited using a TaxoTreeVisitor
	 * 
	 */
	public <T,A> T accept(TaxoTreeVisitor<A,T> t, A arg) throws VisitorException {
		return t.visitKeywordAtom(this, arg);
	}
	
	@Override public String toStringWithoutIndex() {
		// Example: "keyword: run(S)", where (S) marks a keyword with stemming enabled.
		return "keyword: " + m_keyword + (m_stemmingEnabled ? "(S)" : "");
	}
}
