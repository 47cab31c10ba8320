/*
 * Reads the annotation rows linked to one repository object and writes them into the full-text
 * export DOM. customExportForIndexing runs a joined DQL read query for the object's id and builds
 * one child element per row under a new "entities" element. Rows of type "location" become a
 * nested continent/country/state/city element. getCustomElement finds or creates
 * dmftdoc/dmftcustom, and "entities" is attached there only when at least one row was read.
 */
package com.seldevia.cis.annotation;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * AnnotationExporter for exporting all annotation information related to a document.
 */
class AnnotationExporter {

  /**
   * Table and column names are fixed once here; the quoted '%s' slot is left for
   * customExportForIndexing to fill with the object id, and ordering by ann_index fixes the order
   * of the exported elements.
   */
  private static final String SELECT_ANNOTATIONS_PATTERN =
    String.format("SELECT %s,%s FROM %s, %s WHERE %s.%s=%s.%s AND %s=%s ORDER BY %s",
                  "ann_value",
                  "ann_type",
                  "dm_dbo.dm_object_annotations",
                  "dm_dbo.dm_annotation",
                  "dm_dbo.dm_object_annotations", "ann_id",
                  "dm_dbo.dm_annotation", "ann_id",
                  "ann_object_id",
                  "'%s'",
                  "ann_index");

  private final IDfSysObject m_object;

  AnnotationExporter(final IDfSysObject object) {
    m_object = object;
  }

  void customExportForIndexing(final Document document) throws DfException {
    IDfSession session = m_object.getSession();
    String objectId = m_object.getObjectId().getId();
    String dql = String.format(SELECT_ANNOTATIONS_PATTERN, objectId);

    Element entities = document.createElement("entities");
    
    IDfQuery query = new DfQuery(dql);
    IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
    // Closing in finally releases the collection even when reading a row throws.
    try {
      while(collection.next()) {
    	  String type = collection.getString("ann_type"),
    			  value = collection.getString("ann_value");
    	  if (type.equals("location")) {
    		  entities.appendChild(createLocationElement(value, document));
    	  } else {
    		  entities.appendChild(createStandardElement(type, value, document));
    	  }
      }
    }
    finally {
      collection.close();
    }

    // This runs before the emptiness check, so dmftdoc and dmftcustom are created even when no
    // rows were read.
    Element custom = getCustomElement(document);
    if (entities.getChildNodes().getLength() > 0) { // this has been set
    	custom.appendChild(entities);
    }
  }

  /**
   * The element name is taken directly from ann_type, so it must be a legal XML name or
   * createElement throws a DOMException.
   */
  private Element createStandardElement(final String type, final String value, final Document document) {
	  Element entity = document.createElement(type);
	  entity.appendChild(document.createTextNode(value));
	  return entity;
  }
  
  private Element createLocationElement(final String value, final Document document) {
	  Element location = document.createElement("location"),
			  continent = document.createElement("continent"),
			  country = document.createElement("country"),
			  state = document.createElement("state"),
			  city = document.createElement("city");

	  // "Europe/France/Paris" gives three parts: continent Europe, country France, city Paris,
	  // state left empty. "America/USA/Texas/Austin" fills all four. With five or more parts only
	  // continent and country are filled.
	  String[] parts = value.split("/");
	  if (parts.length > 0) {
		  Text text = document.createTextNode(parts[0]);
		  continent.appendChild(text);
	  }
	  if (parts.length > 1) {
		  Text text = document.createTextNode(parts[1]);
		  country.appendChild(text);
	  }
	  if (parts.length == 3) { // there's only a city
		  Text text = document.createTextNode(parts[2]);
		  city.appendChild(text);
	  }
	  if (parts.length == 4) { // state and city
		  Text stateText = document.createTextNode(parts[2]),
				  cityText = document.createTextNode(parts[3]);
		  
		  state.appendChild(stateText);
		  city.appendChild(cityText);
	  }

	  // All four children are always appended, even when empty, so every location element has the
	  // same shape.
	  location.appendChild(continent);
	  location.appendChild(country);
	  location.appendChild(state);
	  location.appendChild(city);
	  
	  return location;
  }
  
  private Element getCustomElement(final Document document) {
    NodeList nodes = document.getElementsByTagName("dmftdoc");
    // The first dmftdoc anywhere in the document, in document order, is reused.
    Element root = nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    if (root == null) {
      root = document.createElement("dmftdoc");
      document.appendChild(root);
    }
    nodes = root.getElementsByTagName("dmftcustom");
    Element custom = nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    if (custom == null) {
      custom = document.createElement("dmftcustom");
      root.appendChild(custom);
    }
    return custom;
  }

}
