/*
 * Base Android service that passes each start request to a subclass and reads mapping-request
 * parameters from the starting Intent. onCreate builds a Repository around an API client that
 * reports back to this service, so the repository exists before onStartCommand forwards the intent
 * and start id to processMappingRequest. The API listener callbacks do nothing here, and
 * subclasses can override them. Each getter returns a fixed default when the intent is null or
 * lacks the extra.
 */
package com.quatalor.service;

import android.app.Service;
import android.content.Intent;

import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.apiclientv2.Repository;

public abstract class BaseMappingService extends Service implements ConsumerAPIClientListener {

    public static final String TAG = "Mapping Request";

    public static final String EXTRA_KEY_FIELDS = "com.quatalor.jsonfields";
    public static final String EXTRA_KEY_DEV_KEY = "com.quatalor.devkey";
    public static final String EXTRA_KEY_SECRET_KEY = "com.quatalor.secretkey";
    public static final String EXTRA_KEY_SDK_PACKAGE = "com.quatalor.sdkpackage";
    public static final String EXTRA_KEY_INTEGRATOR_PACKAGE = "com.quatalor.integratorpackage";
    public static final String EXTRA_KEY_VERSION = "com.quatalor.sdkversion";
    public static final String EXTRA_KEY_VALUES = "com.quatalor.jsonvalues";
    public static final String EXTRA_KEY_HEADLESS_MODE = "com.quatalor.headless.mode";
    public static final String EXTRA_KEY_VIEW_ID = "com.quatalor.viewid";
    public static final String EXTRA_NEW_PAGE = "com.quatalor.isnewpage";
    public static final String EXTRA_RECEIVER = "receiver";

    protected Repository repository;


    @Override
    public void onCreate() {
        super.onCreate();
        // The client gets this service as its listener, so its log, progress and error callbacks
        // arrive in the overrides below.
        repository = new Repository(new ConsumerAPIClientImp(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        processMappingRequest(intent, startId);
        // START_STICKY asks the system to restart the service if it is killed, and such a restart
        // can deliver a null intent, which the getters below accept.
        return START_STICKY;
    }

    /**
     * Called once per start command with that command's startId.
     */
    protected abstract void processMappingRequest(Intent intent, int startId);

    @Override
    public void onConsumerAPILog(int callId, String log) {

    }

    @Override
    public void onConsumerAPICallProgressStart(int callId, String endpoint) {

    }

    @Override
    public void onConsumerAPICallProgressEnd(int callId, ConsumerAPIResponse response) {

    }

    @Override
    public void onConsumerAPIError(int callId, APIEndpoint endpoint, ConsumerClientException e) {

    }

    public interface MappingRequestListener {
        void onMappingsReceived(FillrMappedFields body);
    }

    public String getDevKey(Intent intent) {
        return (intent != null && intent.hasExtra(EXTRA_KEY_DEV_KEY)) ? intent.getStringExtra(EXTRA_KEY_DEV_KEY) : null;
    }

    public String getFields(Intent intent) {
        return (intent != null && intent.hasExtra(EXTRA_KEY_FIELDS)) ? intent.getStringExtra(EXTRA_KEY_FIELDS) : null;
    }

    public String getSecretKey(Intent intent) {
        return (intent != null && intent.hasExtra(EXTRA_KEY_SECRET_KEY)) ? intent.getStringExtra(EXTRA_KEY_SECRET_KEY) : null;
    }

    public String getSDKVersion(Intent intent) {
        return (intent != null && intent.hasExtra(EXTRA_KEY_VERSION)) ? intent.getStringExtra(EXTRA_KEY_VERSION) : null;
    }

    public boolean getHeadlessMode(Intent intent) {
        // Yields false when the intent is null, when the extra is absent, or when it was stored as
        // false.
        return (intent != null && intent.hasExtra(EXTRA_KEY_HEADLESS_MODE)) ? intent.getBooleanExtra(EXTRA_KEY_HEADLESS_MODE, false) : false;
    }

    public String getViewId(Intent intent) {
        // Unlike the string getters above, this returns an empty string rather than null when the
        // view id is missing.
        return (intent != null && intent.hasExtra(EXTRA_KEY_VIEW_ID)) ? intent.getStringExtra(EXTRA_KEY_VIEW_ID) : "";
    }
}
