/*
 * Rewrites an unversioned docset configuration DOM in place into the version 1.1 layout that
 * DocsetConfigurationParser accepts. convertDefault walks every docset-default element and
 * dispatches on its type attribute, while convertDocset treats the root itself as a file-style
 * docset; both stamp the version first. Each conversion renames the old
 * classification-annotation-step in the analysis plan, reads the old classification-annotation and
 * entity-detection blocks into small value objects, and then rebuilds classification,
 * entity-detection and storage elements from them. Generated analyses are named through
 * getAnalysisName, and the storage annotations point back at those same names, so both sides must
 * keep using it.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.shared.config.ConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocsetConfigurationConverter {
    /**
     * A docset-default whose type is neither repo nor file aborts the loop, but the docsets before
     * it have already been rewritten, so the Document is left partly converted.
     */
    public void convertDefault(Document doc) throws ConfigurationException {
        Element root = doc.getDocumentElement();
        // Runs before any docset is touched, so a document that already carries a version is
        // rejected while still unmodified.
        convertVersion(root);
        // getElementsByTagName matches docset-default elements at any depth below the root, in
        // document order.
        NodeList list = root.getElementsByTagName("docset-default");
        for (int i = 0; i < list.getLength(); i++) {
            Element docset = (Element) list.item(i);
            String type = docset.getAttribute("type");
            if (type.equals("repo")) convertRepoConfiguration(doc, docset);
            else if (type.equals("file")) convertFileConfiguration(doc, docset);
            else throw new ConfigurationException("unknown docset type: " + type);
        }
    }

    public void convertDocset(Document doc) throws ConfigurationException {
        Element root = doc.getDocumentElement();
        convertVersion(root);
        convertFileConfiguration(doc, root);
    }

    /**
     * Only a root with a missing or empty version is converted. Any existing value, including 1.1,
     * aborts, so running the converter twice on one document fails instead of converting it again.
     */
    private void convertVersion(Element root) throws ConfigurationException {
        String version = root.getAttribute("version");
        if (version != null && version.length() > 0)
            throw new ConfigurationException("cannot convert version: " + version);
        root.setAttribute("version", "1.1");
    }

    /**
     * Repo docsets get a classification element only when at least one generated-entity exists,
     * while storage is always added. For example, one generated-entity of type Topic with
     * taxonomies A and B yields classification/analysis name converted_Topic holding
     * repository-taxonomy A and B, and storage holds
     * category-assignments/all-repository-taxonomies followed by annotation code Topic pointing at
     * converted_Topic.
     */
    private void convertRepoConfiguration(Document doc, Element root) throws ConfigurationException {
        convertAnalysisPlan(doc, root);
        Element storage = doc.createElement("storage");
        Element assignments = doc.createElement("category-assignments");
        Element allRepo = doc.createElement("all-repository-taxonomies");
        // Searches all descendants, not only direct children; returns null when absent and throws
        // when the element occurs more than once.
        Element oldClassification = getUniqueChild(root, "classification-annotation");
        List<ClassificationAnnotation> classif = parseOldClassification(oldClassification);
        if (!classif.isEmpty()) {
            // We need to create classification
            Element classification = doc.createElement("classification");
            // With no old element the new one goes at the end of root; otherwise it takes the old
            // element's position.
            if (oldClassification == null)
                root.appendChild(classification);
            else
                root.replaceChild(classification, oldClassification);
            createNewClassification(classification, doc, classif);
        }
        assignments.appendChild(allRepo);
        storage.appendChild(assignments);
        for (ClassificationAnnotation ann : classif) {
            storage.appendChild(createAnnotationStorage(doc, ann.m_code, getAnalysisName(ann.m_code)));
        }
        root.appendChild(storage);
    }

    /**
     * File docsets always get a classification element, even an empty one. The entity-detection
     * block survives only when the analysis plan contains an entity-detection-step, and that
     * choice also decides whether storage gets the three default entity annotations.
     */
    private void convertFileConfiguration(Document doc, Element root) throws ConfigurationException {
        convertAnalysisPlan(doc, root);
        // Read after convertAnalysisPlan, so the plan already has classification-annotation-step
        // replaced.
        Element plan = getUniqueChild(root, "analysis-plan");
        Element oldClassification = getUniqueChild(root, "classification-annotation");
        Element entityDetection = getUniqueChild(root, "entity-detection");
        List<ClassificationAnnotation> classif = parseOldClassification(oldClassification);
        // Parsed before clearChildren below empties the element; reversing the order would lose
        // every custom entity.
        List<EntityAnnotation> entities = parseOldEntityDetection(entityDetection);
        Element classification = doc.createElement("classification");
        if (oldClassification == null)
            root.appendChild(classification);
        else
            root.replaceChild(classification, oldClassification);
        boolean custom = false;
        if (plan != null && getUniqueChild(plan, "entity-detection-step") != null) {
            if (entityDetection == null) {
                entityDetection = doc.createElement("entity-detection");
                root.appendChild(entityDetection);
            }
            clearChildren(entityDetection);
            createNewEntityDetection(entityDetection, doc, entities);
            // Tells createNewStorage to add storage for the three builtin entities that
            // createNewEntityDetection appended.
            custom = true; 
        }
        else {
            // No entity detection, remove the config if any
            entities = Collections.emptyList();
            if (entityDetection != null)
                root.removeChild(entityDetection);
        }
        createNewClassification(classification, doc, classif);
        createNewStorage(doc, root, classif, entities, custom);
    }

    /**
     * A plan holding only classification-annotation-step gets an empty classification-step in the
     * same position; a plan holding both loses the annotation step; a plan without the annotation
     * step, or no plan at all, is left unchanged.
     */
    private void convertAnalysisPlan(Document doc, Element root) throws ConfigurationException {
        Element plan = getUniqueChild(root, "analysis-plan");
        if (plan == null) return;
        Element classification = getUniqueChild(plan, "classification-step");
        Element annotator = getUniqueChild(plan, "classification-annotation-step");
        if (annotator != null) {
            if (classification == null) {
                classification = doc.createElement("classification-step");
                plan.replaceChild(classification, annotator);
            }
            else {
                plan.removeChild(annotator);
            }
        }
    }

    /**
     * A missing element gives an empty list. Each generated-entity becomes one annotation whose
     * code is its type attribute, for example type Topic with taxonomy texts X and Y gives (Topic,
     * [X, Y]).
     */
    private List<ClassificationAnnotation> parseOldClassification(Element annotations) throws ConfigurationException {
        if (annotations == null) return Collections.emptyList();
        List<ClassificationAnnotation> ann = new ArrayList<ClassificationAnnotation>();
        NodeList list = annotations.getElementsByTagName("generated-entity");
        for (int i = 0; i < list.getLength(); i++) {
            Element annotation = (Element) list.item(i);
            List<String> taxonomies = parseOldTaxonomyList(annotation);
            String type = annotation.getAttribute("type");
            ann.add(new ClassificationAnnotation(type, taxonomies));
        }
        return ann;
    }

    /**
     * Every generated-entity must list at least one taxonomy; each taxonomy name is the element's
     * full text content.
     */
    private List<String> parseOldTaxonomyList(Element annotation) throws ConfigurationException {
        List<String> taxonomies = new ArrayList<String>();
        NodeList list = annotation.getElementsByTagName("taxonomy");
        if (list.getLength() == 0)
            throw new ConfigurationException("no taxonomy in annotation: " + annotation.getAttribute("type"));
        for (int i = 0; i < list.getLength(); i++) {
            Element taxonomy = (Element) list.item(i);
            String name = taxonomy.getTextContent();
            taxonomies.add(name);
        }
        return taxonomies;
    }

    /**
     * The code becomes both the storage annotation code and, through getAnalysisName, the analysis
     * name, which is how the two sections stay linked.
     */
    private static class ClassificationAnnotation {
        private ClassificationAnnotation(String code, List<String> taxonomies) {
            m_code = code;
            m_taxonomies = taxonomies;
        }

        private final String m_code;
        private final List<String> m_taxonomies;
    }

    /**
     * Unlike classification, an empty or missing block is not an error. Each custom-entity gives
     * its type attribute as code and its text content as the entity name.
     */
    private List<EntityAnnotation> parseOldEntityDetection(Element entityDetection) {
        if (entityDetection == null) return Collections.emptyList();
        List<EntityAnnotation> anns = new ArrayList<EntityAnnotation>();
        NodeList list = entityDetection.getElementsByTagName("custom-entity");
        for (int i = 0; i < list.getLength(); i++) {
            Element entity = (Element) list.item(i);
            String type = entity.getAttribute("type");
            String name = entity.getTextContent();
            anns.add(new EntityAnnotation(type, name));
        }
        return anns;
    }

    private static class EntityAnnotation {
        private EntityAnnotation(String code, String name) {
            m_code = code;
            m_name = name;
        }

        private final String m_code;
        private final String m_name;
    }

    /**
     * Appends one analysis per annotation, in list order, with one repository-taxonomy child per
     * taxonomy name.
     */
    private void createNewClassification(Element classification, Document doc, List<ClassificationAnnotation> classif) {
        for (ClassificationAnnotation ann : classif) {
            String name = getAnalysisName(ann.m_code);
            Element analysis = doc.createElement("analysis");
            analysis.setAttribute("name", name);
            for (String taxonomy : ann.m_taxonomies) {
                Element assigned = doc.createElement("repository-taxonomy");
                assigned.setTextContent(taxonomy);
                analysis.appendChild(assigned);
            }
            classification.appendChild(analysis);
        }
    }

    /**
     * Appends one analysis per custom entity and then always the three builtin analyses; their
     * names must match the ones createNewStorage writes when custom is true.
     */
    private void createNewEntityDetection(Element entityDetection, Document doc, List<EntityAnnotation> anns) {
        for (EntityAnnotation ann : anns) {
            String name = getAnalysisName(ann.m_code);
            Element analysis = doc.createElement("analysis");
            analysis.setAttribute("name", name);
            Element custom = doc.createElement("entity");
            custom.setTextContent(ann.m_name);
            analysis.appendChild(custom);
            entityDetection.appendChild(analysis);
        }
        // The builtin types are CISPerson, CISCompany and CISLocation, while their storage codes
        // are Person, Company and Location; the converted_def_ names are what connect each pair.
        entityDetection.appendChild(createBuiltinEntity("CISPerson", "converted_def_person", doc));
        entityDetection.appendChild(createBuiltinEntity("CISCompany", "converted_def_company", doc));
        entityDetection.appendChild(createBuiltinEntity("CISLocation", "converted_def_location", doc));
    }

    private Element createBuiltinEntity(String type, String name, Document doc) {
        Element analysis = doc.createElement("analysis");
        analysis.setAttribute("name", name);
        Element def = doc.createElement("builtin-entity");
        def.setTextContent(type);
        analysis.appendChild(def);
        return analysis;
    }

    /**
     * Storage annotations are written in a fixed order: classifications, then custom entities,
     * then, only when custom is true, the three builtin entities.
     */
    private void createNewStorage(Document doc, Element root, List<ClassificationAnnotation> classif, List<EntityAnnotation> entities, boolean custom) {
        Element storage = doc.createElement("storage");
        for (ClassificationAnnotation ann : classif) {
            storage.appendChild(createAnnotationStorage(doc, ann.m_code, getAnalysisName(ann.m_code)));
        }
        for (EntityAnnotation ann : entities) {
            storage.appendChild(createAnnotationStorage(doc, ann.m_code, getAnalysisName(ann.m_code)));
        }
        if (custom) {
            storage.appendChild(createAnnotationStorage(doc, "Person", "converted_def_person"));
            storage.appendChild(createAnnotationStorage(doc, "Company", "converted_def_company"));
            storage.appendChild(createAnnotationStorage(doc, "Location", "converted_def_location"));
        }
        root.appendChild(storage);
    }

    /**
     * Produces an annotation element whose code attribute is the code and whose single analysis
     * child holds the analysis name as text.
     */
    private Element createAnnotationStorage(Document doc, String code, String name) {
        Element annotation = doc.createElement("annotation");
        annotation.setAttribute("code", code);
        Element analysis = doc.createElement("analysis");
        analysis.setTextContent(name);
        annotation.appendChild(analysis);
        return annotation;
    }

    private void clearChildren(Element root) {
        NodeList list = root.getChildNodes();
        // the node list is live, so it shrinks with each removal
        for (int i = 0; i < list.getLength();) {
            // i stays at zero, so the loop ends only once every child node is gone, text and
            // comment nodes included.
            Node child = list.item(i);
            root.removeChild(child);
        }
    }

    /**
     * Zero matches give null, one gives the element and more throw; matches are found at any depth
     * under parent.
     */
    private Element getUniqueChild(Element parent, String name) throws ConfigurationException {
        NodeList list = parent.getElementsByTagName(name);
        if (list.getLength() == 0) return null;
        if (list.getLength() == 1) return (Element) list.item(0);
        throw new ConfigurationException("non unique '" + name + "' element");
    }

    /**
     * For example, code Topic gives converted_Topic; this prefix is what ties classification and
     * entity analyses to their storage entries.
     */
    private String getAnalysisName(String code) {
        return "converted_" + code;
    }
}
