package net.nordedex.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quatalor.TestSingletons;

import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    private Context context;
    private ProfileStore store;
    private ProfileManager manager;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        context = RuntimeEnvironment.getApplication();
        store = ProfileStore_.getInstance_(context);
        store.passcode = "2468";
        store.load();
        manager = new ProfileManager(store);
    }

    @Test
    public void addsTwoEmailsAndRemovesOne() {
        Element emails = store.getSchema().getElement(FillrSchemaConst.EMAIL_ARRAY_PATH);
        manager.addNamespaceToProfile(emails, true);
        store.setData(String.format(FillrSchemaConst.EMAIL_ADDRESS_NAMEPATH, 0), "first@example.com");
        manager.addNamespaceToProfile(emails, false);
        store.setData(String.format(FillrSchemaConst.EMAIL_ADDRESS_NAMEPATH, 1), "second@example.com");
        assertEquals("2", store.getData(FillrSchemaConst.EMAIL_COUNT));
        assertEquals("0,1", store.getData(FillrSchemaConst.EMAIL_ALL));

        Element first = emails.getFirstChildElement().clone();
        first.alterPathForArrays(0);
        manager.removeProfileData(emails, first, true, context);

        assertEquals("1", store.getData(FillrSchemaConst.EMAIL_ALL));
        assertEquals("2", store.getData(FillrSchemaConst.EMAIL_COUNT));
        assertNull(store.getData(String.format(FillrSchemaConst.EMAIL_ADDRESS_NAMEPATH, 0)));
        List<Element> left = manager.readAllArrayElemetsForNameSpace(emails.getFirstChildElement());
        assertEquals(1, left.size());
        assertEquals("second@example.com", store.getData(left.get(0).getFirstChildElement().getPathKey()));

        store.softClear();
        store.passcode = "2468";
        store.load();
        assertEquals("1", store.getData(FillrSchemaConst.EMAIL_ALL));
    }

    @Test
    public void newEntriesArePrefilled() {
        store.setData(FillrSchemaConst.FIRST_NAME_PATH, "Ada");
        store.setData(FillrSchemaConst.LAST_NAME_PATH, "Lovelace");
        manager.addNamespaceToProfile(store.getSchema().getElement(FillrSchemaConst.CREDIT_CARDS_ARRAY_PATH), false);
        Element passwords = store.getSchema().getElement(FillrSchemaConst.PASSWORDS_ARRAY_PATH);
        manager.addNamespaceToProfile(passwords, false);
        manager.addNamespaceToProfile(passwords, false);

        assertEquals("Ada Lovelace", store.getData(String.format(FillrSchemaConst.CREDIT_CARD_NAME_ON_CARD_NAMEPATH, 0)));
        assertEquals("Password 2", store.getData("Passwords.Password[1].NickName"));
    }

    @Test
    public void entryPathsKeepTheirNamesAndTheCallersElement() {
        assertEquals("ContactDetails.Emails.Email[3].Address",
                ProfileManager.replaceIndex(String.format(FillrSchemaConst.EMAIL_ADDRESS_NAMEPATH, 12), 3));

        Element emails = store.getSchema().getElement(FillrSchemaConst.EMAIL_ARRAY_PATH);
        Element address = Element.findLeafElement(emails, "ContactDetails.Emails.Email.Address");
        Element child = manager.getChildOfArray(emails, String.format(FillrSchemaConst.EMAIL_ADDRESS_NAMEPATH, 2), address);
        assertEquals(String.format(FillrSchemaConst.EMAIL_ADDRESS_NAMEPATH, 2), child.getPathKey());
        assertEquals(FillrSchemaConst.EMAIL, emails.getFirstChildElement().getPathKey());
    }
}
