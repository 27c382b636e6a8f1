package net.nordedex.schema;

import java.io.Serializable;
import java.util.Iterator;

import org.a.b.a.a.ax;
import org.a.b.a.a.g;
import org.a.b.a.a.h;
import org.a.b.a.a.k;
import org.a.b.a.a.y;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Annotation implements Serializable {

    /**
     * Fixed at false, so doNotRecurse() always returns false.
     */
    private final boolean doNotRecurse = false;
    private String label;
    private String documentation;

    /**
     * Label ends as the "default" attribute of the last element seen. Documentation is every
     * non-empty node value joined in order with no separator. If f() or a() returns null, label
     * stays null and documentation stays empty.
     */
    public Annotation(g annotation) {
        documentation = ""; //default

        h annotationData = annotation.f();
        if(annotationData != null) {
            ax content = annotationData.a();
            if(content != null) {
                for (Iterator iterator = content.b(); iterator.hasNext();) {
                    Object innerObject = iterator.next();
                    if(innerObject instanceof k) {
                        k labelItem = (k) innerObject;
                        NodeList nodeList = labelItem.a();
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            org.w3c.dom.Node node = nodeList.item(i);
                            // The label is taken from the element's "default" attribute
                            if (node instanceof Element) {
                                Element element = (Element) node;
                                String dval = element.getAttribute("default");
                                if (dval != null) {
                                    label = dval;
                                }
                            }
                        }
                    }
                    if(innerObject instanceof y) {
                        y documentationItem = (y) innerObject;
                        NodeList nodeList = documentationItem.a();
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            org.w3c.dom.Node n = nodeList.item(i);
                            String val;
                            // Element nodes have a null node value, so only text-bearing nodes add
                            // to documentation.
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

    /**
     * False for null, empty or whitespace-only labels. An element without the attribute still sets
     * the label, to an empty string.
     */
    public boolean hasLabel() {
        return label != null && label.trim().length() > 0;
    }
}
