package com.quatalor.embedded.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Calendar;
import android.widget.TextView;

import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.service.PerformanceStatsService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.core.R;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.browsersdk.fragment.FESDKPinFragment;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.preference.PreferenceManager;

import standin.StandInServer;

/**
 * Exercises FESDKMainActivity as a browser uses it, through BrowserHost and TestServer. It covers
 * opening fills; creating, entering and changing a PIN; editing values; picking array entries;
 * address lookup; the missing-field and tour dialogs; privacy consent; and the ways a fill ends
 * cancelled. setUp resets the singletons, starts the server and initialises the SDK. It then marks
 * the policy read and the tour seen, and stores a profile with a first name, one e-mail and one
 * card number, which most tests fill from. Tests that call setUseGeneratedPin(true) go straight to
 * the rows. The first test, which does not, has to answer the skip-PIN dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FillFlowTest {

    private StandInServer server;
    private BrowserHost host;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        server = TestServer.start();
        host = new BrowserHost();
        PrivacyPolicyDialog.markedPrivacyPolicyAsRead(host.browser);
        PreferenceManager.getDefaultSharedPreferences(host.browser).edit()
                .putBoolean("com_quatalor_ebates_tutorial_seen", true).apply();
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        // The profile is opened with the generated PIN before writing, and store() at the end
        // saves the values for the activities opened later.
        store.loadStoredPin();
        store.setData("PersonalDetails.FirstName", "Ada");
        ProfileManager manager = new ProfileManager(store);
        // Emails and CreditCards are array namespaces, so an entry is added before index 0 is
        // written.
        manager.addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        store.setData("ContactDetails.Emails.Email[0].Address", "ada@example.com");
        manager.addNamespaceToProfile(store.getSchema().getElement("CreditCards"), false);
        store.setData("CreditCards.CreditCard[0].Number", "4111111111111111");
        store.store();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void firstFillSkipsPinThenNextFillGoesStraightOn() throws Exception {
        FESDKMainActivity first = BrowserHost.open(host.fillIntent(BrowserHost.FORM)).get();
        // With no PIN chosen yet, the first fill shows the sign-up dialog. Skipping it shows the
        // rows and no keypad.
        BrowserHost.tapInDialog(R.id.btn_sign_up_dialog_skip);
        assertTrue(BrowserHost.awaitRows(first).contains("Ada"));
        assertNull(first.findViewById(R.id.keypadButton1));

        // Clearing ShadowDialog's record means a null latest dialog below proves the second fill
        // opened no dialog at all.
        ShadowDialog.reset();
        FESDKMainActivity second = BrowserHost.open(host.fillIntent(BrowserHost.FORM)).get();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(BrowserHost.awaitRows(second).contains("ada@example.com"));
    }

    @Test
    public void fillReturnsProfileValuesAndReportsTheFill() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        FESDKMainActivity activity = BrowserHost.open(host.fillIntent(BrowserHost.FORM)).get();
        String rows = BrowserHost.awaitRows(activity);
        // The rows show the stored first name and e-mail, and the card row shows the masked text
        // ending in its last four digits.
        assertTrue(rows, rows.contains("Ada") && rows.contains("ada@example.com") && rows.contains("\u2022\u20221111"));
        TextView keystrokes = activity.findViewById(R.id.keystroke_counter);
        // 34 is the character count of the values to fill: 3 for the first name, 15 for the e-mail
        // and 16 for the card number.
        assertEquals("34 keystrokes saved", keystrokes.getText().toString());

        BrowserHost.tap(activity.getWindow().getDecorView(), R.id.f_fill_button);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        JSONObject payload = new JSONObject(shadow.getResultIntent().getStringExtra("com.quatalor.payload"));
        assertEquals("Ada", payload.getString("PersonalDetails.FirstName"));
        assertEquals("ada@example.com", payload.getString("ContactDetails.Emails.Email.Address"));
        assertEquals("4111111111111111", payload.getString("CreditCards.CreditCard.Number"));
        JSONObject mappings = new JSONObject(shadow.getResultIntent().getStringExtra("com.quatalor.mappings"));
        // All three form fields come back in the mappings.
        assertEquals(3, mappings.getJSONArray("fields").length());
        Intent stats = shadowOf(activity).getNextStartedService();
        // Started services are taken in order until the PerformanceStatsService one is found. If
        // none was started, stats ends null and the assertion below throws.
        while (stats != null && !PerformanceStatsService.class.getName().equals(stats.getComponent().getClassName())) {
            stats = shadowOf(activity).getNextStartedService();
        }
        // The stats service is started with the same fill id as the mappings, which ties the
        // report to this fill.
        assertEquals(mappings.getString("fill_id"), stats.getStringExtra("PerformanceStatsServiceFillID"));
    }

    /** Taps Fill and returns the values the browser gets. */
    private static JSONObject fill(Activity activity) throws Exception {
        // Assumes the tap ends the flow at once. If a prompt opened instead, no result intent
        // exists yet and this throws.
        BrowserHost.tap(activity.getWindow().getDecorView(), R.id.f_fill_button);
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("com.quatalor.payload"));
    }

    /** Whether the PIN opens the profile on the enter-PIN screen. */
    private boolean opens(String pin) {
        // Opens the enter-PIN screen for loading the profile. The PIN counts as opening it only if
        // the activity is finishing with RESULT_OK after the digits are typed.
        FESDKMainActivity activity = BrowserHost.open(new Intent(host.browser, FESDKMainActivity.class)
                .putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE, true)).get();
        BrowserHost.typePin(activity, pin);
        return activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK;
    }

    @Test
    public void createPinFromSkipDialogThenThatPinOpensTheProfile() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        store.loadStoredPin();
        // The generated PIN is kept so the test can show it stops working once the user's own PIN
        // replaces it.
        String generated = store.passcode;
        FESDKMainActivity activity = BrowserHost.open(host.fillIntent(BrowserHost.FORM)).get();
        // Creating a PIN asks for it twice, once to enter and once to confirm, and then the rows
        // show.
        BrowserHost.tapInDialog(R.id.btn_sign_up_dialog_create_pin);
        BrowserHost.typePin(activity, "2580");
        BrowserHost.typePin(activity, "2580");
        assertTrue(BrowserHost.awaitRows(activity).contains("Ada"));
        assertTrue(opens("2580"));
        // After the user's own PIN is set, the generated one no longer opens the profile.
        assertFalse(opens(generated));
    }

    @Test
    public void requestPinAsksForThePinAndRetriesAWrongOne() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        store.loadStoredPin();
        String pin = store.passcode;
        // A PIN that is certain to differ from the real one.
        String wrong = pin.equals("0000") ? "1111" : "0000";
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        AuthenticationStore authStore = AuthenticationStore_.getInstance_(host.browser);
        // With no stored PIN and the PIN preference on, the fill asks for the PIN instead of
        // opening the profile.
        authStore.storePin(null);
        authStore.setPinPreference(true);

        FESDKMainActivity activity = BrowserHost.open(host.fillIntent(BrowserHost.FORM)).get();
        // A schema refresh finishing before the PIN does not open the profile
        EventBus.getDefault().post("SchemaDownloaded");
        TestServer.idle();
        // The PIN screen stays in front and the Fill button shows its disabled art, even after the
        // schema event.
        assertTrue(activity.findViewById(R.id.frontView).isShown());
        assertEquals(R.drawable.com_quatalor_fill_button_disabled, fillButtonArt(activity));
        BrowserHost.typePin(activity, wrong);
        TextView retry = activity.findViewById(R.id.frontViewFrame).findViewById(R.id.keystroke_counter);
        // A wrong PIN shows the mismatch message in the PIN screen's own counter view and keeps
        // the screen up for another try.
        assertEquals(activity.getString(R.string.login_info_pin_did_not_match), retry.getText().toString());
        assertTrue(activity.findViewById(R.id.frontView).isShown());

        // The right PIN opens the profile: the rows show, the PIN screen hides, and the button
        // switches to its enabled art.
        BrowserHost.typePin(activity, pin);
        assertTrue(BrowserHost.awaitRows(activity).contains("Ada"));
        assertFalse(activity.findViewById(R.id.frontView).isShown());
        assertEquals(R.drawable.com_quatalor_fill_button_enabled, fillButtonArt(activity));
    }

    /** The placeholder image the Fill button shows ("Fill" on green, or on grey while disabled). */
    private static int fillButtonArt(Activity activity) {
        ImageButton button = activity.findViewById(R.id.f_fill_button);
        // getCurrent gives the drawable currently in use when the button's drawable holds several
        // states. Its source resource id tells the enabled art from the disabled art.
        return shadowOf(button.getDrawable().getCurrent()).getCreatedFromResId();
    }

    @Test
    public void createPinFromSettingsThenChangeIt() throws Exception {
        // The settings create flow needs the originating view and the toggle flag. The new PIN is
        // then typed twice.
        FESDKMainActivity create = BrowserHost.open(new Intent(host.browser, FESDKMainActivity.class)
                .putExtra(FESDKMainActivity.EXTRA_CREATE_PASSWORD, true)
                .putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, "FEPinSettingsFragment")
                .putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE_TOGGLE_PIN, 1)).get();
        BrowserHost.typePin(create, "1357");
        BrowserHost.typePin(create, "1357");
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        FESDKMainActivity change = BrowserHost.open(new Intent(host.browser, FESDKMainActivity.class)
                .putExtra(FESDKMainActivity.EXTRA_CHANGE_PASSWORD, true)).get();
        // Change asks for the old PIN first, then the new one twice.
        BrowserHost.typePin(change, "1357");
        BrowserHost.typePin(change, "8642");
        BrowserHost.typePin(change, "8642");
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertTrue(change.isFinishing());

        // Only the new PIN opens the profile afterwards.
        assertTrue(opens("8642"));
        assertFalse(opens("1357"));
    }

    /**
     * Same extras as the settings create flow in the test above, shared by the tests that follow.
     */
    private Intent createPinFromSettings() {
        return new Intent(host.browser, FESDKMainActivity.class)
                .putExtra(FESDKMainActivity.EXTRA_CREATE_PASSWORD, true)
                .putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, "FEPinSettingsFragment")
                .putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE_TOGGLE_PIN, 1);
    }

    @Test
    public void createPinOverTheGeneratedOneWithAStoredOffset() throws Exception {
        // A stored PIN offset of 5 is set before creating, and the PIN created afterwards must
        // still open the profile.
        AuthenticationStore_.getInstance_(host.browser).setStorePinOffSet(5);
        FESDKMainActivity create = BrowserHost.open(createPinFromSettings()).get();
        BrowserHost.typePin(create, "1357");
        BrowserHost.typePin(create, "1357");
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertTrue(opens("1357"));
    }

    @Test
    public void pinScreenWithoutConnectionOffersARetryOfTheSchemaDownload() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.browser.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored before the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, opening the create screen shows the connection dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FESDKMainActivity create = BrowserHost.open(createPinFromSettings()).get();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(create.getString(R.string.f_active_internet_connection),
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Retrying once the network is back lets the screen carry on, and the keypad then takes
        // the PIN twice.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BrowserHost.typePin(create, "1357");
        BrowserHost.typePin(create, "1357");
        // Finishing can come after further background work, so the test waits for it instead of
        // checking at once.
        TestServer.awaitMain(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
    }

    @Test
    public void changePinWithTheGeneratedPinStaysOpenOnCreatePin() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        FESDKMainActivity change = BrowserHost.open(new Intent(host.browser, FESDKMainActivity.class)
                .putExtra(FESDKMainActivity.EXTRA_CHANGE_PASSWORD, true)).get();
        // The skip dialog is kept so the test can show that tapping create PIN leads to a
        // different one.
        Dialog skip = ShadowDialog.getLatestDialog();
        BrowserHost.tapInDialog(R.id.btn_sign_up_dialog_create_pin);
        assertFalse(change.isFinishing());
        // Change stays open, and a new dialog is showing in place of the skip dialog.
        assertTrue(ShadowDialog.getLatestDialog() != skip && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fillWithoutAdditionalInfoOpensAndVisibilityIsEachFragmentsOwn() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        Intent intent = host.fillIntent(BrowserHost.FORM);
        // The fill must still open when the additionalinfo extra is absent.
        intent.removeExtra("com.quatalor.additionalinfo");
        assertTrue(BrowserHost.awaitRows(BrowserHost.open(intent).get()).contains("Ada"));

        // Two fragments get opposite visibility hints. The first still reports visible, so the
        // hint belongs to each fragment rather than being shared.
        FESDKPinFragment shown = new FESDKPinFragment();
        shown.setUserVisibleHint(true);
        new FESDKPinFragment().setUserVisibleHint(false);
        assertTrue(shown.isVisibleToUser());
    }

    @Test
    public void inlineEditAndDatePickerChangeTheFillAndTheProfile() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        FESDKMainActivity activity = BrowserHost.open(host.fillIntent("{\"domain\":\"shop.example\",\"fields\":["
                + "{\"pop_id\":1,\"name\":\"first_name\",\"label\":\"First name\",\"type\":\"text\"},"
                + "{\"pop_id\":2,\"name\":\"dob\",\"label\":\"Date of birth\",\"type\":\"text\"},"
                + "{\"pop_id\":3,\"name\":\"gender\",\"autocomplete\":\"sex\"}]}")).get();
        BrowserHost.awaitRows(activity);
        View rows = activity.findViewById(R.id.main_container);
        TextView firstName = BrowserHost.find(rows, "Ada");
        // Focus is taken and then cleared around setText, because the row's edit is picked up when
        // focus leaves the field.
        firstName.requestFocus();
        firstName.setText("Grace");
        firstName.clearFocus();

        // The label's grandparent is the row that takes the click; tapping it opens a date picker
        // dialog.
        View dateRow = (View) BrowserHost.find(rows, "Date of Birth").getParent().getParent();
        dateRow.performClick();
        TestServer.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker datePicker = (DatePicker) BrowserHost.find(picker.getWindow().getDecorView(), DatePicker.class);
        // Calendar.MARCH is 2 because months count from zero, yet the payload below reports the
        // month as 03.
        datePicker.updateDate(1990, Calendar.MARCH, 7);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        // A list value is picked from its items
        ((View) BrowserHost.find(rows, "Gender").getParent().getParent()).performClick();
        TestServer.idle();
        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the list's second entry, which the payload reports as Female.
        shadowOf(items).clickOnItem(1);
        TestServer.idle();

        JSONObject payload = fill(activity);
        assertEquals("Female", payload.getString("PersonalDetails.Gender"));
        assertEquals("Grace", payload.getString("PersonalDetails.FirstName"));
        // The payload splits the birth date into zero-padded day, month and year, while the
        // profile keeps it as one day-month-year string.
        assertEquals("07", payload.getString("PersonalDetails.BirthDate.Day"));
        assertEquals("03", payload.getString("PersonalDetails.BirthDate.Month"));
        assertEquals("1990", payload.getString("PersonalDetails.BirthDate.Year"));
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        // Soft-clearing and reloading with the PIN reads the profile back, showing the edits were
        // saved to it and not only sent in this fill.
        store.softClear();
        store.loadStoredPin();
        assertEquals("Grace", store.getData("PersonalDetails.FirstName"));
        assertEquals("07-03-1990", store.getData("PersonalDetails.BirthDate"));
    }

    private static final String EMAIL_FORM = "{\"domain\":\"shop.example\",\"fields\":["
            + "{\"pop_id\":2,\"name\":\"email\",\"label\":\"E-mail\",\"type\":\"email\"}]}";

    @Test
    public void arraySelectionPicksTheSecondEmail() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        ProfileManager manager = new ProfileManager(store);
        // Together with the entry from setUp, this gives three e-mails at indexes 0, 1 and 2.
        manager.addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        manager.addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        store.setData("ContactDetails.Emails.Email[1].Address", "ada.lovelace@work.example");
        store.setData("ContactDetails.Emails.Email[2].Address", "ada@home.example");
        store.store();
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        FESDKMainActivity activity = BrowserHost.open(host.fillIntent(BrowserHost.FORM)).get();
        BrowserHost.awaitRows(activity);
        // The e-mail row is found by its value and clicked through its parent, which opens the
        // array selection fragment.
        ViewGroup rows = activity.findViewById(R.id.main_container);
        ((View) BrowserHost.find(rows, "ada@example.com").getParent()).performClick();
        TestServer.idle();

        ViewGroup entries = activity.getSupportFragmentManager().findFragmentByTag("ArraySelection2FragmentTag")
                .getView().findViewById(R.id.main_container);
        // (?s) lets .* cross the newlines that text() puts between pieces, so this checks the
        // three addresses appear in index order.
        assertTrue(BrowserHost.text(entries).matches("(?s).*ada@example.com.*ada.lovelace@work.example.*ada@home.example.*"));
        // Child 1 is the second e-mail, at index 1.
        entries.getChildAt(1).performClick();
        TestServer.idle();
        String shown = BrowserHost.text(rows);
        // The form still has three rows, with the chosen e-mail in place of the first.
        assertEquals(shown, 3, rows.getChildCount());
        assertTrue(shown, shown.contains("ada.lovelace@work.example") && !shown.contains("ada@example.com"));
        TextView keystrokes = activity.findViewById(R.id.keystroke_counter);
        // The counter follows the values shown: 3 for the first name, 25 for the chosen e-mail and
        // 16 for the card number.
        assertEquals((3 + 25 + 16) + " keystrokes saved", keystrokes.getText().toString());
        JSONObject payload = fill(activity);
        assertEquals("ada.lovelace@work.example", payload.getString("ContactDetails.Emails.Email.Address"));
    }

    @Test
    public void arraySelectionAddsAndDeletesEntries() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        FESDKMainActivity activity = BrowserHost.open(host.fillIntent(EMAIL_FORM)).get();
        BrowserHost.awaitRows(activity);
        ((ViewGroup) activity.findViewById(R.id.main_container)).getChildAt(0).performClick();
        // The click on the form's only row, the e-mail group, opens the array selection; idle lets
        // its fragment attach before its view is read.
        TestServer.idle();
        View selection = activity.getSupportFragmentManager().findFragmentByTag("ArraySelection2FragmentTag").getView();

        BrowserHost.tap(selection, R.id.btnAddArray);
        ViewGroup entries = selection.findViewById(R.id.main_container);
        // The added entry is appended as child 1, and its group view holds an editable field.
        EditText added = (EditText) BrowserHost.find(entries.getChildAt(1).findViewById(R.id.groupView), EditText.class);
        added.requestFocus();
        added.setText("ada@new.example");
        added.clearFocus();
        TestServer.idle();
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        // The new address is written to the profile at index 1 once focus leaves the field.
        assertEquals("ada@new.example", store.getData("ContactDetails.Emails.Email[1].Address"));

        // A long press on the first entry asks for confirmation, and the positive button deletes
        // it.
        entries.getChildAt(0).performLongClick();
        TestServer.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        // The deleted address is no longer listed.
        assertFalse(BrowserHost.text(entries).contains("ada@example.com"));
        // After the delete, Emails.All reads 1 and index 0 holds no address.
        assertEquals("1", store.getData("ContactDetails.Emails.All"));
        assertNull(store.getData("ContactDetails.Emails.Email[0].Address"));
    }

    /**
     * Seven address fields, most recognised through autocomplete hints; street number and street
     * type have only names and labels.
     */
    private static final String ADDRESS_FORM = "{\"domain\":\"shop.example\",\"fields\":["
            + "{\"pop_id\":1,\"name\":\"street_number\",\"label\":\"Street number\"},"
            + "{\"pop_id\":2,\"name\":\"street\",\"label\":\"Street\",\"autocomplete\":\"address-line1\"},"
            + "{\"pop_id\":3,\"name\":\"street_type\",\"label\":\"Street type\"},"
            + "{\"pop_id\":4,\"name\":\"city\",\"label\":\"Suburb\",\"autocomplete\":\"address-level2\"},"
            + "{\"pop_id\":5,\"name\":\"state\",\"label\":\"State\",\"autocomplete\":\"address-level1\"},"
            + "{\"pop_id\":6,\"name\":\"zip\",\"label\":\"Postcode\",\"autocomplete\":\"postal-code\"},"
            + "{\"pop_id\":7,\"name\":\"country\",\"label\":\"Country\",\"autocomplete\":\"country-name\"}]}";

    /** Opens the address form and taps its empty address group, which adds an entry and opens the lookup. */
    private FESDKMainActivity openAddressLookup() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        FESDKMainActivity activity = BrowserHost.open(host.fillIntent(ADDRESS_FORM)).get();
        BrowserHost.awaitRows(activity);
        ((ViewGroup) activity.findViewById(R.id.main_container)).getChildAt(0).performClick();
        TestServer.idle();
        return activity;
    }

    @Test
    public void addressLookupFillsANewAddressEntry() throws Exception {
        FESDKMainActivity activity = openAddressLookup();
        Dialog lookup = ShadowDialog.getLatestDialog();
        ((EditText) lookup.findViewById(R.id.address_query)).setText("12 Exa");
        ListView suggestions = lookup.findViewById(R.id.address_suggestions);
        // Typing a partial query starts a lookup, and the test waits until suggestions have
        // arrived.
        TestServer.awaitMain(() -> suggestions.getAdapter().getCount() > 0);
        // Picking the first suggestion closes the lookup and fills the new entry.
        suggestions.performItemClick(null, 0, 0);
        TestServer.awaitMain(() -> !lookup.isShowing());
        ViewGroup entries = activity.getSupportFragmentManager().findFragmentByTag("ArraySelection2FragmentTag")
                .getView().findViewById(R.id.main_container);
        // Choosing the filled entry returns to the form, which still has one row, the address
        // group.
        entries.getChildAt(0).performClick();
        TestServer.idle();
        ViewGroup rows = activity.findViewById(R.id.main_container);
        assertEquals(BrowserHost.text(rows), 1, rows.getChildCount());

        JSONObject payload = fill(activity);
        // The chosen suggestion is split across all seven address parts.
        assertEquals("12", payload.getString("AddressDetails.Address.StreetNumber"));
        assertEquals("Example", payload.getString("AddressDetails.Address.StreetName"));
        assertEquals("Street", payload.getString("AddressDetails.Address.StreetType"));
        assertEquals("Springfield", payload.getString("AddressDetails.Address.Suburb"));
        assertEquals("Victoria", payload.getString("AddressDetails.Address.AdministrativeArea"));
        assertEquals("3000", payload.getString("AddressDetails.Address.PostalCode"));
        assertEquals("Australia", payload.getString("AddressDetails.Address.Country"));
    }

    @Test
    public void addressLookupWithoutConnectionOffersManualEntry() throws Exception {
        FESDKMainActivity activity = openAddressLookup();
        Dialog lookup = ShadowDialog.getLatestDialog();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the network and the server go away before typing, so the lookup cannot get
        // suggestions.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        ((EditText) lookup.findViewById(R.id.address_query)).setText("12 Exa");
        // Waits until some dialog other than the lookup becomes the latest.
        TestServer.awaitMain(() -> ShadowDialog.getLatestDialog() != lookup);
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.fillr_lost_internet_during_google_address_lookup),
                ((TextView) offline.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offline dialog leaves the entry open for typing by hand.
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        View selection = activity.getSupportFragmentManager().findFragmentByTag("ArraySelection2FragmentTag").getView();
        // The manual entry view shows its street name field.
        assertTrue(BrowserHost.text(selection).contains("Street Name"));
    }

    @Test
    public void missingFieldsPromptCompletesOrProceedsAndCanBeTurnedOff() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        String form = "{\"domain\":\"shop.example\",\"fields\":["
                + "{\"pop_id\":1,\"name\":\"first_name\",\"label\":\"First name\"},"
                + "{\"pop_id\":2,\"name\":\"last_name\",\"label\":\"Last name\",\"autocomplete\":\"family-name\"}]}";
        FESDKMainActivity activity = BrowserHost.open(host.fillIntent(form)).get();
        ViewGroup rows = activity.findViewById(R.id.main_container);
        BrowserHost.awaitRows(activity);
        View decor = activity.getWindow().getDecorView();

        // The profile has no last name, so Fill shows the missing-fields prompt naming it.
        BrowserHost.tap(decor, R.id.f_fill_button);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(BrowserHost.text(prompt.getWindow().getDecorView()).contains("Last Name"));
        // Completing closes the prompt and moves the missing field to the top of the rows.
        BrowserHost.tapInDialog(R.id.btn_complete_missing_fields);
        assertFalse(prompt.isShowing());
        assertTrue(BrowserHost.text(rows).startsWith("Last Name"));

        BrowserHost.tap(decor, R.id.f_fill_button);
        // Ticking don't-ask-again before proceeding is remembered, so the next fill below finishes
        // with no prompt.
        BrowserHost.tapInDialog(R.id.f_dialog_dont_ask_again);
        BrowserHost.tapInDialog(R.id.btn_proceed_anyway);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A null latest dialog below then means the next fill opened no prompt.
        ShadowDialog.reset();
        FESDKMainActivity next = BrowserHost.open(host.fillIntent(form)).get();
        BrowserHost.awaitRows(next);
        BrowserHost.tap(next.getWindow().getDecorView(), R.id.f_fill_button);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
    }

    @Test
    public void tourShowsOnFirstFillOnlyAndFooterNamesTheBrowser() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        // The seen flag set in setUp is turned off, so this fill shows the three-step tour.
        PreferenceManager.getDefaultSharedPreferences(host.browser).edit()
                .putBoolean("com_quatalor_ebates_tutorial_seen", false).apply();
        FESDKMainActivity activity = BrowserHost.open(host.fillIntent(EMAIL_FORM)).get();
        BrowserHost.awaitRows(activity);
        Dialog tour = ShadowDialog.getLatestDialog();
        assertTrue(tour.isShowing());
        BrowserHost.tapInDialog(R.id.btn_tour_one_next);
        BrowserHost.tapInDialog(R.id.btn_tour_two_next);
        BrowserHost.tapInDialog(R.id.btn_tour_three_done);
        assertFalse(tour.isShowing());

        // The more-info text opens a dialog naming the browser that was passed to initialise.
        BrowserHost.find(activity.getWindow().getDecorView(), activity.getString(R.string.more_info)).performClick();
        TestServer.idle();
        String info = BrowserHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(info, info.contains("Example Browser"));
        BrowserHost.tapInDialog(R.id.btn_close);
        BrowserHost.tap(activity.getWindow().getDecorView(), R.id.f_fill_button);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ShadowDialog.reset();
        // Once finished, the tour does not show on the next fill.
        BrowserHost.awaitRows(BrowserHost.open(host.fillIntent(EMAIL_FORM)).get());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void privacyConsentClosesWhenDeclinedAndIsRememberedWhenAccepted() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        // Removing the read flag makes the fill open on the consent dialog.
        PreferenceManager.getDefaultSharedPreferences(host.browser).edit().remove("com_quatalor_privacy_policy_read").apply();
        FESDKMainActivity declined = BrowserHost.open(host.fillIntent(EMAIL_FORM)).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestServer.idle();
        // Declining consent closes the fill.
        assertTrue(declined.isFinishing());

        ActivityController<FESDKMainActivity> accepted = BrowserHost.open(host.fillIntent(EMAIL_FORM));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        // Accepting stores the read flag, so later fills skip the consent dialog.
        assertTrue(PrivacyPolicyDialog.isPrivacyPolicyAsRead(host.browser));
        BrowserHost.awaitRows(accepted.get());
        BrowserHost.tap(accepted.get().getWindow().getDecorView(), R.id.f_fill_button);
        // The activity is paused after the fill, and the test then waits until the server has
        // received an analytics batch.
        accepted.pause();
        TestServer.awaitMain(() -> !server.received("/v1/analytics/batch").isEmpty());

        ShadowDialog.reset();
        BrowserHost.open(host.fillIntent(EMAIL_FORM));
        // Only the absence of an AlertDialog is checked, so the consent dialog did not return.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** Opens a fill, answers the error dialog's button and checks the flow closed cancelled. */
    private void assertErrorCloses(Intent intent, int title) throws Exception {
        FESDKMainActivity activity = BrowserHost.open(intent).get();
        // The error dialog appears only after the mapping answer, so the test waits for it.
        TestServer.awaitMain(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(title), shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void mappingErrorsCloseTheFlowCancelled() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        // A search-only form maps to nothing and shows the field detection error.
        assertErrorCloses(host.fillIntent("{\"domain\":\"shop.example\",\"fields\":[{\"pop_id\":1,\"name\":\"q\",\"type\":\"search\"}]}"),
                R.string.field_detection_error_title);
        ShadowDialog.reset();
        Intent withoutKey = host.fillIntent(BrowserHost.FORM);
        // Without the devkey extra the mapping call is refused, and the unauthorised dialog shows.
        withoutKey.removeExtra("com.quatalor.devkey");
        assertErrorCloses(withoutKey, R.string.unauth_dialog_title);
    }

    @Test
    public void cancelBackAndOutsideTapReturnCancelled() throws Exception {
        new AppPreferenceStore(host.browser).setUseGeneratedPin(true);
        // Each pass opens a fresh fill. Way 0 taps Cancel, way 1 presses back, and way 2 taps the
        // top container for the outside-tap case.
        for (int way = 0; way < 3; way++) {
            FESDKMainActivity activity = BrowserHost.open(host.fillIntent(EMAIL_FORM)).get();
            BrowserHost.awaitRows(activity);
            if (way == 0) {
                BrowserHost.tap(activity.getWindow().getDecorView(), R.id.f_cancel_button);
            } else if (way == 1) {
                activity.onBackPressed();
            } else {
                BrowserHost.tap(activity.getWindow().getDecorView(), R.id.topContainer);
            }
            TestServer.idle();
            assertTrue(activity.isFinishing());
            // All three ways end the flow with RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
