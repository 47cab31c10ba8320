/*
 * Resolves external entities named in TEF documents from the class path instead of their declared
 * location. Only the last path segment of the system id is kept, and it is looked up under the
 * tef/ resource directory with this class's loader.
 */
package com.seldevia.cis.yvv.internal.taxo.tef;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class TEFEntityResolver implements EntityResolver
{
  private static final String TEF_DIRECTORY_PATH = "tef/";
  

  TEFEntityResolver()
  {
    // do nothing
  }


  public InputSource resolveEntity(String publicId, String systemId) throws SAXException
  {
    final String entityPath = getEntityPath(systemId);
    
    final ClassLoader classLoader = getClass().getClassLoader();
    
    final InputStream entityStream = classLoader.getResourceAsStream(entityPath);
    // A missing resource becomes a SAXException carrying both ids, so parsing fails with a clear
    // message.
    if (entityStream == null) {
      throw new SAXException("Cannot find TEF entity (publicId=" + publicId +
                             ", systemId=" + systemId + ")");
    }
    
    return new InputSource(entityStream);
  }
  
  
  private String getEntityPath(final String entitySystemId)
  {
    // For the system id dtd/tef.dtd the last slash is at index 3, giving tef/tef.dtd; an id with
    // no slash is used whole.
    final int slashIndex = entitySystemId.lastIndexOf('/');
    final String entityFileName =
      (slashIndex == -1) ? entitySystemId : entitySystemId.substring(slashIndex+1);

    return TEF_DIRECTORY_PATH + entityFileName;
  }
}
