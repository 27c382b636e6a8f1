/*
 * Imports free-text addresses into the profile, one new entry per address. onStartCommand adds an
 * empty entry to the address array, then asks the server to split the text, remembering the entry
 * under a call id. The split arrives in onConsumerAPIData and is saved through AddressUtility; on
 * error, the empty entry is removed again. The service stops itself once no call is pending.
 */
package com.quatalor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.SparseArray;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.FillrAddressParseComponentList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.profile.AddressUtility;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.FillrSchemaConst;
import net.nordedex.schema.ProfileManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports free-text addresses (extra "ADDRESSES", an Object[] of String): each gets a new profile
 * address entry, which the server's split of the text fills.
 */
public class AddressImportService extends Service implements ConsumerAPIClientListener {

    /**
     * Value must be an Object[] holding the addresses, for example a String[]; each item is passed
     * as text through String.valueOf.
     */
    public static final String EXTRA_ADDRESSES = "ADDRESSES";

    private ConsumerAPIClientImp client;
    private ProfileStore profileStore;
    private ProfileManager profileManager;
    /** The address entry each pending call fills, by call id. */
    private final SparseArray<Element> pending = new SparseArray<Element>();
    /**
     * Grows for the life of the service, so call ids never repeat between starts.
     */
    private int nextCallId;

    @Override
    public void onCreate() {
        super.onCreate();
        client = new ConsumerAPIClientImp(this);
        profileStore = ProfileStore_.getInstance_(this);
        profileManager = new ProfileManager(profileStore);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart, imports nothing.
        Object[] addresses = intent == null ? null : (Object[]) intent.getSerializableExtra(EXTRA_ADDRESSES);
        if (addresses != null) {
            Element addressDetails = profileStore.getSchema().getElement(FillrSchemaConst.ADDRESSES_ARRAY_PATH);
            for (Object address : addresses) {
                // The returned count minus one is used as the new entry's index: a return of 3
                // gives index 2.
                int index = profileManager.addNamespaceToProfile(addressDetails, false) - 1;
                // The array's first child is the entry template; its clone gets paths rewritten
                // for the new index.
                Element entry = addressDetails.getFirstChildElement().clone();
                entry.alterPathForArrays(index);
                int callId = nextCallId++;
                // Registered before the call so that a callback arriving early finds the entry.
                pending.put(callId, entry);
                try {
                    client.parseAddressToParams("parsed address", callId,
                            new JSONObject().put("address", String.valueOf(address)), entry, String.valueOf(address));
                } catch (JSONException e) {
                    ErrorReportHandler.reportException(e);
                }
            }
        }
        // Covers a start with no addresses, which stops the service at once.
        stopIfDone();
        // Not restarted after being killed; the imports of that start are not resumed.
        return START_NOT_STICKY;
    }

    private void stopIfDone() {
        if (pending.size() == 0) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }

    @Override
    public void onConsumerAPILog(int callId, String log) {
    }

    @Override
    public void onConsumerAPICallProgressStart(int callId, String endpoint) {
    }

    @Override
    public void onConsumerAPICallProgressEnd(int callId, ConsumerAPIResponse response) {
    }

    /**
     * The address could not be split: its empty entry is removed again.
     */
    @Override
    public void onConsumerAPIError(int callId, APIEndpoint endpoint, ConsumerClientException e) {
        ErrorReportHandler.reportException(e);
        Element entry = pending.get(callId);
        // Removed before stopIfDone, so the last failing call still stops the service.
        pending.remove(callId);
        profileManager.removeProfileData(profileStore.getSchema().getElement(FillrSchemaConst.ADDRESSES_ARRAY_PATH),
                entry, true, this);
        stopIfDone();
    }

    @Override
    public void onConsumerAPIData(int callId, APIEndpoint endpoint, ModelBase data) {
        // The response is saved under the addresses namespace.
        pending.remove(callId);
        new AddressUtility(this, profileStore).saveAddressDetails((FillrAddressParseComponentList) data,
                FillrSchemaConst.ADDRESSES);
        stopIfDone();
    }
}
