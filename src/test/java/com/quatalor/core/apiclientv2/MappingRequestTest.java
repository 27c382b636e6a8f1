/*
 * Drives the mapping request end to end against TestServer. FillrMappingsHelper turns a form
 * description into a request, Repository sends it through ConsumerAPIClientImp, and the answer
 * lands in a RecordingListener. The tests then pass the returned FillrMappedFields to
 * FillrMappingProcessor to check which profile values fill which fields and how array entries are
 * grouped. They also check the errors returned for an unmappable form and for a missing developer
 * key. setUp resets the singletons and starts the server, and tearDown stops it, so every test
 * gets its own server.
 */
package com.quatalor.core.apiclientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.browsersdk.model.FillrMappingsHelper;

import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MappingRequestTest {

    /**
     * Three fields with pop ids 7, 8 and 9. The card field is recognised through its autocomplete
     * hint, and its pop id 9 is what getFieldNamespaces later maps the card number namespace back
     * to.
     */
    private static final String FORM = "{\"domain\":\"shop.example\",\"fields\":["
            + "{\"pop_id\":7,\"name\":\"email\",\"label\":\"E-mail\",\"type\":\"email\"},"
            + "{\"pop_id\":8,\"name\":\"first_name\",\"label\":\"First name\",\"type\":\"text\"},"
            + "{\"pop_id\":9,\"name\":\"pan\",\"label\":\"Card number\",\"type\":\"text\",\"autocomplete\":\"cc-number\"}]}";

    private Context context;
    private StandInServer server;
    /**
     * Replaced per test, and again before a second request within a test, because answered() stays
     * true once data or an error has been set.
     */
    private RecordingListener listener;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        listener = new RecordingListener();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /**
     * Builds the request with the context's schema version and a fixed SDK version, marks it as a
     * fill flow, and sends it with call id 1. It then waits until the listener holds data or an
     * error. A null devKey is passed through unchanged, and the server answers that with 401.
     */
    private void request(String form, String devKey) throws Exception {
        JSONObject request = new FillrMappingsHelper(context).buildRequest(context, form,
                HelperFunctions.getSchemaVersion(context), "5.2.1", devKey, "secret");
        request.put("flow", FillrMappedFields.MappingsFlow.FILL.getDesc());
        new Repository(new ConsumerAPIClientImp(listener)).getMappingFields("getting mapping data", 1, request, context);
        // Waits until answered() holds, so the assertions that follow never read a listener that
        // has not been called.
        TestServer.awaitMain(listener::answered);
    }

    @Test
    public void mappedFormComesBackWithProfileValues() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(context);
        // The store is given a passcode before load(), because here it is opened without any setup
        // flow having stored a PIN.
        store.passcode = "1234";
        store.load();
        ProfileManager manager = new ProfileManager(store);
        // Emails and CreditCards are array namespaces, so an entry is added with
        // addNamespaceToProfile before setData writes index 0.
        manager.addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        store.setData("ContactDetails.Emails.Email[0].Address", "ada@example.com");
        store.setData("PersonalDetails.FirstName", "Ada");
        manager.addNamespaceToProfile(store.getSchema().getElement("CreditCards"), false);
        store.setData("CreditCards.CreditCard[0].Number", "4111111111111111");

        request(FORM, "dev-key");

        assertTrue(listener.data instanceof FillrMappedFields);
        FillrMappingProcessor processor = new FillrMappingProcessor(context, (FillrMappedFields) listener.data);
        Map<String, String> values = processor.getFieldsWithData();
        // Keys in getFieldsWithData carry no array index. The value stored at Email[0] comes back
        // under ContactDetails.Emails.Email.Address.
        assertEquals("ada@example.com", values.get("ContactDetails.Emails.Email.Address"));
        assertEquals("Ada", values.get("PersonalDetails.FirstName"));
        assertEquals("4111111111111111", values.get("CreditCards.CreditCard.Number"));
        // The namespace map points back at the form's pop id, which is 9 for the card field.
        assertEquals(Integer.valueOf(9), processor.getFieldNamespaces().get("CreditCards.CreditCard.Number"));
        assertEquals("shop.example", processor.getDomain());
        assertNotNull(processor.getFillId());
        // The request was signed and carried the SDK's details
        JSONObject sent = new JSONObject(server.received("/v1/mappings").get(0));
        assertEquals("dev-key", sent.getJSONObject("sdk").getString("dev_key"));
        assertNotNull(sent.getJSONObject("signature").getString("hmac"));
    }

    @Test
    public void unknownFormAndMissingDevKeyAreErrors() throws Exception {
        // A form whose only field is a search box maps to nothing. The client reports this as the
        // NO_FIELDS code and message, not as data.
        request("{\"domain\":\"shop.example\",\"fields\":[{\"pop_id\":1,\"name\":\"q\",\"type\":\"search\"}]}", "dev-key");
        assertEquals(ConsumerClientException.NO_FIELDS_ERROR_CODE, listener.error.getResponseCode());
        assertEquals("NO_FIELDS", listener.error.getMessage());

        // A fresh listener, because the old one still holds the first error and would count as
        // answered at once.
        listener = new RecordingListener();
        request(FORM, null);
        assertEquals(401, listener.error.getResponseCode());
    }

    @Test
    public void fieldsGroupIntoEntriesForFillAndCapture() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(context);
        store.passcode = "1234";
        store.load();
        ProfileManager manager = new ProfileManager(store);
        manager.addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        // Called twice, so the profile has e-mail entries at indexes 0 and 1; only index 1 gets an
        // address.
        manager.addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        store.setData("ContactDetails.Emails.Email[1].Address", "ada@work.example");
        store.setData("PersonalDetails.BirthDate", "07-03-1990");

        request("{\"domain\":\"shop.example\",\"fields\":["
                + "{\"pop_id\":1,\"name\":\"email\",\"type\":\"email\"},"
                + "{\"pop_id\":2,\"name\":\"email2\",\"type\":\"email\"},"
                + "{\"pop_id\":3,\"name\":\"dob\",\"autocomplete\":\"bday\"}]}", "dev-key");
        FillrMappingProcessor processor = new FillrMappingProcessor(context, (FillrMappedFields) listener.data);

        Map<String, Element> fill = processor.groupFieldsIntoElements(false);
        // The first entry keeps the bare path while later ones carry their index. The map keeps
        // form order: the two e-mail fields, then the birth date.
        assertEquals("[ContactDetails.Emails.Email, ContactDetails.Emails.Email[1], PersonalDetails.BirthDate]",
                fill.keySet().toString());
        Element second = fill.get("ContactDetails.Emails.Email[1]");
        assertEquals("ada@work.example", second.getFirstChildElement().getElementValue());
        // Only the Address child has a value in that entry, so the entry has exactly one child.
        assertEquals(1, second.getChildrenCount());
        // The birth date is one element holding the whole string, with no day, month or year
        // children.
        assertFalse(fill.get("PersonalDetails.BirthDate").hasChildElements());
        assertEquals("07-03-1990", fill.get("PersonalDetails.BirthDate").getElementValue());
        // Two e-mail fields on the form mean two entries of the Email array are needed.
        assertEquals(Integer.valueOf(2), processor.getArrayGroupRequired().get("ContactDetails.Emails.Email"));

        // A capture keeps the form's paths, so each field's value can be found by its namespace
        Element captured = processor.groupFieldsIntoElements(true).get("ContactDetails.Emails.Email");
        // The child's path key has no index, matching the form's namespace.
        assertEquals("ContactDetails.Emails.Email.Address", captured.getFirstChildElement().getPathKey());
    }
}
