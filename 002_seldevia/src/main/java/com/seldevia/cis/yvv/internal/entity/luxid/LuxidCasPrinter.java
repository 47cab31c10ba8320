/*
 * Renders the contents of a Luxid-annotated UIMA CAS as an indented text dump with one line per
 * item, for debug output. printCASToString resets a shared StringBuilder, then walks document
 * information, zones, knowledge sets, entity frequencies and categories in that order. Overloaded
 * print helpers do the work, and each appends through printToBuffer. Nested items get one more tab
 * of indent per level, and entities are shown as slash-separated paths built from their parent
 * chain. The builder is an instance field replaced on every call, so one instance must not serve
 * two calls at once.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.temis.uima.Attribute;
import com.temis.uima.AttributeOccurrence;
import com.temis.uima.Category;
import com.temis.uima.ElementOccurrence;
import com.temis.uima.Entity;
import com.temis.uima.EntityAttribute;
import com.temis.uima.EntityAttributeOccurrence;
import com.temis.uima.EntityFrequency;
import com.temis.uima.IDEConcept;
import com.temis.uima.IDEFeature;
import com.temis.uima.Information;
import com.temis.uima.IntegerAttribute;
import com.temis.uima.IntegerAttributeOccurrence;
import com.temis.uima.KSProvider;
import com.temis.uima.KnowledgeSet;
import com.temis.uima.MemberOccurrence;
import com.temis.uima.Message;
import com.temis.uima.RelationOccurrence;
import com.temis.uima.StringAttribute;
import com.temis.uima.StringAttributeOccurrence;
import com.temis.uima.WorkflowInformation;
import com.temis.uima.Zone;
import com.temis.uima.util.FeatureVectorHelper;
import com.temis.util.DocumentFeature;
import com.temis.util.DocumentMap;

import java.util.Iterator;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.tcas.Annotation;

class LuxidCasPrinter
{
   /**
    * Holds the output of the call in progress. It is replaced at the start of printCASToString,
    * and the private helpers must only run inside that call.
    */
   private StringBuilder m_sBuilder;

   /**
    * Returns the whole dump as one string. Throws CASException when the JCas view of the CAS
    * cannot be obtained.
    */
   public String printCASToString(CAS cas) throws CASException
   {
      m_sBuilder = new StringBuilder();
      JCas jcas = cas.getJCas();

      String indent = "";
      printToBuffer("=============================================================================");
      FSIndex infoIdx = jcas.getJFSIndexRepository().getIndex("com.temis.uima.InformationIndex");
      // Stays null when the index is missing or empty, and then the whole document-information
      // block is skipped.
      Information info = null;
      if (infoIdx != null) {
         for (Iterator infoIt = infoIdx.iterator(); infoIt.hasNext();) {
            info = (Information) infoIt.next();
            break; // only the first one is used
         }
      }
      // Everything after the header rule is indented by at least one tab.
      indent += "\t";
      if (info != null) {
         printToBuffer("DOC id=" + info.getIdentifier() + ", uri=" + info.getUri());
         printToBuffer(indent + "lang=" + jcas.getDocumentLanguage());
         WorkflowInformation winfo = info.getWorkflowState();
         if ( winfo != null) {
            printToBuffer(indent + "status=" + winfo.getStatus());
            FSArray messages = winfo.getMessages();
            if ( messages != null) {
               printToBuffer(indent + messages.size() + " attached messages");
               // Each message prints as |level|origin|text.
               for ( int i = 0; i < messages.size(); i++) {
                  Message msg = (Message) messages.get(i);
                  printToBuffer(indent + "|" + msg.getLevel() + "|" + msg.getOrigin() + "|" + msg.getMessage() );
               }
            }
         }
      }

      // navigate zone occurrences
      FSIndex zoneIdx = jcas.getJFSIndexRepository().getAnnotationIndex(Zone.type);
      // Each zone line shows its short type name, name, language, encoding and begin/end offsets.
      if ( zoneIdx != null ) {
         for ( Iterator zoneIt = zoneIdx.iterator(); zoneIt.hasNext(); ) {
            Zone zone = (Zone) zoneIt.next();
            printToBuffer(indent + zone.getType().getShortName() + "(name='" + zone.getName() + "' lang='" + zone.getLanguage() + "' enc='" + zone.getEncoding() + "'): [" + zone.getBegin() + "," + zone.getEnd() + "]");
         }
      }

      // navigate knowledge annotations
      FSIndex ksIdx = jcas.getJFSIndexRepository().getIndex("com.temis.uima.KnowledgeSetIndex");
      if ( ksIdx != null )
      {
         for ( Iterator ksIt = ksIdx.iterator(); ksIt.hasNext(); )
         {
            KnowledgeSet ks = (KnowledgeSet) ksIt.next();
            // Each knowledge set prints its own header and footer rule lines, even when it has no
            // elements.
            print(indent, ks);
         }
      }

      // navigate rates
      FSIndex freqIdx = jcas.getJFSIndexRepository().getIndex("com.temis.uima.EntityFrequencyIndex");
      if ( freqIdx != null ) {
         Iterator freqIt = freqIdx.iterator();
         // The header and footer rules appear only when at least one frequency exists, so an empty
         // index adds no lines. Categories below follow the same rule.
         if ( freqIt.hasNext() ) {
            printToBuffer(indent + "-----------------EntityFrequencies");
            for ( ; freqIt.hasNext(); ) {
               EntityFrequency freq = (EntityFrequency) freqIt.next();
               print(indent + "\t", freq);
            }
            printToBuffer(indent + "-----------------");
         }
      }

      // navigate categories
      FSIndex catIdx = jcas.getJFSIndexRepository().getIndex("com.temis.uima.CategoryIndex");
      if ( catIdx != null ) {
         Iterator catIt = catIdx.iterator();
         if ( catIt.hasNext() ) {
            printToBuffer(indent + "-----------------Categories");
            for ( ; catIt.hasNext(); ) {
               Category cat = (Category) catIt.next();
               print(indent + "\t", cat);
            }
            printToBuffer(indent + "-----------------");
         }
      }

      return m_sBuilder.toString();
   }

   private void print( String indent, EntityFrequency freq) {
      Entity ent = freq.getEntity();
      // The entity is shown as its full path rather than its bare value.
      String path = entityToPath(ent);
      printToBuffer(indent + freq.getType().getShortName() + "('" + path + "'): freq=" + freq.getFrequency());
   }

   private void print( String indent, Category cat) {
      Entity ent = cat.getEntity();
      String path = entityToPath(ent);
      printToBuffer(indent + cat.getType().getShortName() + "('" + path + "'): score=" + cat.getScore());
   }

   /**
    * Prints a rule naming the set's type and provider, then its elements one tab deeper, then a
    * closing rule.
    */
   private void print(String indent, KnowledgeSet ks) {
      KSProvider ksp = ks.getProvider();
      printToBuffer(indent + "-----------------" + ks.getType().getShortName() + "('" + ksp.getName() + "')");
      FSArray elements = ks.getElements();
      if ( elements != null )
      {
         for (int i = 0; i < elements.size(); i++)
         {
            FeatureStructure element = elements.get(i);
            // The feature-vector check comes before the instanceof tests, so an element that
            // passes it is printed as a vector even if it is also an annotation. Elements that
            // match none of the three branches are skipped.
            if ( FeatureVectorHelper.isA(element))
            {
               FeatureVectorHelper vector = new FeatureVectorHelper(element);
               print(indent + "\t", vector);
            }
            else if ( element instanceof Annotation)
            {
               Annotation annot = (Annotation) element;
               print(indent + "\t", annot );
            }
            else if ( element instanceof IDEFeature)
            {
               IDEFeature feat = (IDEFeature) element;
               print(indent + "\t", feat );
            }
         }
      }
      printToBuffer(indent + "-----------------");

   }

   private void print(String indent, Annotation annot) {
      // The covered text and offsets come first. Occurrence or concept details follow at the same
      // indent for those subtypes.
      printToBuffer(indent + annot.getType().getShortName() + "('" + annot.getCoveredText() + "'): [" + annot.getBegin() + "," + annot.getEnd() + "]");
      if (annot instanceof ElementOccurrence)
      {
         ElementOccurrence occ = (ElementOccurrence) annot;
         printOccurrence( indent, occ);
      }
      else if ( annot instanceof IDEConcept)
      {
         IDEConcept concept = (IDEConcept) annot;
         printConcept( indent, concept);
      }

   }

   private void print(String indent, FeatureVectorHelper featVector) {
      printToBuffer(indent + "FeatureVector('" + featVector.getHierarchy() + "'): [" + featVector.getBegin() + "]");
      // The vector is copied into a fresh DocumentMap so its features can be listed as value and
      // frequency pairs.
      DocumentMap featMap = new DocumentMap("feature map");
      featVector.fill(featMap);
      DocumentFeature[] features = featMap.getFeatures();
      for( DocumentFeature feature: features )
      {
         printToBuffer(indent + "\t" + feature.getValue() + "\t" + feature.getFrequency());
      }
   }

   private void printConcept( String indent, IDEConcept concept) {

      printToBuffer(indent + "Lemma=" + concept.getLemma());
      printToBuffer(indent + "Name=" + concept.getName());
      // Children are walked as a first-child then next-sibling chain, each one tab deeper, so
      // nested concepts print recursively until getChild or getSibling returns null.
      for( IDEConcept child = concept.getChild(); child != null; child = child.getSibling()) {
         print(indent + "\t", child);
      }
   }

   private void print(String indent, IDEFeature feat) {
      String path = feat.getPath();
      int freq = feat.getFrequency();

      printToBuffer(indent + feat.getType().getShortName() + "('" + path + "'): freq=" + freq );
   }

   /**
    * Prints the entity path, then each attribute, then each member of a relation occurrence. These
    * details are indented by two spaces rather than a tab.
    */
   private void printOccurrence( String indent, ElementOccurrence occ) {
      Entity ent = occ.getEntity();
      String path = entityToPath(ent);
      printToBuffer(indent + "  " + "Entity('" + path + "')");
      FSArray attributes = occ.getAttributes();
      if ( attributes != null ) {
         for( int i = 0; i < attributes.size(); i++ ) {
            FeatureStructure fs = attributes.get(i);
            // AttributeOccurrence is tested before Attribute, so an object matching both prints as
            // an occurrence. Entries matching neither are skipped.
            if ( fs instanceof AttributeOccurrence ) {
               printAttributeOccurrence(indent + "  ", (AttributeOccurrence) fs );
            } else if ( fs instanceof Attribute ) {
               printAttribute( indent + "  ", (Attribute) fs);
            }
         }
      }
      if ( occ instanceof RelationOccurrence) {
         RelationOccurrence relocc = (RelationOccurrence) occ;
         FSArray members = relocc.getMembers();
         if ( members != null ) {
            for( int i = 0; i < members.size(); i++ ) {
               // Every member is cast to MemberOccurrence, so any other kind in the array would
               // throw ClassCastException.
               MemberOccurrence member = (MemberOccurrence) members.get(i);
               print( indent + "  ", member );
            }
         }
      }
   }

   private void print( String indent, MemberOccurrence member)
   {
      printToBuffer(indent + member.getType().getShortName() + "('" + member.getRole() + "'): '" + entityToPath(member.getElement().getEntity()) + "'");
   }

   private void printAttributeOccurrence( String indent, AttributeOccurrence att)
   {
      // For subtypes not listed below, the value stays empty and the line still prints with ''.
      String value = "";
      if ( att instanceof StringAttributeOccurrence) value = ((StringAttributeOccurrence) att).getValue();
      else if ( att instanceof IntegerAttributeOccurrence) value = String.valueOf(((IntegerAttributeOccurrence) att).getValue());
      else if ( att instanceof EntityAttributeOccurrence) value = entityToPath(((EntityAttributeOccurrence) att).getValue().getEntity());
      printToBuffer(indent + att.getType().getShortName() + "('" + att.getName() + "'): '" + value + "'");
   }

   private void printAttribute( String indent, Attribute att)
   {
      String value = "";
      if ( att instanceof StringAttribute) value = ((StringAttribute) att).getValue();
      else if ( att instanceof IntegerAttribute) value = String.valueOf(((IntegerAttribute) att).getValue());
      else if ( att instanceof EntityAttribute) value = entityToPath(((EntityAttribute) att).getValue().getEntity());
      printToBuffer(indent + att.getType().getShortName() + "('" + att.getName() + "'): '" + value + "'");
   }

   private String entityToPath( Entity entity) {
      // Builds the path from the entity up through its parents, putting each ancestor's value in
      // front. For example, entity Paris with parent City, whose parent is Location, gives
      // /Location/City/Paris. An entity with no parent gives / followed by its own value.
      StringBuffer featurepath = new StringBuffer(entity.getValue());
      for (Entity entity2 = entity.getEntity(); entity2 != null;) {
         String value = entity2.getValue();
         // The parent is read before the reassignment below, so each pass climbs one level and the
         // loop stops at the root, whose getEntity returns null.
         Entity entity3 = entity2.getEntity();
         StringBuffer prepend = new StringBuffer(value);
         prepend.append("/").append(featurepath);
         featurepath = prepend;
         entity2 = entity3;
      }
      return "/" + featurepath;
   }

   private void printToBuffer(String s)
   {
      // Every line, the last included, ends with a newline.
      m_sBuilder.append(s).append('\n');
   }
}
