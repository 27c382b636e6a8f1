/*
 * Turns one mapping reply into what the fill and capture screens use. The constructor builds the
 * namespace-to-pop_id map and the error list through FillrMappingsHelper. It also copies the form
 * values from the request and reads the profile's values for the mapped namespaces.
 * groupFieldsIntoElements then builds the ordered element tree and records how many entries each
 * multi-entry section needs. loadPreviousSelections reads that record, so it must run after
 * grouping; the other methods look values up in the reply or the maps.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.nativeautofill.AutofillFieldMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a mapping answer against the profile: the schema namespace of each form field, the values
 * the form holds (capture requests send them), and the profile's values for the mapped fields.
 */
public class FillrMappingProcessor {

    private final Context context;
    private final FillrMappedFields mappedFields;
    /**
     * Filled only by groupFieldsIntoElements and cleared at its start, so it is empty before the
     * first call.
     */
    private final HashMap<String, Integer> arrayGroupRequired = new HashMap<String, Integer>();
    /**
     * Keeps the empty map when the mapping call throws, and the profile read below is then
     * skipped.
     */
    private Map<String, Integer> fieldNamespaces = new HashMap<String, Integer>();
    private final Map<String, String> fieldValues = new HashMap<String, String>();
    private HashMap<String, String> fieldsWithData;
    private ArrayList<String> mappingErrors = new ArrayList<String>();

    public FillrMappingProcessor(Context context, FillrMappedFields mappedFields) {
        this.context = context;
        this.mappedFields = mappedFields;
        JSONObject response = mappedFields.getResponse();
        try {
            // Any JSONException here is reported, and whatever was assigned or copied before it
            // stays in place.
            fieldNamespaces = FillrMappingsHelper.getMappings(context, response, true, mappedFields.getFlow());
            mappingErrors = FillrMappingsHelper.getErrors(response);
            JSONObject values = mappedFields.getRequest().optJSONObject("values");
            if (values != null) {
                for (Iterator<String> ids = values.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    // Keys are pop_ids as text, just as the request's values object holds them.
                    fieldValues.put(id, values.getString(id));
                }
            }
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
        }
        if (!fieldNamespaces.isEmpty()) {
            fieldsWithData = readProfileValues(context);
        }
    }

    /**
     * namespace -> the profile's value; an unindexed field of a multi-entry section reads entry 0.
     */
    private HashMap<String, String> readProfileValues(Context context) {
        ProfileStore profileStore = ProfileStore_.getInstance_(context);
        Schema schema = Schema_.getInstance_(context);
        ProfileManager profileManager = new ProfileManager(profileStore);
        HashMap<String, String> values = new HashMap<String, String>();
        for (String namespace : fieldNamespaces.keySet()) {
            Element array = profileManager.isFieldArrayElement(schema, namespace);
            // Fields of a multi-entry section go through the profile manager's array mapping;
            // other namespaces read the store directly.
            String value = array != null && array.isArrayElement()
                    ? profileManager.mapElementsFromExtentionToProfile(profileStore, namespace, array)
                    : profileStore.getData(namespace);
            // Namespaces without a stored value are left out, so the result can be smaller than
            // fieldNamespaces.
            if (value != null) {
                values.put(namespace, value);
            }
        }
        return values;
    }

    /**
     * The server's id for this fill, or null.
     */
    public String getFillId() {
        return mappedFields.getResponse().optString("fill_id", null);
    }

    /**
     * The mapped fields that hold profile data, by namespace; null when no field was mapped.
     */
    public HashMap<String, String> getFieldsWithData() {
        return fieldsWithData;
    }

    /** Schema namespace -> pop_id of the form field. */
    public Map<String, Integer> getFieldNamespaces() {
        return fieldNamespaces;
    }

    /** pop_id (as a string) -> the value the form holds. */
    public Map<String, String> getFieldValues() {
        return fieldValues;
    }

    public String getDomain() {
        JSONObject response = mappedFields.getResponse();
        // The reply's domain wins even when it is empty. The request's domain is used only when
        // the reply has no domain key, and the result is null when neither has one.
        return response.has("domain") ? response.optString("domain") : mappedFields.getRequest().optString("domain", null);
    }

    public JSONObject getMappingInfo() {
        return mappedFields.getResponse();
    }

    public ArrayList<String> getMappingErrors() {
        return mappingErrors;
    }

    /**
     * The mapped fields for the approve screen, in form order. The fields of a multi-entry section
     * (e-mails, phones, addresses, cards) are grouped into their entry: the key is the entry's path
     * (with the form's index from the second entry on) and the value the stored entry at that
     * position, or a new one, holding just the mapped fields. Other fields stand alone under their
     * namespace. Dates and month-years
     * are single fields holding the stored value. For a capture the entries are not read from the
     * profile: each group is the schema's entry, whose paths are the form's.
     */
    public LinkedHashMap<String, Element> groupFieldsIntoElements(boolean forCapture) {
        Schema schema = Schema_.getInstance_(context);
        ProfileStore profileStore = ProfileStore_.getInstance_(context);
        ProfileManager profileManager = new ProfileManager(profileStore);
        LinkedHashMap<String, Element> grouped = new LinkedHashMap<String, Element>();
        // Cleared so the counts describe only this call.
        arrayGroupRequired.clear();
        // The formatted path keys of every mapped namespace; keepMapped prunes entries against
        // this list.
        List<String> mapped = new ArrayList<String>();
        for (String namespace : fieldNamespaces.keySet()) {
            mapped.add(ProfileManager.getFormattedPathKey(namespace));
        }

        List<String> namespaces = new ArrayList<String>(fieldNamespaces.keySet());
        // Sorted by pop_id so fields follow form order, with name order breaking ties; for example
        // {b:1, a:3} gives b then a.
        Collections.sort(namespaces, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int byPopId = fieldNamespaces.get(a).compareTo(fieldNamespaces.get(b));
                return byPopId != 0 ? byPopId : a.compareTo(b);
            }
        });
        for (String namespace : namespaces) {
            Element element = schema.getElement(namespace);
            // Namespaces the schema does not know are skipped.
            if (element == null) {
                continue;
            }
            Element array = profileManager.isFieldArrayElement(schema, namespace);
            if (array != null && array.isArrayElement()) {
                Element entry = array.getFirstChildElement();
                String group = entry.getPathKey();
                // A negative index from extractIndex counts as entry 0. Index 0 keeps the plain
                // entry path as the key; for example, index 2 gets the index appended.
                int index = Math.max(ProfileManager.extractIndex(namespace), 0);
                String key = index == 0 ? group : Element.appendIndex(group, index, true);
                // All fields of one entry map to the same key, so the first of them builds the
                // whole entry and the rest are skipped.
                if (grouped.containsKey(key)) {
                    continue;
                }
                // For a capture nothing is read, so every index falls through to the schema's
                // entry.
                List<Element> stored = forCapture ? new ArrayList<Element>()
                        : profileManager.readAllArrayElemetsForNameSpace(entry);
                if (index < stored.size()) {
                    element = stored.get(index);
                } else {
                    // Uses the schema's own entry object; for a fill, its path and position are
                    // moved to the form's index.
                    element = entry;
                    if (!forCapture) {
                        element.alterPathForArrays(index);
                        element.setPosition(index);
                    }
                }
                Integer required = arrayGroupRequired.get(group);
                // Keeps the highest index plus one per section, keyed by the plain entry path;
                // fields at indexes 0 and 2 give 3.
                arrayGroupRequired.put(group, Math.max(required == null ? 0 : required, index + 1));
                namespace = key;
                // Prunes the entry in place to the mapped fields before its values are loaded.
                keepMapped(element, mapped);
            }
            loadValues(element, profileStore);
            // For a multi-entry field the key is now the entry key, not the field's own namespace.
            grouped.put(namespace, element);
        }
        return grouped;
    }

    /** Drops the entry's fields that the form does not ask for; false when none is left. */
    private static boolean keepMapped(Element element, List<String> mapped) {
        // A leaf, or a date or month-year taken as one value, survives only if its formatted path
        // is mapped; a parent survives when any child does.
        if (!element.hasChildElements() || element.isNonRecursiveType()) {
            return mapped.contains(element.getFormattedPathKey());
        }
        List<Element> kept = new ArrayList<Element>();
        for (Element child : element.getChildElements()) {
            if (keepMapped(child, mapped)) {
                kept.add(child);
            }
        }
        element.setChildElements(kept);
        return !kept.isEmpty();
    }

    /** Fills the leaves with their stored values; a date or month-year is one leaf. */
    private static void loadValues(Element element, ProfileStore profileStore) {
        // A date or month-year loses its children, so its whole value is loaded under its own
        // path.
        if (element.isNonRecursiveType()) {
            element.setChildElements(new ArrayList<Element>());
        }
        if (element.hasChildElements()) {
            for (Element child : element.getChildElements()) {
                loadValues(child, profileStore);
            }
        } else {
            // The stored value may be null when the profile has none.
            element.setElementValue(profileStore.getData(element.getPathKey()));
        }
    }

    /** Entry path of each multi-entry section on the form -> how many entries the form takes. */
    public HashMap<String, Integer> getArrayGroupRequired() {
        return arrayGroupRequired;
    }

    /**
     * The entries chosen on the last fill of this domain, per multi-entry section, added to
     * preSelected and returned.
     */
    public HashMap<String, ExtensionDataObject> loadPreviousSelections(HashMap<String, ExtensionDataObject> preSelected,
                                                                    LinkedHashMap<String, Element> processed, String domain) {
        ProfileManager profileManager = new ProfileManager(ProfileStore_.getInstance_(context));
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        Schema schema = Schema_.getInstance_(context);
        for (String group : arrayGroupRequired.keySet()) {
            // A negative position, one past the stored entries, or a section missing from
            // processed under its plain path adds nothing. For example, position 1 with two stored
            // entries adds stored entry 1.
            int position = preferences.getArrayIndex(domain, group);
            List<Element> stored = profileManager.readAllArrayElemetsForNameSpace(schema.getElement(group));
            if (position >= 0 && position < stored.size() && processed.containsKey(group)) {
                // Replaces any entry already present for the section; preSelected is changed in
                // place and also returned.
                preSelected.put(group, new ExtensionDataObject(group, null, stored.get(position)));
            }
        }
        return preSelected;
    }

    /** Whether the element holds profile data. */
    public boolean isNotEmptyTempProfile(Element element) {
        ProfileStore profileStore = ProfileStore_.getInstance_(context);
        return new ProfileManager(profileStore).hasData(profileStore, element);
    }

    /** The middleware namespace the server mapped this form field to, or null. */
    public String getMiddlewareNamespaceForPopId(int popId) {
        JSONArray fields = mappedFields.getResponse().optJSONArray("fields");
        // Scans linearly and the first match wins; a field with no pop_id reads -1.
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field != null && field.optInt("pop_id", -1) == popId) {
                // Null when the matched field has no param key.
                return field.optString("param", null);
            }
        }
        return null;
    }

    /** The value to fill into a native field, from the filled values under the field's own namespace. */
    public String getValueForId(AutofillFieldMetadata metadata, Map<String, String> values) {
        for (Map.Entry<String, Integer> field : fieldNamespaces.entrySet()) {
            // Finds the namespace mapped to this field's pop_id and passes that namespace's filled
            // value to extractFieldValue. When several namespaces share a pop_id, the first one in
            // the HashMap's order wins.
            if (field.getValue() == metadata.getPopId()) {
                return Element.extractFieldValue(values.get(field.getKey()));
            }
        }
        // Null when no mapped namespace carries the field's pop_id.
        return null;
    }
}
