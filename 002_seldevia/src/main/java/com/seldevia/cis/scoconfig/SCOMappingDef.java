/*
 * Supplies a fixed object type name and two XML mapping resources, read through the class loader
 * from the classpath, to a search mapping extension point; main is a manual check that prints the
 * type name and dumps both resources to standard output.
 */
package com.seldevia.cis.scoconfig;

import com.seldevia.fc.client.DfSingleDocbaseModule;
import com.seldevia.fc.client.search.IExtendedObjectMappingDefinition;

import java.io.InputStream;

/*
 * Simple mapping definition extension that supplies the DQL and full-text
 * annotation mappings for dm_sysobject from classpath resources.
 */
public class SCOMappingDef 
extends DfSingleDocbaseModule
implements IExtendedObjectMappingDefinition
{

  public static void main(String[] args) throws Exception {
    SCOMappingDef smd = new SCOMappingDef();
    System.out.println("getObjectTypeName()=" + smd.getObjectTypeName());
    printStream("getDQLMapping", smd.getDQLMapping());
    printStream("getFullTextMapping", smd.getFullTextMapping());
  }

  /**
   * Copies the stream byte by byte to standard output, or reports null when the resource was not
   * found; the finally block closes the stream even if a read fails.
   */
  private static void printStream(String name, InputStream stream) throws Exception {
    if (stream == null) {
      System.out.println(name + "() returned null");
      return;
    }
    System.out.println();
    System.out.println("---------" + name + " stream dump:");
    int b;
    try {
      while ((b = stream.read()) != -1) {
        System.out.write(b);
      }
    } finally {
      stream.close();
    }
    System.out.println();
    System.out.println("---------" + name + " stream dump end");
  }

  /*
   * (non-Javadoc)
   * @see com.seldevia.fc.client.search.IExtendedObjectMappingDefinition#getDQLMapping()
   */
  public InputStream getDQLMapping() {
    // Returns null if the resource is absent; each call opens a new stream, which the caller must
    // close.
    return this.getClass().getClassLoader().getResourceAsStream("SCO_annotation_dql.xml");
  }

  /* (non-Javadoc)
   * @see com.seldevia.fc.client.search.IExtendedObjectMappingDefinition#getFullTextMapping()
   */
  public InputStream getFullTextMapping() {
    return this.getClass().getClassLoader().getResourceAsStream("SCO_annotation_ft.xml");
  }
  
  /* (non-Javadoc)
   * @see com.seldevia.fc.client.search.IExtendedObjectMappingDefinition#getObjectTypeName()
   */
  public String getObjectTypeName() {
    return "dm_sysobject";
  }

}
