/*
 * Checks how SDK setup handles the profile PIN. A first initialise stores a generated four-digit
 * PIN, and a second one keeps that PIN and the data saved under it. The application's init only
 * sets profiles up when passed true. The forgot-PIN path wipes the profile, and a fresh setup then
 * generates a new PIN. Every test resets the singletons first, so no store carries over between
 * tests.
 */
package com.quatalor.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quatalor.FillrApplication;
import com.quatalor.TestSingletons;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.profile.UserGeneratedProfile;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FillrSetupTest {

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
    }

    @Test
    public void firstSetupRemembersGeneratedPinAndSecondKeepsIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Fillr.getInstance().initialise(host, "dev-key", "secret", null);

        AppPreferenceStore preferences = new AppPreferenceStore(host);
        assertTrue(preferences.isDefaultPin());
        assertTrue(preferences.hasPinSetup());
        ProfileStore store = ProfileStore_.getInstance_(host);
        // The store is soft-cleared before loadStoredPin, so the assertion is on the PIN read back
        // after a clear, not on a value already held from setup.
        store.softClear();
        assertTrue(store.loadStoredPin());
        String pin = store.passcode;
        assertEquals(4, pin.length());
        store.setData("PersonalDetails.LastName", "Lovelace");
        store.store();

        // Initialising again with the same keys must not regenerate the PIN or lose the last name
        // stored above.
        Fillr.getInstance().initialise(host, "dev-key", "secret", null);
        store.softClear();
        assertTrue(store.loadStoredPin());
        assertEquals(pin, store.passcode);
        assertEquals("Lovelace", store.getData("PersonalDetails.LastName"));
    }

    @Test
    public void applicationInitSetsProfilesUpOnlyWhenAsked() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the flag, init leaves PIN setup undone.
        FillrApplication.getInstance().init(host);
        assertFalse(new AppPreferenceStore(host).hasPinSetup());

        // The overload taking true is the one that sets profiles up.
        FillrApplication.getInstance().init(host, true);
        assertTrue(new AppPreferenceStore(host).hasPinSetup());
    }

    @Test
    public void forgotPinWipesProfileAndGeneratesNewPin() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Fillr.getInstance().initialise(host, "dev-key", "secret", null);
        ProfileStore store = ProfileStore_.getInstance_(host);
        assertTrue(store.loadStoredPin());
        store.setData("PersonalDetails.LastName", "Lovelace");
        store.store();

        // What FEForgotPinFragment does
        store.clear(new AppPreferenceStore(host));
        // After clear, the stored PIN no longer loads, so the profile cannot be reopened until a
        // new setup runs.
        assertFalse(store.loadStoredPin());
        // The same step the forgot-PIN screen takes after clearing.
        new UserGeneratedProfile(host).startProfileSetup();

        assertTrue(store.loadStoredPin());
        // The PIN loads again but the earlier last name is gone, so clear removed the data as well
        // as the PIN.
        assertNull(store.getData("PersonalDetails.LastName"));
    }
}
