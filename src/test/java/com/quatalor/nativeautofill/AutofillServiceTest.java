/*
 * Exercises the native autofill service by hand-building the framework's fill and save requests
 * against small in-process sign-up activities. fill() wraps an activity's AssistStructure in a
 * FillRequest and records the callback's outcome into a one-slot array and the answered field,
 * which tests poll with TestServer.awaitMain. The chip test launches the authentication
 * PendingIntent that the response carries, taps fill on that screen and reads the Dataset from the
 * activity result. save() sends a SaveRequest, checks that the callback succeeded before the call
 * returned, and runs the CaptureFieldsMappingService that was started until it stops itself; the
 * profile values are checked after that.
 */
package com.quatalor.nativeautofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;

import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.service.CaptureFieldsMappingService;

import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.ProfileManager;
import android.app.assist.AssistStructure;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.SaveRequest;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.content.IntentSender;
import android.support.v4.content.LocalBroadcastManager;

import com.quatalor.browsersdk.utilities.CaptureSensitiveDataPostProcessor;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.embedded.browsersdk.BrowserHost;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AutofillServiceTest {

    /** Another app's sign-up form. */
    public static class SignUpActivity extends Activity {
        /**
         * Package-private so tests can read each field's AutofillId and set its text.
         */
        EditText email;
        EditText firstName;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout form = new LinearLayout(this);
            email = new EditText(this);
            // The autofill hint marks the field's type in the structure; setHint only sets the
            // placeholder text.
            email.setAutofillHints("emailAddress");
            email.setHint("E-mail");
            firstName = new EditText(this);
            firstName.setAutofillHints("given-name");
            firstName.setHint("First name");
            form.addView(email);
            form.addView(firstName);
            setContentView(form);
        }
    }

    /** The same form asking for a second e-mail. */
    public static class TwoEmailSignUpActivity extends SignUpActivity {
        EditText otherEmail;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            otherEmail = new EditText(this);
            otherEmail.setAutofillHints("emailAddress");
            otherEmail.setHint("Other e-mail");
            ((LinearLayout) firstName.getParent()).addView(otherEmail);
        }
    }

    private StandInServer server;
    private BrowserHost host;
    private FillrNativeAutofillService service;
    /** How the framework's callback was answered: "success" or "failure"; null while pending. */
    private String answered;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        server = TestServer.start();
        host = new BrowserHost();
        // setupService creates the service and runs its lifecycle, so it is ready to receive
        // requests directly.
        service = Robolectric.setupService(FillrNativeAutofillService.class);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** What the autofill framework builds from the activity's views. */
    private static AssistStructure structureOf(Activity activity) {
        // Built from the live activity's views; the component name is set explicitly so the
        // structure names the activity that asked.
        AssistStructure structure = new AssistStructure(activity, true, 0);
        structure.setActivityComponent(activity.getComponentName());
        return structure;
    }

    private FillResponse[] fill(Activity activity, AutofillId focused) throws Exception {
        AssistStructure structure = structureOf(activity);
        // Request id 7 is shared by the request, its FillContext and the FillCallback so all of
        // them refer to one request; the request has no client state and flags 0.
        FillRequest request = new FillRequest(7, Collections.singletonList(new FillContext(7, structure, focused)),
                Collections.emptyList(), new Bundle(), 0, null, null);
        // A one-element array lets the anonymous callback pass its response out. It stays null
        // until onSuccess runs, so callers wait on it before reading.
        final FillResponse[] answer = new FillResponse[1];
        FillCallback callback = new FillCallback(new IFillCallback.Stub() {
            @Override
            public void onCancellable(android.os.ICancellationSignal signal) {
            }

            @Override
            public void onSuccess(FillResponse response) {
                answer[0] = response;
                answered = "success";
            }

            @Override
            public void onFailure(int requestId, CharSequence message) {
                answered = "failure";
            }
        }, 7);
        // Returns without waiting for an answer; tests poll answer[0] or answered afterwards.
        service.onFillRequest(request, new CancellationSignal(), callback);
        return answer;
    }

    @Test
    public void fillRequestAnswersWithTheChipAndSaveInfo() throws Exception {
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        FillResponse[] answer = fill(form, form.email.getAutofillId());
        TestServer.awaitMain(() -> answer[0] != null);
        // Exactly one dataset that needs authentication (the chip that opens the fill screen),
        // plus SaveInfo so the framework can offer to save typed values.
        assertEquals(1, answer[0].getDatasets().size());
        assertNotNull(answer[0].getDatasets().get(0).getAuthentication());
        assertNotNull(answer[0].getSaveInfo());
    }

    @Test
    public void ignoredScreenGetsNoDataset() throws Exception {
        // Turns on the generated PIN before the app's own fill screen opens.
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        FESDKMainActivity fillScreen = BrowserHost.open(host.fillIntent(BrowserHost.FORM)).get();
        BrowserHost.awaitRows(fillScreen);
        // Counts mapping requests before filling so the last assertion can show that the request
        // sent none.
        int requests = server.received("/v1/mappings").size();
        // Targets the app's own fill screen, focused on its main container.
        FillResponse[] answer = fill(fillScreen, fillScreen.findViewById(R.id.main_container).getAutofillId());
        // There is nothing to poll for when no response is expected, so the test sleeps a fixed
        // second and then idles.
        Thread.sleep(1000);
        TestServer.idle();
        // The expected outcome is onSuccess with a null response.
        assertNull(answer[0]);
        assertEquals("success", answered);
        assertEquals(requests, server.received("/v1/mappings").size());
    }

    @Test
    public void fillRequestFailsWithItsMappingRequest() throws Exception {
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Stopping the server before the request makes the mapping call fail, and that failure
        // must reach the framework through onFailure.
        server.stop();
        fill(form, form.email.getAutofillId());
        TestServer.awaitMain(() -> answered != null);
        assertEquals("failure", answered);
    }

    @Test
    public void chipOpensTheFillScreenAndReturnsTheProfileValues() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        store.loadStoredPin();
        store.setData("PersonalDetails.FirstName", "Ada");
        // Called twice to make room for two email entries at indices 0 and 1.
        new ProfileManager(store).addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        new ProfileManager(store).addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        store.setData("ContactDetails.Emails.Email[0].Address", "ada@example.com");
        store.setData("ContactDetails.Emails.Email[1].Address", "ada@work.example");
        store.store();
        // The PIN mode and privacy-policy flag are set before the fill screen is opened from the
        // chip.
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        PrivacyPolicyDialog.markedPrivacyPolicyAsRead(host.browser);
        TwoEmailSignUpActivity form = Robolectric.buildActivity(TwoEmailSignUpActivity.class).setup().get();
        FillResponse[] answer = fill(form, form.email.getAutofillId());
        TestServer.awaitMain(() -> answer[0] != null);

        // The framework starts the chip's authentication intent with the form's structure
        PendingIntent chip = PendingIntent.getActivity(host.browser, 0, new Intent(host.browser, FESDKMainActivity.class)
                .setAction("com.quatalor.action.chip.tapped"), PendingIntent.FLAG_NO_CREATE);
        assertEquals(chip.getIntentSender(), answer[0].getDatasets().get(0).getAuthentication());
        // Copies the saved intent and adds the form's structure under EXTRA_ASSIST_STRUCTURE, as
        // the framework does when it launches authentication.
        Intent launch = new Intent(shadowOf(chip).getSavedIntent())
                .putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structureOf(form));
        FESDKMainActivity fillScreen = BrowserHost.open(launch).get();
        BrowserHost.awaitRows(fillScreen);
        BrowserHost.tap(fillScreen.getWindow().getDecorView(), R.id.f_fill_button);

        // Tapping fill must finish with RESULT_OK and put the Dataset under
        // EXTRA_AUTHENTICATION_RESULT.
        assertEquals(Activity.RESULT_OK, shadowOf(fillScreen).getResultCode());
        Dataset dataset = shadowOf(fillScreen).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        List<AutofillId> ids = dataset.getFieldIds();
        // Each value is found through its field's position in getFieldIds, so the test does not
        // depend on dataset order. The two email fields get the first and second stored emails in
        // form order.
        assertEquals(AutofillValue.forText("ada@example.com"), dataset.getFieldValues().get(ids.indexOf(form.email.getAutofillId())));
        assertEquals(AutofillValue.forText("Ada"), dataset.getFieldValues().get(ids.indexOf(form.firstName.getAutofillId())));
        assertEquals(AutofillValue.forText("ada@work.example"), dataset.getFieldValues().get(ids.indexOf(form.otherEmail.getAutofillId())));
    }

    /** The user typed into the form and confirmed the save: the framework's save request, then the capture service. */
    private void save(String email, String firstName) throws Exception {
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        form.email.setText(email);
        form.firstName.setText(firstName);
        // One FillContext with id 8, focused on the email field, holding the structure after the
        // text was typed.
        ArrayList<FillContext> contexts = new ArrayList<>(Collections.singletonList(
                new FillContext(8, structureOf(form), form.email.getAutofillId())));
        // SaveCallback's constructor is not public, so reflection builds one around the stub.
        Constructor<SaveCallback> saveCallback = SaveCallback.class.getDeclaredConstructor(ISaveCallback.class);
        saveCallback.setAccessible(true);
        // Cleared so the assertion below sees this save's answer and not an earlier one.
        answered = null;
        service.onSaveRequest(new SaveRequest(contexts, new Bundle(), null), saveCallback.newInstance(new ISaveCallback.Stub() {
            @Override
            public void onSuccess(IntentSender intentSender) {
                answered = "success";
            }

            @Override
            public void onFailure(CharSequence message) {
                answered = "failure";
            }
        }));
        // Checked right after onSaveRequest returns, so the service must answer the save callback
        // before returning.
        assertEquals("success", answered);
        // Runs the capture service the save started, and waits until it stops itself before any
        // store values are read.
        Intent capture = shadowOf(service).getNextStartedService();
        assertEquals(CaptureFieldsMappingService.class.getName(), capture.getComponent().getClassName());
        CaptureFieldsMappingService captureService = Robolectric.buildService(CaptureFieldsMappingService.class, capture)
                .create().startCommand(0, 1).get();
        TestServer.awaitMain(() -> shadowOf(captureService).isStoppedBySelf());
    }

    @Test
    public void savedValuesReachTheProfile() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        store.loadStoredPin();
        new ProfileManager(store).addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        store.setData("ContactDetails.Emails.Email[0].Address", "ada@example.com");
        store.store();

        // First save: the first name is filled in, the existing email stays at index 0 and the new
        // one is appended at index 1.
        save("grace@new.example", "Grace");
        assertEquals("Grace", store.getData("PersonalDetails.FirstName"));
        assertEquals("ada@example.com", store.getData("ContactDetails.Emails.Email[0].Address"));
        assertEquals("grace@new.example", store.getData("ContactDetails.Emails.Email[1].Address"));

        // The same email with a different first name: the name set by the first save stays and the
        // email count stays 2, so a repeated email is not appended again.
        save("grace@new.example", "Other");
        assertEquals("Grace", store.getData("PersonalDetails.FirstName"));
        assertEquals("2", store.getData("ContactDetails.Emails.Count"));
    }

    @Test
    public void onlyTheNewestSensitiveDataPromptAnswers() throws Exception {
        List<String> saved = new ArrayList<>();
        // Two processors, each with its own listener writing into saved, each reset and then
        // handed one password entry.
        for (String password : new String[]{"old-secret", "new-secret"}) {
            CaptureSensitiveDataPostProcessor processor = new CaptureSensitiveDataPostProcessor(host.browser);
            processor.saveSensitiveDataListener = values -> saved.addAll(values.values());
            processor.resetStatus();
            processor.checkAndFilterMappingResultForSensitiveData(
                    new HashMap<>(Collections.singletonMap("Passwords.Password[0].Password", password)), false);
        }
        // A single broadcast with is_password and save_to_profile set; only the newer processor's
        // listener may answer, so saved ends up with just the second password.
        LocalBroadcastManager.getInstance(host.browser).sendBroadcast(
                new Intent("com.quatalor.service.CaptureFieldsMappingService.SensitiveDataSave")
                        .putExtra("is_password", true).putExtra("save_to_profile", true));
        TestServer.idle();
        assertEquals(Collections.singletonList("new-secret"), saved);
    }
}
