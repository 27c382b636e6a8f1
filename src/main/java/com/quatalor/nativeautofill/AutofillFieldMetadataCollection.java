/*
 * Collects the fillable fields of another app's form, passed in one at a time through add. It
 * keeps all fields in order, indexes them by hint, and combines their save types. From these it
 * gives the autofill ids and save type for the platform and builds the mapping request JSON sent
 * to the server.
 */
package com.quatalor.nativeautofill;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.autofill.AutofillId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of another app's form that can be filled, by hint.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public final class AutofillFieldMetadataCollection {

    private final List<AutofillId> mAutofillIds = new ArrayList<>();
    private final List<AutofillFieldMetadata> mFields = new ArrayList<>();
    private final Map<String, List<AutofillFieldMetadata>> mFieldsByHint = new HashMap<>();
    private final List<String> mAllHints = new ArrayList<>();
    /**
     * A bitwise OR of the fields' save types, so it covers every kind of data any field can save.
     */
    private int mSaveType = 0;

    public void add(AutofillFieldMetadata field) {
        mSaveType |= field.getSaveType();
        mAutofillIds.add(field.getId());
        mFields.add(field);
        for (String hint : field.getHints()) {
            // A field with several hints is listed under each of them.
            List<AutofillFieldMetadata> fields = mFieldsByHint.get(hint);
            if (fields == null) {
                fields = new ArrayList<>();
                mFieldsByHint.put(hint, fields);
                // A hint is added to mAllHints only when it is first seen, so the list holds no
                // duplicates and keeps first-seen order.
                mAllHints.add(hint);
            }
            fields.add(field);
        }
    }

    public AutofillId[] getAutofillIds() {
        return mAutofillIds.toArray(new AutofillId[mAutofillIds.size()]);
    }

    public int getSaveType() {
        return mSaveType;
    }

    public List<String> getAllHints() {
        // Gives back the internal list itself, so changes by the caller change this collection.
        return mAllHints;
    }

    public List<AutofillFieldMetadata> getFieldsForHint(String hint) {
        List<AutofillFieldMetadata> fields = mFieldsByHint.get(hint);
        // An unknown hint gives a new empty list that is not stored, so adding to it does not
        // change the collection.
        return fields == null ? new ArrayList<AutofillFieldMetadata>() : fields;
    }

    /**
     * The mapping request for these fields: the page's domain (the web domain, else the app's
     * package) and, per field, its pop id, name (first hint), label (text hint), HTML type and
     * autocomplete hint.
     */
    public String constructFillrMappingRequestData(StructureParser parser) throws JSONException {
        // The package is the fallback domain; any field's non-empty web domain replaces it.
        String domain = parser.getPackage();
        JSONArray fields = new JSONArray();
        for (AutofillFieldMetadata field : mFields) {
            if (!TextUtils.isEmpty(field.getWebDomain())) {
                // When fields have different web domains, the last one in add order is used.
                domain = field.getWebDomain();
            }
            String[] hints = field.getHints();
            // A field with no supported hints sends an empty name and an empty autocomplete value.
            String name = hints.length > 0 ? hints[0] : "";
            // The pop id is what the server's answer refers to when it names a field; options is
            // always an empty array.
            fields.put(new JSONObject()
                    .put("pop_id", field.getPopId())
                    .put("name", name)
                    .put("label", field.getTextHint() == null ? "" : field.getTextHint())
                    .put("type", field.getType() == null ? "" : field.getType())
                    .put("autocomplete", name)
                    .put("options", new JSONArray()));
        }
        return new JSONObject().put("domain", domain).put("fields", fields).toString();
    }
}
