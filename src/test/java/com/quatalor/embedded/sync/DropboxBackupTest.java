/*
 * Drives the settings screen's backup section end to end under Robolectric. setUp saves a profile
 * with a first name, opens the main activity and clicks a settings row to show the backup
 * fragment. Linking goes through a sign-in dialog whose web view is handed the redirect returned
 * by the local test server, so the status text switches between the linked and not-linked strings.
 * Export and import each tap a button and pass through PIN entry; runSync then starts the recorded
 * ProfileSyncService by hand and returns the text of the dialog it shows. The store's first name
 * tells a restored profile from an untouched one.
 */
package com.quatalor.embedded.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.BrowserHost;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.profile.FEMainActivity;
import com.quatalor.embedded.settings.FESettingsFragment;
import com.quatalor.sync.ProfileSyncService;

import java.net.HttpURLConnection;
import java.net.URL;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxBackupTest {

    private StandInServer server;
    private BrowserHost host;
    private FEMainActivity settings;
    private ProfileStore store;

    @Before
    public void setUp() throws Exception {
        // Runs before anything fetches a singleton, so the store and server below are obtained
        // after the reset.
        TestSingletons.reset();
        server = TestServer.start();
        host = new BrowserHost();
        store = ProfileStore_.getInstance_(host.browser);
        // The stored PIN is loaded before setData, and store() persists the first name that the
        // import tests later expect to get back.
        store.loadStoredPin();
        store.setData("PersonalDetails.FirstName", "Ada");
        store.store();
        settings = Robolectric.buildActivity(FEMainActivity.class).setup().get();
        // Lets queued main-thread and server work finish so the settings fragment's list view
        // exists before it is read.
        TestServer.idle();
        ListView list = (ListView) settings.getSupportFragmentManager().findFragmentByTag(FESettingsFragment.TAG).getView();
        // Clicks the row at index 1, which the rest of the class expects to have put the fragment
        // tagged FESyncFragment.TAG on screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idles again so that fragment is committed before backup() looks it up by tag.
        TestServer.idle();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private Fragment backup() {
        // Looked up fresh on every call instead of being held in a field, so each helper reads
        // whatever fragment is attached at that moment.
        return settings.getSupportFragmentManager().findFragmentByTag(FESyncFragment.TAG);
    }

    private String status() {
        return ((TextView) backup().getView().findViewById(R.id.sync_status)).getText().toString();
    }

    /** Taps Link; the sign-in page (the stand-in's) redirects back with a token. */
    private void link() throws Exception {
        // The same button links and, once linked, unlinks; the link test relies on that toggle.
        BrowserHost.tap(backup().getView(), R.id.btn_sync_link);
        DialogFragment signIn = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("webviewDialog");
        WebView page = (WebView) signIn.getView();
        // Opens the URL the web view last loaded, with redirects turned off so the Location header
        // holds the target instead of HttpURLConnection following it.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String redirect = authorize.getHeaderField("Location");
        // Hands that target to the dialog's own WebViewClient as if the page had navigated there,
        // which is how the redirect reaches the app.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        TestServer.idle();
    }

    @Test
    public void linkStoresTheTokenAndUnlinkForgetsIt() throws Exception {
        // A sign-in refused on the page stores nothing
        BrowserHost.tap(backup().getView(), R.id.btn_sync_link);
        WebView page = (WebView) ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("webviewDialog")).getView();
        // A redirect carrying error=access_denied and no token; the status asserted next must
        // still be the not-linked string.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost#error=access_denied");
        TestServer.idle();
        assertEquals(settings.getString(R.string.fillr_dropbox_not_linked), status());
        link();
        assertEquals(settings.getString(R.string.fillr_dropbox_linked), status());
        // While linked, the tap unlinks without a dialog or idle step, so the status is read
        // straight away.
        BrowserHost.tap(backup().getView(), R.id.btn_sync_link);
        assertEquals(settings.getString(R.string.fillr_dropbox_not_linked), status());
    }

    /** Runs the sync service the backup screen started and waits for its result dialog. */
    private String runSync() throws Exception {
        // Started services queue on the activity's shadow; anything that is not the sync service
        // is skipped. If the queue runs dry, getNextStartedService returns null and the loop
        // throws on getComponent.
        Intent sync = shadowOf(settings).getNextStartedService();
        while (!ProfileSyncService.class.getName().equals(sync.getComponent().getClassName())) {
            sync = shadowOf(settings).getNextStartedService();
        }
        // Remembers the current latest dialog so the wait below accepts only a dialog shown after
        // the service starts.
        Dialog before = ShadowDialog.getLatestDialog();
        // Robolectric does not run a started service by itself, so the captured intent is built
        // into a service and started with start id 1 here.
        Robolectric.buildService(ProfileSyncService.class, sync).create().startCommand(0, 1);
        // Polls until a different dialog from the one remembered is the latest and is showing.
        TestServer.awaitMain(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return BrowserHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private void export(String... pins) throws Exception {
        // Confirms the export prompt, then types the given PINs in order; the first export passes
        // the PIN twice and the one after a PIN change passes it once.
        BrowserHost.tap(backup().getView(), R.id.btn_sync_export);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        BrowserHost.runPinScreen(settings, pins);
    }

    /** Import: the PIN screen, then the backup's PIN in the import dialog. */
    private String importWith(String pin, String backupPin) throws Exception {
        // Import opens the PIN screen first; typePin then fills the backup PIN into the dialog
        // that follows.
        BrowserHost.tap(backup().getView(), R.id.btn_sync_import);
        BrowserHost.runPinScreen(settings, pin);
        BrowserHost.typePin(ShadowDialog.getLatestDialog().findViewById(R.id.main_container), backupPin);
        return runSync();
    }

    @Test
    public void exportThenImportRestoresTheProfile() throws Exception {
        link();
        // Exporting must show the exported string and cause exactly one request to the upload
        // path.
        export("2580", "2580");
        String exported = runSync();
        assertTrue(exported, exported.contains(settings.getString(R.string.fillr_sync_exported)));
        assertEquals(1, server.received("/2/files/upload").size());

        // Blanks the first name so a successful import shows up as the original value coming back.
        store.setData("PersonalDetails.FirstName", "");
        store.store();
        String imported = importWith("2580", "2580");
        assertTrue(imported, imported.contains(settings.getString(R.string.fillr_sync_imported)));
        assertEquals("Ada", store.getData("PersonalDetails.FirstName"));

        // Changes the name and imports with a backup PIN that differs from the export PIN; the
        // failure text appears and the changed name stays.
        store.setData("PersonalDetails.FirstName", "Grace");
        store.store();
        String failed = importWith("2580", "1111");
        assertTrue(failed, failed.contains(settings.getString(R.string.fillr_sync_failed)));
        assertEquals("Grace", store.getData("PersonalDetails.FirstName"));
    }

    @Test
    public void exportAfterAPinChangeImportsWithTheNewPin() throws Exception {
        link();
        export("2580", "2580");
        runSync();
        // Opens the change-password screen, then types the current PIN followed by the new PIN
        // twice.
        FESDKMainActivity change = BrowserHost.open(new Intent(host.browser, FESDKMainActivity.class)
                .putExtra(FESDKMainActivity.EXTRA_CHANGE_PASSWORD, true)).get();
        BrowserHost.typePin(change, "2580");
        BrowserHost.typePin(change, "1470");
        BrowserHost.typePin(change, "1470");
        // Exports again with only the new PIN, so the upload after this one is tied to it.
        export("1470");
        runSync();
        store.setData("PersonalDetails.FirstName", "");
        store.store();
        // Both the PIN screen and the backup PIN use the new PIN, and the original first name
        // comes back.
        String imported = importWith("1470", "1470");
        assertTrue(imported, imported.contains(settings.getString(R.string.fillr_sync_imported)));
        assertEquals("Ada", store.getData("PersonalDetails.FirstName"));
    }

    @Test
    public void importWithNothingBackedUpFails() throws Exception {
        link();
        // Only the generated PIN: the import asks for the backup's PIN straight away
        BrowserHost.tap(backup().getView(), R.id.btn_sync_import);
        // Nothing has been exported on the server, so the sync fails and the name written in setUp
        // stays in the store.
        BrowserHost.typePin(ShadowDialog.getLatestDialog().findViewById(R.id.main_container), "2580");
        String failed = runSync();
        assertTrue(failed, failed.contains(settings.getString(R.string.fillr_sync_failed)));
        assertEquals("Ada", store.getData("PersonalDetails.FirstName"));
    }
}
