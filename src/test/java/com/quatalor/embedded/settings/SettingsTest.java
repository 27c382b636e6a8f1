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
import android.widget.ListView;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.BrowserHost;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.profile.FEMainActivity;
import com.quatalor.embedded.profile.FEProfileFragment;
import com.quatalor.infopages.AboutFragment;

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
public class SettingsTest {

    private StandInServer server;
    private BrowserHost host;
    private FEMainActivity settings;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        server = TestServer.start();
        host = new BrowserHost();
        ProfileStore store = ProfileStore_.getInstance_(host.browser);
        store.loadStoredPin();
        store.setData("PersonalDetails.FirstName", "Ada");
        store.store();
        settings = Robolectric.buildActivity(FEMainActivity.class).setup().get();
        TestServer.idle();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private Fragment top() {
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void openEntry(int position) {
        ListView list = (ListView) settings.getSupportFragmentManager().findFragmentByTag(FESettingsFragment.TAG).getView();
        list.performItemClick(list.getChildAt(position), position, position);
        TestServer.idle();
    }

    @Test
    public void settingsListOpensEachScreen() {
        String entries = BrowserHost.text(settings.findViewById(R.id.fragment_container));
        assertTrue(entries, entries.contains("Profile") && entries.contains("PIN settings") && entries.contains("About"));
        Class<?>[] screens = {FEProfileFragment.class, FEPinSettingsFragment.class, AboutFragment.class};
        for (int i = 0; i < screens.length; i++) {
            openEntry(i);
            assertEquals(screens[i], top().getClass());
            settings.onBackPressed();
            TestServer.idle();
        }
    }
}
