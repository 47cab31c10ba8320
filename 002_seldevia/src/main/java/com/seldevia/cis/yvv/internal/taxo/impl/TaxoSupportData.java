/*
 * Holds the shared state used while one taxonomy tree is built: the single root, every registered
 * node, the running atom and category index counters, and lookup maps from keyword, phrase and
 * pattern to their atom, with stemmed keywords and phrases kept in maps of their own. Node
 * constructors register themselves here and the factories look up or add atoms, so one atom can be
 * shared between equal entries. endConstruction then prunes, validates, builds the category
 * traversal list, completes expressions, freezes nodes and maps, and finally drops the node set,
 * in that fixed order.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.yvv.internal.taxo.util.ExpressionVisitor;
import com.seldevia.cis.yvv.internal.taxo.util.TraversalVisitor;
import com.seldevia.cis.yvv.internal.taxo.util.TreeValidator;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * TaxoSupportData instances are used for maintaining the data structures
 * involved in building a taxonomy tree: the root node, the construction nodes,
 * the keyword, phrase and pattern maps, and the atom and category indices.
 *
 */
public class TaxoSupportData
{
   // Attributes
   //

   /**
    * The last assigned atom index. Starts at <b>-1</b>, so that the first
    * assigned index is <b>0</b>.
    */
   private int m_atomIndex = -1;

   /**
    * Same scheme as the atom index: starts at -1 so the first category gets index 0.
    */
   private int m_categoryIndex = -1;

   /** The unique Root node for this tree. <code>null</code> until set. */
   private RootImpl m_rootNode;
   
   private final CISProperties m_properties;
   
   /**
    * Every node registered through addNodeRef during construction; a HashSet, so registering a
    * node twice keeps one entry. Used for validation and for making nodes immutable, then dropped.
    */
   private Collection<NodeImpl> m_nodeSet;

   /**
    * Stays null until endConstruction fills it from TraversalVisitor.
    */
   private List<CategoryImpl> m_categoryTraversalList;

   /** Keywords and the corresponding atoms. */
   private Map<String,KeywordAtomImpl> m_keywordMap;
   /**
    * Stemmed keywords are kept apart from exact ones, so the same string may have one atom in each
    * map.
    */
   private Map<String,KeywordAtomImpl> m_keywordStemMap;

   /** Phrases and the corresponding atoms. */
   private Map<PhraseKey   ,PhraseAtomImpl> m_phraseMap;
   /**
    * Stemmed phrases, kept apart from m_phraseMap the same way as keywords.
    */
   private Map<PhraseKey   ,PhraseAtomImpl> m_phraseStemMap;
   
   /** Patterns and the corresponding atoms. */
   private Map<String,PatternAtomImpl> m_patternMap;
   
   // Constructors
   //

   public TaxoSupportData(CISProperties properties)
   {
      assert properties != null;
      m_properties = properties;
      m_nodeSet = new HashSet<NodeImpl>();
      m_rootNode = null;
      m_categoryTraversalList = null;
      m_keywordMap = new HashMap<String,KeywordAtomImpl>();
      m_keywordStemMap = new HashMap<String,KeywordAtomImpl>();
      m_phraseMap = new HashMap<PhraseKey,PhraseAtomImpl>();
      m_phraseStemMap = new HashMap<PhraseKey,PhraseAtomImpl>();
      m_patternMap = new HashMap<String,PatternAtomImpl>();
   }
   
   // Methods

   /**
    * @return the top-level node.
    */
   public RootImpl getRootNode()
   {
      return m_rootNode;
   }
   
   /**
    * @return True if at least one stemming is needed
    * while classifying.
    */
   public boolean isStemmingNeeded()
   {
      // Only stemmed keywords and phrases count; the pattern map has no stemmed variant.
      return (!m_keywordStemMap.isEmpty()) ||
             (!m_phraseStemMap.isEmpty());
   }

   public Map<String,KeywordAtomImpl> getKeywordMap()
   {
      return m_keywordMap;
   }

   public Map<String,KeywordAtomImpl> getKeywordStemMap()
   {
      return m_keywordStemMap;
   }

   /**
    * Returns the map's live values view, so it reflects phrases added later.
    */
   public Collection<PhraseAtomImpl> getPhrases()
   {
      return m_phraseMap.values();
   }

   public Collection<PhraseAtomImpl> getPhraseStems()
   {
      return m_phraseStemMap.values();
   }

   public Map<String,PatternAtomImpl> getPatternMap()
   {
      return m_patternMap;
   }

   /**
    * Pre-increment on a counter starting at -1: the first call returns 0, the second 1.
    */
   int getNewAtomIndex()
   {
      // Return the next free atom index
      return ++m_atomIndex;
   }

   // Return the number of atom indices assigned
   public int getAtomIndexSize()
   {
      // After three calls to getNewAtomIndex the counter is 2, giving a size of 3; before any call
      // the size is 0.
      return m_atomIndex + 1;
   }

   int getNewCategoryIndex()
   {
      return ++m_categoryIndex;
   }

   // Return the number of category indices assigned
   public int getCategoryIndexSize()
   {
      return m_categoryIndex + 1;
   }

   public List<CategoryImpl> getCategoryTraversalList()
   {
      return m_categoryTraversalList;
   }
   
   public CISProperties getProperties()
   {
      return m_properties;
   }
   
   public void endConstruction() throws TreeDefinitionException
   {
      // Pruning comes first so validation and freezing never see empty taxonomies; the traversal
      // list needs a validated tree, and makeImmutable must run before the node set is cleared
      // because it iterates over it.
      pruneEmptyTaxonomies();
      validateConstruction();
      setCategoryTraversalList();
      completeConstruction();
      makeImmutable();
      clearConstructionData();
      releaseConstructionData();
   }
   
   protected void pruneEmptyTaxonomies() throws TreeDefinitionException
   {
      if (!hasRoot())
         throw new TreeDefinitionException("Taxonomy has no root node");
      
      List<TaxonomyImpl> deletedTaxonomies = m_rootNode.pruneEmptyTaxonomies();
      // Removed taxonomies also leave the node set, so validation and makeNodesImmutable skip
      // them.
      m_nodeSet.removeAll(deletedTaxonomies);
      
      // Fails when no taxonomy was added or every one was empty and pruned.
      if(m_rootNode.getTaxonomies().isEmpty())
      {
         throw new TreeDefinitionException("Taxonomy used for the docset contains no category");
      }
   }
   
   protected void validateConstruction() throws TreeDefinitionException
   {
      if (!hasRoot())
         throw new TreeDefinitionException("Taxonomy has no root node");

      TreeValidator.validateTree(m_rootNode, m_nodeSet);
   }

   protected void setCategoryTraversalList() throws TreeDefinitionException
   {
      m_categoryTraversalList = TraversalVisitor.getTraversalList(m_rootNode);
   }

   protected void completeConstruction()
   {
      ExpressionVisitor.visit(m_rootNode);      
   }
   
   protected void makeImmutable()
   {
      makeNodesImmutable();
      makeAtomMapsImmutable();
   }
   
   protected void makeNodesImmutable()
   {
      for (NodeImpl node : m_nodeSet)
      {
         node.makeImmutable();
      }
   }
   
   protected void makeAtomMapsImmutable()
   {
      // Each field is replaced by an unmodifiable view, so a later add*Entry call throws
      // UnsupportedOperationException and the getters hand out read-only maps.
      m_keywordMap = Collections.unmodifiableMap(m_keywordMap);
      m_phraseMap = Collections.unmodifiableMap(m_phraseMap);
      m_patternMap = Collections.unmodifiableMap(m_patternMap);
      m_keywordStemMap = Collections.unmodifiableMap(m_keywordStemMap);
      m_phraseStemMap = Collections.unmodifiableMap(m_phraseStemMap);
   }
   
   protected void clearConstructionData()
   {
      // Drops the references to the construction nodes.
      m_nodeSet = new ArrayList<NodeImpl>(0);
   }
   /* 
    * Sets the construction reference to null, releasing the construction
    * data once the tree is complete.
    */
   protected void releaseConstructionData()
   {
      m_nodeSet = null;
   }


   KeywordAtomImpl getKeywordEntry(String keyword, boolean stemmingEnabled)
   {
      // The stemming flag picks exactly one map; a keyword stored in the stemmed map is not found
      // with the flag off.
      Map<String,KeywordAtomImpl> keywordMap = stemmingEnabled ? m_keywordStemMap : m_keywordMap;
      return keywordMap.get(keyword);
   }

   void addKeywordEntry(String keyword, KeywordAtomImpl atomKeyword, boolean stemmingEnabled)
   {
      assert atomKeyword != null;

      Map<String,KeywordAtomImpl> keywordMap = stemmingEnabled ? m_keywordStemMap : m_keywordMap;
      // put runs before the check, so on a duplicate the new atom has already replaced the old one
      // when IllegalArgumentException is thrown.
      if ( keywordMap.put(keyword,atomKeyword) != null )
         throw new IllegalArgumentException("Keyword '" + keyword + "' (stemmingEnabled="+stemmingEnabled+") already in map");
   }

   PhraseAtomImpl getPhraseEntry(List<String> phraseKeywords, boolean order, int proximity, boolean stemmingEnabled)
   {
      Map<PhraseKey,PhraseAtomImpl> phraseMap = stemmingEnabled ? m_phraseStemMap : m_phraseMap;
      // The key combines keyword list, order and proximity, so the same keywords with proximity 1
      // and proximity 2 are two separate entries.
      PhraseKey phraseKey = new PhraseKey(phraseKeywords,order,proximity);

      return phraseMap.get(phraseKey);
   }

   void addPhraseEntry(List<String> phraseKeywords, boolean order, int proximity,
                       PhraseAtomImpl atomPhrase, boolean stemmingEnabled)
   {
      assert atomPhrase != null;

      Map<PhraseKey,PhraseAtomImpl> phraseMap = stemmingEnabled ? m_phraseStemMap : m_phraseMap;
      PhraseKey phraseKey = new PhraseKey(phraseKeywords,order,proximity);

      if ( phraseMap.put(phraseKey,atomPhrase) != null )
         throw new IllegalArgumentException("Phrase \"" + phraseKeywords + "\" order=" + order +
                                            " proximity=" + proximity + " (stemmingEnabled="+stemmingEnabled+") already in map");
   }

   PatternAtomImpl getPatternEntry(String pattern)
   {
      return m_patternMap.get(pattern);
   }

   void addPatternEntry(String pattern, PatternAtomImpl atomPattern)
   {
      assert atomPattern != null;

      // Patterns have no stemming variant and use a single map.
      if ( m_patternMap.put(pattern,atomPattern) != null )
         throw new IllegalArgumentException("Pattern '" + pattern + "' already in map");
   }

   boolean hasRoot()
   {
      return m_rootNode != null;
   }
   
   /**
    * No check here; RootImpl's constructor calls hasRoot first and throws IllegalStateException on
    * a second root.
    */
   void setRoot(RootImpl root)
   {
      m_rootNode = root;
   }
   
   void addNodeRef(NodeImpl node)
   {
      // Only valid during construction; after endConstruction the node set is null.
      m_nodeSet.add(node);
   }
   
   /**
    * Map key for phrases; the keyword list is held by reference, so changing its contents after
    * insertion changes the key's hash and equality.
    */
   private static class PhraseKey
   {
      private final List<String> m_phraseKeywords;
      private final boolean m_order;
      private final int m_proximity;

      private PhraseKey(List<String> phraseKeywords, boolean order, int proximity)
      {
         assert phraseKeywords != null;

         m_phraseKeywords = phraseKeywords;
         m_order          = order;
         m_proximity      = proximity;
      }

      public boolean equals(Object o)
      {
         // Assumes it is only compared with other PhraseKey instances, as happens inside the
         // phrase maps.
         assert o instanceof PhraseKey : "Not expected to be compared with other objects";

         PhraseKey pk = (PhraseKey)o;
         return m_phraseKeywords.equals(pk.m_phraseKeywords) &&
                m_order == pk.m_order &&
                m_proximity == pk.m_proximity;
      }

      public int hashCode()
      {
         // order is left out of the hash, so keys differing only in order share a hash and equals
         // tells them apart; for keywords [a, b] with proximity 2 the hash is the list hash times
         // 31 plus 2.
         return m_phraseKeywords.hashCode()*31 + m_proximity;
      }
   }
}
