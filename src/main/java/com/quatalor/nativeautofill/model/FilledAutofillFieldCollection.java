/*
 * Holds the values of another app's form fields, reachable both by autofill id and by hint. Fields
 * are registered with add, then given values by hint or by their metadata through populateValues.
 * For list fields, the metadata form of populateValues also records the chosen option index.
 * applyToFields then reads those values and indexes back, keyed by id, to build a Dataset.
 * getValuesWithIds serialises the typed text by pop id.
 */
package com.quatalor.nativeautofill.model;

import android.content.Context;
import android.os.Build;
import android.service.autofill.Dataset;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;

import com.quatalor.nativeautofill.AutofillFieldMetadata;
import com.quatalor.nativeautofill.AutofillFieldMetadataCollection;

import net.nordedex.schema.Schema_;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of another app's form fields, by field and by hint: what the user typed (for a save)
 * or what the profile gives (for a fill).
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class FilledAutofillFieldCollection {

    /**
     * Keeps insertion order, so getValuesWithIds emits fields in the order add was called.
     */
    private final Map<AutofillId, FilledAutofillField> mFieldsById = new LinkedHashMap<>();
    /**
     * A field with several hints sits in several lists, so setting one hint's value changes what
     * the other hints see too.
     */
    private final Map<String, List<FilledAutofillField>> mFieldsByHint = new HashMap<>();
    /**
     * Filled only by the metadata form of populateValues; ids missing here make applyToFields
     * match the option from the field's text instead.
     */
    private final Map<AutofillId, Integer> mListIndexes = new HashMap<>();
    private String mDatasetName;

    public void add(FilledAutofillField field) {
        // A second field with the same id replaces the first in this map, while the first stays in
        // its hint lists.
        mFieldsById.put(field.getId(), field);
        for (String hint : field.getHints()) {
            List<FilledAutofillField> fields = mFieldsByHint.get(hint);
            if (fields == null) {
                fields = new ArrayList<>();
                mFieldsByHint.put(hint, fields);
            }
            fields.add(field);
        }
    }

    public String getDatasetName() {
        return mDatasetName;
    }

    public void setDatasetName(String datasetName) {
        mDatasetName = datasetName;
    }

    /** Sets the value of every field with this hint. */
    public void populateValues(String hint, String value) {
        List<FilledAutofillField> fields = mFieldsByHint.get(hint);
        if (fields != null) {
            for (FilledAutofillField field : fields) {
                field.setTextValue(value);
            }
        }
    }

    /**
     * Sets the value of the field described by the metadata. A list field gets the index of the
     * option closest to the value for the schema element at namespace.
     */
    public void populateValues(String hint, String value, AutofillFieldMetadata metadata, boolean toggle,
                               String namespace, Context context) {
        FilledAutofillField field = mFieldsById.get(metadata.getId());
        // Unknown ids and null values leave everything unchanged, including any list index
        // recorded earlier.
        if (field == null || value == null) {
            return;
        }
        field.setTextValue(value);
        if (metadata.getAutofillType() == View.AUTOFILL_TYPE_TOGGLE) {
            // On when the caller's flag is set or the text parses as true, ignoring case: "TRUE"
            // gives true, "yes" or "1" gives false.
            field.setToggleValue(toggle || Boolean.parseBoolean(value));
        } else if (metadata.getAutofillType() == View.AUTOFILL_TYPE_LIST) {
            mListIndexes.put(metadata.getId(), metadata.getAutofillOptionIndex(value,
                    namespace == null ? null : Schema_.getInstance_(context).getElement(namespace)));
        }
    }

    /** Puts the values into the dataset; false when no field got one. */
    public boolean applyToFields(AutofillFieldMetadataCollection fields, Dataset.Builder builder) {
        boolean setValueAtLeastOnce = false;
        // A field listed under two hints is visited twice and set twice with the same value, which
        // still counts once toward the result.
        for (String hint : fields.getAllHints()) {
            for (AutofillFieldMetadata metadata : fields.getFieldsForHint(hint)) {
                FilledAutofillField field = mFieldsById.get(metadata.getId());
                if (field == null) {
                    continue;
                }
                Integer listIndex = mListIndexes.get(metadata.getId());
                AutofillValue value = field.toAutofillValue(metadata.getAutofillType(),
                        listIndex == null ? metadata.getAutofillOptionIndex(field.getTextValue()) : listIndex);
                // A null value is skipped and does not count as set.
                if (value != null) {
                    builder.setValue(metadata.getId(), value);
                    setValueAtLeastOnce = true;
                }
            }
        }
        return setValueAtLeastOnce;
    }

    /** The typed text values by pop id: {"<popId>": "<value>"}. */
    public JSONObject getValuesWithIds() throws JSONException {
        JSONObject values = new JSONObject();
        for (FilledAutofillField field : mFieldsById.values()) {
            if (field.getTextValue() != null) {
                // The pop id becomes the string key, so two fields with the same pop id keep only
                // the later text.
                values.put(Integer.toString(field.getPopId()), field.getTextValue());
            }
        }
        return values;
    }
}
