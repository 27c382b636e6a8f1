package com.quatalor.browsersdk.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quatalor.browsersdk.FeatureToggleManagerImp;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.validator.CreditcardTypeValidator;
import com.quatalor.core.validator.ValidationRule;
import com.quatalor.profile.AddressUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.matching.POPMatchingManager;
import net.nordedex.helper.matching.POPMatchingProviderFields;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns values entered on a mapped web form into profile key/value pairs. Non-array fields are
 * only filled when empty. Array fields update a matching profile array or create a new one.
 */
public class FillrCaptureValuesProcessor {

    private static final String TAG = "CaptureValuesProcessor";

    private ProfileStore profileStore;
    private Schema schema;
    private FillrMappingProcessor mappingProcessor;
    private POPMatchingManager matchingManager;
    private ProfileManager arrayManager;
    private final AppPreferenceStore mPreferences;
    private AddressUtility.AddressMappingUtilityListener addressMappingListener;
    private static final int INDEX_USERNAME = 0;
    private static final int INDEX_EMAIL = 1;
    private Context context;

    public FillrCaptureValuesProcessor(Context context, FillrMappingProcessor mappingProcessor) {
        this.context = context;
        this.mappingProcessor = mappingProcessor;
        profileStore = ProfileStore_.getInstance_(context);
        matchingManager = new POPMatchingManager();
        matchingManager.setProvider(new POPMatchingProviderFields(context));
        schema = Schema_.getInstance_(context);
        arrayManager = new ProfileManager(profileStore);
        mPreferences = new AppPreferenceStore(context);
    }

    /**
     * Creates a map of all field to be updated in the profile.
     * @return
     */
    public Map<String, String> translateWebFormFieldsToSchemaMappings() {
        Map<String, String> fieldsToPersist = new HashMap<>();
        for (Map.Entry<String, Element> entry : mappingProcessor.groupFieldsIntoElements(true)
                .entrySet()) {
            String namespace = entry.getKey();
            Element element = entry.getValue();
            if (element.isSingleSelection()) {
                // Deal with email / username Inputs: a sign-in screen may contain both input
                // types, so we don't want to overwrite the other values of the non-selected
                // one
                Element topSelectable = element.getSelectableElement(0);
                if (topSelectable != null) {
                    for (Element subElement : topSelectable.getChildElements()) {
                        // there is an email/username select for this
                        String value = getValueForField(getFormFieldKey(namespace, element, subElement));
                        if (value != null && value.contains("@")) {
                            element = element.getSelectableElement(INDEX_EMAIL);
                            break;
                        }
                    }
                }
            }

            if (!(element.isArrayElement() || element.isFieldArray())) {
                fieldsToPersist.putAll(mapNonArrayField(namespace, element));
            } else if(namespace.contains("CreditCards.CreditCard") && !FeatureToggleManagerImp.getInstance().isCaptureCreditCardEnabled()){
                // Disable credit card capturing
                continue;
            } else if (containsValidArrayData(namespace, element)) {
                createOrUpdateProfileElements(fieldsToPersist, namespace, element);
            }
        }
        return fieldsToPersist;
    }

    /**
     * Loops through and tests that there is at least a single valid value within an array. If there is an email
     * field then it also checks to see if that value is valid. Addresses are checked for a street number and name.
     *
     * @param namespace
     * @param element
     * @return true if the fields that are contained for the provided namespace are valid
     */
    private boolean containsValidArrayData(String namespace, Element element) {
        if (element.isAddress()) {
            return containsValidAddressData(namespace, element);
        }
        boolean valid = false;
        for (Element subElement : element.getChildElements()) {
            String value = getValueForField(getFormFieldKey(namespace, element, subElement));
            if (value != null && value.trim().length() > 0) {
                // if this subElement is email check for valid email
                boolean emailInvalid = subElement.isEmail() && !ValidationRule.isEmailValid(value);
                // The first non-blank value that is not an invalid email makes the group valid. A
                // group holding only invalid emails or blanks is rejected.
                valid = !emailInvalid;
                if (valid) {
                    break;
                }
            }

        }
        return valid;
    }

    /**
     * Gets the key on the form for the string field path and element.child
     * @param namespace
     * @param element
     * @param subElement
     * @return
     */
    private String getFormFieldKey(String namespace, Element element, Element subElement) {
        String value;
        value = subElement.getPathKey();
        // For an indexed namespace, the element's path inside the child's path is replaced by the
        // namespace, so the key points at that indexed form group. Unindexed namespaces use the
        // child path as is.
        if (ProfileManager.extractIndex(namespace) != -1) {
            value = value.replace(element.getPathKey(), namespace);
        }
        return value;
    }

    /**
     * Gets the value from the form for the path provided that has already been mapped to the field tags
     * @param key the key of the value. eg. app.s.fi
     * @return
     */
    private String getValueForField(String key) {
        Map<String, Integer> mappings = mappingProcessor.getFieldNamespaces();

        Map<String, String> values = mappingProcessor.getFieldValues();
        // Returns "" when the key has no tag, and null when a tag exists but the form has no value
        // for it. Callers must handle both.
        String value = "";
        Integer tagId = mappings.get(key);
        if (tagId != null) {
            value = values.get(Integer.toString(tagId));
        }
        return value;
    }

    /**
     * Maps the values to profile or creates new ptofile fields if they do not already exist
     * @param namespace
     * @param element
     * @return
     */
    private Map<String, String> mapNonArrayField(String namespace, Element element) {
        Map<String, String> map = new HashMap<>();
        // Existing profile data always wins: a non-array field is only captured when the profile
        // has no value for it.
        String profileData = profileStore.getData(namespace);
        if (profileData == null || profileData.isEmpty()) {
            if (element.isNonRecursiveType()) {
                mapNonRecursiveFields(element, map);
            } else {
                String value = getValueForField(namespace);
                // check any 1/2 and 1-2 matches
                String matchedFormValue = matchingManager.getMatchedFormValue(namespace, value, element);
                if (matchedFormValue != null && !matchedFormValue.trim().isEmpty()) {
                    map.put(namespace, matchedFormValue);
                }
            }
        }
        return map;
    }

    /**
     * Some fields such as creditcard expiry date have a month, year and date. This method puts them into a proper date.
     * @param element
     * @param mappings
     */
    private void mapNonRecursiveFields(Element element, Map<String, String> mappings) {
        // Children come from the schema element, and their path keys are used directly as form
        // keys. Nothing is mapped unless every child is filled and the combined date parses.
        Element profileElement = schema.getElement(element.getPathKey());
        List<Element> children = profileElement.getChildElements();
        HashMap<String, String> elementsByPathKey = new HashMap<>();
        String day = null;
        String month = null;
        String year = null;
        if (children != null) {
            for (Element child : children) {
                String key = child.getPathKey();
                String childValue = getValueForField(key);
                if (childValue != null && childValue.trim().length() > 0) {
                    elementsByPathKey.put(key, childValue);
                    if (child.getPathKey().endsWith(".Day")) {
                        day = childValue;
                    }
                    if (child.getPathKey().endsWith(".Month")) {
                        month = childValue;
                    }
                    if (child.getPathKey().endsWith(".Year")) {
                        year = childValue;
                    }
                }

            }

            if (elementsByPathKey.size() == children.size()) {
                // there is a DOB, has month, year and date fields
                String dateValueStr = validMonthYearOrDateElementValue(element, day, month, year);

                if (dateValueStr != null && dateValueStr.trim().length() > 0) {
                    elementsByPathKey.put(element.getPathKey(), dateValueStr);
                    mappings.putAll(elementsByPathKey);
                }

            }
        }
    }

    /**
     * Checks to see if there is an array for the namespace. If there is then it adds to it. If there isn't one it
     * creates one,
     * @param mappings
     * @param namespace
     * @param element
     */
    private void createOrUpdateProfileElements(Map<String, String> mappings, String namespace, Element element) {
        Element element1 = element.clone();
        Element parentElement = schema.getElement(element1.getParentPathKey());
        boolean isAddress = element.isAddress();
        // Data-less arrays are removed before reading, so an empty array is not chosen as a match.
        // Addresses are excluded.
        if (!isAddress) {
            clearOutAnyEmptyArrays(element1, isAddress);
        }
        ArrayList<Element> arrays = arrayManager.readAllArrayElemetsForNameSpace(element1);
        if (arrays != null && !arrays.isEmpty()) {
            if (isAddress) {
                handleAddresses(mappings, namespace, element, arrays);
            } else {
                handleExistingArrayElement(mappings, namespace, element, arrays);
            }
        } else {
            createNewArrayForFieldMapping(mappings, namespace, element, element1, parentElement);
        }

    }

    private boolean containsValidAddressData(String namespace, Element element) {
        boolean hasStreetNumber = false;
        boolean hasStreetName = false;
        for (Element subElement : element.getChildElements()) {
            String value = getValueForField(getFormFieldKey(namespace, element, subElement));
            boolean stringHasValue = value != null && value.trim().length() > 0;
            if (stringHasValue) {
                if (subElement.isStreetNumber()) {
                    hasStreetNumber = true;
                } else if (subElement.isStreetName()) {
                    hasStreetName = true;
                }
            }

        }
        return hasStreetNumber && hasStreetName;
    }

    private boolean containsValidCreditCard(String namespace, Element element) {
        boolean hasCard = false;
        for (Element subElement : element.getChildElements()) {
            String value = getValueForField(getFormFieldKey(namespace, element, subElement));
            boolean stringHasValue = value != null && value.trim().length() > 0;
            // At least one child must hold more than 13 trimmed characters, i.e. 14 or more.
            if (stringHasValue && value.trim().length() > 13) {
                hasCard = true;
            }

        }
        return hasCard;
    }

    private void buildAddressQuery(String namespace, Element element, StringBuilder queryString) {

        ArrayList<String> elementsWeUsed = new ArrayList<>();

        for (Element subElement : element.getChildElements()) {
            String value = getValueForField(getFormFieldKey(namespace, element, subElement));
            // Distinct values are joined with single spaces in child order; a repeated value is
            // used once.
            if (subElement.isAddress() && value != null && !elementsWeUsed.contains(value)) {
                elementsWeUsed.add(value);
            }

        }

        String queryFinalString = TextUtils.join(" ", elementsWeUsed);
        queryString.append(queryFinalString);

    }

    private void handleAddresses(Map<String, String> mappings, String namespace, Element element, ArrayList<Element> arrays) {
        Element element1 = element.clone();
        Element parentElement = schema.getElement(element1.getParentPathKey());
        boolean hasValues = containsValidAddressData(namespace, element);
        if (hasValues) {
            String profilePath = getProfilePathIfExists(namespace);
            Log.d(TAG, "existing group path ->" + namespace + " | existing  profile path " + profilePath);
            // With no saved path, a new array is created. A saved path with no matching array is
            // dropped and replaced. An existing address only goes to the listener, so nothing is
            // added to mappings there.
            if (profilePath == null) {
                createNewArrayForFieldMapping(mappings, namespace, element, element1, parentElement);

            } else {
                Element selectedElement = findProfileElement(arrays, profilePath);
                if (selectedElement == null) {
                    deleteFormArrayReference(namespace, profilePath);
                    createNewArrayForFieldMapping(mappings, namespace, element, element1, parentElement);
                } else {
                    if (addressMappingListener != null) {
                        StringBuilder queryString = new StringBuilder();
                        buildAddressQuery(namespace, element, queryString);

                        addressMappingListener.convertQueryToAddress(namespace, selectedElement, queryString.toString(), mappingProcessor.getDomain());
                    }
                }
            }
        }
    }

    /**
     * Picks the profile array to update for one captured array group. A positive primary-key match
     * on an array's first child updates that whole array and stops the scan. A mismatch (-1) skips
     * the array. With no primary key (0), each child is sorted into primarySet when its profile
     * value equals the form value and into otherSet when it does not.
     */
    private void handleExistingArrayElement(Map<String, String> mappings, String namespace, Element element, ArrayList<Element> arrays) {
        if (arrays != null) {
            boolean hasMmatchingPrimaryField = false;
            HashMap<String, Set<Element>> primarySet = new HashMap<>();
            HashMap<String, Set<Element>> otherSet = new HashMap<>();
            // go through the list of arrays to see if we can update an existing element or for a primary key
            arrayLoop:
            for (Element arrayElement : arrays) {
                List<Element> children = arrayElement.getChildElements();
                int doesPrimaryMatch = 0;
                for (int i = 0; i < children.size(); i++) {
                    Element subElement = children.get(i);
                    // Only the first child is used to test the primary key. Because
                    // hasMmatchingPrimaryField is reset per array, it reflects the last array
                    // scanned.
                    if (i == 0) {
                        doesPrimaryMatch = doesPrimaryFieldMatch(namespace, element, arrayElement, subElement);
                        hasMmatchingPrimaryField = doesPrimaryMatch > 0;
                        if (doesPrimaryMatch < 0) {
                            continue arrayLoop;
                        }
                    }
                    if (hasMmatchingPrimaryField) {
                        updateProfileArrayElement(mappings, namespace, element, subElement);

                    } else if (doesPrimaryMatch == 0) {
                        matchExistingProfileArrayElements(namespace, element, primarySet, otherSet,
                                arrayElement, subElement);
                    }
                }
                // primary field matched, all the children elements have been checked
                if (hasMmatchingPrimaryField) {
                    primarySet.clear();
                    otherSet.clear();
                    break arrayLoop;
                }
            }

            String profilePath = getProfilePathIfExists(namespace);
            if (primarySet.size() > 0) {
                // there is a match of some fields which can be copied into the remaining fields
                String maxKey = largestMatchingSet(primarySet);

                if (otherSet.size() > 0) {
                    Set<Element> candidateSet = otherSet.get(maxKey);
                    if (candidateSet != null) {
                        for (Element aCandidate : candidateSet) {
                            String key = aCandidate.getPathKey();
                            String value = profileStore.getData(key);
                            if (value == null || value.trim().equals("")) {
                                updateProfileArrayElement(mappings, namespace, element, aCandidate);
                            }
                        }
                    }
                }

            } else if (!hasMmatchingPrimaryField && profilePath == null) {
                // no matching primary field and no selected profile path, so make a new one
                Element element1 = element.clone();
                Element parentElement = schema.getElement(element1.getParentPathKey());
                deleteFormArrayReference(namespace, profilePath);
                createNewArrayForFieldMapping(mappings, namespace, element, element1, parentElement);

            } else if (!hasMmatchingPrimaryField) {
                Element match = findProfileElement(arrays, profilePath);
                if (match == null) {
                    match = arrays.get(arrays.size() - 1);
                }
                List<Element> children = match.getChildElements();

                for (int i = 0; i < children.size(); i++) {
                    Element subElement = children.get(i);
                    updateProfileArrayElement(mappings, namespace, element, subElement);
                }

            }

        }

    }

    private String getProfilePathIfExists(String namespace) {
        String profilePath = null;
        try {
            // A malformed saved entry is reported and treated as no saved path.
            profilePath = arrayCreatedForNamespace(namespace);
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
        }
        return profilePath;
    }

    private void createNewArrayForFieldMapping(Map<String, String> mappings, String namespace, Element element, Element element1, Element parentElement) {
        mapNewArrayFields(mappings, namespace, element, element1, parentElement);
    }

    private void deleteFormArrayReference(String namespace, String profilePath) {
        if (profilePath != null) {
            try {
                Log.d(TAG, "deleteFormArrayReference: removing array reference" + namespace + " | " + profilePath);
                mPreferences.removeNamespaceForProfilePath(namespace, profilePath);
            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
            }
        }
    }

    /**
     * Finds the array element whose path key equals the profile path that was selected for the form.
     *
     * @param arrays      we use to match to
     * @param profilePath added when selecting the field that has the selected data
     * @return the found element or null
     */
    private Element findProfileElement(ArrayList<Element> arrays, String profilePath) {
        Element found = null;
        if (arrays != null) {
            for (int i = 0; i < arrays.size(); i++) {
                // profilePath must not be null when arrays is non-null, since equals is called on
                // it.
                if (profilePath.equals(arrays.get(i).getPathKey())) {
                    found = arrays.get(i);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Returns the profile path that was selected for the namespace
     * @param namespace
     * @return the relative profile path or null if one was not selected
     * @throws JSONException
     */
    private String arrayCreatedForNamespace(String namespace) throws JSONException {
        String profilePath = null;
        if (namespace != null) {
            Set<String> profiles = mPreferences.getListCreatedArrays();
            if (profiles != null) {
                for (String path : profiles) {
                    // The substring test is only a pre-filter: a longer namespace containing this
                    // one would also pass. So the parsed JSON must hold this exact key, and the
                    // first such entry wins.
                    if (path.contains(namespace)) {
                        JSONObject savedProfilePath = new JSONObject(path);
                        if (savedProfilePath.has(namespace)) {
                            profilePath = savedProfilePath.getString(namespace);
                            break;
                        }

                    }

                }
            }
        }
        return profilePath;
    }

    /**
     * Updates all profile array elements with the selected children
     */
    private void updateProfileArrayElement(Map<String, String> mappings, String namespace, Element element, final Element subElement) {

        String key1 = subElement.getPathKey();
        String otherKey = getFormFieldKeyForArray(namespace, element, subElement);
        String value1 = profileStore.getData(key1);
        Element editElement = schema.getElement(subElement.getFormattedPathKey());
        if ((editElement.hasChildElements())) {
            String elementTypeName = editElement.getElementTypeName();
            if (elementTypeName.equals("MonthYearType") || elementTypeName.equals("DateType")) {
                List<Element> children = editElement.getChildElements();
                HashMap<String, String> elementsByPathKey = new HashMap<>();
                String date = null, month = null, year = null;
                for (Element child : children) {
                    String childKey = key1 + "." + child.getElementName();
                    String childKeyOnForm = otherKey + "." + child.getElementName();
                    String childValueOnForm = getValueForField(childKeyOnForm);
                    String value2 = profileStore.getData(childKey);
                    if (childValueOnForm != null && childValueOnForm.length() > 0 && !childValueOnForm.equals
                            (value2)) {
                        elementsByPathKey.put(childKey, childValueOnForm);
                        // Parts are recognised by "contains" on the element name, while
                        // mapNonRecursiveFields uses "endsWith" on the path key.
                        if (child.getElementName().contains("Day")) {
                            date = childValueOnForm;
                        } else if (child.getElementName().contains("Month")) {
                            month = childValueOnForm;
                        } else if (child.getElementName().contains("Year")) {
                            year = childValueOnForm;
                        }
                    }

                }

                // The date is written only when every child was filled and differs from the stored
                // child value. If just the year changed, the size check fails and nothing is
                // written.
                if (children != null && elementsByPathKey.size() == children.size()) {
                    String dateStr = validMonthYearOrDateElementValue(editElement, date, month, year);
                    if (dateStr != null && !dateStr.equals(value1)) {
                        elementsByPathKey.put(key1, dateStr);
                        mappings.putAll(elementsByPathKey);
                    }

                }
            }
        } else {
            String value2 = getValueForField(otherKey);

            /**
             * If the card number is empty or has non-digit characters, don't save it
             */
            if (!removeInvalidCharacters(subElement, value2)) {
                return;
            }
            if (value2 != null && value2.length() > 0 && !value2.equals(value1)) {
                mappings.put(key1, value2);
            }
            if (subElement.isCreditcardNumber()) {
                String type = CreditcardTypeValidator.getCreditcardType(value2);
                if (type != null && subElement.getParentPathKey() != null) {
                    // The card type is stored on the sibling ".Type" key of the number's parent,
                    // and only when it differs from the stored type.
                    String typeKey = subElement.getParentPathKey() + ".Type";
                    String profileTypeValue = profileStore.getData(typeKey);
                    if (!type.equals(profileTypeValue)) {
                        mappings.put(typeKey, type);
                    }
                }
            }
        }
    }

    private boolean removeInvalidCharacters(final Element subElement, final String value2) {
        return !subElement.isCreditcardNumber() || (value2 != null && value2.matches("^[0-9]+$"));
    }

    /**
     * Determines which group in the provided matchMap is the largest. This is represented with the key which is a string of the groupIndex. If there is a group with 2
     * entries and another with 3 then the key with 3 is used.
     * @param matchMap key will be group number and value will contain the list of fields to copy within that group
     * @return the key of the map that is the largest; null if the map is empty
     */
    private String largestMatchingSet(HashMap<String, Set<Element>> matchMap) {

        int max = 0;

        String maxKey = null;

        for (Map.Entry<String, Set<Element>> entry : matchMap.entrySet()) {
            Set<Element> value = entry.getValue();
            // ">=" lets a later entry win a tie, and HashMap iteration order is unspecified, so
            // which tied array wins is not fixed. Sizes 2 and 3 give the key of the 3; an empty
            // map gives null.
            if (value.size() >= max) {
                max = value.size();
                maxKey = entry.getKey();
            }
        }

        return maxKey;

    }

    /**
     * Tests to see if the current subElement key field matches the primary key of the array.
     * @param namespace
     * @param element
     * @param configElement
     * @param subElement
     * @return 1 if they match; 0 if there aren't matching values; -1 if they aren't equals but don't met the criteria
     * to match
     */
    private int doesPrimaryFieldMatch(String namespace, Element element, Element configElement,
                                               Element subElement) {
        Element parentEditElement = schema.getElement(configElement.getFormattedParentPathKey());
        Element primaryElement = arrayManager.findPrimaryKeyNamespace(subElement, parentEditElement);
        if (primaryElement != null) {
            // there is a primary key which we don't want to map into copying any data but simply just a mapping
            // so it can update the correct field. If there is a primary key then we should only update the fields that are matching this key
            String otherKey = getFormFieldKeyForArray(namespace, element, primaryElement);
            String value2 = getValueForField(otherKey);
            String value1 = profileStore.getData(primaryElement.getPathKey());
            // Returns 0 when there is no primary key, no form key, or an empty form or profile
            // value. A match is only possible when both sides are filled.
            if (otherKey != null && value2 != null && value2.length() > 0) {
                if (value1 != null && value1.length() > 0) {
                    // Phone numbers compare digits only, so "+1 555-0100" and "15550100" match.
                    // The form key must equal one of these literal paths exactly. Every other
                    // primary key compares case-insensitively.
                    if (otherKey.equals("ContactDetails.CellPhones.CellPhone.Number") || otherKey.equals("ContactDetails.LandlinePhones.LandlinePhone.Number")) {
                        value1 = value1.replaceAll("[^\\d]", "");
                        value2 = value2.replaceAll("[^\\d]", "");
                        if (value1.equals(value2)) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else if (value1.equalsIgnoreCase(value2)) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }

        }
        return 0;
    }

    private void matchExistingProfileArrayElements(String namespace, Element element,
                                                HashMap<String, Set<Element>> primarySet,
                                                HashMap<String, Set<Element>> otherSet, Element configElement,
                                                Element subElement) {
        String key = subElement.getPathKey();
        String value1 = profileStore.getData(key);
        // get the corresponding key to see if it matches on the form

        String otherKey = getFormFieldKeyForArray(namespace, element, subElement);
        String value2 = getValueForField(otherKey);
        // Comparison here is case-sensitive, unlike the primary-key check. A blank profile value
        // always counts as a candidate to fill.
        if (value1 == null || value1.length() <= 0 || !value1.equals(value2)) {
            // the profile value doesn't match the form value, so keep it as a candidate to fill
            Set<Element> elements = otherSet.get(configElement.getPathKey());
            if (elements == null) {
                elements = new HashSet<>();
            }
            elements.add(subElement);
            otherSet.put(configElement.getPathKey(), elements);
        } else {
            Set<Element> primaryElements = primarySet.get(configElement.getPathKey());
            if (primaryElements == null) {
                primaryElements = new HashSet<>();
            }
            primaryElements.add(subElement);
            primarySet.put(configElement.getPathKey(), primaryElements);
        }
    }

    /**
     * Gets the key on the form for the profile field path and element.child
     * @param namespace
     * @param element
     * @param subElement
     * @return
     */
    private String getFormFieldKeyForArray(String namespace, Element element, Element subElement) {
        String otherKey = null;
        String subElemntKey = subElement.getFormattedPathKey();
        Element childElement = arrayManager.findChildElementRecursively(element, subElemntKey);
        if (childElement != null) {
            // ok so it is nested
            otherKey = getFormFieldKey(namespace, element, childElement);
        }
        return otherKey;
    }

    /**
     * Removes the arrays for the namespace that hold no data, unless it is an address
     * @param arrayElement1
     * @param isAddress
     */
    private void clearOutAnyEmptyArrays(Element arrayElement1, boolean isAddress) {
        if (!isAddress) {
            ArrayList<Element> arrays1 = arrayManager.readAllArrayElemetsForNameSpace(arrayElement1);
            if (arrays1 != null && !arrays1.isEmpty()) {
                // remove the arrays that hold no data
                for (Element array : arrays1) {
                    if (!arrayManager.arrayHasData(profileStore, array) && array != null) {
                        Element profileElement = schema.getElement(array.getParentPathKey());
                        arrayManager.removeProfileData(profileElement, array, true, context);
                    }
                }
            }
        }
    }

    private void mapNewArrayFields(Map<String, String> mappings, String namespace, Element element, Element arrayElement, Element parentElement) {
        String value1;
        if (element.isAddress()) {
            if (!containsValidAddressData(namespace, element)) {
                return;
            }
        } else if (element.isCreditcard()) {
            if (!containsValidCreditCard(namespace, element)) {
                return;
            }

        }
        // A new array entry is appended, and the last element read back is assumed to be it.
        arrayManager.addNamespaceToProfile(parentElement, true);
        ArrayList<Element> arrays1 = arrayManager.readAllArrayElemetsForNameSpace(arrayElement);
        Element newArray = arrays1.get(arrays1.size() - 1);
        String profilePath = newArray.getPathKey();
        if (element.isAddress()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Element addressField : element.getChildElements()) {
                value1 = getValueForField(getFormFieldKey(namespace, element, addressField));
                // The substring test also skips a value already inside the query: after "12 Main
                // St", "Main" is not added again.
                if (value1 != null && value1.trim().length() > 0 && !stringBuilder.toString().contains(value1)) {
                    if (stringBuilder.length() != 0) {
                        stringBuilder.append(" ");
                    }
                    stringBuilder.append(value1);
                }

            }
            if (newArray.isAddress()) {
                if (addressMappingListener != null) {
                    addressMappingListener.convertQueryToAddress(namespace, newArray, stringBuilder.toString(), mappingProcessor.getDomain());
                }
            }
        } else {
            for (Element subElement : newArray.getChildElements()) {
                updateProfileArrayElement(mappings, namespace, element, subElement);
            }
            // The selected index and profile path are recorded so a later capture finds and
            // updates this array. Addresses do not record them here.
            try {
                mPreferences.setSelectedArrayIndex(mappingProcessor.getDomain(), namespace, arrays1.size() - 1, true);
                mPreferences.addProfilePathPreferenceForNamespace(namespace, profilePath);
            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }
        }
    }


    private String validMonthYearOrDateElementValue(Element element, String date, String month, String year) {
        String dateValueStr = null;
        ElementType elementType = schema.getElementType(element);
        if (elementType.type == ElementType.Type.DATE) {
            // DATE input is joined as day-month-year and MONTHYEAR as month-year. An unparseable
            // value gives null, and other element types always give null.
            Calendar dateValue = CalendarConverter.fromString(date + "-" + month + "-" + year);
            if (dateValue == null) {
                return null;
            }
            dateValueStr = CalendarConverter.from(dateValue);
        } else if (elementType.type == ElementType.Type.MONTHYEAR) {
            Calendar dateValue = CalendarConverter.fromMonthYearString(month + "-" + year);
            if (dateValue == null) {
                return null;
            }
            dateValueStr = CalendarConverter.fromMonthYear(dateValue);
        }
        return dateValueStr;
    }

    /**
     * Without a listener, captured addresses never reach the profile through this class.
     */
    public void setAddressMappingListener(AddressUtility.AddressMappingUtilityListener listener) {
        addressMappingListener = listener;
    }

}
