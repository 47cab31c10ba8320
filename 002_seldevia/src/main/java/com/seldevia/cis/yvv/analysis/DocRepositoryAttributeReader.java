package com.seldevia.cis.yvv.analysis;

/**
 * Repository document attributes reader allowing to read repository document attributes
 * from within CIS.
 */
public interface DocRepositoryAttributeReader {

	/**
	 * Read a given document attribute. 
	 * @param attrName The attribute name to read
	 * @return The attribute values
	 * @throws DocRepositoryException if the attribute cannot be read
	 */
	public String[] readAttribute(String attrName) throws DocRepositoryException;

}
