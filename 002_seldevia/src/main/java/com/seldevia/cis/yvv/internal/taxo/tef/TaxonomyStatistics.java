/*
 * Counts categories, keywords, phrases and patterns, each through its own increment method and
 * each starting at zero. toString reports them as a single line such as categories: 2, keywords:
 * 5, phrases: 0, patterns: 1.
 */
package com.seldevia.cis.yvv.internal.taxo.tef;

class TaxonomyStatistics
{
  private int m_categoryCount;
  
  private int m_keywordCount;
  
  private int m_phraseCount;
  
  private int m_patternCount;
  
  
  TaxonomyStatistics() {}
  
  
  void incCategoryCount()
  {
    m_categoryCount++;
  }

  
  void incKeywordCount()
  {
    m_keywordCount++;
  }

  
  void incPhraseCount()
  {
    m_phraseCount++;
  }

  
  void incPatternCount()
  {
    m_patternCount++;
  }
  
  
  @Override
  public String toString()
  {
    // The four counts always appear in the same fixed order, including those still at zero.
    StringBuilder sb = new StringBuilder();
    
    sb.append("categories: ").append(m_categoryCount);
    sb.append(", keywords: ").append(m_keywordCount);
    sb.append(", phrases: ").append(m_phraseCount);
    sb.append(", patterns: ").append(m_patternCount);
    
    return sb.toString();
  }
}
