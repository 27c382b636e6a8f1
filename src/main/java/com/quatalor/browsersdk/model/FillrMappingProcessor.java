package com.quatalor.browsersdk.model;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a mapping answer against the profile: the schema namespace of each form field, the values
 * the form holds (capture requests send them), and the profile's values for the mapped fields.
 */
public class FillrMappingProcessor {

    private final FillrMappedFields mappedFields;
    private Map<String, Integer> fieldNamespaces = new HashMap<String, Integer>();
    private final Map<String, String> fieldValues = new HashMap<String, String>();
    private HashMap<String, String> fieldsWithData;
    private ArrayList<String> mappingErrors = new ArrayList<String>();

    public FillrMappingProcessor(Context context, FillrMappedFields mappedFields) {
        this.mappedFields = mappedFields;
        JSONObject response = mappedFields.getResponse();
        try {
            fieldNamespaces = FillrMappingsHelper.getMappings(context, response, true, mappedFields.getFlow());
            mappingErrors = FillrMappingsHelper.getErrors(response);
            JSONObject values = mappedFields.getRequest().optJSONObject("values");
            if (values != null) {
                for (Iterator<String> ids = values.keys(); ids.hasNext(); ) {
                    String id = ids.next();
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
            String value = array != null && array.isArrayElement()
                    ? profileManager.mapElementsFromExtentionToProfile(profileStore, namespace, array)
                    : profileStore.getData(namespace);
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
        return response.has("domain") ? response.optString("domain") : mappedFields.getRequest().optString("domain", null);
    }

    public JSONObject getMappingInfo() {
        return mappedFields.getResponse();
    }

    public ArrayList<String> getMappingErrors() {
        return mappingErrors;
    }
}
