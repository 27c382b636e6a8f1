/*
 * Runs an Android autofill service that answers fill requests asynchronously. onFillRequest parses
 * the newest window structure into field metadata, sends it as a mapping request through the
 * Repository, and stores the request and callback in fields so that onConsumerAPIData or
 * onConsumerAPIError can answer it when the API replies. A successful reply yields a response with
 * at most one dataset, whose selection launches an authentication activity carrying the field data
 * as extras, plus SaveInfo whose negative action restarts this service with
 * NATIVE_SAVE_CANCELED_ACTION. Save requests become a JSON payload of field values handed to
 * CaptureFieldsMappingService. Enablement changes and user actions are sent as analytics events,
 * gated on the dev key resource.
 */
package com.quatalor.nativeautofill;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ResultReceiver;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.RemoteViews;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.browsersdk.FeatureToggleManagerImp;
import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.browsersdk.model.FillrMappingsHelper;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.apiclientv2.Repository;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.nativeautofill.model.FilledAutofillFieldCollection;
import com.quatalor.service.BaseMappingService;
import com.quatalor.service.CaptureFieldsMappingService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.helper.HelperFunctions;
import net.nordedex.schema.Element;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.O)
public class FillrNativeAutofillService extends AutofillService implements ConsumerAPIClientListener{
    private static final String LOGTAG = "FillrSDK";
    public static final String NATIVE_SAVE_CANCELED_ACTION = "com.quatalor.action.save.canceled";
    /**
     * Built in the constructor with this service as listener, so API results arrive through the
     * ConsumerAPIClientListener methods below rather than as return values.
     */
    private Repository repository;
    public final static String SECRET_KEY = "YOUR_FILLR_SECRET_KEY";
    /**
     * Only the latest fill request and its callback are kept; each onFillRequest overwrites both,
     * and API replies whose id differs from mRequest's id are dropped by the listener methods.
     */
    private FillRequest mRequest;
    private FillCallback mCallback;
    public FillrNativeAutofillService() {
        this.repository = new Repository(new ConsumerAPIClientImp(this));
    }

    @Override
    public void onFillRequest(@NonNull FillRequest request,
                              @NonNull CancellationSignal cancellationSignal,
            @NonNull FillCallback callback) {
        // Without a dev key, or with the feature toggle off, the request is answered with no
        // response.
        if(getResourceDevKey(FillrNativeAutofillService.this) == null || !FeatureToggleManagerImp.getInstance().isAndroidNativeAutofillEnabled()){
            Log.w(LOGTAG, "In order for Android O native autofill to work; you need to override the String resource <string name='fillr_dev_key' /> or provide a build parameter FILLR_SDK_DEV_KEY");
            callback.onSuccess(null);
            return;
        }
        try {

            mRequest = request;
            mCallback = callback;

            final List<FillContext> contexts = request.getFillContexts();
            // The last FillContext is taken as the current screen; its structure is parsed again
            // later in onConsumerAPIData from mRequest.
            final AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
            final Bundle data = request.getClientState();
            Log.d("Autofill", "onFillRequest(): data=" + CommonUtil.bundleToString(data));

            cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                    Log.w("Autofill", "Cancel autofill not implemented in this sample.");
                }
            });



            final ComponentName componentName = structure.getActivityComponent();
            // isNotValid is true when the activity's package or class is in an ignore list from
            // resources; such screens get AutofillManager.cancel() and a null response instead of
            // a mapping request.
            if(!isNotValid(componentName.getPackageName(),componentName.getClassName())) {
                StructureParser structureParser = new StructureParser(structure);
                structureParser.parseForFill(this);
                AutofillFieldMetadataCollection fields = structureParser.getAutofillFields();
                String fillrMappingRequestData = fields.constructFillrMappingRequestData(structureParser);
                // The callback is not answered here; sendMappingRequest or the API listener
                // methods answer it later through mCallback.
                sendMappingRequest(fillrMappingRequestData,request);
            } else  {
                final AutofillManager am = getSystemService(AutofillManager.class);
                if (am != null) {
                    am.cancel();
                }
                callback.onSuccess(null);
            }


        } catch(Exception e){
            // Any exception is reported, and the request is answered as failed.
            e.printStackTrace();
            ErrorReportHandler.reportException(new Exception("Autofill Service Failed " + e.getMessage()));
            callback.onFailure(null);
        }
    }

    private void createMockData(StructureParser structureParser, AutofillFieldMetadataCollection fields, String fillrMappingRequestData,FillResponse.Builder responseBuilder) {
        structureParser.parseForSave(this);
        FilledAutofillFieldCollection clientFormData = structureParser.getClientFormData();
        clientFormData.setDatasetName("fillr data");
        for(String hint:fields.getAllHints()){
            clientFormData.populateValues(hint,"mock data");
        }

        Map<String, FilledAutofillFieldCollection> data = new HashMap<>();
        data.put("fillr data", clientFormData);

        boolean hasResponse = false;
        for (String key : data.keySet()) {
            FilledAutofillFieldCollection currentClientFormData = data.get(key);
            if (currentClientFormData != null) {
                Dataset dataset = fillrDataset(fillrMappingRequestData,fields,currentClientFormData);
                if (dataset != null) {
                    responseBuilder.addDataset(dataset);
                    hasResponse = true;
                }
            }
        }

        if (hasResponse) {
            dispatchAnalyticsEvent(FillrAnalyticsScreen.NATIVE_APP, FillrAnalyticsCategory.INFIELD_CHIP, FillrAnalyticsAction.INFIELD_SHOWN);
        }
    }

    /**
     * Builds a dataset whose selection launches the Fillr activity for authentication.
     */
    private Dataset fillrDataset(String fillrMappingRequestData, AutofillFieldMetadataCollection fields, FilledAutofillFieldCollection currentClientFormData) {
        String datasetName = currentClientFormData.getDatasetName();
        if (datasetName != null) {
            final RemoteViews presentation = AutofillHelper.newRemoteViews(getPackageName(), getString(R.string.autofill_prompt), R.drawable.native_autofill_icon);
            final Dataset.Builder dataset = new Dataset.Builder(presentation);
            // Choosing the dataset launches the activity from getFillIntenerSenderForResponse with
            // action AUTOFILL_CHIP_TAPPED_ACTION and the mapping request data as extras.
            dataset.setAuthentication(getFillIntenerSenderForResponse(FillrNativeAutofillService.this, fillrMappingRequestData, FESDKMainActivity.AUTOFILL_CHIP_TAPPED_ACTION).getIntentSender());
            // applyToFields decides whether a dataset exists: when it returns false, null is
            // returned and the caller adds nothing for this collection.
            if(currentClientFormData.applyToFields(fields, dataset)){
                return dataset.build();
            }
        }
        return null;
    }

    @Override
    public void onSaveRequest(@NonNull SaveRequest request, @NonNull SaveCallback callback) {
        // Unlike the fill path, a missing key or disabled toggle fails the save callback instead
        // of succeeding with nothing.
        if(getResourceDevKey(FillrNativeAutofillService.this) == null || !FeatureToggleManagerImp.getInstance().isAndroidNativeAutofillEnabled()){
            Log.w(LOGTAG, "In order for Android O native autofill to work; you need to override the String resource <string name='fillr_dev_key' /> or provide a build parameter FILLR_SDK_DEV_KEY");
            callback.onFailure(null);
            return;
        }
        final List<FillContext> context = request.getFillContexts();

        // Without any FillContext there is no structure to read, so the save fails before any
        // analytics event is sent.
        if (context == null || context.size()<=0) {
            callback.onFailure(null);
            return;
        }
        try {
            dispatchAnalyticsEvent(FillrAnalyticsScreen.NATIVE_APP, FillrAnalyticsCategory.INAPP_SAVE, FillrAnalyticsAction.INAPP_SAVE_CONFIRMED);

            // As in the fill path, the last context is treated as the screen being saved.
            final AssistStructure structure = context.get(context.size() - 1).getStructure();
            StructureParser structureParser = new StructureParser(structure);
            // createPayload only starts the capture service; the save callback succeeds right
            // after, without waiting for that service to finish.
            createPayload(structureParser);
            // The capture service takes the values from here
            callback.onSuccess();
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
            callback.onFailure(null);
        }
    }

    /**
     * Runs both passes on one parser, and the order matters: the fill pass builds the metadata
     * used for the mapping request data, and the save pass that follows rebuilds the client form
     * data, which each parse resets, so its values can be read by id.
     */
    private void createPayload(StructureParser structureParser) throws JSONException {
        structureParser.parseForFill(this);
        AutofillFieldMetadataCollection autofillFields = structureParser.getAutofillFields();
        String fillrMappingRequestData = autofillFields.constructFillrMappingRequestData(structureParser);
        structureParser.parseForSave(this);
        FilledAutofillFieldCollection clientFormData = structureParser.getClientFormData();
        JSONObject values = clientFormData.getValuesWithIds();

        // Resulting payload shape: {"is_initial_page_getvalues": true, "values": {...field values
        // by id...}, "perf": {"w_getValues": 0}}.
        JSONObject payloadData = new JSONObject();
        payloadData.put("is_initial_page_getvalues", true);
        payloadData.put("values",values);
        JSONObject perf = new JSONObject();
        perf.put("w_getValues", 0);
        payloadData.put("perf", perf);
        sendServiceRequest(fillrMappingRequestData,payloadData);
    }

    /**
     * Starts CaptureFieldsMappingService with an explicit package, the shared extras from
     * setIntentExtras, the payload as a JSON string, the prompt disabled and the new-page flag
     * set.
     */
    private void sendServiceRequest(String fillrMappingRequestData,JSONObject payload) {
        Intent intent = new Intent( FillrNativeAutofillService.this, CaptureFieldsMappingService.class);
        intent.setPackage(getPackageName());
        intent.putExtra(BaseMappingService.EXTRA_RECEIVER, profileFeedResultReceiver);
        setIntentExtras(FillrNativeAutofillService.this,intent,fillrMappingRequestData);
        intent.putExtra(BaseMappingService.EXTRA_KEY_VALUES, payload.toString());
        intent.putExtra(CaptureFieldsMappingService.EXTRA_DISABLE_PROMPT, true);
        intent.putExtra(BaseMappingService.EXTRA_NEW_PAGE, true);
        startService(intent);
    }
    ResultReceiver profileFeedResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
        }
    };
    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        // START_STICKY asks the system to recreate the service after it is killed; a sticky
        // restart can deliver a null intent, which handleStart accepts.
        return START_STICKY;
    }

    /**
     * Reports each change of enablement once: the stored flag is compared with
     * AutofillManager.hasEnabledAutofillServices(), and only a difference sends an event and
     * stores the new value. Example: stored false, now true, sends ANDROID_SETTINGS_ENABLE and
     * stores true; the next call sees true and true and does nothing.
     */
    private void checkEnablementStatus(){
        if(getResourceDevKey(FillrNativeAutofillService.this) != null) {
            final AppPreferenceStore appPreferenceStore = new AppPreferenceStore(this);
            final AutofillManager autofillManager = getSystemService(AutofillManager.class);
            if (autofillManager != null) {
                final boolean isPreviouslyEnabled = appPreferenceStore.isAutofillServiceEnabled();
                final boolean isCurrentlyEnabled = autofillManager.hasEnabledAutofillServices();
                if (isCurrentlyEnabled != isPreviouslyEnabled) {
                    final FillrAnalyticsAction action = (isCurrentlyEnabled ? FillrAnalyticsAction.ANDROID_SETTINGS_ENABLE : FillrAnalyticsAction.ANDROID_SETTINGS_DISABLE);
                    dispatchAnalyticsEvent(FillrAnalyticsScreen.ANDROID_SETTINGS, FillrAnalyticsCategory.OS_SETTINGS, action);
                    appPreferenceStore.setAutofillServiceEnabled(isCurrentlyEnabled);
                }
            }
        }
    }
    @Override
    public void onConnected() {
        // Checked on both connect and disconnect, so a switch made in settings is caught on
        // whichever callback comes first.
        checkEnablementStatus();
        Log.d("Autofill", "onConnected");
    }
    @Override
    public void onDisconnected() {
        checkEnablementStatus();
        Log.d("Autofill", "onDisconnected");
    }

    /**
     * Builds the PendingIntent used for dataset authentication. When the app package is
     * "com.quatalor", a different activity is loaded by name. If that class cannot be loaded,
     * FESDKMainActivity is used instead.
     */
    public static PendingIntent getFillIntenerSenderForResponse(Context context, String jsonFields, String action) {
        Class<?> mClass = null;
        ApplicationInfo info = context.getApplicationInfo();
        String packageName = info.packageName;
        String activityToLaunch = "com.quatalor.embedded.browsersdk.activity.FESDKMainActivity";
        if(packageName.equals("com.quatalor")){
            activityToLaunch = "com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity";
        }
        try {
            mClass = Class.forName(activityToLaunch);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (mClass == null) {
            mClass = FESDKMainActivity.class;
        }
        Intent oIntent = new Intent(context, mClass);

        if (action != null) {
            oIntent.setAction(action);
        }
        setIntentExtras(context, oIntent, jsonFields);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent and
        // makes a new one, so the activity receives the newest field extras.
        return PendingIntent.getActivity(context, 0, oIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Shared by the authentication activity intent and the capture service intent, so both receive
     * the same keys: dev key, secret key constant, SDK package, integrator package, version, field
     * JSON and the native-autofill flag.
     */
    public static void setIntentExtras(Context context, Intent intent, String jsonFields) {
        String devKey = getResourceDevKey(context);
        intent.putExtra(BaseMappingService.EXTRA_KEY_DEV_KEY, devKey);
        intent.putExtra(BaseMappingService.EXTRA_KEY_SECRET_KEY, SECRET_KEY);
        intent.putExtra(BaseMappingService.EXTRA_KEY_SDK_PACKAGE, BuildConfig.APPLICATION_ID);
        intent.putExtra(BaseMappingService.EXTRA_KEY_INTEGRATOR_PACKAGE, analyticsPackageName(context));
        intent.putExtra(BaseMappingService.EXTRA_KEY_VERSION, BuildConfig.VERSION_NAME);
        intent.putExtra(BaseMappingService.EXTRA_KEY_FIELDS, jsonFields);
        intent.putExtra("com.quatalor.native.autofill", true);
        // Holds a JSON object with app_package, developer_key and version; it is null only when
        // building that JSON throws, and then the extra is left out.
        String additionalInfo = getAdditionalInfo(devKey);
        if (additionalInfo != null) {
            intent.putExtra("com.quatalor.additionalinfo", additionalInfo);
        }
    }

    private static String getAdditionalInfo(String devKey) {
        String additionalInfo = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_package", BuildConfig.APPLICATION_ID);
            jsonObject.put("developer_key", devKey);
            jsonObject.put("version", BuildConfig.VERSION_NAME);
            additionalInfo = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return additionalInfo;
    }

    /**
     * When buildRequest returns null, no request is sent and the fill callback gets no response.
     */
    private void sendMappingRequest(String fillrMappingRequestData,FillRequest request) throws JSONException {
        // The request body is built from the field data, schema version, SDK version, dev key and
        // secret key; when a body exists, "flow": "fill" is added before sending.
        FillrMappingsHelper fillrMappingsHelper = new FillrMappingsHelper(this);
        JSONObject mappingRequestData = fillrMappingsHelper.buildRequest(FillrNativeAutofillService.this,
                fillrMappingRequestData, HelperFunctions.getSchemaVersion(this), BuildConfig.VERSION_NAME, getResourceDevKey(FillrNativeAutofillService.this), SECRET_KEY);
        String FLOW_KEY = "flow";
        String FLOW_VALUE = "fill";
        if(mappingRequestData != null) {
            mappingRequestData.put(FLOW_KEY, FLOW_VALUE);
            // request.getId() is passed as the call id, and onConsumerAPIData and
            // onConsumerAPIError compare the id they receive with mRequest's id.
            repository.getMappingFields("getting mapping data",request.getId(),mappingRequestData,FillrNativeAutofillService.this);
        } else {
            mCallback.onSuccess(null);
        }
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }

    @Override
    public void onConsumerAPILog(int id, String logMessage) {

    }

    @Override
    public void onConsumerAPICallProgressStart(int id, String title) {

    }

    @Override
    public void onConsumerAPICallProgressEnd(int id, ConsumerAPIResponse response) {

    }

    @Override
    public void onConsumerAPIError(int id, APIEndpoint endpoint, ConsumerClientException exception) {
        // The pending fill request fails with its mapping request
        if (mRequest != null && mRequest.getId() == id) {
            mCallback.onFailure(null);
        }
    }

    /**
     * A response is built only for FillrMappedFields belonging to the current request with at
     * least one grouped element. Otherwise the current request is answered with no response.
     */
    @Override
    public void onConsumerAPIData(int id, APIEndpoint endpoint, ModelBase modelObject) {
        if(modelObject instanceof FillrMappedFields){
            FillrMappedFields fillrMappedFields = (FillrMappedFields) modelObject;
            FillrMappingProcessor processor = new FillrMappingProcessor(FillrNativeAutofillService.this, fillrMappedFields);
            // Empty grouping means no field was mapped; that case is answered below with a null
            // response for the current request.
            LinkedHashMap<String, Element> fillrMappedElements = processor.groupFieldsIntoElements(false);
            if(mRequest != null && mRequest.getId() == id) {
                if(fillrMappedElements.size() > 0) {
                    try {
                        final FillResponse.Builder responseBuilder = new FillResponse.Builder();
                        // The structure is parsed again from the stored request, so a new parser
                        // and a fresh metadata collection are built rather than reusing the one
                        // from onFillRequest.
                        final AssistStructure structure = mRequest.getFillContexts().get(mRequest.getFillContexts().size() - 1).getStructure();
                        StructureParser structureParser = new StructureParser(structure);
                        structureParser.parseForFill(this);
                        AutofillFieldMetadataCollection fields = structureParser.getAutofillFields();
                        AutofillId[] autofillIds = fields.getAutofillIds();
                        String fillrMappingRequestData = fields.constructFillrMappingRequestData(structureParser);
                        // SaveInfo.Builder rejects an empty id array, so at least one autofill id
                        // and non-null mapping data are needed before a response is built;
                        // otherwise the request gets a null response.
                        if (autofillIds != null && autofillIds.length > 0 && fillrMappingRequestData != null) {
                            createMockData(structureParser, fields, fillrMappingRequestData, responseBuilder);
                            // Save type comes from the parsed fields; the negative action restarts
                            // this service with NATIVE_SAVE_CANCELED_ACTION, which handleStart
                            // turns into an INAPP_SAVE_CANCELED event.
                            responseBuilder.setSaveInfo(new SaveInfo.Builder(fields.getSaveType(), autofillIds).setNegativeAction(0, saveCanceledIntentSender()).build());
                            mCallback.onSuccess(responseBuilder.build());
                        } else {
                            mCallback.onSuccess(null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON failure while building the response fails only the stored
                        // request.
                        mCallback.onFailure(null);
                    }
                } else {
                    mCallback.onSuccess(null);
                }
            }

        }
    }

    /**
     * Runs for both onStart and onStartCommand; only the save-canceled action is acted on, and
     * other actions or a null intent do nothing.
     */
    private void handleStart(Intent intent) {
        if(getString(R.string.fillr_sdk_dev_key) != null) {
            if (intent != null) {
                if (NATIVE_SAVE_CANCELED_ACTION.equals(intent.getAction())) {
                    dispatchAnalyticsEvent(FillrAnalyticsScreen.NATIVE_APP, FillrAnalyticsCategory.INAPP_SAVE, FillrAnalyticsAction.INAPP_SAVE_CANCELED);
                }
            }
        }
    }

    private IntentSender saveCanceledIntentSender() {
        Intent intent = new Intent(NATIVE_SAVE_CANCELED_ACTION);
        intent.setClass(this, FillrNativeAutofillService.class);
        // FLAG_ONE_SHOT lets this PendingIntent be sent once, so one dismissal of the save UI
        // produces one event.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent.getIntentSender();
    }
    /**
     * Exact, case-sensitive matches against two string-array resources; either match makes the
     * screen ignored, and a null package or class yields false. Example: package listed but class
     * not listed returns true.
     */
    private boolean isNotValid(String packageName, String className){
        boolean isPackageNameFillr = false;
        boolean isCurrentClassNameInvalid = false;
        Resources res = getResources();
        String[] nativeAutofillPackagesIgnore = res.getStringArray(R.array.native_autofill_packages_ignore);
        String[] nativeAutofillClassesIgnore = res.getStringArray(R.array.native_autofill_classes_ignore);
        if(className != null && packageName != null) {
            for (String name : nativeAutofillPackagesIgnore) {
                if (name.equals(packageName)) {
                    isPackageNameFillr = true;
                }
            }
            for (String name : nativeAutofillClassesIgnore) {
                if (className.equals(name)) {
                    isCurrentClassNameInvalid = true;
                    break;
                }
            }
        }
        return isPackageNameFillr || isCurrentClassNameInvalid;
    }

    /**
     * Falls back to "com.quatalor.core" when there is no context or no package name.
     */
    private static String analyticsPackageName(Context context) {
        String packageName = null;
        if (context != null) {
            packageName = context.getPackageName();
        }
        if (packageName == null) {
            packageName = BuildConfig.APPLICATION_ID;
        }
        return packageName;
    }

    /**
     * Drops the event with a warning when the dev key is null or empty; otherwise builds an
     * analytics service for that key and the app package and sends the event tagged with the SDK
     * version.
     */
    private void dispatchAnalyticsEvent(FillrAnalyticsScreen screen, FillrAnalyticsCategory category, FillrAnalyticsAction action){
        String devKey = getResourceDevKey(FillrNativeAutofillService.this);
        if(devKey == null || "".equals(devKey)) {
            Log.w(LOGTAG, "In order for Android O native autofill to work; you need to override the String resource <string name='fillr_dev_key' /> or provide a build parameter FILLR_SDK_DEV_KEY");
            return;
        }
        final AnalyticsEvent analyticsEvent = new AnalyticsEvent(screen, category, action);
        analyticsEvent.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        final Context appCtx = getApplicationContext();
        FillrAnalyticsServiceBuilder.build(devKey, analyticsPackageName(appCtx)).sendEvent(appCtx, analyticsEvent);
    }

    /**
     * Every dev-key check in this class, for fill, save, enablement and analytics, reads this one
     * string resource.
     */
    private static String getResourceDevKey(Context context){
        return  context.getString(R.string.fillr_sdk_dev_key);
    }
}
