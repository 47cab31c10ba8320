package com.seldevia.ci;

/**
 * Represents metadata element for which the value is a full repository path
 * string that contains the folders to which the document should be linked.
 */
public class FolderLinkMetadata extends MetadataElement implements IFolderLinkMetadata
{
	/**
	 * Metadata type
	 * 
	 * @return Always 11 (folder link metadata).
	 */
	public int getMetadataType()
	{
		// MetadataSet uses this number as the key that groups folder-link elements.
		return 11;
	}

	/**
	 * Gets the string that contains a full repository path that the document should be linked.
	 * 
	 * @return folder path name.
	 */
	public String getFolderpath()
	{
		return mstrFolderPath;
	}

	/**
	 * Sets the string that contains a full repository path that the document should be linked.
	 * 
	 * @param strPath
	 *            string that has the full repository path
	 */
	public void setFolderpath(String strPath)
	{ 
		mstrFolderPath = strPath;
	}
	
	/**
	 * String representation of this object. For debugging.
	 * 
	 * @return String containing all fields in a meaningful string.
	 */
	public String toString()
	{
		// The path must be non-null, because its length sets the initial buffer capacity.
		StringBuilder oBuffer = new StringBuilder(mstrFolderPath.length()+100);
		oBuffer.append("FolderLinkMetadata:");
		oBuffer.append(" FolderPath={");
		oBuffer.append(mstrFolderPath);
		oBuffer.append("}");
		oBuffer.append(super.toString());
		return oBuffer.toString();
	}

	// Member variables.
	/**
	 * Folder path to be linked value.
	 */
	private String mstrFolderPath = "";
}
