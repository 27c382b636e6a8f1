/*
 * Serializable holder that pairs a namespace with a value and, optionally, a schema element.
 * getNamespace returns the stored namespace unless setUseSelectedSubelement(true) was called and
 * the element allows a single selection. In that case the namespace comes from the selected
 * sub-element's path with its array suffix removed.
 */
package com.quatalor.browsersdk.model;

import com.quatalor.core.utilities.SchemaTranslation;

import java.io.Serializable;

import net.nordedex.schema.Element;

public class ExtensionDataObject implements Serializable {
    private String mNamespace = null;
    private String mValue = null;
    private String groupKey = null;
    // Flag to indicate whether to use an element's selected sub-element namespace.
    private boolean useSelectedSubelement;
    /**
     * Stays null when the two-argument constructor is used, and getNamespace then returns
     * mNamespace.
     */
    private Element element = null;
    
    
    public ExtensionDataObject(String namespace,String value,Element element) {
    	mNamespace = namespace;
    	mValue = value;;
    	this.element = element;
	}

    public ExtensionDataObject(String namespace,String value) {
        mNamespace = namespace;
        mValue = value;;
    }

    public String getNamespace() {
        if (useSelectedSubelement && element != null && element.isSingleSelection()) {
            Element selected = element.getSelectableElement(element.getSelectedIndex());
            // Falls back to the stored namespace when no sub-element is found at the selected
            // index.
            return selected == null ? mNamespace : SchemaTranslation.stripArraySuffix(selected.getPathKey());
        } else {
            return mNamespace;
        }
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
    
    public Element getElement(){
        return element;
    }
    
    public void setGroupKey(String groupKey){
        this.groupKey = groupKey;
    }

    public void setUseSelectedSubelement(boolean useSelected) {
        this.useSelectedSubelement = useSelected;
    }

    public void setElement(Element element) {
        this.element = element;
    }
}
