package com.quatalor.userdataaccessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.core.validator.CardType;
import com.quatalor.service.AddressImportService;
import com.quatalor.userdataaccessor.userdatatypes.UserAddress;
import com.quatalor.userdataaccessor.userdatatypes.UserCellPhoneNumber;
import com.quatalor.userdataaccessor.userdatatypes.UserCreditCard;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserDataAccessorTest {

    private Activity host;
    private StandInServer server;
    private ProfileStore store;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        server = TestServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Fillr.getInstance().initialise(host, "dev-key", "secret", null);
        store = ProfileStore_.getInstance_(host);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void hostImportsLandInTheProfile() {
        UserDataAccessor accessor = new UserDataAccessor(host);
        accessor.importFirstName("Ada");
        accessor.importEmails(Arrays.asList("ada@example.com", "ada@work.example"));
        accessor.importCellPhoneNumbers(Collections.singletonList(new UserCellPhoneNumber(null, "0400 000 000")));
        Calendar expiry = Calendar.getInstance();
        expiry.set(2030, Calendar.MARCH, 1);
        accessor.importCreditCards(Collections.singletonList(
                new UserCreditCard("Work", "4111111111111111", CardType.VISA, expiry, "123", "Ada Lovelace")));
        accessor.importAddresses(Collections.singletonList(new UserAddress(null, null, null, "12", "Example",
                "Street", null, "Springfield", "VIC", "3000", "Australia", null, "Analytical Engines")));

        store.softClear();
        store.loadStoredPin();
        assertEquals("Ada", store.getData("PersonalDetails.FirstName"));
        assertEquals("ada@work.example", store.getData("ContactDetails.Emails.Email[1].Address"));
        assertEquals("0,1", store.getData("ContactDetails.Emails.All"));
        assertEquals("0400 000 000", store.getData("ContactDetails.CellPhones.CellPhone[0].Number"));
        assertNull(store.getData("ContactDetails.CellPhones.CellPhone[0].CountryCode"));
        assertEquals("Visa", store.getData("CreditCards.CreditCard[0].Type"));
        assertEquals("03-2030", store.getData("CreditCards.CreditCard[0].Expiry"));
        assertEquals("Australia", store.getData("AddressDetails.Address[0].Country"));
    }

    @Test
    public void rawAddressIsSplitIntoProfileParts() throws Exception {
        new UserDataAccessor(host).importRawAddresses(Collections.singletonList("12 Example Street, Springfield VIC 3000"));

        // Android runs the service the accessor started
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AddressImportService.class, started).create().startCommand(0, 1);
        TestServer.awaitMain(() -> "3000".equals(store.getData("AddressDetails.Address[0].PostalCode")));

        assertEquals("12", store.getData("AddressDetails.Address[0].StreetNumber"));
        assertEquals("Example", store.getData("AddressDetails.Address[0].StreetName"));
        assertEquals("Street", store.getData("AddressDetails.Address[0].StreetType"));
        assertEquals("Springfield", store.getData("AddressDetails.Address[0].Suburb"));
        assertEquals("VIC", store.getData("AddressDetails.Address[0].AdministrativeArea"));
        assertEquals("0", store.getData("AddressDetails.All"));
    }
}
