/*
 * Reads the annotation on an XML Schema component into two strings: a label taken from appinfo
 * markup elements, and documentation text gathered from documentation markup. The constructor does
 * all the work in one pass over the annotation items, in collection order. The getters then only
 * return the stored values, and hasLabel treats a blank label as absent.
 */
package net.nordedex.schema;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.ws.commons.schema.XmlSchemaAnnotated;
import org.apache.ws.commons.schema.XmlSchemaAnnotation;
import org.apache.ws.commons.schema.XmlSchemaAppInfo;
import org.apache.ws.commons.schema.XmlSchemaDocumentation;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Annotation implements Serializable {

    /**
     * Final and always false, so doNotRecurse() returns false for every instance.
     */
    private final boolean doNotRecurse = false;
    private String label;
    private String documentation;

    /**
     * Label ends as the "default" attribute of the last element seen. Documentation is every
     * non-empty node value joined in order with no separator. If getAnnotation() or getItems() returns null, label
     * stays null and documentation stays empty.
     */
    public Annotation(XmlSchemaAnnotated annotation) {
        documentation = ""; //default

        XmlSchemaAnnotation annotationData = annotation.getAnnotation();
        if(annotationData != null) {
            XmlSchemaObjectCollection content = annotationData.getItems();
            if(content != null) {
                for (Iterator iterator = content.getIterator(); iterator.hasNext();) {
                    Object innerObject = iterator.next();
                    if(innerObject instanceof XmlSchemaAppInfo) {
                        XmlSchemaAppInfo labelItem = (XmlSchemaAppInfo) innerObject;
                        NodeList nodeList = labelItem.getMarkup();
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node node = nodeList.item(i);
                            // The label is taken from the element's "default" attribute
                            if (node instanceof Element) {
                                Element element = (Element) node;
                                // Under DOM rules getAttribute returns an empty string, not null,
                                // when the attribute is absent, so an element without "default"
                                // still replaces the label with "" and hasLabel then reports
                                // false.
                                String dval = element.getAttribute("default");
                                if (dval != null) {
                                    label = dval;
                                }
                            }
                        }
                    }
                    // A separate if rather than else-if, so each item is tested against both types
                    // on its own.
                    if(innerObject instanceof XmlSchemaDocumentation) {
                        XmlSchemaDocumentation documentationItem = (XmlSchemaDocumentation) innerObject;
                        NodeList nodeList = documentationItem.getMarkup();
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node n = nodeList.item(i);
                            String val;
                            // DOM elements report a null node value, so only direct value-bearing
                            // children such as text or CDATA nodes add to the documentation; text
                            // nested inside child elements is skipped.
                            if ((val = n.getNodeValue()) != null && val.length() > 0) {
                                documentation += n.getNodeValue();
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean doNotRecurse() {
        return doNotRecurse;
    }

    public String getLabel() {
        return label;
    }

    public String getDocumentation() {
        return documentation;
    }

    public boolean hasLabel() {
        // Because of trim, a label made only of spaces, for example "  ", counts as no label.
        return label != null && label.trim().length() > 0;
    }
}
