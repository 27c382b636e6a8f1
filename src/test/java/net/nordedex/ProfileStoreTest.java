package net.nordedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalor.TestSingletons;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.preferences.AuthenticationStore_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    private Context context;
    private ProfileStore store;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        context = RuntimeEnvironment.getApplication();
        store = ProfileStore_.getInstance_(context);
        store.passcode = "1234";
        store.load();
        store.setData("PersonalDetails.FirstName", "Ada");
        store.store();
        store.softClear();
    }

    @Test
    public void profileOpensOnlyWithItsPin() {
        store.passcode = "9999";
        store.load();
        assertFalse(store.isValidPasscode);
        assertNull(store.getData("PersonalDetails.FirstName"));
        // A wrong PIN must not overwrite the stored profile
        store.setData("PersonalDetails.FirstName", "Mallory");
        store.store();

        store.passcode = "1234";
        store.load();
        assertTrue(store.isValidPasscode);
        assertEquals("Ada", store.getData("PersonalDetails.FirstName"));
    }

    @Test
    public void changedPinOpensProfileThroughOffset() {
        // What FillrPinFragment.handlePinChange stores when 1234 becomes 1000
        AuthenticationStore_.getInstance_(context).setStorePinOffSet(1234 - 1000);

        store.passcode = store.getPinWithOffset("1000");
        store.load();
        assertTrue(store.isValidPasscode);
        assertEquals("Ada", store.getData("PersonalDetails.FirstName"));
        assertEquals("1000", store.getNewPin(store.passcode));
    }

    @Test
    public void newProfileIsSavedWhenOnlyOneSaltWasStored() throws Exception {
        // The app stopped between saving the first and the second salt
        store.clear(new AppPreferenceStore(context));
        AuthenticationStore_.getInstance_(context).setEncryptionSalt("c2FsdHNhbHQ=");
        TestSingletons.reset();
        store = ProfileStore_.getInstance_(context);
        store.passcode = "5678";
        store.load();
        store.setData("PersonalDetails.FirstName", "Grace");
        store.store();
        store.softClear();

        store.passcode = "5678";
        store.load();
        assertEquals("Grace", store.getData("PersonalDetails.FirstName"));
    }

    @Test
    public void nullValueDeletesKey() {
        store.passcode = "1234";
        store.load();
        store.setData("PersonalDetails.FirstName", null);
        assertNull(store.getData("PersonalDetails.FirstName"));
    }
}
