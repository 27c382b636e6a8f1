/*
 * Keeps the app's flags, strings, counters and string sets in one Android SharedPreferences file,
 * and gives each setting its own key with a get and set pair. Most methods skip their work when no
 * store is held. In that case readers return a fixed fallback, which is sometimes not the same as
 * the default used for a missing key. The array preselection methods work together: an explicit
 * index is stored per array key and namespace. Per-namespace JSON weight maps and a last-used
 * record give a fallback index, and getArrayIndex reads that fallback when no explicit index
 * exists. Writes use commit (synchronous) or apply (asynchronous), chosen per method.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatalor.core.ErrorReportHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key value store to hold information about application preferences
 *
 * @see SharedPreferences
 */
public class AppPreferenceStore {

    /**
     * Key names in the preferences file. Changing one of these strings leaves any value saved
     * under the old name unread.
     */
    private static final String F_HAS_PASSCODE = "F_HAS_PASSCODE";
    private static final String F_PROFILE_IMAGE_PATH = "F_PROF_IMAGE_PATH";
    private static final String F_PROFILE_INITIAL_DATA = "F_INITIAL_DATA";
    private static final String F_IS_SCHEMA_DOWNLOADED = "F_LANG_SPEC_SCHEMA_DOWNLOADED";
    private static final String F_IS_SIGN_UP_COMPLETED = "F_HAS_COMPLETED_SIGNUP";
    private static final String F_PROFILE_CREDITCARD_PROMPT = "F_HAS_CREDIT_CARD_SECURITY_PROMPT";
    private static final String F_EMPTY_FIELDS_NOTIFY = "F_EMPTY_FIELDS_NOTIFY";
    private static final String F_SHOW_FEEDBACK_FORM = "F_FEEDBACK_FORM";
    /**
     * All three array prefixes begin with "ArrayIndex_". The weight and last-used prefixes are
     * matched by startsWith in resetWeightedArraySelection, so their text decides which keys that
     * reset removes.
     */
    private static final String F_ARRAY_PRESELECTION_INDEX = "ArrayIndex_";
    private static final String F_ARRAY_PRESELECTION_WEIGHT = "ArrayIndex_Weight_";
    private static final String F_ARRAY_PRESELECTION_WEIGHT_LAST_USED_COUNT = "ArrayIndex_Last_Used";
    private static final String F_SHOWED_PIN_CREATE_DIALOG = "F_CREATED_DEFAULT_PIN";
    private static final String F_USING_GENERATED_PIN = "F_USE_GENERATED_PIN";
    private static final String F_LAST_MAPPING_REQUEST_META = "F_LAST_MAPPING_REQUEST_META";
    private static final String F_LAST_CREATED_ARRAYS = "F_LAST_CREATED_ARRAYS";
    private static final String F_NUMBER_OF_FORMS_FILLED = "F_NUMBER_OF_FORMS_FILLED";

    /**
     * When these four flags are absent they read as true. The doNot methods only write false, and
     * resetCaptureValuesPreferences removes the keys so the true default comes back.
     */
    private static final String F_CAPTURE_PASSWORD = "F_CAPTURE_PASSWORD";
    private static final String F_SHOW_PASSWORD_PROMPT = "F_SHOW_PASSWORD_PROMPT";
    private static final String F_CAPTURE_CREDIT_CARD = "F_CAPTURE_CREDIT_CARD";
    private static final String F_SHOW_CREDIT_CARD_PROMPT = "F_SHOW_CREDIT_CARD_PROMPT";

    private static final String F_USER_DATA_IMPORT_LOGGED_EVENTS = "F_USER_DATA_IMPORT_LOGGED_EVENTS";

    private static final String F_AUTOFILL_SERVICE_ENABLED = "F_AUTOFILL_SERVICE_ENABLED";

    /**
     * Backing store. It can be null when the SharedPreferences constructor is given null, and
     * several methods below use it without a null check.
     */
    private SharedPreferences mPreferences;

    public AppPreferenceStore(Context context) {
        // Uses the default preferences file for the context's package, so this class shares that
        // file with any other code that uses it.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Uses the given instance as is. Passing null makes the guarded methods return their fallback
     * values and skip writes.
     */
    public AppPreferenceStore(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * Clear all the saved Key Values.
     */
    public void clearPreferences() {
        // No null check here. clear() removes every key in the file, including keys this class
        // never defines.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        // commit writes synchronously and returns only when done. The apply calls elsewhere queue
        // the write and return at once.
        editor.commit();
    }

    /**
     * Set sign up completed Flag
     *
     * @param completed true if completed
     */
    public void markSignUpCompleted(boolean completed) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_IS_SIGN_UP_COMPLETED, completed);
            editor.commit();
        }
    }

    /**
     * @return true if sign up completed
     */
    public boolean isSignUpCompleted() {
        // Reads false when the store is missing or the key was never written.
        boolean completed = false;
        if (mPreferences != null) {
            completed = mPreferences.getBoolean(F_IS_SIGN_UP_COMPLETED, false);
        }
        return completed;
    }

    /**
     * Store status of passcode by default we don't have one
     *
     * @param hasPasscode true if passcode available
     */
    public void storePasscodePrefs(boolean hasPasscode) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_HAS_PASSCODE, hasPasscode);
            editor.commit();
        }
    }

    /**
     * @return true if has passcode currently
     */
    public boolean hasPinSetup() {
        boolean hasPin = false;
        if (mPreferences != null) {
            hasPin = mPreferences.getBoolean(F_HAS_PASSCODE, false);
        }
        return hasPin;
    }

    /**
     * Store the profile image path
     *
     * @param path string path to the image path
     */
    public void storeProfileImagePath(String path) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(F_PROFILE_IMAGE_PATH, path);
            // Written with apply, so a read right after this call on the same instance sees the
            // new value even before it reaches disk.
            editor.apply();
        }
    }

    /**
     * Save the Data related while signing up.
     *
     * @param data sign up data
     */
    public void storeSignUpData(String data) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(F_PROFILE_INITIAL_DATA, data);
            editor.commit();
        }
    }

    /**
     * @return the signup related data
     */
    public String getSignedUpData() {
        String data = null;
        if (mPreferences != null) {
            data = mPreferences.getString(F_PROFILE_INITIAL_DATA, null);
        }
        return data;
    }

    /**
     * Remove the profile image path from the store.
     */
    public void removeProfileImagePath() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove(F_PROFILE_IMAGE_PATH);
            editor.apply();
        }
    }

    /**
     * @return profile image path
     */
    public String getProfileImagePath() {
        String path = null;
        if (mPreferences != null) {
            path = mPreferences.getString(F_PROFILE_IMAGE_PATH, null);
        }
        return path;
    }

    /**
     * Save language of the schema. Used language has now downloaded
     *
     * @param language language string
     */
    public void storeSchemaLanguage(String language) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(F_IS_SCHEMA_DOWNLOADED, language);
            editor.apply();
        }
    }

    /**
     * @return the currently stored language for which the schema has been downloaded
     */
    public String getSchemaLanguage() {
        String language = null;
        if (mPreferences != null) {
            language = mPreferences.getString(F_IS_SCHEMA_DOWNLOADED, null);
        }
        return language;
    }

    /**
     * Set the creditcard security prompt preference
     *
     * @param creditcardSecurityPrompt true if show prompt
     */
    public void creditcardSecurityPrompt(boolean creditcardSecurityPrompt) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_PROFILE_CREDITCARD_PROMPT, creditcardSecurityPrompt);
            editor.apply();
        }
    }

    /**
     * @return true if should show creditcard security prompt
     */
    public boolean isCreditCardPromptOn() {
        // Unlike most flags, this one defaults to true, so the prompt shows until it is explicitly
        // turned off.
        boolean enabled = true;
        if (mPreferences != null) {
            enabled = mPreferences.getBoolean(F_PROFILE_CREDITCARD_PROMPT, true);
        }
        return enabled;
    }

    /**
     * @return true if empty fields to be shown notification
     */
    public boolean isEmptyFieldsNotify() {
        boolean shouldNotify = true;
        if (mPreferences != null) {
            shouldNotify = mPreferences.getBoolean(F_EMPTY_FIELDS_NOTIFY, true);
        }
        return shouldNotify;
    }

    /**
     * Set the flag to show empty fields notifications.
     *
     * @param shouldNotify true to show the empty fields else false
     */
    public void setEmptyFieldsNotify(boolean shouldNotify) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_EMPTY_FIELDS_NOTIFY, shouldNotify);
            editor.apply();
        }
    }

    /**
     * Set true if the user should be presented with feedback questionnaire
     *
     * @param show true if to be shown
     */
    public void setFeedbackFormShow(boolean show) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_SHOW_FEEDBACK_FORM, show);
            editor.commit();
        }
    }

    /**
     * @return true if the user should be presented with feedback questionnaire
     */
    public boolean sholdShowFeedbackForm() {
        // Defaults to true, so the form shows until setFeedbackFormShow(false) is stored.
        boolean shouldShow = true;
        if (mPreferences != null) {
            shouldShow = mPreferences.getBoolean(F_SHOW_FEEDBACK_FORM, true);
        }
        return shouldShow;
    }

    /**
     * @param namespace index array namespace
     * @param idx       Store the index where the array should be prefilled from
     */
    public void setSelectedArrayIndex(String arrayKey, String namespace, int idx) {
        // Only null is rejected here. Blank keys go through to the four-argument overload, which
        // drops them.
        if (arrayKey != null) {
            setSelectedArrayIndex(arrayKey, namespace, idx, false);
        }
    }

    /**
     * @param namespace  index array namespace
     * @param idx        Store the index where the array should be prefilled from
     * @param shouldNext true to also add weight to the selected index
     */
    public void setSelectedArrayIndex(String arrayKey, String namespace, int idx, boolean shouldNext) {
        // Blank or whitespace-only keys store nothing and add no weight. This overload does not
        // check for a null store.
        if (arrayKey != null && !arrayKey.trim().equals("")) {
            StringBuilder builder = new StringBuilder();
            namespace = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(namespace);
            // The namespace is translated before the key is built, the same way getArrayIndex and
            // removeSelectedIndex do it. For example, arrayKey "home" with translated namespace
            // "ns" gives "ArrayIndex_home_ns".
            builder.append(F_ARRAY_PRESELECTION_INDEX).append(arrayKey).append("_").append(namespace);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(builder.toString(), idx);
            editor.commit();

            // Passes the already translated namespace with isTranslated true, so the translation
            // is not applied twice.
            if (shouldNext) {
                addWeightToArraySelection(namespace, idx, true);
            }
        }
    }

    /**
     * Remove the saved preferences for the selected index for array item data.
     *
     * @param arrayKey   arrayKey
     * @param namespace namespace
     */
    public void removeSelectedIndex(String arrayKey, String namespace) {
        // Only a null arrayKey is skipped. A blank key still builds a key name and removes
        // whatever sits under it.
        if (arrayKey != null) {
            StringBuilder builder = new StringBuilder();
            namespace = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(namespace);
            builder.append(F_ARRAY_PRESELECTION_INDEX).append(arrayKey).append("_").append(namespace);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove(builder.toString());
            editor.apply();
        }
    }

    /**
     * Counts how often each index is chosen for a namespace. The counts are kept as a JSON object
     * that maps each index string to a count, under "ArrayIndex_Weight__" plus the namespace (note
     * the double underscore). clearExistingArrayWeight decides whether the old map is kept or
     * replaced. For example, map {"0":2,"1":1} with idx 1 becomes {"0":2,"1":2}, and after a reset
     * it becomes {"1":1}.
     */
    public void addWeightToArraySelection(String namespace, int idx, boolean isTranslated) {
        StringBuilder builder = new StringBuilder();
        if (!isTranslated) {
            namespace = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(namespace);
        }
        builder.append(F_ARRAY_PRESELECTION_WEIGHT).append("_").append(namespace);

        String existingArrayCount = null;
        // The last-used record is updated and committed before the weight map is read. When it
        // reports a reset, existingArrayCount stays null and the whole map, including other
        // indexes' counts, is replaced.
        boolean hasCleared = clearExistingArrayWeight(namespace, idx);
        if (!hasCleared) {
            existingArrayCount = mPreferences.getString(builder.toString(), null);
        }

        String jsonStr = existingArrayCount;

        // On a JSON parse error, jsonStr still holds the original string, so the stored value is
        // written back unchanged.
        if (existingArrayCount != null) {
            try {
                JSONObject object = new JSONObject(existingArrayCount);
                int weight = 1;
                if (object.has(Integer.toString(idx))) {
                    weight = object.getInt(Integer.toString(idx));
                    weight++;
                }
                object.put(Integer.toString(idx), weight);
                jsonStr = object.toString();
            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }
        } else {
            HashMap<String, Integer> countHash = new HashMap<>();
            countHash.put(Integer.toString(idx), 1);
            JSONObject object = new JSONObject(countHash);
            jsonStr = object.toString();
        }
        Log.d("array_score", builder.toString() + " | weighting -> " + jsonStr);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(builder.toString(), jsonStr);
        editor.apply();
    }

    /**
     * Tracks repeated use of one index per namespace under "ArrayIndex_Last_Used_" plus the
     * namespace. The record only ever holds one index. Returns true when the caller should drop
     * the weight map. Trace for idx 2 with no record: {"2":1}, false; again: {"2":2}, false;
     * again: 3 reaches the limit, so {"2":1}, true. After that, every second repeat resets. A null
     * namespace writes nothing and returns false.
     */
    private boolean clearExistingArrayWeight(String namespace, int idx) {
        boolean hasCleared = false;
        if (namespace != null) {
            StringBuilder lastUsedBuilder = new StringBuilder();
            lastUsedBuilder.append(F_ARRAY_PRESELECTION_WEIGHT_LAST_USED_COUNT).append("_").append(namespace);
            String countResultStr = mPreferences.getString(lastUsedBuilder.toString(), null);

            String jsonStr = countResultStr;
            if (countResultStr != null) {
                try {
                    JSONObject object = new JSONObject(countResultStr);
                    int weight = 1;
                    // A repeat of the stored index raises its count. Any other index replaces the
                    // record, so the repeat count restarts from 1.
                    if (object.has(Integer.toString(idx))) {
                        weight = object.getInt(Integer.toString(idx));
                        weight++;
                        // the same index used repeatedly resets its weighting
                        if (weight >= 3) {
                            weight = 1;
                            hasCleared = true;
                        }
                    } else {
                        // Clearing the object means only the newly used index is recorded, and its
                        // weight stays at 1.
                        object = new JSONObject();
                    }
                    object.put(Integer.toString(idx), weight);
                    jsonStr = object.toString();
                } catch (JSONException e) {
                    ErrorReportHandler.reportException(e);
                    e.printStackTrace();
                }
            } else {
                HashMap<String, Integer> countHash = new HashMap<>();
                countHash.put(Integer.toString(idx), 1);
                JSONObject object = new JSONObject(countHash);
                jsonStr = object.toString();
            }

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(lastUsedBuilder.toString(), jsonStr);
            editor.commit();
        }
        return hasCleared;
    }

    /**
     * Returns the index with the highest count in the namespace's weight map, or -1 when no map is
     * stored or it is empty. The namespace must already be translated, because this method builds
     * the key as is.
     */
    private int getWeightedArrayIndex(String namespace) {
        int selectedIndex = -1;
        int heighestWeight = 0;

        StringBuilder builder = new StringBuilder();
        builder.append(F_ARRAY_PRESELECTION_WEIGHT).append("_").append(namespace);

        String existingArrayCount = mPreferences.getString(builder.toString(), null);
        if (existingArrayCount != null) {
            try {
                JSONObject object = new JSONObject(existingArrayCount);
                Iterator<String> keysObject = object.keys();
                while (keysObject.hasNext()) {
                    String key = keysObject.next();
                    int weight = object.getInt(key);
                    // The first key is always taken because stored weights are at least 1. After
                    // that, only a strictly higher weight replaces it, so on a tie the key met
                    // first in iteration wins.
                    if (heighestWeight == 0 || weight > heighestWeight) {
                        heighestWeight = weight;
                        selectedIndex = Integer.valueOf(key);
                    }
                }
            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }
        }

        return selectedIndex;
    }

    /**
     * Get the index store as to which array should be prefilled from.
     *
     * @param arrayKey   arrayKey
     * @param namespace namespace
     * @return the index saved for the array
     */
    public int getArrayIndex(String arrayKey, String namespace) {
        // -1 marks "nothing found": first from the explicit selection key, then from the weighted
        // fallback, and it is returned when neither has an index.
        int idx = -1;

        StringBuilder builder = new StringBuilder();
        namespace = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(namespace);
        builder.append(F_ARRAY_PRESELECTION_INDEX).append(arrayKey).append("_").append(namespace);
        idx = mPreferences.getInt(builder.toString(), -1);

        // An explicitly stored -1 also falls through to the weighted index.
        if (idx == -1) {
            idx = getWeightedArrayIndex(namespace);
        }

        Log.d("Mapping Request", "array_score selected index: getting index for " + builder.toString() + idx + " | " + arrayKey + "|" + namespace);
        return idx;
    }

    /**
     * set true if the SDK generated default PIN if false SDK has shown a prompt for enabling PIN
     *
     * @param defaultPin
     */
    public void setSDKCreatedDefaultPIN(boolean defaultPin) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_SHOWED_PIN_CREATE_DIALOG, defaultPin);
            editor.commit();
        }
    }

    /**
     * @return true SDK generated default PIN if false SDK has shown a prompt for enabling PIN
     */
    public boolean isDefaultPin() {
        // The null-store fallback is true, but a missing key reads as false, so these two cases
        // give different answers.
        boolean defaultPin = true;

        if (mPreferences != null) {
            defaultPin = mPreferences.getBoolean(F_SHOWED_PIN_CREATE_DIALOG, false);
        }
        return defaultPin;
    }

    /**
     * Store the mapping request meta data
     *
     * @param data meta data
     */
    public void setMappingRequestData(String data) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(F_LAST_MAPPING_REQUEST_META, data);
            editor.commit();
        }
    }

    /**
     * Get the stored mapping request meta data
     *
     * @return meta data
     */
    public String getMappingRequestMetaData() {
        String data = null;

        if (mPreferences != null) {
            data = mPreferences.getString(F_LAST_MAPPING_REQUEST_META, null);
        }
        return data;
    }

    /**
     * Set true if autofill service set as preferred autofill service
     *
     * @param enabled Preferred Autofill Service Enabled
     */
    public void setAutofillServiceEnabled(boolean enabled) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_AUTOFILL_SERVICE_ENABLED, enabled);
            editor.commit();
        }
    }

    /**
     * @return true if Fillr Autofill service set as preferred autofill service
     */
    public boolean isAutofillServiceEnabled() {
        // Returns false both when the store is missing and when the key was never written.
        if (mPreferences != null) {
            return mPreferences.getBoolean(F_AUTOFILL_SERVICE_ENABLED, false);
        } else {
            return false;
        }
    }

    /**
     * Sets the list of created arrays
     * @param listCreatedArrays
     */
    public void setListOfCreatedArrays(HashSet<String> listCreatedArrays) {

        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Replaces the whole set under this key. The profile-path methods below read and write
            // the same key, so this call drops their entries.
            editor.putStringSet(F_LAST_CREATED_ARRAYS, listCreatedArrays);
            editor.commit();
        }

    }

    /**
     * Adds profile path preference for namespace.
     *
     * @param namespace namespace
     * @throws JSONException
     */
    public void addProfilePathPreferenceForNamespace(String namespace, String path) throws JSONException {
        // Adds one entry to the shared string set. Each entry is a one-field JSON object such as
        // {"work":"a/b"} for namespace "work" and path "a/b". Since it is a set, adding the same
        // pair twice stores one entry. JSONException is declared for the put call.
        if (mPreferences != null) {
            Set<String> result = getListCreatedArrays();
            if (result == null) {
                result = new HashSet<>();
            } else {
                // The set returned by getStringSet must not be modified in place, so it is copied
                // before the add.
                result = new HashSet<>(result);
            }
            JSONObject obj = new JSONObject();
            obj.put(namespace, path);
            result.add(obj.toString());
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putStringSet(F_LAST_CREATED_ARRAYS, result);
            editor.apply();
        }
    }

    /**
     * Removes profile path preference for namespace.
     *
     * @param namespace namespace
     * @throws JSONException
     */
    public void removeNamespaceForProfilePath(String namespace, String path) throws JSONException {
        if (mPreferences != null) {
            Set<String> result = getListCreatedArrays();
            if (result == null) {
                result = new HashSet<>();
            } else {
                result = new HashSet<>(result);
            }
            JSONObject obj = new JSONObject();
            obj.put(namespace, path);
            // Only an entry with exactly the same namespace and path text matches. An entry for
            // the same namespace but a different path stays.
            if (result.contains(obj.toString())) {
                result.remove(obj.toString());
            }
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putStringSet(F_LAST_CREATED_ARRAYS, result);
            editor.apply();
        }
    }

    /**
     * @return stored arrays
     */
    public Set<String> getListCreatedArrays() {
        // Returns null when nothing was stored or the store is missing. The returned set comes
        // straight from SharedPreferences, so callers should copy it before changing it.
        Set<String> listCreatedArrays = null;

        if (mPreferences != null) {
            listCreatedArrays = mPreferences.getStringSet(F_LAST_CREATED_ARRAYS, null);
        }
        return listCreatedArrays;
    }

    public void setUseGeneratedPin(boolean useGeneratedPin) {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_USING_GENERATED_PIN, useGeneratedPin);
            editor.commit();
        }
    }

    public boolean isGeneratedPin() {
        // Same split as isDefaultPin: true when the store is missing, false when the key is
        // absent.
        boolean usingGeneratedPin = true;

        if (mPreferences != null) {
            usingGeneratedPin = mPreferences.getBoolean(F_USING_GENERATED_PIN, false);
        }
        return usingGeneratedPin;
    }

    public int getCountOfFormsFilled() {
        int formsFilledCount = 0;
        if (mPreferences != null) {
            formsFilledCount = mPreferences.getInt(F_NUMBER_OF_FORMS_FILLED, 0);
        }
        return formsFilledCount;
    }

    public void incrementFormsFilled() {
        if (mPreferences != null) {
            int existing = mPreferences.getInt(F_NUMBER_OF_FORMS_FILLED, 0);
            SharedPreferences.Editor editor = mPreferences.edit();
            // Pre-increment stores the new value, so a stored 4 becomes 5. With no key stored, the
            // first call stores 1.
            editor.putInt(F_NUMBER_OF_FORMS_FILLED, ++existing);
            editor.commit();
        }
    }

    /**
     * This is a one-way switch. Only resetCaptureValuesPreferences turns capture back on, by
     * removing the key.
     */
    public void doNotCapturePasswordValue() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_CAPTURE_PASSWORD, false);
            editor.commit();
        }
    }

    public boolean shouldCapturePasswordValue() {
        // The local starts false, so a missing store reads as false, while a missing key reads as
        // true.
        boolean shouldCapturePasswordValue = false;
        if (mPreferences != null) {
            shouldCapturePasswordValue = mPreferences.getBoolean(F_CAPTURE_PASSWORD, true);
        }
        return shouldCapturePasswordValue;
    }

    public void doNotShowPasswordPromptAgain() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_SHOW_PASSWORD_PROMPT, false);
            editor.commit();
        }
    }

    public boolean shouldShowPasswordPrompt() {
        boolean shouldShowPasswordPrompt = false;
        if (mPreferences != null) {
            shouldShowPasswordPrompt = mPreferences.getBoolean(F_SHOW_PASSWORD_PROMPT, true);
        }
        return shouldShowPasswordPrompt;
    }

    public void doNotCaptureCreditCardValue() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_CAPTURE_CREDIT_CARD, false);
            editor.commit();
        }
    }

    public boolean shouldCaptureCreditCardValue() {
        boolean shouldCaptureCreditCardValue = false;
        if (mPreferences != null) {
            shouldCaptureCreditCardValue = mPreferences.getBoolean(F_CAPTURE_CREDIT_CARD, true);
        }
        return shouldCaptureCreditCardValue;
    }

    public void doNotShowCreditCardPromptAgain() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_SHOW_CREDIT_CARD_PROMPT, false);
            editor.commit();
        }
    }

    public boolean shouldShowCreditCardPrompt() {
        boolean shouldShowCreditCardPrompt = false;
        if (mPreferences != null) {
            shouldShowCreditCardPrompt = mPreferences.getBoolean(F_SHOW_CREDIT_CARD_PROMPT, true);
        }
        return shouldShowCreditCardPrompt;
    }

    public void resetCaptureValuesPreferences() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove(F_CAPTURE_PASSWORD);
            editor.remove(F_SHOW_PASSWORD_PROMPT);
            editor.remove(F_CAPTURE_CREDIT_CARD);
            editor.remove(F_SHOW_CREDIT_CARD_PROMPT);
            // resetWeightedArraySelection opens and commits its own editor first. The weight keys
            // are removed before the four flags below are committed, as two separate writes.
            resetWeightedArraySelection();
            editor.commit();
        }
    }

    /**
     * Removes the weight maps and last-used records for all namespaces, found by prefix. Explicit
     * selected-index keys stay unless their name also begins with one of these prefixes. There is
     * no null check on the store here.
     */
    public void resetWeightedArraySelection() {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Keys are only read from getAll() and removals go through the editor, so the map returned
        // by getAll is not changed.
        Set<String> keys = mPreferences.getAll().keySet();
        for (String key : keys) {
            if (key.startsWith(F_ARRAY_PRESELECTION_WEIGHT) || key.startsWith(F_ARRAY_PRESELECTION_WEIGHT_LAST_USED_COUNT)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /* Logging preferences */

    public Set<String> getUserDataImportLoggedDataTypes() {
        // Returns an empty set when nothing is stored. The returned set should be copied before it
        // is modified.
        return mPreferences.getStringSet(F_USER_DATA_IMPORT_LOGGED_EVENTS, new HashSet<String>());
    }

    public void addUserDataImportLoggedDataTypes(String dataType) {
        // Copied before adding because the set from getStringSet must not be changed in place.
        // Adding a type that is already present leaves the set as it was, but it is still
        // committed.
        Set<String> loggedDataTypes = new HashSet<>(mPreferences.getStringSet(F_USER_DATA_IMPORT_LOGGED_EVENTS, new HashSet<>()));
        loggedDataTypes.add(dataType);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putStringSet(F_USER_DATA_IMPORT_LOGGED_EVENTS, loggedDataTypes);
        editor.commit();
    }


}
