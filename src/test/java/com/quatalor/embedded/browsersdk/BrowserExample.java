/*
 * Runs the whole browser-side fill once and prints each step instead of asserting, giving a
 * readable walk-through. It builds a BrowserHost, marks the privacy policy read and the tour seen,
 * and saves a first name. It then opens FESDKMainActivity with the fill intent, skips PIN
 * creation, waits for the rows and taps Fill, proceeding past a missing-fields prompt if one
 * shows. Finally it prints the result intent's extras and the text of the settings screen. The
 * server is stopped in finally, so a failing step does not leave it running.
 */
package com.quatalor.embedded.browsersdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quatalor.TestServer;
import com.quatalor.core.R;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.profile.FEMainActivity;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The SDK as a browser uses it (README): the stand-in server plays the SDK's servers, a browser
 * activity sets the SDK up and opens the fill screen for a page's form, the user skips the PIN and
 * taps Fill, and the browser gets the values back; then it opens the SDK's settings. Run it with
 * {@code mvn -q test -Dtest=BrowserExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserExample {

    @Test
    public void fillAFormAsABrowserDoes() throws Exception {
        StandInServer server = TestServer.start();
        try {
            BrowserHost host = new BrowserHost();
            // With the policy marked read, no consent dialog opens, so the latest dialog is the
            // sign-up one that the skip tap expects.
            PrivacyPolicyDialog.markedPrivacyPolicyAsRead(host.browser);
            // The first-fill tour is taken as seen, so a slow first load can't put it before the Fill prompt
            PreferenceManager.getDefaultSharedPreferences(host.browser).edit()
                    .putBoolean("com_quatalor_ebates_tutorial_seen", true).apply();
            ProfileStore profile = ProfileStore_.getInstance_(host.browser);
            // The profile is opened with the stored PIN before writing, so setData and store act
            // on it.
            profile.loadStoredPin();
            profile.setData("PersonalDetails.FirstName", "Ada");
            profile.store();

            Intent intent = host.fillIntent(BrowserHost.FORM);
            System.out.println("Browser opens the fill screen for: " + intent.getStringExtra("com.quatalor.jsonfields"));
            FESDKMainActivity screen = BrowserHost.open(intent).get();
            System.out.println("First use: the user skips creating a PIN.");
            BrowserHost.tapInDialog(R.id.btn_sign_up_dialog_skip);
            System.out.println("The approve screen shows:\n" + BrowserHost.awaitRows(screen));
            BrowserHost.tap(screen.getWindow().getDecorView(), R.id.f_fill_button);
            Dialog prompt = ShadowDialog.getLatestDialog();
            // The prompt depends on which form fields have no value. Only the first name is stored
            // here, so the e-mail and card fields can leave it showing.
            if (prompt != null && prompt.isShowing()) {
                System.out.println("The user taps Fill; the prompt says:\n" + BrowserHost.text(prompt.getWindow().getDecorView())
                        + "The user proceeds anyway.");
                BrowserHost.tapInDialog(R.id.btn_proceed_anyway);
            }

            // The result intent can be null if no result was set, hence the null checks on the
            // extras.
            Intent result = shadowOf(screen).getResultIntent();
            System.out.println("Result code: " + shadowOf(screen).getResultCode());
            System.out.println("com.quatalor.payload: " + (result == null ? null : result.getStringExtra("com.quatalor.payload")));
            System.out.println("com.quatalor.mappings: " + (result == null ? null : result.getStringExtra("com.quatalor.mappings")));

            // Settings are a separate activity; idle lets its pending work run before its fragment
            // container is read.
            FEMainActivity settings = Robolectric.buildActivity(FEMainActivity.class).setup().get();
            TestServer.idle();
            System.out.println("The browser opens the SDK's settings; they list:\n"
                    + BrowserHost.text(settings.findViewById(R.id.fragment_container)));
        } finally {
            TestServer.stop(server);
        }
    }
}
