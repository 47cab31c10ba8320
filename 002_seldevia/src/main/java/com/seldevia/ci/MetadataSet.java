package com.seldevia.ci;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents document metadata. It has handles to all metadata objects.
 */
public class MetadataSet implements IMetadataSet
{
	
	/**
	 * Constructor.
	 */
	public MetadataSet()
	{
		this("");
	}

	/**
	 * Constructor.
	 * 
	 * @param strSource
	 *            Metadata source. Normally, source is the name of file from
	 *            where this metadata information has been extracted.
	 */
	public MetadataSet(String strSource)
	{
		mstrSource = strSource;
	}
			
	/**
	 * Creates new category metadata object.
	 * 
	 * @return New category metadata object.
	 */
	public ICategoryMetadata newCategoryMetadata()
	{
		return new CategoryMetadata();
	}
	
	/**
	 * Creates new attribute metadata object.
	 * 
	 * @return New attribute metadata object.
	 */
	public IAttributeMetadata newAttributeMetadata()
	{
		return new AttributeMetadata();
	}
	
	/**
	 * Creates folder-link metadataa object that provides a path for the object to be linked.
     * 
	 * @return new object.
	 */
	public IFolderLinkMetadata newFolderLinkMetadata()
	{
	    return new FolderLinkMetadata();
	}
		
	/**
	 * Gets all metadata.
	 * 
	 * @return Vector of all metadata.
	 */
	public Vector getMetadata()
	{
		// Types come out in Hashtable enumeration order, not insertion order. Within one type the
		// insertion order is kept.
		Vector oResult = new Vector(getMetadataCount());
		Enumeration oElements = mMetadataTable.elements();

		while (oElements.hasMoreElements())
		{
			Vector oMetadata = (Vector)oElements.nextElement(); 
			oResult.addAll(oMetadata);
		}
		
		return oResult;
		
	}
	
	/**
	 * Gets total count of metadata.
	 * 
	 * @return Total count of metadata.
	 */
	public int getMetadataCount() 
	{
		return miTotalCount;
	}
	
	/**
	 * Remove all metadata.
	 *  
	 */
	public void removeAllMetadata()
	{
		// The counter and the table must change together, because getMetadataCount reads only the
		// counter.
		miTotalCount = 0;
		mMetadataTable.clear();
	}
	
	/**
	 * Gets metadata by type.
	 * 
	 * @param iType
	 *            Type of metadata.
	 * 
	 * @return Metadata of given type. Null if there isn't any metadata of given
	 *         type.
	 */
	public Vector getMetadata(int iType)
	{
		// The int type is boxed into the key. The stored Vector itself is returned, so a caller
		// that changes it changes this set without updating miTotalCount.
		return (Vector)mMetadataTable.get(iType);
	}

	/**
	 * Gets metadata count by type.
	 * 
	 * @param iType
	 *            Type of metadata.
	 * 
	 * @return Count of metadata of given type. 0 if there isn't any metadata of
	 *         given type.
	 */
	public int getMetadataCount(int iType)
	{
		Vector oMetadata = (Vector)mMetadataTable.get(iType);
		return oMetadata != null? oMetadata.size() : 0;
	}

	/**
	 * Adds metadata elements. Please note that all items contained by the vector must implement
	 * IMetadataElement.
	 * 
	 * @param oMetadata
	 *            Metadata elements to be added.
	 */
	public void addMetadata(Vector oMetadata)
	{
		// Each element is cast to IMetadataElement. A wrong element throws ClassCastException, and
		// elements added before it stay in the set.
		for (int iIndex=0; iIndex<oMetadata.size(); iIndex++)
			addMetadata((IMetadataElement)oMetadata.elementAt(iIndex));
	}
	
	/**
	 * Adds metadata element.
	 * 
	 * @param oMetadataElement
	 *            Metadata element to be added.
	 */
	public void addMetadata(IMetadataElement oMetadataElement)
	{
		// The helper always throws, so a null element never reaches getMetadataType.
		if (oMetadataElement == null)
			ExceptionHelper.throwValidationException(
				String.valueOf(oMetadataElement), "addMetadata", "MetadataSet");
				
		// get the metadata type
		int iType = oMetadataElement.getMetadataType();  

		// get the metadata list
		Vector oMetadata = getMetadata(iType);
		
		// create the new metadata list
		if (oMetadata == null)
		{
			oMetadata = new Vector();
			// A type gets its list when its first element is added, so getMetadata(iType) returns
			// null for a type never added.
			mMetadataTable.put(iType, oMetadata);
		}
		
		// add the metadata element
		oMetadata.add(oMetadataElement);
		// The total is kept apart from the per-type lists; only this method and removeAllMetadata
		// change it.
		miTotalCount++;
	}

	/**
	 * Gets metadata source.
	 * 
	 * @return Metadata source.
	 */
	public String getSource() { return mstrSource; }

	/**
	 * Sets metadata source.
	 * 
	 * @param strSource
	 *            Metadata source to be set.
	 */
	public void setSource(String strSource) { mstrSource = strSource; }

	/**
	 * This is only the initial capacity; the Hashtable grows when more types are added.
	 */
	private static final int TABLE_SIZE = 5;

	/**
	 * Hashtable of different types of metadata. Each type of metadata has
	 * separate table entry. For each type of metadata there's a vector of those
	 * metadata classes.
	 */
	private Hashtable mMetadataTable = new Hashtable(TABLE_SIZE);
	
	/**
	 * Metadata total count.
	 */
	private int miTotalCount = 0;

	/**
	 * Metadata source. Normally is the name of metadata file.
	 */
	private String mstrSource = "";
}
