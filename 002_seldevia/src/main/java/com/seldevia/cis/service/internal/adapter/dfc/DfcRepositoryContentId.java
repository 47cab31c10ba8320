package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.fc.common.IDfId;

/**
 * Class DfcRepositoryContentId.
 */
class DfcRepositoryContentId implements DfcContentId
{
  /**
   * Get the corresponding DFC docset factory
   *
   * @return the docset factory
   */
  public DfcDocSetFactory getDfcDocSetFactory()
  {
    // The docset factory is not part of identity: equals and hashCode ignore it.
    return m_docSetFactory;
  }

  /**
   * Builds a repository content id object representing the given identifier.
   *
   * @param id            The <code>IDfId</code> of the repository object.
   * @param docSetFactory The docset factory this content id is associated with
   */
  DfcRepositoryContentId(IDfId id, DfcDocSetFactory docSetFactory)
  {
    // The id must not be null, because equals, hashCode and toString all call methods on it.
    m_id = id;
    m_docSetFactory = docSetFactory;
  } // DfcRepositoryContentId(id, docSetFactory)

  /**
   * Gets the <code>IDfId</code> embedded in this content id.
   *
   * @return The <code>IDfId</code> embedded in this content id.
   */
  IDfId getIDfId()
  {
    return m_id;
  } // getIDfId()

  /**
   * Compares the two <code>DfcContentId</code> objects.
   *
   * @param obj The second <code>DfcContentId</code> object used to perform an opposite comparison.
   * @return Return <code>true</code> the two <code>Object</code> are
   *         the same; otherwise, <code>false</code> is returned.
   * @see #hashCode
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    // This test also returns false for a null argument.
    if (!(obj instanceof DfcRepositoryContentId))
      return false;
    IDfId anotherId = ((DfcRepositoryContentId)obj).getIDfId();
    // Two ids wrapping equal IDfId values are equal even when their docset factories differ.
    return anotherId.equals(m_id);
  } // equals()

  /**
   * Computes an integer code value for this object.
   *
   * @return A computed hash code value for this object.
   * @see #equals
   */
  public int hashCode()
  {
    // The hash comes from the IDfId alone, which keeps it consistent with equals.
    return m_id.hashCode();
  } // hashCode()

  /**
   * Gets the String representation.
   * <p/>
   * The string representation of this object is the string form of the underlying <code>IDfId</code>.
   *
   * @return The string representation.
   */
  public String toString()
  {
    return m_id.getId();
  } // toString()

  /*
   * Returns the IDfId associated with a repository content id
   *
   * @param contentId       The content id to extract.
   * @return The associated IDfId.
   */
  static IDfId extractIDfId(ContentId contentId)
  {
    // The argument must be a DfcRepositoryContentId; any other ContentId type throws
    // ClassCastException here.
    DfcRepositoryContentId recordId = (DfcRepositoryContentId)contentId;
    return recordId.getIDfId();
  } // extractIDfId()

  /**
   * Underlying <code>IDfId</code> identifier.
   */
  private final IDfId m_id;

  /**
   * The docset factory this content id is associated with
   */
  private final DfcDocSetFactory m_docSetFactory;

} // Class DfcRepositoryContentId
