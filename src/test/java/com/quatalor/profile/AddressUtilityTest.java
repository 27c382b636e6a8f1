/*
 * Checks that address data from the place-details API and from AddressImportService lands in the
 * expected AddressDetails array entries. setUp opens the store with a fixed passcode and keeps the
 * AddressDetails schema element. newAddressEntry grows the address array by one and returns an
 * element whose path points at the new index. lookUpPlace fetches place details from the local
 * server through ConsumerAPIClientImp, waits for the listener, then has AddressUtility write the
 * components into the store.
 */
package com.quatalor.profile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;
import com.quatalor.core.apiclientv2.RecordingListener;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.service.AddressImportService;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddressUtilityTest {

    private Context context;
    private StandInServer server;
    private ProfileStore store;
    private Element addressDetails;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        store = ProfileStore_.getInstance_(context);
        // The passcode is set before load, since load reads the store with it.
        store.passcode = "1234";
        store.load();
        addressDetails = store.getSchema().getElement("AddressDetails");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private Element newAddressEntry() {
        // addNamespaceToProfile returns the new entry count, so subtracting 1 gives the new index:
        // the first call yields 0, the second 1.
        int index = new ProfileManager(store).addNamespaceToProfile(addressDetails, false) - 1;
        // Works on a clone so altering the array path leaves the schema's first child unchanged.
        Element entry = addressDetails.getFirstChildElement().clone();
        entry.alterPathForArrays(index);
        return entry;
    }

    private void lookUpPlace(String placeId) throws Exception {
        RecordingListener listener = new RecordingListener();
        // The entry passed in is the fresh index, so each lookup writes into a new Address slot.
        new ConsumerAPIClientImp(listener).getPlaceDetails("place details", 1, placeId, newAddressEntry());
        TestServer.awaitMain(listener::answered);
        new AddressUtility(context, store).assignAddressDetails((FillrAddressComponentList) listener.data);
    }

    @Test
    public void placeDetailsSplitOnlyAKnownStreetType() throws Exception {
        lookUpPlace("place-1");
        // place-1 ends in a known street type, so it is split into StreetName and StreetType.
        assertEquals("Example", store.getData("AddressDetails.Address[0].StreetName"));
        assertEquals("Street", store.getData("AddressDetails.Address[0].StreetType"));
        assertEquals("Springfield", store.getData("AddressDetails.Address[0].Suburb"));

        lookUpPlace("place-4");
        // In the second entry the last word of place-4's street name is not split off, so the
        // whole name stays in StreetName and StreetType is empty.
        assertEquals("Elm Park", store.getData("AddressDetails.Address[1].StreetName"));
        assertEquals("", store.getData("AddressDetails.Address[1].StreetType"));
    }

    @Test
    public void sameNumberOnAnotherStreetIsANewAddress() throws Exception {
        // Index 0 already holds street number 12, but on a street with a different name.
        Element existing = newAddressEntry();
        store.setData(existing.getPathKey() + ".StreetNumber", "12");
        store.setData(existing.getPathKey() + ".StreetName", "Other");

        Intent intent = new Intent(context, AddressImportService.class);
        intent.putExtra("ADDRESSES", new Object[]{"12 Example Street, Springfield 3000"});
        Robolectric.buildService(AddressImportService.class, intent).create().startCommand(0, 1);
        // The service works in the background, so the test waits for index 1 to get a postal code.
        TestServer.awaitMain(() -> store.getData("AddressDetails.Address[1].PostalCode") != null);

        // The matching number did not merge the import into index 0; it became a new entry at
        // index 1.
        assertEquals("Other", store.getData("AddressDetails.Address[0].StreetName"));
        assertEquals("Example", store.getData("AddressDetails.Address[1].StreetName"));
        assertEquals("12", store.getData("AddressDetails.Address[1].StreetNumber"));
    }
}
