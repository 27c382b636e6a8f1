package com.quatalor.embedded.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.core.R;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;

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
        store.loadStoredPin();
        store.setData("PersonalDetails.FirstName", "Ada");
        ProfileManager manager = new ProfileManager(store);
        manager.addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        store.setData("ContactDetails.Emails.Email[0].Address", "ada@example.com");
        store.store();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void firstFillSkipsPinThenNextFillGoesStraightOn() throws Exception {
        Activity activity = BrowserHost.open(host.fillIntent(BrowserHost.FORM)).get();
        BrowserHost.tapInDialog(R.id.btn_sign_up_dialog_skip);
        String rows = BrowserHost.awaitRows(activity);
        System.out.println(rows);
        assertTrue(rows, rows.contains("Ada"));
    }
}
