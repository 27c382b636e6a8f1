/*
 * Keeps the state and profile operations behind the array selection screen: which schema group is
 * being edited, which entries exist, which one is selected, and adding, deleting and pruning empty
 * entries. setDataObjectAndSelectedEntries must run first; it derives groupPathKey and a cloned
 * groupElement from the data object's namespace, and most other methods read groupElement without
 * a null check, which is why readyToBeShown tests it. Many choices go through the schema element
 * at the group's parent path: an array parent allows adding and deleting, and an address parent
 * switches to address handling. createFieldsList refills allDataObjects, which selectedDataObject
 * and defaultElementHasData read afterwards. setSelection writes the choice into the shared
 * selectedEntries map and into per-domain preferences.
 */
package com.quatalor.browsersdk.fragments;

import android.content.Context;

import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.SchemaTranslation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.nordedex.ProfileStoreInterface;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class FillrArraySelectionPresenter {
    private static final String TAG = "FillrArraySelectionPres";

    private Context mContext;
    private Schema mSchema;
    private ProfileStoreInterface mProfileStore;
    private ProfileManager mProfileManager;
    /**
     * Stores selected array indices per domain and path key, written and cleared in setSelection.
     */
    private AppPreferenceStore mPreferences;

    /**
     * Namespace of the edited data object; it keys selectedEntries and becomes the group key of
     * every data object createFieldsList makes.
     */
    private String groupPathKey = null;
    /**
     * 0 until a namespace is set, then 1; read only through getRequiredCount.
     */
    private int requiredCount = 0;
    /**
     * Clone of the schema element at groupPathKey; null while the namespace is unknown, which
     * keeps readyToBeShown false.
     */
    private Element groupElement = null;
    private ExtensionDataObject dataObject = null;
    private HashMap<String, ExtensionDataObject> selectedEntries = new HashMap<>();
    /**
     * Empty until the first createFieldsList, then replaced by a new list on each call.
     */
    private ArrayList<ExtensionDataObject> allDataObjects = new ArrayList<ExtensionDataObject>() ;

    public FillrArraySelectionPresenter(Context context, ProfileStoreInterface profileStore) {
        mContext = context;
        mSchema = Schema_.getInstance_(mContext);
        mProfileStore = profileStore;
        mProfileManager = new ProfileManager(mProfileStore);
        mPreferences = new AppPreferenceStore(mContext);
    }

    public ExtensionDataObject getDataObject() {
        return dataObject;
    }

    public HashMap<String, ExtensionDataObject> getSelectedEntries() {
        return selectedEntries;
    }

    public int getRequiredCount() {
        return requiredCount;
    }

    public boolean readyToBeShown() {
        return groupElement != null;
    }

    /**
     * Keeps the given map object, not a copy. A null namespace or an unknown schema path leaves
     * groupElement null; when the group is found, entries without data are pruned at once.
     */
    public void setDataObjectAndSelectedEntries(ExtensionDataObject object, HashMap<String, ExtensionDataObject> entries) {
        dataObject = object;
        selectedEntries = entries;

        String pathKey = dataObject.getNamespace();
        if (pathKey != null) {
            groupPathKey = pathKey;
            requiredCount = 1;

            Element element = mSchema.getElement(groupPathKey);
            if (element != null) {
                groupElement = element.clone();
                cleanupEmptyElements();
            }
        }
    }

    /**
     * Requires groupElement to be set and its parent path to exist in the schema.
     */
    public boolean canAddNewElement() {
        return mSchema.getElement(groupElement.getParentPathKey()).isArrayElement();
    }

    public boolean isAddress() {
        return mSchema.getElement(groupElement.getParentPathKey()).isAddress();
    }

    /**
     * Starts from the namespace element's display name and substitutes a translation only for
     * English locales, only for address groups, and only when a translation exists.
     */
    public String displayName() {
        Element nameSpaceElement = mSchema.getElement(dataObject.getNamespace());
        String name = nameSpaceElement.getDisplayName();
        // Tests the language code, so for example "en" from an en-GB locale matches.
        if (Locale.getDefault().getLanguage().contains("en")) {
            // If in English, then we can use translated text
            if (isAddress()) {
                String string = SchemaTranslation.translatedDisplayNameForSchemaNamespace(dataObject.getNamespace());
                if (string != null) {
                    name = string;
                }
            }
        }
        return name;
    }

    /**
     * Checks the originally edited element, not the entry currently selected in the list.
     */
    public boolean currentSelectionHasData() {
        return mProfileManager.hasData(mProfileStore, dataObject.getElement());
    }

    /**
     * The first entry of the last createFieldsList is treated as the default; before that call, or
     * for an empty list, the answer is false.
     */
    public boolean defaultElementHasData() {
        if (allDataObjects.size() > 0) {
            Element defaultElement = allDataObjects.get(0).getElement();
            return mProfileManager.hasData(mProfileStore, defaultElement);
        }
        return  false;
    }

    /**
     * Prunes entries without data before adding, so for a field-array group tapping add twice
     * leaves one blank entry rather than two. Returns false only when one of the required members
     * is missing.
     */
    public boolean processAddArrayClick() {
        if (groupElement != null && mProfileStore != null && mSchema != null) {
            cleanupEmptyElements();
            Element pathKeyElement = mSchema.getElement(groupElement.getParentPathKey());
            mProfileManager.addNamespaceToProfile(pathKeyElement, false);
            return true;
        }
        return false;
    }

    /**
     * Deletable only when its parent schema element exists and is an array and the entry itself is
     * a field array; a null object is never deletable.
     */
    public boolean canDataObjectBeDeleted(ExtensionDataObject dataObject) {
        if (dataObject == null) {
            return false;
        } else {
            Element parentElement = mSchema.getElement(dataObject.getElement().getParentPathKey());
            return parentElement != null &&
                    parentElement.isArrayElement() &&
                    dataObject.getElement().isFieldArray();
        }
    }

    public void processDeleteDataObject(ExtensionDataObject dataObject) {
        if (canDataObjectBeDeleted(dataObject)) {
            removeArray(dataObject.getElement()) ;
        }
    }

    /**
     * The map entry is written even for a null selection. With a namespace and an index of 0 or
     * more, a single-selection group first clears the stored index of each selectable element,
     * then stores the index under the formatted path of the element at its own selected index;
     * other groups store it under the namespace. For example, index 2 on a group whose selected
     * index is 0 stores 2 under selectable element 0's formatted path.
     */
    void setSelection(String domain, ExtensionDataObject selectedObject, int selectedIndex) {
        if (dataObject != null) {
            selectedEntries.put(dataObject.getNamespace(), selectedObject);
            if (dataObject.getNamespace() != null && selectedIndex >= 0) {
                String pathKey = dataObject.getNamespace();
                Element groupElement = dataObject.getElement();
                if (groupElement != null && groupElement.isSingleSelection()) {
                    List<Element> selectableElements = groupElement.getSelectableElements();
                    for (int i = 0 ; i < selectableElements.size() ; i++) {
                        Element element = selectableElements.get(i);
                        mPreferences.removeSelectedIndex(domain, element.getFormattedPathKey());
                    }

                    pathKey = groupElement.getSelectableElement(groupElement.getSelectedIndex()).getFormattedPathKey();
                }

                mPreferences.setSelectedArrayIndex(domain, pathKey, selectedIndex);
            }
        }
    }

    /**
     * Picks the source by the parent schema element: saved instances for an array parent, profile
     * address elements for an address parent, and plain child elements otherwise. Each entry gets
     * a null value and groupPathKey as its group key.
     */
    public ArrayList<ExtensionDataObject> createFieldsList() {
        // Creates the list of similar items and returns..
        Element pathKeyElement = mSchema.getElement(groupElement.getParentPathKey());
        List<Element> listOfNameSpaceElements;
        if (pathKeyElement.isArrayElement()) {
            // The saved instances are read using a clone of the array's first child schema element
            // as the template.
            String pathkeyOfFirstChild = pathKeyElement.getFirstChildElement().getPathKey();
            Element parentElement = mSchema.getElement(pathkeyOfFirstChild).clone();
            listOfNameSpaceElements = mProfileManager.readAllArrayElemetsForNameSpace(parentElement);
        } else {
            if (pathKeyElement.isAddress()) {
                // Address elements are read from the parent element
                listOfNameSpaceElements = mProfileManager.getAddressElements(pathKeyElement);
            } else {
                // Parent element for single selection...
                listOfNameSpaceElements = pathKeyElement.getChildElements();
            }
        }
        allDataObjects = new ArrayList<>();
        for (Element element : listOfNameSpaceElements) {
            ExtensionDataObject callbackItem = new ExtensionDataObject(element.getPathKey(), null, element);
            callbackItem.setGroupKey(groupPathKey);
            allDataObjects.add(callbackItem);
        }
        return allDataObjects;
    }

    /**
     * Tries in order the map entry for groupPathKey, then for a single-selection group the element
     * at its selected index (with an empty value), then the listed entry whose path equals
     * groupElement's; returns null when none match.
     */
    public ExtensionDataObject selectedDataObject() {
        ExtensionDataObject selectedDataObject = selectedEntries.get(groupPathKey);
        if (selectedDataObject == null && dataObject != null) {
            Element originalElement = dataObject.getElement();
            if (originalElement.isSingleSelection()) {
                Element dataElement = originalElement.getSelectableElement(originalElement.getSelectedIndex());
                selectedDataObject = (dataElement != null) ? new ExtensionDataObject(dataElement.getPathKey(), "", dataElement) : null;
            }
        }
        // Nothing selected yet, so fall back to the data object matching the group element
        if (selectedDataObject == null) {
            // Check for existing element to select
            for (ExtensionDataObject object : allDataObjects) {
                if (groupElement.getPathKey().equals(object.getElement().getPathKey())) {
                    selectedDataObject = object ;
                    break ;
                }
            }
        }
        return selectedDataObject ;
    }

    /**
     * Removes profile data only when the group's parent schema element exists.
     */
    private void removeArray(Element element) {
        if (element != null && groupElement != null && mSchema != null) {
            Element parentElement = mSchema.getElement(groupElement.getParentPathKey());
            if (parentElement != null) {
                minusArrayCount(element);
            }
        }
    }

    private void minusArrayCount(final Element element) {
        if (mProfileManager != null) {
            final Element pathKeyElement = mSchema.getElement(groupElement.getParentPathKey());
            mProfileManager.removeProfileData(pathKeyElement, element, true, mContext);
        }
    }

    /**
     * Only field-array groups are pruned; for any other group this does nothing.
     */
    public void cleanupEmptyElements() {
        if (groupElement != null && groupElement.isFieldArray()) {
            List<Element> listOfElements = mProfileManager.readAllArrayElemetsForNameSpace(groupElement);
            if (listOfElements != null && listOfElements.size() > 0) {
                checkIfAnyElementEmpty(listOfElements);
            }
        }
    }

    /**
     * Each element for which arrayHasData is false has its profile data removed under its own
     * parent schema element.
     */
    private void checkIfAnyElementEmpty(List<Element> listOfElements) {
        if (null != listOfElements && !listOfElements.isEmpty() && mProfileManager != null && mProfileStore != null) {
            for (int i = 0; i < listOfElements.size(); i++) {
                Element pathKeyElement = listOfElements.get(i);
                boolean dataAvailable = mProfileManager.arrayHasData(mProfileStore, pathKeyElement);
                if (!dataAvailable) {
                    if (pathKeyElement != null) {
                        mProfileManager.removeProfileData(mSchema.getElement(pathKeyElement.getParentPathKey()), pathKeyElement, true, mContext);
                    }
                }
            }
        }
    }

}
