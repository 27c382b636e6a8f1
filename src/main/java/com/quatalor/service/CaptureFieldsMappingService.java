/*
 * Captures the values typed into a form and saves them into the profile. processMappingRequest
 * checks that the profile is unlocked, then sends the fields and values to the mapping endpoint
 * with the FILL flow, using startId as the call id. onConsumerAPIData translates the mapping into
 * profile values and checks them for sensitive data. It then stores them and stops that start.
 * When the capture finds an address, it is sent to the parsed-address endpoint and its answer is
 * saved when it comes back.
 */
package com.quatalor.service;

import android.content.Intent;
import android.os.IBinder;

import com.quatalor.browsersdk.model.FillrCaptureValuesProcessor;
import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.browsersdk.model.FillrMappingsHelper;
import com.quatalor.browsersdk.utilities.CaptureSensitiveDataPostProcessor;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;
import com.quatalor.core.model.FillrAddressParseComponentList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.profile.AddressUtility;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.schema.Element;
import net.nordedex.schema.FillrSchemaConst;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Captures what the user typed into a form: maps the form's fields with their values, turns the
 * values into profile data (sensitive ones through {@link CaptureSensitiveDataPostProcessor}) and
 * stores it. A typed address that matches a stored one is split by the parsed-address endpoint.
 * Needs the profile open, or a remembered PIN.
 */
public class CaptureFieldsMappingService extends BaseMappingService implements CaptureSensitiveDataPostProcessor.SaveSensitiveDataListener {

    /**
     * Passed to the sensitive-data check as its second argument; absent means false.
     */
    public static final String EXTRA_DISABLE_PROMPT = "com.quatalor.disable.prompt";

    private ProfileStore profileStore;
    private boolean fillSensitiveFields;

    @Override
    protected void processMappingRequest(Intent intent, int startId) {
        profileStore = ProfileStore_.getInstance_(this);
        String fields = getFields(intent);
        // Without fields, or with the profile locked and no stored PIN to load, the start ends
        // here; loadStoredPin runs only when the passcode is not already valid.
        if (fields == null || (!profileStore.isValidPasscode && !profileStore.loadStoredPin())) {
            stopSelf(startId);
            return;
        }
        fillSensitiveFields = intent.getBooleanExtra(EXTRA_DISABLE_PROMPT, false);
        try {
            JSONObject request = new FillrMappingsHelper(this).buildRequest(this, fields,
                    HelperFunctions.getSchemaVersion(this), getSDKVersion(intent), getDevKey(intent), getSecretKey(intent));
            if (request != null) {
                request.put("flow", FillrMappedFields.MappingsFlow.FILL.getDesc());
                // Only the "values" object inside the EXTRA_KEY_VALUES JSON is sent.
                request.put("values", new JSONObject(intent.getStringExtra(EXTRA_KEY_VALUES)).getJSONObject("values"));
                // startId is the call id, so onConsumerAPIData can stop this exact start.
                repository.getMappingFields("capture mapping data", startId, request, this);
            }
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
        }
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }

    @Override
    public void onConsumerAPIData(int callId, APIEndpoint endpoint, ModelBase data) {
        // Two responses arrive here: the field mapping from this start and the split of an address
        // found during capture.
        if (data instanceof FillrMappedFields) {
            FillrCaptureValuesProcessor capture = new FillrCaptureValuesProcessor(this,
                    new FillrMappingProcessor(this, (FillrMappedFields) data));
            capture.setAddressMappingListener(new AddressUtility.AddressMappingUtilityListener() {
                @Override
                public void convertQueryToAddress(String namespace, Element address, String query, String domain) {
                    try {
                        // Call id 0 is not a start id; its answer comes back here as
                        // FillrAddressParseComponentList.
                        new ConsumerAPIClientImp(CaptureFieldsMappingService.this).parseAddressToParams("parsed address",
                                0, new JSONObject().put("address", query), address, query);
                    } catch (JSONException e) {
                        ErrorReportHandler.reportException(e);
                    }
                }
            });
            Map<String, String> values = capture.translateWebFormFieldsToSchemaMappings();
            CaptureSensitiveDataPostProcessor sensitive = new CaptureSensitiveDataPostProcessor(this);
            sensitive.saveSensitiveDataListener = this;
            // Cleared before each check, so a result from an earlier capture does not carry over.
            sensitive.resetStatus();
            sensitive.checkAndFilterMappingResultForSensitiveData(values, fillSensitiveFields);
            // Stores the values map as it stands after the check.
            onUserAgreeToSaveSensitiveData(values);
            stopSelf(callId);
        } else if (data instanceof FillrAddressParseComponentList) {
            new AddressUtility(this, profileStore).saveAddressDetails((FillrAddressParseComponentList) data,
                    FillrSchemaConst.ADDRESSES);
        }
    }

    /** Stores captured values in the profile. */
    @Override
    public void onUserAgreeToSaveSensitiveData(Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Each key is a profile path key; store() runs once after all values are set.
            profileStore.setData(value.getKey(), value.getValue());
        }
        profileStore.store();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
