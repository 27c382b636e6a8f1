/*
 * Pairs one schema element with its position in a group list (group index and child index) and a
 * group-field flag. The group's own element is looked up on each call from the stored list
 * reference, so later changes to that list show through.
 */
package com.quatalor.profile.adapter;

import com.quatalor.browsersdk.model.ExtensionDataObject;

import java.util.List;

import net.nordedex.schema.Element;

public class HelperElement {
    /**
     * Entries may be plain Element objects or ExtensionDataObject wrappers, which is why the type
     * is a wildcard.
     */
    private List<?> groupElements;
    private boolean isGroupField;
    private Element element;
    private int groupPos;
    private int childPos;

    public HelperElement(boolean isGroupField, List<?> groupElements, final Element element, int groupPos, int childPos) {
        this.groupElements = groupElements;
        this.isGroupField = isGroupField;
        this.element = element;
        this.groupPos = groupPos;
        this.childPos = childPos;
    }

    public boolean isGroupField() {
        return isGroupField;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public int getGroupPos() {
        return groupPos;
    }

    public int getChildPos() {
        return childPos;
    }

    /**
     * Returns null if the list is null, groupPos is past its end, or the entry is of neither
     * supported type. For example, with groupPos 3 and a list of 3 entries, this returns null.
     */
    public Element getGroupElement() {
        Element groupElement = null;

        if (groupElements != null && groupPos < groupElements.size()) {
            Object object = groupElements.get(groupPos);

            if (object instanceof Element) {
                groupElement = (Element) object;
            } else if (object instanceof ExtensionDataObject) {
                groupElement = ((ExtensionDataObject) object).getElement();
            }
        }

        return groupElement;
    }
}
