/*
 * Serves both as a node of the schema tree and as a working copy of one field. Schema reading
 * fills in the facts through the package-private setSchemaFacts and setRules. Callers then re-path
 * copies with setPath or alterPathForArrays, fill in values and selections, and ask what kind of
 * field they hold through checks on the index-free path. itemDepth tells reindex which path
 * segment carries the repeated item's index, and reindex rewrites that segment throughout the
 * subtree. The static helpers search subtrees, add or strip indices, and read fields out of JSON
 * history records.
 */
package net.nordedex.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One node of the profile schema. The path key is the dotted profile key ("ContactDetails.Emails.Email[2].Address");
 * a repeated item carries its index as "[n]" after its own segment and the path never ends with a
 * dot. Elements handed out by {@link Schema#getElement(String)} are copies, so callers may re-path
 * and fill them; {@link #clone()} copies the whole subtree.
 */
public class Element implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String elementName;
    private String pathKey;
    private String parentPathKey;
    /**
     * Never null: it defaults to "" and setSchemaFacts turns null into "".
     */
    private String typeName = "";
    private String displayName;
    private String userVisiblePath = "";
    /** Number of path segments up to the nearest repeated item (this one or an ancestor); 0 if none. */
    private int itemDepth;
    /**
     * Marks a repeated item, such as one e-mail entry; isArrayElement reads it on a container's
     * first child.
     */
    private boolean repeated;
    private boolean nonRecursiveType;
    private boolean primaryKey;
    private boolean storeInHistory;
    private boolean showIncompleteField;
    private boolean ignoreElementData;
    /**
     * maxLength starts at -1 and maskingValue at -99 until the schema sets them; getMaskingValue
     * treats -99 as no masking.
     */
    private int maxLength = -1;
    private int maskingValue = -99;

    /**
     * Never null: setChildElements turns null into an empty list, and clone gives the copy its own
     * deep-copied lists.
     */
    private List<Element> childElements = new ArrayList<Element>();
    private List<Element> selectableElements = new ArrayList<Element>();

    /**
     * Working state set by callers on copies, not read from the schema; clone carries these values
     * over as they are, and position starts at -1.
     */
    private String elementValue;
    private String profilePath;
    private String formKey;
    private int position = -1;
    private int selectedIndex;
    private boolean isGroupedElement;

    /**
     * Package-private, so elements are created only while the schema is read.
     */
    Element(String elementName, String pathKey, String parentPathKey) {
        this.elementName = elementName;
        this.pathKey = pathKey;
        this.parentPathKey = parentPathKey;
    }

    // ---- schema facts, set while the schema is read ----

    void setSchemaFacts(String typeName, String displayName, String userVisiblePath, int itemDepth, boolean repeated,
                        boolean nonRecursiveType, int maxLength) {
        // Called once per element during schema reading, before any re-pathing, since itemDepth
        // must match the unindexed path.
        this.typeName = typeName == null ? "" : typeName;
        this.displayName = displayName;
        this.userVisiblePath = userVisiblePath;
        this.itemDepth = itemDepth;
        this.repeated = repeated;
        this.nonRecursiveType = nonRecursiveType;
        this.maxLength = maxLength;
    }

    void setRules(boolean primaryKey, boolean storeInHistory, boolean showIncompleteField, boolean ignoreElementData,
                  int maskingValue) {
        this.primaryKey = primaryKey;
        this.storeInHistory = storeInHistory;
        this.showIncompleteField = showIncompleteField;
        this.ignoreElementData = ignoreElementData;
        this.maskingValue = maskingValue;
    }

    /**
     * Package-private: only schema code reads the depth directly; everything else goes through
     * isFieldArray or alterPathForArrays.
     */
    int getItemDepth() {
        return itemDepth;
    }

    // ---- paths ----

    public String getPathKey() {
        return pathKey;
    }

    public void setPath(String pathKey) {
        this.pathKey = pathKey;
        // The parent is cut off at the last dot: "A.B[1].C" gives "A.B[1]", while a path without a
        // dot, or a null path, gives "".
        int dot = pathKey == null ? -1 : pathKey.lastIndexOf('.');
        this.parentPathKey = dot < 0 ? "" : pathKey.substring(0, dot);
    }

    public String getParentPathKey() {
        return parentPathKey;
    }

    public void setParentPathKey(String parentPathKey) {
        this.parentPathKey = parentPathKey;
    }

    public String getFormattedPathKey() {
        return ProfileManager.getFormattedPathKey(pathKey);
    }

    public String getFormattedParentPathKey() {
        return ProfileManager.getFormattedPathKey(parentPathKey);
    }

    public String getAppendablePathKey() {
        return pathKey + ".";
    }

    public String getElementName() {
        return elementName;
    }

    /**
     * Puts [index] on the segment of the nearest repeated item (this element or an ancestor), in
     * this element's path and in all its descendants'. An index below 0 removes the index. Calling
     * it again with another index re-indexes the same segment.
     */
    public void alterPathForArrays(int index) {
        // Elements outside any repeated item (itemDepth 0) are left unchanged. Example:
        // "ContactDetails.Emails.Email.Address" has itemDepth 3, so segment 2 ("Email") is
        // indexed, and alterPathForArrays(2) gives "ContactDetails.Emails.Email[2].Address".
        if (itemDepth > 0) {
            reindex(itemDepth - 1, index);
        }
    }

    private void reindex(int segment, int index) {
        pathKey = indexSegment(pathKey, segment, index);
        // The parent path is rewritten too, unless it is shorter than the target segment: for
        // "ContactDetails.Emails.Email" itself, the parent "ContactDetails.Emails" has only two
        // parts and stays as it is.
        parentPathKey = indexSegment(parentPathKey, segment, index);
        // Descendants share this element's path prefix, so the same segment number is right for
        // all of them, and one call re-indexes the whole subtree.
        for (Element child : childElements) {
            child.reindex(segment, index);
        }
    }

    private static String indexSegment(String path, int segment, int index) {
        if (path == null) {
            return null;
        }
        // Splits on literal dots; index brackets stay attached to their segment.
        String[] parts = path.split("\\.");
        if (segment >= parts.length) {
            return path;
        }
        // Any trailing index, even a negative one, is stripped before the new one is added, so
        // indices never stack: "Email[1]" with 4 becomes "Email[4]", and with -1 it becomes plain
        // "Email".
        String name = parts[segment].replaceAll("\\[-?\\d+\\]$", "");
        parts[segment] = index >= 0 ? name + "[" + index + "]" : name;
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    // ---- tree ----

    public List<Element> getChildElements() {
        return childElements;
    }

    public void setChildElements(List<Element> childElements) {
        // Replacing null with an empty list lets hasChildElements and the recursive walks skip
        // null checks.
        this.childElements = childElements == null ? new ArrayList<Element>() : childElements;
    }

    public boolean hasChildElements() {
        return !childElements.isEmpty();
    }

    public int getChildrenCount() {
        return childElements.size();
    }

    public Element getChildElementAt(int i) {
        return childElements.get(i);
    }

    public Element getFirstChildElement() {
        return childElements.isEmpty() ? null : childElements.get(0);
    }

    /**
     * The container of a multi-entry section, e.g. "ContactDetails.Emails", whose first child repeats.
     */
    public boolean isArrayElement() {
        Element first = getFirstChildElement();
        // Judged from the first child only; an element with no children is never an array
        // container.
        return first != null && first.repeated;
    }

    /**
     * A repeated item or anything below one.
     */
    public boolean isFieldArray() {
        // True for the repeated item itself as well as for everything below it.
        return itemDepth > 0;
    }

    @Override
    public Element clone() {
        try {
            // super.clone copies fields shallowly. The lists are then rebuilt so that re-pathing
            // or filling the copy's tree never touches the original.
            Element copy = (Element) super.clone();
            copy.childElements = new ArrayList<Element>();
            for (Element child : childElements) {
                // A null child stays null in the copy rather than failing.
                copy.childElements.add(child == null ? null : child.clone());
            }
            copy.selectableElements = new ArrayList<Element>();
            for (Element selectable : selectableElements) {
                copy.selectableElements.add(selectable.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    // ---- values and bookkeeping ----

    public String getElementValue() {
        return elementValue;
    }

    public void setElementValue(String elementValue) {
        this.elementValue = elementValue;
    }

    public String getProfilePath() {
        return profilePath;
    }

    public void setProfilePath(String profilePath) {
        this.profilePath = profilePath;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setIsGroupedElement(boolean isGroupedElement) {
        this.isGroupedElement = isGroupedElement;
    }

    public boolean isSingleSelection() {
        return !selectableElements.isEmpty();
    }

    public List<Element> getSelectableElements() {
        return selectableElements;
    }

    public Element getSelectableElement(int i) {
        // An index out of range gives null instead of throwing.
        return i >= 0 && i < selectableElements.size() ? selectableElements.get(i) : null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Replaces the option whose path, without array suffixes, equals the given element's.
     */
    public void replaceMatchingSelectableChild(Element element) {
        // Index-free paths are compared, so an indexed element replaces the option with the
        // matching plain path. Only the first match is replaced, and with no match the list is
        // unchanged.
        String path = ProfileManager.getFormattedPathKey(element.getPathKey());
        for (int i = 0; i < selectableElements.size(); i++) {
            if (selectableElements.get(i).getFormattedPathKey().equals(path)) {
                selectableElements.set(i, element);
                return;
            }
        }
    }

    // ---- type and display ----

    public String getElementTypeName() {
        return typeName;
    }

    /**
     * A complex type shown as one field (DateType, MonthYearType): its value is stored on its own
     * path and its children hold the parts.
     */
    public boolean isNonRecursiveType() {
        return nonRecursiveType;
    }

    public boolean isParentNonRecursiveType(Schema schema) {
        // The parent is looked up by its index-free path in the given schema; a root-level
        // element's parent key is "".
        Element parent = schema.getElement(getFormattedParentPathKey());
        return parent != null && parent.isNonRecursiveType();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserVisiblePath() {
        return userVisiblePath;
    }

    /**
     * The same value as getUserVisiblePath.
     */
    public String getFillPath() {
        return userVisiblePath;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * -99 means no masking; otherwise the count for HelperFunctions.maskValuesIfNecessary.
     */
    public int getMaskingValue() {
        return maskingValue;
    }

    public boolean shouldShowIncompleteField() {
        return showIncompleteField;
    }

    public boolean shouldStoreInHistory() {
        return storeInHistory;
    }

    public boolean ignoreElementData() {
        return ignoreElementData;
    }

    // ---- kinds of field, read off the unindexed path ----

    private boolean pathIs(String path) {
        // An exact match on the index-free path, so "CreditCards.CreditCard[0].Number" still
        // counts as a card number.
        return path.equals(getFormattedPathKey());
    }

    private boolean pathUnder(String path) {
        String p = getFormattedPathKey();
        // The path itself or anything below it; the added dot keeps a sibling such as
        // "AddressDetailsX" from matching "AddressDetails".
        return p != null && (p.equals(path) || p.startsWith(path + "."));
    }

    public boolean isAddress() {
        return pathUnder("AddressDetails");
    }

    public boolean isAdministrativeArea() {
        // Decided by element name only, wherever the element sits in the tree.
        return "AdministrativeArea".equals(elementName);
    }

    public boolean isCreditcard() {
        return pathUnder("CreditCards");
    }

    public boolean isCreditcardName() {
        return pathIs("CreditCards.CreditCard.NameOnCard");
    }

    public boolean isCreditcardNumber() {
        return pathIs("CreditCards.CreditCard.Number");
    }

    public boolean isEmail() {
        return pathIs("ContactDetails.Emails.Email.Address");
    }

    public boolean isGender() {
        return pathIs("PersonalDetails.Gender");
    }

    public boolean isHonorific() {
        return pathIs("PersonalDetails.Honorific");
    }

    public boolean isPassword() {
        return pathUnder("Passwords");
    }

    public boolean isPasswordPassword() {
        return pathIs("Passwords.Password.Password");
    }

    public boolean isPhoneNumber() {
        return pathUnder("ContactDetails.CellPhones") || pathUnder("ContactDetails.LandlinePhones");
    }

    public boolean isStreetName() {
        // Both the name and the address check must pass, so a StreetName element outside
        // AddressDetails does not count.
        return "StreetName".equals(elementName) && isAddress();
    }

    public boolean isStreetNumber() {
        return "StreetNumber".equals(elementName) && isAddress();
    }

    // ---- statics ----

    /**
     * The element itself or the first descendant (depth first) whose unindexed path is the given
     * one; null if none.
     */
    public static Element findLeafElement(Element root, String formattedPath) {
        if (root == null || formattedPath == null) {
            return null;
        }
        // The index-free path is compared, so an indexed root matches, and a container matches as
        // well as a leaf.
        if (formattedPath.equals(root.getFormattedPathKey())) {
            return root;
        }
        for (Element child : root.getChildElements()) {
            Element found = findLeafElement(child, formattedPath);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The first leaf under root whose path ends with the suffix; null if none.
     */
    public static Element findLeafElementWithSuffix(Element root, String suffix) {
        if (root == null || suffix == null) {
            return null;
        }
        // Only leaves are tested, against the raw path including indices; suffix ".Address" finds
        // "ContactDetails.Emails.Email[0].Address", while a container ending in the suffix is
        // never returned.
        if (!root.hasChildElements()) {
            return root.getPathKey() != null && root.getPathKey().endsWith(suffix) ? root : null;
        }
        for (Element child : root.getChildElements()) {
            Element found = findLeafElementWithSuffix(child, suffix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The leaf that identifies an entry of a multi-entry section (e.g. an e-mail's address); null if none.
     */
    public static Element findPrimaryKeyPath(Element element) {
        if (element == null) {
            return null;
        }
        // Returns the first primaryKey element in a depth-first, pre-order walk, which may be the
        // element itself.
        if (element.primaryKey) {
            return element;
        }
        for (Element child : element.getChildElements()) {
            Element found = findPrimaryKeyPath(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * "A.B" with 0 gives "A.B[0]"; with replaceExisting an index already at the end is replaced.
     */
    public static String appendIndex(String path, int index, boolean replaceExisting) {
        if (path == null) {
            return null;
        }
        if (replaceExisting) {
            // Only a trailing index is replaced: "A[1].B[2]" with 5 gives "A[1].B[5]", and without
            // replaceExisting it gives "A[1].B[2][5]".
            path = path.replaceAll("\\[\\d+\\]$", "");
        }
        return path + "[" + index + "]";
    }

    /**
     * Drops the first index ("A.B[0].C" gives "A.B.C"), or every index when all is set.
     */
    public static String removeIndex(String path, boolean all) {
        if (path == null) {
            return null;
        }
        // Only bracketed digit indices are matched: "A[0].B[1].C" gives "A.B[1].C", or "A.B.C"
        // with all set.
        return all ? path.replaceAll("\\[\\d+\\]", "") : path.replaceFirst("\\[\\d+\\]", "");
    }

    /**
     * The value of a history record (see FillrMappingsHelper.createHistoryRecord); a value that is
     * not such a record is returned as it is.
     */
    public static String extractFieldValue(String value) {
        // A record without fieldValue yields the whole record text, since the fallback here is the
        // value itself.
        return extractHistoryField(value, "fieldValue", value);
    }

    public static String extractFormNamepsaceKey(String value) {
        // Null when the value is not a record or has no such field, unlike
        // extractProfileNamespaceKey.
        return extractHistoryField(value, "pathNameSpace", null);
    }

    /**
     * Never null: "" when the value is not a history record.
     */
    public static String extractProfileNamespaceKey(String value) {
        return extractHistoryField(value, "profileNameSpace", "");
    }

    private static String extractHistoryField(String value, String field, String fallback) {
        // Only text that starts with "{" after trimming is parsed; anything else returns the
        // fallback without a parse attempt.
        if (value == null || !value.trim().startsWith("{")) {
            return fallback;
        }
        try {
            JSONObject record = new JSONObject(value);
            // A missing field or a JSON null also gives the fallback, and text that is not valid
            // JSON is caught below; {"fieldValue":"x"} gives "x".
            return record.has(field) && !record.isNull(field) ? record.getString(field) : fallback;
        } catch (JSONException e) {
            return fallback;
        }
    }
}
