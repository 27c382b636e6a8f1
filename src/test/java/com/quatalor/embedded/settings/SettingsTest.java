/*
 * Robolectric tests that drive the settings activity through its list of Profile, Dropbox backup,
 * PIN settings and About, checking each screen's text, the PIN flows, profile edits and search,
 * and state kept across a simulated restart. setUp resets the SDK singletons, starts the server,
 * stores a profile whose first name is Ada and then builds the activity. Tests navigate by
 * clicking rows and pressing back, calling TestServer.idle() after each action before reading
 * views. The helpers top, openEntry, pinRow and openSection all read from whichever fragment
 * currently fills fragment_container.
 */
package com.quatalor.embedded.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.browsersdk.BrowserHost;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.profile.FEMainActivity;
import com.quatalor.embedded.profile.FEProfileFragment;
import com.quatalor.embedded.sync.FESyncFragment;
import com.quatalor.infopages.AboutFragment;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StandInServer server;
    private BrowserHost host;
    /**
     * Kept beside the activity so a test can move it through lifecycle states, as the About test
     * does with pause().
     */
    private ActivityController<FEMainActivity> controller;
    private FEMainActivity settings;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so no profile or PIN from an earlier test leaks into this one.
        TestSingletons.reset();
        server = TestServer.start();
        host = new BrowserHost();
        // The profile is written before the activity is built, so the screens open on a stored
        // profile with the first name Ada, which later tests search for and edit.
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        store.loadStoredPin();
        store.setData("PersonalDetails.FirstName", "Ada");
        store.store();
        // setup() takes the activity through create, start and resume, so its settings list is
        // shown by the time setUp returns.
        controller = Robolectric.buildActivity(FEMainActivity.class).setup();
        settings = controller.get();
        TestServer.idle();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private Fragment top() {
        // This is the screen on top after navigation: the settings list itself, or whichever
        // fragment an entry or back press put in its place.
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void openEntry(int position) {
        // The list is found by tag, not via top(), so it is the settings fragment's list view.
        // getChildAt(position) only works while every entry is laid out as a child, and position
        // is passed as both position and id.
        ListView list = (ListView) settings.getSupportFragmentManager().findFragmentByTag(FESettingsFragment.TAG).getView();
        list.performItemClick(list.getChildAt(position), position, position);
        TestServer.idle();
    }

    @Test
    public void settingsListOpensEachScreen() {
        String entries = BrowserHost.text(settings.findViewById(R.id.fragment_container));
        // Each entry ends with a newline, and the order here matches the screens array, so
        // openEntry(i) must open screens[i].
        assertEquals("Profile\nDropbox backup\nPIN settings\nAbout\n", entries);
        Class<?>[] screens = {FEProfileFragment.class, FESyncFragment.class, FEPinSettingsFragment.class, AboutFragment.class};
        for (int i = 0; i < screens.length; i++) {
            openEntry(i);
            assertEquals(screens[i], top().getClass());
            // Going back after each check puts the settings list on top again for the next click.
            settings.onBackPressed();
            TestServer.idle();
        }
    }

    private String pinSettingsText() {
        return BrowserHost.text(top().getView());
    }

    private boolean fillAsksForPin() throws Exception {
        FESDKMainActivity fill = BrowserHost.open(host.fillIntent(BrowserHost.FORM)).get();
        // True only when the fill screen has a keypad and its front view is shown, which is how
        // these tests tell that a fill asks for the PIN.
        return fill.findViewById(R.id.keypadButton1) != null && fill.findViewById(R.id.frontView).isShown();
    }

    private View pinRow(int position) {
        // The PIN settings root is a RecyclerView: row 0 is Create or Change PIN, row 1 Forgot
        // PIN, row 2 Ask for the PIN every time.
        return ((RecyclerView) top().getView()).getChildAt(position);
    }

    @Test
    public void pinSettingsCreateChangeAndRequestPin() throws Exception {
        openEntry(2);
        assertEquals("Create PIN\n", pinSettingsText());
        pinRow(0).performClick();
        // Creating a PIN takes it twice, entry then confirmation.
        BrowserHost.runPinScreen(settings, "2468", "2468");
        // Once a PIN exists, asking every time is on by default, so a fill is expected to ask.
        assertTrue(pinSettingsText().startsWith("Change PIN\nForgot PIN\nAsk for the PIN every time\n"));
        assertTrue(fillAsksForPin());

        pinRow(0).performClick();
        // Row 0 now reads Change PIN, and clicking it starts the PIN activity with
        // EXTRA_CHANGE_PASSWORD set to true.
        assertTrue(shadowOf(settings).getNextStartedActivity()
                .getBooleanExtra(FESDKMainActivity.EXTRA_CHANGE_PASSWORD, false));

        // "Ask every time" off by its switch: the PIN once, then fills no longer ask
        pinRow(2).findViewById(R.id.switchPin).performClick();
        BrowserHost.runPinScreen(settings, "2468");
        assertFalse(fillAsksForPin());

        // and on again by its row
        pinRow(2).performClick();
        BrowserHost.runPinScreen(settings, "2468");
        assertTrue(fillAsksForPin());
    }

    @Test
    public void forgotPinClearsTheProfileAndStartsANewOne() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        store.loadStoredPin();
        // The PIN in use before clearing is kept so the last assertion can tell whether clearing
        // gave the profile a different one.
        String oldPin = store.passcode;
        new AppPreferenceStore(host.browser).setSDKCreatedDefaultPIN(false);
        openEntry(2);
        pinRow(1).performClick();
        TestServer.idle();
        // Clearing takes two dialogs: a confirmation, then a notice carrying the profile_cleared
        // message, whose OK returns to the settings list.
        BrowserHost.tap(top().getView(), R.id.btnClearProfile);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.fillr_profile_cleared), shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        assertEquals(FESettingsFragment.class, top().getClass());

        // softClear drops the in-memory state, so the checks below read what was actually stored
        // by the clear.
        store.softClear();
        assertTrue(store.loadStoredPin());
        assertNull(store.getData("PersonalDetails.FirstName"));
        String newPin = store.passcode;
        store.softClear();
        store.passcode = oldPin;
        store.load();
        // Loading with the old PIN succeeds exactly when it equals the new one, so an old PIN
        // never opens a profile stored under a different PIN.
        assertEquals(oldPin.equals(newPin), store.isValidPasscode);
    }

    /** Opens the profile screen's section whose row shows the name. */
    private View openSection(String name) {
        RecyclerView sections = (RecyclerView) top().getView();
        ((View) BrowserHost.find(sections, name).getParent()).performClick();
        TestServer.idle();
        return top().getView();
    }

    @Test
    public void profileShowsEditsDeletesAndSearches() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        ProfileManager manager = new ProfileManager(store);
        manager.addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        // Adding the Emails namespace twice makes room for Email[0] and Email[1] below.
        manager.addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        store.setData("ContactDetails.Emails.Email[0].Address", "ada@example.com");
        store.setData("ContactDetails.Emails.Email[1].Address", "ada@work.example");
        store.store();
        openEntry(0);
        String sections = BrowserHost.text(top().getView());
        assertTrue(sections, sections.startsWith("Personal Details\nContact Details\nAddresses\nCredit Cards"));
        // The screen's view is built again while the fragment keeps its list adapter
        Fragment profile = top();
        // Detach and attach rebuild the view, and the section text must come out unchanged.
        settings.getSupportFragmentManager().beginTransaction().detach(profile).attach(profile).commitNow();
        TestServer.idle();
        assertEquals(sections, BrowserHost.text(top().getView()));

        View personal = openSection("Personal Details");
        EditText firstName = (EditText) BrowserHost.find(personal, "Ada");
        firstName.requestFocus();
        firstName.setText("Grace");
        // The new value is in the store once focus leaves the field, as the next assertion checks.
        firstName.clearFocus();
        assertEquals("Grace", store.getData("PersonalDetails.FirstName"));
        settings.onBackPressed();
        TestServer.idle();

        View contact = openSection("Contact Details");
        assertTrue(BrowserHost.text(contact).contains("ada@work.example"));
        BrowserHost.find(contact, "Email").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        assertFalse(BrowserHost.text(contact).contains("ada@example.com"));
        assertNull(store.getData("ContactDetails.Emails.Email[0].Address"));

        settings.search("work.example");
        TestServer.idle();
        String found = BrowserHost.text(top().getView());
        // The results hold the matching work address but not the first name, so search filters
        // rather than listing the whole profile.
        assertTrue(found, found.contains("ada@work.example") && !found.contains("Grace"));

        // A field after the card's expiry date (which has parts of its own) is found too
        settings.search("security code");
        TestServer.idle();
        found = BrowserHost.text(top().getView());
        assertTrue(found, found.contains("Credit Cards"));
    }

    /** The host's process ends and starts again: the SDK's singletons are gone, its setup runs again. */
    private void restart() throws Exception {
        // The server and stored data survive; only the singletons, the host and the activity are
        // new.
        TestSingletons.reset();
        host = new BrowserHost();
        controller = Robolectric.buildActivity(FEMainActivity.class).setup();
        settings = controller.get();
        TestServer.idle();
    }

    @Test
    public void profileAndSearchOpenTheStoredProfileAfterARestart() throws Exception {
        restart();
        openEntry(0);
        EditText firstName = (EditText) BrowserHost.find(openSection("Personal Details"), "Ada");
        firstName.requestFocus();
        firstName.setText("Grace");
        firstName.clearFocus();
        restart();
        // Finding Grace after a restart shows that the edit was stored, not just kept in memory.
        settings.search("Grace");
        TestServer.idle();
        assertTrue(BrowserHost.text(top().getView()).contains("Grace"));

        // "Ask for the PIN every time" is on once a PIN is created: Profile asks for it first
        settings.onBackPressed();
        openEntry(2);
        pinRow(0).performClick();
        BrowserHost.runPinScreen(settings, "2468", "2468");
        restart();
        openEntry(0);
        // With a PIN created, opening Profile starts the PIN activity instead of the profile
        // screen.
        Intent started = shadowOf(settings).getNextStartedActivity();
        FESDKMainActivity pinScreen = BrowserHost.open(started).get();
        BrowserHost.typePin(pinScreen, "1111");
        // The wrong PIN 1111 leaves the PIN screen open.
        assertFalse(pinScreen.isFinishing());
        pinScreen.onBackPressed();
        // Backing out of the PIN screen and handing its result to the activity must leave the
        // settings list on top.
        shadowOf(settings).receiveResult(started, shadowOf(pinScreen).getResultCode(), null);
        TestServer.idle();
        assertEquals(FESettingsFragment.class, top().getClass());

        openEntry(0);
        // With the right PIN the profile opens and shows the edit made before both restarts.
        BrowserHost.runPinScreen(settings, "2468");
        assertTrue(BrowserHost.text(openSection("Personal Details")).contains("Grace"));
    }

    @Test
    public void aboutShowsItsSectionsAndSendsItsScreenEvent() throws Exception {
        openEntry(3);
        String about = BrowserHost.text(top().getView());
        // (?s) lets .* span newlines, so this checks the four headings appear in this order with
        // anything between them.
        assertTrue(about, about.matches("(?s)About\n.*Privacy\n.*Terms\n.*Security\n.*"));
        controller.pause();
        // Pausing the activity is expected to send an analytics batch naming About Screen, and
        // awaitMain waits until the server has received it.
        TestServer.awaitMain(() -> server.received("/v1/analytics/batch").toString().contains("About Screen"));
    }
}
