/*
 * Tests end to end that annotations stored for a document appear in its full-text export. The test
 * creates a document from a test file, attaches the cis_annotation_aspect aspect and passes four
 * annotations (person, company, location and a taxonomy category) through a content updater. It
 * then exports the object for full-text indexing and writes the XML to a result file. Finally it
 * compares the dmftcustom element with the one in a reference file. All steps share one session,
 * and the finally block releases it and cleans the docbase even when an assertion fails.
 */
package com.seldevia.cis.annotation;

import com.seldevia.cis.service.internal.adapter.dfc.DfcContentFactory;
import com.seldevia.cis.service.internal.adapter.dfc.UtilDfcReloaded;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.annotation.Annotation;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.internal.entity.EntityImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.CategoryAssignmentImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.CategoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.NodeFactoryImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.aspect.IDfAspects;
import com.seldevia.fc.client.fulltext.internal.DfFtFileStoreMapFactory;
import com.seldevia.fc.client.fulltext.internal.DfFtOptions;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOperation;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.client.internal.IPersistentObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestAnnotationAspect extends ServiceTestCase
{

    public void testDmFtXml() throws Exception
    {

        UtilDfcReloaded udr = new UtilDfcReloaded();
        IDfSession session = udr.newSession();

        try
        {

            File testFile = getResources().getTestFile("dmftxml.txt");
            IDfId id = udr.createTestDocument(testFile);
            attachAnnotationAspect(session, id);
            insertAnnotations(session, udr, id);
            checkDmFtXml(session, id, testFile);

        }
        finally
        {

            // The session is released before cleanDocbase runs.
            udr.releaseSession(session);
            udr.cleanDocbase();
        }

    }

    private void attachAnnotationAspect(IDfSession session, IDfId id)
        throws DfException
    {

        IDfPersistentObject object = session.getObject(id);
        ((IDfAspects) object).attachAspect("cis_annotation_aspect", null);
        object.save();
    }

    private void insertAnnotations(IDfSession session, UtilDfcReloaded udr,
            IDfId id) throws Exception
    {

        List<Annotation> annotations = createAnnotations(udr);
        DocHandle docHandle = udr.createDocHandle(id);
        // The handle is refreshed against a content session built on the same repository session
        // before the updater consumes annotations for it.
        docHandle.refresh(udr.createContentSession(session), null);
        ContentUpdater updater = DfcContentFactory.createContentUpdater(udr
            .getProperties(), udr.getDocbase());
        // initialize and deInitialize bracket the single consumeAnnotations call.
        updater.initialize();
        updater.getAnnotationConsumer().consumeAnnotations(docHandle,
            annotations, null);
        updater.deInitialize();

    }

    private List<Annotation> createAnnotations(UtilDfcReloaded udr)
        throws ConfigurationException
    {

        List<Annotation> annotations = new ArrayList<Annotation>();
        // Person and company use a one-element path, while the location below uses a three-level
        // path from continent down to city.
        List<String> path = Arrays.asList(new String[]
        {
            "MyPerson"
        });
        Entity person = new EntityImpl(EntityType.BUILTIN_PERSON, path, 10,
            Collections.emptyList());
        annotations.add(new Annotation("person", person));
        path = Arrays.asList(new String[]
        {

            "MyCompany"
        });
        Entity company = new EntityImpl(EntityType.BUILTIN_COMPANY, path, 10,
            Collections.emptyList());
        annotations.add(new Annotation("company", company));
        path = Arrays.asList(new String[]
        {
            "Continent", "Country", "City"
        });
        Entity location = new EntityImpl(EntityType.BUILTIN_LOCATION, path, 0,
            Collections.emptyList());
        annotations.add(new Annotation("location", location));
        CategoryImpl category = createCategory(udr);
        // The taxonomy annotation wraps the innermost category, so its ancestors are reachable
        // through the chain built in createCategory.
        CategoryAssignment assignment = new CategoryAssignmentImpl(category, 0);
        annotations.add(new Annotation("taxonomy", assignment));
        return annotations;
    }

    /**
     * Builds the chain parent/sub/subsub and returns the innermost category.
     */
    private CategoryImpl createCategory(UtilDfcReloaded udr)
        throws ConfigurationException
    {

        NodeFactoryImpl factory = new NodeFactoryImpl(new TaxoSupportData(udr
            .getProperties()));
        CategoryImpl parent = factory.createCategory("parent", 50, 70,
            Language.ENGLISH, null);
        CategoryImpl sub = factory.createCategory("sub", 50, 70,
            Language.ENGLISH, null);
        CategoryImpl subsub = factory.createCategory("subsub", 50, 70,
            Language.ENGLISH, null);
        // Linking parent to sub and sub to subsub forms the three-level chain.
        parent.addSubCategory(sub);
        sub.addSubCategory(subsub);
        return subsub;

    }

    private void checkDmFtXml(IDfSession session, IDfId id, File testFile)
        throws Exception
    {

        IDfPersistentObject object = session.getObject(id);
        IPersistentObjectInternal persistentObject = (IPersistentObjectInternal) object;
        // Empty option and file-store maps are passed to the export.
        IDfFtOptions ftOptions = new DfFtOptions(Collections.emptyMap());
        IDfFtFileStoreMap ftFileStoreMap = DfFtFileStoreMapFactory
            .getFileStoreMap(session, Collections.emptyMap());
        // The manager holds only this document's id, so any batch retrieval during the export
        // covers just the object under test.
        BatchOpManagerImpl batchOpManager = new BatchOpManagerImpl();
        batchOpManager.addPO(persistentObject);
        IDfFtExportResult result = persistentObject.exportForFtIndexing(
            "reindex", ftOptions, ftFileStoreMap, batchOpManager);
        Document resDocument = result.getDocument();

        // write output in format
        Writer writer = new FileWriter(getResources()
            .getResultFile(testFile));
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        DOMSource source = new DOMSource(resDocument);
        StreamResult stream = new StreamResult(writer);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, stream);
        // Closing the writer flushes its buffer; without it the file parsed next could be
        // incomplete.
        writer.close();
        DocumentBuilder builder = DocumentBuilderFactory.newInstance()
            .newDocumentBuilder();
        resDocument = builder.parse(getResources()
            .getResultFile(testFile));
        Document refDocument = builder.parse(getResources()
            .getReferenceFile(testFile));
        Element refCustom = (Element) refDocument.getDocumentElement()
            .getElementsByTagName("dmftcustom").item(0);
        Element resCustom = (Element) resDocument.getDocumentElement()
            .getElementsByTagName("dmftcustom").item(0);
        // isEqualNode compares names, attributes and child nodes, including whitespace text, so
        // the reference section must match the indented layout.
        assertTrue("different custom section", refCustom
            .isEqualNode(resCustom));
    }

    /**
     * A minimal batch manager for the export. It gathers object ids and answers batch retrieval
     * requests, keeping the result of the most recent request.
     */
    private static class BatchOpManagerImpl implements IDfFtBatchOpManager
    {

        Collection<IDfId> m_poc = new ArrayList<IDfId>();
        Map<?, ?> m_lastMap = null;
        String m_lastBatchOpStr = null;

        private void addPO(IDfPersistentObject po) throws ContentException
        {
            try
            {
                // A failure reading the id is printed and rethrown as ContentException.
                m_poc.add(po.getObjectId());
            }
            catch (DfException e)
            {
                e.printStackTrace();
                throw new ContentException(e);
            }
        }

        public Map<?, ?> getBatchOpMap(IDfFtBatchOperation bo)
            throws DfException
        {
            // The cache key is the operation's string form and only one result is kept. Asking for
            // A twice runs batchRetrieval once, but asking for A, B, A runs it three times.
            String str = bo.toString();
            // reuse the last retrieval while the same batch operation is asked again
            if (m_lastBatchOpStr == null || !m_lastBatchOpStr.equals(str))
            {
                m_lastBatchOpStr = str;
                m_lastMap = bo.batchRetrieval(m_poc);
            }
            return m_lastMap;
        }
    }

}
