/*
 * Connects form-field mappings with the stored profile. getMappings turns a response's "fields"
 * array into a map from schema key to pop id, buildRequest wraps a raw payload string with device,
 * SDK, user, signature and demographic data, and createPayLoad turns chosen profile elements into
 * a request of field values. Instances take a schema and profile store from the context and hold
 * the mappings map, which setValueForElement reads for every leaf it handles. createPayLoad walks
 * each element tree down to its leaves. While it does so it collects empty fields and history
 * records in maps supplied by the caller. Only the mappings map travels through a Parcel.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.quatalor.browsersdk.FeatureToggleManagerImp;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrEnv;
import com.quatalor.core.R;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.ConnectionUtil;
import com.quatalor.core.utilities.PayloadSigningUtil;
import com.quatalor.core.utilities.SchemaTranslation;
import com.quatalor.browsersdk.utilities.FillrUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.schema.Element;
import net.nordedex.schema.FillrSchemaConst;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ModelBase whose validation always passes. Its instance state is the schema, the profile store
 * and the mappings map.
 */
public class FillrMappingsHelper extends ModelBase {

    private static final String TAG = FillrMappingsHelper.class.getSimpleName();
    // Intent extra key of the performance stats payload
    public static final String PAY_LOAD = "PerformanceStatsServicePayload";

    private Schema schema = null;
    /**
     * Maps a schema key to the pop id of the field it fills, in the shape getMappings returns. It
     * stays null unless the two-argument constructor or the Parcel constructor sets it.
     */
    private Map<String, Integer> mappings = null;

    /**
     * Both collaborators are singletons obtained from the context, and mappings is left null. A
     * caller that goes on to createPayLoad needs the two-argument constructor instead.
     */
    public FillrMappingsHelper(Context context) {
        this.schema = Schema_.getInstance_(context);
        this.profileStore = ProfileStore_.getInstance_(context);
}

    /**
     * Backs getData, the value lookups in setValueForElement and the array-has-data checks. Only
     * the context constructors assign it.
     */
    private ProfileStore profileStore = null;

    /**
     * Restores nothing but the mappings map, so schema and profileStore remain null on an instance
     * built here.
     */
    protected FillrMappingsHelper(Parcel in) {
        // read back the map written by writeToParcel
        this.mappings = (Map<String, Integer>) in.readSerializable();
    }

    public FillrMappingsHelper(Context context, Map<String, Integer> mappings) {
        this(context);
        this.mappings = mappings;
    }

    /**
     * Each entry of "fields" supplies a "params" list of keys and one "pop_id". Null keys and
     * "ignore" (any case) are skipped. For a repeated key the first occurrence wins, and later
     * ones are dropped unless addIndexToKey is set, in which case they get an indexed key.
     * Example: two fields both listing the same key with pop ids 3 and 7 store the plain key as 3,
     * then a rewritten key as 7. addressIndexMap lives across the whole loop, so the count runs
     * per key over all fields.
     */
    public static Map<String, Integer> getMappings(Context context, JSONObject payload, boolean addIndexToKey, FillrMappedFields.MappingsFlow mappingsFlow) throws JSONException {
        Map<String, Integer> retVal = new HashMap<String, Integer>();
        Map<String, Integer> addressIndexMap = new HashMap<String, Integer>();
        JSONArray mappingsArray = payload.getJSONArray("fields");
        for (int i = 0; i < mappingsArray.length(); i++) {
            JSONObject mappingObj = mappingsArray.getJSONObject(i);
            List<String> paramsArray = FillrUtils.jsonToList(mappingObj.getJSONArray("params"));
            int popId = mappingObj.getInt("pop_id");
            for (String key : paramsArray) {
                if (key != null && !key.equalsIgnoreCase("ignore")) {
                    // Namespace translation runs for every flow except HEADLESS, and a null flow
                    // also translates.
                    if(mappingsFlow == null || mappingsFlow != FillrMappedFields.MappingsFlow.HEADLESS) {
                        key = SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(key);
                    }

                    if (!retVal.containsKey(key)) {
                        retVal.put(key, popId);
                    } else if (addIndexToKey) {
                        String newKey = addIndexToNamespace(key, addressIndexMap, context);
                        retVal.put(newKey, popId);
                    }
                }
            }
        }
        return retVal;
    }


    /**
     * Leaves the key unchanged when the context is null, or when the element is not a field array
     * whose container has a first child. Otherwise the first child's path key gets "[n]" and the
     * rest of the element's path key follows it. Example: first child "P", element "P.Q", no prior
     * count gives "P[1].Q". This assumes the element's path key is at least as long as the first
     * child's.
     */
    public static String addIndexToNamespace(String key, Map<String, Integer> currentIndex, Context context) {
        String retVal = key;
        if (context != null) {
            Schema schema = Schema_.getInstance_(context);
            ProfileStore store = ProfileStore_.getInstance_(context);
            ProfileManager profileManager = new ProfileManager(store);
            Element element = schema.getElement(key);
            if (element != null && element.isFieldArray()) {
                Element addressElement = profileManager.isFieldArrayElement(schema, key);
                if (addressElement != null) {
                    Element firstChildElement = addressElement.getFirstChildElement();
                    if (firstChildElement != null) {
                        //Get the current index
                        Integer index = currentIndex.get(key);
                        if (index == null) {
                            index = 0;
                        }
                        //increment it by one
                        currentIndex.put(key, ++index);

                        retVal = firstChildElement.getPathKey() + "[" + index + "]" +
                                element.getPathKey().substring(firstChildElement.getPathKey().length(), element.getPathKey().length());
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * A payload with no "errors" entry yields an empty list rather than an exception. Every
     * element is read as a string.
     */
    public static ArrayList<String> getErrors(JSONObject payload) throws JSONException {
        if (!payload.has("errors")) {
            return new ArrayList<String>();
        }

        ArrayList<String> errorList = new ArrayList<String>();
        JSONArray errors = payload.getJSONArray("errors");
        for (int i = 0; i < errors.length(); i++) {
            errorList.add(errors.getString(i));
        }
        return errorList;
    }


    /**
     * The first argument becomes pathNameSpace and the raw key becomes profileNameSpace.
     * fieldNameSpace holds the key formatted by ProfileManager. Both flags always start false.
     */
    public static JSONObject createHistoryRecord(String pathKeyNamespace, String key, String val) throws JSONException {

        JSONObject historyRecordJson = new JSONObject();
        historyRecordJson.put("fieldNameSpace", ProfileManager.getFormattedPathKey(key));
        historyRecordJson.put("pathNameSpace", pathKeyNamespace);
        historyRecordJson.put("profileNameSpace", key);
        historyRecordJson.put("fieldValue", val);
        historyRecordJson.put("outOfDate", false);
        historyRecordJson.put("trackNew", false);
        return historyRecordJson;
    }


    /**
     * Returns null for a null payload. Otherwise the payload string must parse as a JSON object,
     * or JSONException propagates.
     */
    public JSONObject buildRequest(Context context, String payload, String schemaName, String sdkVersion, String sdkDevKey, String sdkSigningKey) throws JSONException {

        if (payload == null) {
            return null;
        }

        JSONObject requestObj = new JSONObject(payload);
        JSONObject userObj = new JSONObject();
        userObj.put("internal", FillrEnv.env.isInternalRequest());

        final JSONObject jsonVersion = new JSONObject();
        jsonVersion.put("app", HelperFunctions.getFillrVersionNumber(context));
        //if we have a schema name set it.
        if (schemaName != null) {
            jsonVersion.put("schema", schemaName);
        }
        final JSONObject device = new JSONObject();
        device.put("platform", "android");
        device.put("connection", ConnectionUtil.getNetworkInfo(context));

        final JSONObject sdkObj = new JSONObject();
        sdkObj.put("version", sdkVersion);
        sdkObj.put("dev_key", sdkDevKey);
        sdkObj.put("extension", false);

        final JSONObject sigActionObj = new JSONObject();
        sigActionObj.put("version", 1);
        // The signature is computed before device, sdk, user, version, user_id and profile_data
        // are added. The hmac therefore covers only the fields of the parsed payload.
        sigActionObj.put("hmac", PayloadSigningUtil.calculateMappingRequestSignature(requestObj, sdkSigningKey));

        requestObj.put("device", device);
        requestObj.put("sdk",sdkObj);
        requestObj.put("user", userObj);
        requestObj.put("version", jsonVersion);
        // This is the device's Android ID, or the fixed fallback string when none can be read.
        requestObj.put("user_id", getAndroidID(context));
        requestObj.put("signature", sigActionObj);
        // No intent is passed, so the card type comes from the stored profile only. The object is
        // empty when the demographic feature toggle is off.
        requestObj.put("profile_data", getUserDemographyData(ProfileStore_.getInstance_(context), null));



        return requestObj;
    }


    /**
     * Gets android id here. Used as the userId of the request.
     *
     * @return androidId of the device
     */
    private static String getAndroidID(Context context) {
        String retVal = null;
        // Failures are reported and logged but not rethrown, so a lookup error ends in the
        // fallback below.
        try {
            retVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            ErrorReportHandler.reportException(ex);
            Log.e(TAG, "getAndroidID: " + ex.getMessage());
        }

        //fall back when no id is available
        if (retVal == null) {
            retVal = "NoAndroidId";
        }
        return retVal;
    }

    /**
     * Codes are checked in a fixed order of precedence: already filled, then iframe, then no
     * fields or no input, then integrator error. Example: a list holding both NO_FIELDS and
     * ALREADY_FILLED yields the already-filled message. An empty list or unknown codes keep the
     * no-fields message.
     */
    public static String getErrorMessage(List<String> errorCodes, Context context) {


        final String ERROR_CODE_ALREADY_FILLED = "ALREADY_FILLED";
        final String ERROR_CODE_NO_INPUT = "NO_INPUT";
        final String ERROR_CODE_NO_FIELDS = "NO_FIELDS";
        final String ERROR_CODE_IFRAME = "IFRAME_DETECTED";
        final String ERROR_CODE_INTEGRATOR = "INTEGRATOR_ERROR";
        String retVal = context.getString(R.string.no_fields_detected_message);


        if (errorCodes.contains(ERROR_CODE_ALREADY_FILLED)) {
            retVal = context.getString(R.string.already_filled_messsage);
        } else if (errorCodes.contains(ERROR_CODE_IFRAME)) {
            retVal = context.getString(R.string.iframe_detected_message);
        } else if (errorCodes.contains(ERROR_CODE_NO_FIELDS) || errorCodes.contains(ERROR_CODE_NO_INPUT)) {
            retVal = context.getString(R.string.no_fields_detected_message);
        } else if (errorCodes.contains(ERROR_CODE_INTEGRATOR)) {
            retVal = context.getString(R.string.integration_error_message);
        }


        return retVal;
    }

    /**
     * Passes the key to Element.removeIndex only when ProfileManager.extractIndex reports index 0.
     * Any other index comes back unchanged.
     */
    private String removeArrayIndexForFirstElement(String pathKey)
    {
        if (ProfileManager.extractIndex(pathKey) == 0) {
            return Element.removeIndex(pathKey, false);
        }
        return pathKey;
    }

    /**
     * Falls back to the index-stripped form only when mappings exist and lack the exact key. A
     * null map, or a key already present, returns the key as given.
     */
    private String getFormKey(String pathKey, Map<String, Integer> mappings)
    {
        if (mappings != null && !mappings.containsKey(pathKey)) {
            return removeArrayIndexForFirstElement(pathKey);
        } else {
            return  pathKey;
        }
    }

    /**
     * Wraps the value in a history record keyed by middlewareKey. If building the JSON fails, the
     * raw value is stored instead, and a later call with the same key replaces the entry.
     */
    private void storeMappedData(String middlewareKey, String pathKey, String value, Map<String, String> storedInfo)
    {
        String storedVal = value;
        try {
            JSONObject storedInfoJson = FillrMappingsHelper.createHistoryRecord(middlewareKey, pathKey, value);
            storedVal = storedInfoJson.toString();
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }
        storedInfo.put(middlewareKey, storedVal);
    }

    /**
     * pathKey is the multipleRecord entry key, and the element is a leaf. For address and
     * field-array leaves, the part of the leaf's path after its parent's path is appended to
     * pathKey. Example: parent "X", leaf "X.Y", entry key "R" gives "R.Y". Non-empty values are
     * recorded in storedInfo, and empty ones go to incompleteFields when doesNotContainElement
     * allows.
     */
    private void setValueForElement(JSONObject requestObj, String pathKey, Element arrayRootElement, Map<String, Element> incompleteFields, Map<String, String> storedInfo) throws JSONException {
        String key = arrayRootElement.getPathKey();
        String formattedKey = ProfileManager.getFormattedPathKey(key);
        String formKey = getFormKey(arrayRootElement.getPathKey(), mappings);

        String value = profileStore.getData(arrayRootElement.getPathKey());
        // A value that is null or only whitespace counts as empty.
        boolean isElementEmpty = value == null || value.trim().length() <= 0;

        if(arrayRootElement.isAddress()){
            String modifier = arrayRootElement.getPathKey().substring(arrayRootElement.getParentPathKey().length(), arrayRootElement.getPathKey().length());
            pathKey = pathKey + modifier;
        } else if(arrayRootElement.isFieldArray()){
            String modifier = arrayRootElement.getPathKey().substring(arrayRootElement.getParentPathKey().length(), arrayRootElement.getPathKey().length());
            pathKey = pathKey + modifier;
            // Only for field arrays does the combined key also become the form key used for date
            // and month/year names.
            formKey = pathKey;
        }

        String middlewareKey = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(formKey);

        // Date fields send three middleware entries (Day, Month, Year) derived from the same
        // stored value. An empty stored value gives empty strings.
        if (schema.isDate(formattedKey)) {
            //the key is a date field so set the individual day, month and year objects in the request.
            requestObj.put(middlewareKey + ".Day", getDayFromDate(key));
            requestObj.put(middlewareKey + ".Month", getMonthFromDate(key));
            requestObj.put(middlewareKey + ".Year", getYearFromDate(key));

            //if we have got an empty value then we want to set this in our array to try and fill it
            if (isElementEmpty) {
                if(doesNotContainElement(incompleteFields, arrayRootElement)) {
                    addEmptyField(arrayRootElement, incompleteFields, formattedKey);
                }
            }else {
                storeMappedData(middlewareKey, key, value, storedInfo);
            }
        } else if (schema.isMonthYear(formattedKey)) {
            //the key is a month/year field so set the individual month and year objects in the request.
            requestObj.put(middlewareKey + ".Month", getMonthFromMonthYear(key));
            requestObj.put(middlewareKey + ".Year", getYearFromMonthYear(key));

            //if we have got an empty value then we want to set this in our array to try and fill it
            if (isElementEmpty) {
                if (doesNotContainElement(incompleteFields, arrayRootElement)) {
                    addEmptyField(arrayRootElement, incompleteFields, formattedKey);
                }
            } else {
                storeMappedData(middlewareKey, key, value, storedInfo);
            }
        }else{

            // Three lookups are tried in order, each against the mappings map: the combined entry
            // key, the formatted key, then the index-stripped leaf key. The first match writes the
            // value under its translated name, and a leaf with no match adds nothing.
            if (mappings.containsKey(pathKey)) {
                requestObj.put(SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(pathKey), value);

                if (isElementEmpty) {
                    if (doesNotContainElement(incompleteFields, arrayRootElement)) {
                        addEmptyField(arrayRootElement,incompleteFields, pathKey);
                    }
                } else {
                    storeMappedData(pathKey, key, value, storedInfo);
                }
            } else if (!requestObj.has(formattedKey) && mappings.containsKey(formattedKey)) {
                requestObj.put(SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(formattedKey), value);

                if (isElementEmpty) {
                    if (doesNotContainElement(incompleteFields, arrayRootElement)) {
                        addEmptyField(arrayRootElement, incompleteFields, formattedKey);
                    }
                } else {
                    storeMappedData(formattedKey, key, value, storedInfo);
                }
            } else {
                String indexFormKey = getFormKey(key, mappings);
                if (mappings.containsKey(indexFormKey)) {
                    requestObj.put(SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(indexFormKey), value);

                    if (isElementEmpty) {
                        if (doesNotContainElement(incompleteFields, arrayRootElement)) {
                            addEmptyField(arrayRootElement, incompleteFields, indexFormKey);
                        }
                    } else {
                        storeMappedData(indexFormKey, key, value, storedInfo);
                    }
                }
            }
        }
    }


    /**
     * A null map is ignored, and an existing entry with the same key is replaced.
     */
    private void addEmptyField(Element element, Map<String, Element> incompleteFields, String formattedKey) {
        if(incompleteFields != null){
            incompleteFields.put(formattedKey, element);
        }
    }

    /**
     * Returns an empty object when the demographic stats toggle is off. Otherwise it reads the
     * birth date parts, gender, honorific and the first credit card's type. JSONObject.put with a
     * null value leaves that key out.
     */
    public JSONObject getUserDemographyData(ProfileStore store, Intent intent) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (FeatureToggleManagerImp.getInstance().isSendDemographicStatsEnabled()) {
            String creditCardType = null;
            String day = store.getData(FillrSchemaConst.BIRTH_DATE_DAY);
            String month = store.getData(FillrSchemaConst.BIRTH_DATE_MONTH);
            String year = store.getData(FillrSchemaConst.BIRTH_DATE_YEAR);
            String gender = store.getData(FillrSchemaConst.GENDER);
            String honorific = store.getData(FillrSchemaConst.HONORIFIC);
            // Get the Credit card here
            creditCardType = store.getData("CreditCards.CreditCard[0].Type");

            jsonObject.put(FillrSchemaConst.BIRTH_DATE_DAY, day);
            jsonObject.put(FillrSchemaConst.BIRTH_DATE_MONTH, month);
            jsonObject.put(FillrSchemaConst.BIRTH_DATE_YEAR, year);
            jsonObject.put(FillrSchemaConst.GENDER, gender);
            jsonObject.put(FillrSchemaConst.HONORIFIC, honorific);
            jsonObject.put("CreditCards.CreditCard.Type", creditCardType);

            // If the intent carries the stats payload, strip the extra JSON info from its values.
            if (intent != null && intent.hasExtra(PAY_LOAD) && intent.getSerializableExtra(PAY_LOAD) instanceof HashMap) {
                HashMap<String, String> values = (HashMap<String, String>) intent.getSerializableExtra(PAY_LOAD);
                values = DAOUtility.removeExtraJSONInfoFromValue(values);
                // Check the card type is present in hashmap or not. If present then override the values
                // from the intent.
                if (values != null && values.containsKey("CreditCards.CreditCard.Type")) {
                    String creditCardTypeFromPayload = values.get("CreditCards.CreditCard.Type");
                    jsonObject.put("CreditCards.CreditCard.Type", creditCardTypeFromPayload);
                }
            }

        }
        return jsonObject;
    }

    /**
     * Returns false whenever the element should not show as incomplete. Otherwise it returns true
     * unless an address element already in the map has the same formatted path key. Non-address
     * entries never block, and a null map gives true.
     */
    private boolean doesNotContainElement(Map<String, Element> incompleteFields, Element element){
        if(!element.shouldShowIncompleteField()){
            return false;
        }
        boolean completed = true;
        if(incompleteFields != null) {
            for (Map.Entry<String, Element> entry : incompleteFields.entrySet()) {
                Element element1 = entry.getValue();

                if(element1.isAddress() && element1.getFormattedPathKey().equals(element.getFormattedPathKey())){
                    completed = false;
                    break;
                }
            }
        }
        return completed;
    }

    /**
     * Depth-first walk that hands only leaves to setValueForElement. The same entry key goes down
     * unchanged at every level, and a null element is ignored.
     */
    private void iterateThroughOtherElements(Element  rootElement, JSONObject requestObj, String pathKey, Map<String, Element> incompleteFields, Map<String, String> storedInfo) throws JSONException{
        if(rootElement != null) {
            if (rootElement.hasChildElements()) {
                for (Element element : rootElement.getChildElements()) {
                    iterateThroughOtherElements(element, requestObj, pathKey, incompleteFields, storedInfo);
                 }
            }else {
                setValueForElement(requestObj, pathKey, rootElement, incompleteFields, storedInfo);
            }
        }
    }

    /**
     * Entries are processed in the LinkedHashMap's order, so a later entry writing the same
     * request key overwrites an earlier one. incompleteFields and storedInfo are filled as side
     * effects.
     */
    public JSONObject createPayLoad(LinkedHashMap<String, Element> multipleRecord, Map<String, Element> incompleteFields, Map<String, String> storedInfo)
            throws JSONException {
        JSONObject requestObj = new JSONObject();
        for(Map.Entry<String,Element> entry: multipleRecord.entrySet()){
            Element rootElement = entry.getValue();
            if(rootElement.hasChildElements()) {
                iterateThroughOtherElements(rootElement, requestObj, entry.getKey(), incompleteFields, storedInfo);
            }else {
                setValueForElement(requestObj, entry.getKey(), entry.getValue(), incompleteFields, storedInfo);
            }
        }
        return requestObj;
    }

    public String getDayFromDate(String key) {
        //parse the date to a calendar
        String data = getData(key);

        if (data != null && !data.trim().equals("")) {
            Calendar cal = CalendarConverter.from(data);
            // Zero-padded to two digits, so day 5 becomes "05".
            return String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        }

        return "";
    }

    public String getMonthFromDate(String key) {

        //parse the date to a calendar
        String data = getData(key);

        if (data != null && !data.trim().equals("")) {
            Calendar cal = CalendarConverter.from(data);

            // Calendar.MONTH counts from zero, hence the +1: March is 2, which becomes "03".
            return String.format("%02d", (cal.get(Calendar.MONTH) + 1));
        }

        return "";
    }

    public String getYearFromDate(String key) {
        String data = getData(key);

        if (data != null && !data.trim().equals("")) {

            //parse the date to a calendar
            Calendar cal = CalendarConverter.from(data);

            //return the year
            return cal.get(Calendar.YEAR) + "";
        }

        return "";
    }

    public String getMonthFromMonthYear(String key) {

        //parse the month year to a calendar
        String data = getData(key);

        if (data != null && !data.trim().equals("")) {
            // Stored month/year values are parsed with fromMonthYear rather than the full-date
            // parser.
            Calendar cal = CalendarConverter.fromMonthYear(data);

            return String.format("%02d", (cal.get(Calendar.MONTH) + 1));
        }

        return "";
    }

    public String getYearFromMonthYear(String key) {
        String data = getData(key);

        if (data != null && !data.trim().equals("")) {

            //parse the month year to a calendar
            Calendar cal = CalendarConverter.fromMonthYear(getData(key));

            //return the year
            return cal.get(Calendar.YEAR) + "";
        }

        return "";
    }

    /**
     * Drops one trailing dot before the lookup, so "A.B." reads "A.B". A missing value comes back
     * as an empty string, never null.
     */
    public String getData(String key) {
        if (key.endsWith(".")) {
            key = key.substring(0, key.length() - 1);
        }

        String data = profileStore.getData(key);

        return (data == null) ? "" : data;
    }

    @Override
    protected boolean onValidate() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return "Fillr Mappings";
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the mappings map. The cast requires a Serializable map, such as the HashMap from
     * getMappings.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable((Serializable) this.mappings);
    }

    /**
     * Rebuilds instances through the Parcel constructor, so they carry mappings but no schema or
     * profile store.
     */
    public static final Parcelable.Creator<FillrMappingsHelper> CREATOR
            = new Parcelable.Creator<FillrMappingsHelper>() {
        public FillrMappingsHelper createFromParcel(Parcel in) {
            return new FillrMappingsHelper(in);
        }

        public FillrMappingsHelper[] newArray(int size) {
            return new FillrMappingsHelper[size];
        }
    };

    /**
     * Does nothing when either argument is null. For each array or field-array element whose array
     * holds data and whose position is non-negative, adds a weight for that position under the
     * entry key.
     */
    public void addArrayWeightingScores(AppPreferenceStore preferenceStore, LinkedHashMap<String, Element> multipleRecord) {
        if(preferenceStore != null && multipleRecord != null) {
            ProfileManager profileManager = new ProfileManager(profileStore);

            for(Map.Entry<String, Element> elementEntry : multipleRecord.entrySet()) {
                Element element = elementEntry.getValue();
                if(element!= null && (element.isArrayElement() || element.isFieldArray())) {
                    boolean arrayHasData = profileManager.arrayHasData(profileStore, element);

                    if(arrayHasData) {
                        if(element.getPosition() >= 0) {
                            preferenceStore.addWeightToArraySelection(elementEntry.getKey(), element.getPosition(), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same filter as addArrayWeightingScores. Instead of weighting, it records each
     * qualifying element's position as the selected index under profileNamespace and the entry
     * key.
     */
    public void rememberLastFilledArray(AppPreferenceStore preferenceStore, LinkedHashMap<String, Element> multipleRecord, String profileNamespace) {
        if(preferenceStore != null && multipleRecord != null) {
            ProfileManager profileManager = new ProfileManager(profileStore);

            for(Map.Entry<String, Element> elementEntry : multipleRecord.entrySet()) {
                Element element = elementEntry.getValue();
                if(element!= null && (element.isArrayElement() || element.isFieldArray())) {
                    boolean arrayHasData = profileManager.arrayHasData(profileStore, element);

                    if(arrayHasData) {
                        if (element.getPosition() >= 0) {
                            preferenceStore.setSelectedArrayIndex(profileNamespace, elementEntry.getKey(), element.getPosition());
                        }
                    }
                }
            }
        }
    }
}
