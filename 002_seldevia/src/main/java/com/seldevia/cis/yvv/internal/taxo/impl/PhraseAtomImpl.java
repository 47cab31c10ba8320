package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.atom.PhraseAtom;

import java.util.List;

/**
 * The purpose of this atom is to store the keywords that compose a phrase.
 *
 */
public class PhraseAtomImpl
      extends    InternalAtom
      implements PhraseAtom
{
   // Attributes
   //

   /** The phrase. Never <code>null</code>. */
   private final String  m_phrase;

   /** The keywords of the phrase. Never <code>null</code> or empty. */
   private final List<KeywordAtomImpl> m_atomKeywords;

   /** Specifies whether the order is taken into account for this phrase. */
   private final boolean m_order;

   /** The proximity for this phrase. Always greater than or equals to <b>1</b>. */
   private final int     m_proximity;

   /** Stemming enabled for this phrase? */
   private final boolean m_stemmingEnabled;

   // Constructors
   //

   /**
    * Creates a new <code>PhraseAtomImpl</code> instance.
    *
    * @param atomPhraseKeywords A List of <code>KeywordAtomImpl</code>.
    * Each element of the list represents a keyword of the phrase. Never <code>null</code>
    * and holds more than one keyword. The list is kept, not copied.
    * @param phrase             The phrase. Must not be <code>null</code> or empty.
    * @param order              Specifies whether the order is taken into account for this phrase.
    * @param proximity          The proximity. Must be greater than or equals to <b>1</b>.
    * @param stemmingEnabled    Specifies whether stemming is enabled for this phrase.
    * @param taxoSupportData    The data shared amongst the construction nodes. Must not be
    * <code>null</code>.
    */
   PhraseAtomImpl(List<KeywordAtomImpl> atomPhraseKeywords, String phrase, boolean order,
                  int proximity, boolean stemmingEnabled,
                  TaxoSupportData taxoSupportData)
   {
      super(taxoSupportData);

      // Assertions run only with -ea. Without them a null phrase fails at trim() with a
      // NullPointerException, and a one-keyword list is accepted.
      assert atomPhraseKeywords != null && atomPhraseKeywords.size() > 1 :
             "Invalid phrase keywords (" + atomPhraseKeywords + ")";
      assert (phrase != null) && (phrase.length() != 0) : "Null phrase";
      assert proximity >= 1 : "Invalid phrase proximity (" + proximity + ")";

      // Trimmed after the emptiness check, so a phrase of blanks passes and is stored as "". For
      // example, "  big cat " is stored as "big cat".
      m_phrase         = phrase.trim();
      m_order          = order;
      m_proximity      = proximity;
      m_stemmingEnabled = stemmingEnabled;
      assignAtomIndex();

      // The atom keywords list is kept as received, without making a copy.
      m_atomKeywords = atomPhraseKeywords;

      // Every keyword of the phrase is flagged as part of the tree. The caller's list is shared,
      // so later changes to it change this phrase too.
      for(KeywordAtomImpl        atomKeyword : m_atomKeywords)
      {
         atomKeyword.setAddedToTree();
      }
   }

   // Methods implementing PhraseAtom
   //

   /**
    * Returns the phrase associated with this atom.
    *
    * @return The phrase. Never <code>null</code>.
    */
   public String getPhrase()
   {
      return m_phrase;
   }

   /**
    * Returns a list of the keywords that compose the phrase.
    *
    * @return A list of <code>KeywordAtomImpl</code> instances.
    * Never <code>null</code> or empty.
    */
   public List<KeywordAtomImpl> getPhraseKeywords()
   {
      // Returns the stored list itself, not a copy.
      return m_atomKeywords;
   }

   /**
    * Specifies whether the order is taken into account for this phrase.
    *
    * @return <code>true</code> if the order is taken into account,
    * <code>false</code> otherwise.
    */
   public boolean isOrdered()
   {
      return m_order;
   }

   /**
    * Returns the proximity for this phrase.
    *
    * @return The proximity level associated with the phrase.
    * Always greater than or equals to <b>1</b>.
    */
   public int getProximity()
   {
      return m_proximity;
   }

   public boolean isStemmingEnabled()
   {
      return m_stemmingEnabled;
   }

   // Methods implementing TaxoTreeVisitable
   //

   /**
    * Allow a <code>TaxoTreeVisitor</code> instance to act on this <code>PhraseAtomImpl</code>
    * instance.
    *
    * @param visitor   The visitor.
    * @param parameter A visitor dependent parameter.
    * @return Visitor dependent result.
    *
    * @exception VisitorException The visitor was unable to execute this operation
    * successfully.
    */
   public <T,A> T accept(TaxoTreeVisitor<A,T> visitor, A parameter) throws VisitorException
   {
      return visitor.visitPhraseAtom(this, parameter);
   }

   // Methods overriding (InternalAtom)
   //

   public String toStringWithoutIndex()
   {
      // For example, "big cat", stemming on, order true, proximity 2 gives "phrase: big cat(S),
      // order=true, proximity=2".
      return "phrase: " + m_phrase + (m_stemmingEnabled ? "(S)" : "") + ", order=" + m_order +
                                                         ", proximity=" + m_proximity;
   }
}
