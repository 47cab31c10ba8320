/*
 * Receives the metadata extracted for a document and writes it into the docbase in one of two
 * modes fixed at construction. When the navigation prototype is active, the whole metadata
 * collection is handed to DfcDocumentTextStorage under the document id. Otherwise, each metadata
 * name is mapped through the docset's assignment configuration to an attribute of the document
 * object, and the values are written to that attribute. Both paths open a session from the factory
 * and release it in a finally block.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.config.MetadataAssignmentConfiguration;
import com.seldevia.cis.service.internal.content.metadata.ExtractedMetadataConsumer;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Collection;

class DfcExtractedMetadataConsumer implements ExtractedMetadataConsumer
{
   private final DfcContentSessionFactory m_sessionFactory;
   /**
    * Fixed at construction, so a change to the property only takes effect for consumers created
    * afterwards.
    */
   private final boolean m_analytics_nav_proto_activated;

   DfcExtractedMetadataConsumer(CISProperties properties,
                                DfcContentSessionFactory sessionFactory)
   {
      assert properties != null;
      assert sessionFactory != null;

      m_sessionFactory = sessionFactory;

      final int navigationPrototypeMaxTextSize = ServerProperty.NAVIGATION_PROTOTYPE_MAXTEXTSIZE.getIntValue(properties);
      // A positive maximum text size activates the navigation prototype.
      m_analytics_nav_proto_activated = navigationPrototypeMaxTextSize > 0;
   }

   /**
    * The docHandle must be a DfcDocHandle, since both paths cast it; any other handle causes a
    * ClassCastException.
    */
   public void consumeExtractedMetadata(DocHandle docHandle,
                                        Collection<ExtractedMetadata> extractedMetadata,
                                        SchedulingProperties schedulingProperties,
                                        CharBuffer extractedText)
      throws ContentException
   {
      // In prototype mode no attribute assignment happens at all, and schedulingProperties and
      // extractedText are unused on both paths.
      if (m_analytics_nav_proto_activated)
      {
         consumeForDeubal(docHandle, extractedMetadata);
         return;
      }

      final MetadataAssignmentConfiguration metadataAssignmentConfiguration =
         docHandle.getDocsetConfiguration().getMetadataAssignmentConfiguration();

      final DfcContentSession session = m_sessionFactory.createSession();
      try
      {
         final DfcDocumentToAssign doc = new DfcDocumentToAssign((DfcDocHandle)docHandle);
         final IDfSysObject object = doc.getDoc(session);

         for (ExtractedMetadata metadata : extractedMetadata)
         {
            final String name = metadata.getName();
            // Metadata without a configured attribute is skipped silently.
            final String assignedAttributeName = metadataAssignmentConfiguration.getAssignedAttributeName(name);
            if (assignedAttributeName != null)
            {
               // Each mapped metadata saves the object separately inside storeMetadata, so the
               // earlier assignments stay saved if a later one throws a DfException.
               storeMetadata(object, assignedAttributeName, metadata);
            }
         }
      }
      catch (DfException e)
      {
         // Every DfException, whether from loading the document or from storing a value, is
         // wrapped in a ContentException; the session is still released.
         throw new ContentException(e);
      }
      finally
      {
         session.release();
      }
   }

   private void storeMetadata(IDfSysObject object,
                              String attribute,
                              ExtractedMetadata metadata)
      throws DfException
   {
      // When the attribute does not exist on the object's type, an error is logged and nothing is
      // saved for that metadata.
      if (object.hasAttr(attribute))
      {
         if (object.isAttrRepeating(attribute))
         {
            storeRepeatingMetadata(object, attribute, metadata);
         }
         else
         {
            storeSingleMetadata(object, attribute, metadata);
         }
         object.save();
      }
      else
      {
         Logger.logError(DfcCategoryAssignManager.class, "Metadata " +
                                                         metadata.getName() +
                                                         " cannot be assigned to attribute " +
                                                         attribute +
                                                         " because the attribute does not exist for object" +
                                                         object.getObjectId().getId() +
                                                         "/" +
                                                         object.getTypeName());
      }
   }

   private void storeSingleMetadata(IDfSysObject object,
                                    String attribute,
                                    ExtractedMetadata metadata)
      throws DfException
   {
      // All values are joined into one string, each followed by a space, so values "a" and "b"
      // become "a b " with a trailing space.
      final StringBuilder builder = new StringBuilder();
      for (ExtractedMetadataValue value : metadata.getValues())
      {
         builder.append(value.getCleanValue());
         builder.append(' ');
      }

      object.setString(attribute, builder.toString());
   }

   private void storeRepeatingMetadata(IDfSysObject object,
                                       String attribute,
                                       ExtractedMetadata metadata)
      throws DfException
   {
      // Existing entries are cleared first, so the attribute ends up holding exactly the new
      // values at indexes 0 to n-1, with no leftovers from a longer earlier list.
      object.removeAll(attribute);
      final Collection<ExtractedMetadataValue> values = metadata.getValues();

      int index = 0;
      for (ExtractedMetadataValue value : values)
      {
         object.setRepeatingString(attribute, index, value.getCleanValue());
         index ++;
      }
   }

   /*
    * Used only for the Deubal prototype, in which the extracted metadata are
    * stored in the docbase along with the extracted plain text.
    * In this case, extractedMetadata contains all extracted metadata. No filtering is performed
    * as in the 'consumeExtractedMetadata' method.
    */
   private void consumeForDeubal(DocHandle docHandle,
                                 Collection<ExtractedMetadata> extractedMetadata)
      throws ContentException
   {
      final DfcContentSession session = m_sessionFactory.createSession();
      try
      {
         // The document id string selects the storage folder, so getDocFolderPath's rules apply:
         // an id shorter than five characters or containing a space throws
         // IllegalArgumentException, which is not caught here.
         DfcDocumentTextStorage.storeExtractedMetadata(((DfcDocHandle)docHandle).getId().toString(), extractedMetadata, session.getIDfSession());
      }
      catch (IOException e)
      {
         throw new ContentException(e);
      }
      catch (DfException e)
      {
         throw new ContentException(e);
      }
      finally
      {
         session.release();
      }
   }
}
