package net.nordedex.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalor.TestSingletons;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void shippedSchemaGivesElementsTypesAndLists() {
        Schema schema = Schema_.getInstance_(context);

        Element email = schema.getElement("ContactDetails.Emails.Email[1].Address");
        assertEquals("Email Address", email.getDisplayName());
        assertTrue(email.isEmail());
        assertEquals(ElementType.Type.DATE, schema.getElementType(schema.getElement("PersonalDetails.BirthDate")).type);
        assertEquals(ElementType.Type.MONTHYEAR,
                schema.getElementType(schema.getElement("CreditCards.CreditCard.Expiry")).type);
        assertTrue(schema.getElementType(schema.getElement("AddressDetails.Address.StreetType")).getListItems()
                .contains("Street"));
        assertNull(schema.getElement("PersonalDetails.ShoeSize"));
        assertEquals("5.0", schema.getVersion());
        assertTrue(schema.getElement("ContactDetails.Emails").isArrayElement());
    }

    @Test
    public void arrayPathsAreReindexedOnCopiesOnly() {
        Schema schema = Schema_.getInstance_(context);
        Element email = schema.getElement("ContactDetails.Emails").getFirstChildElement();

        email.alterPathForArrays(2);
        email.alterPathForArrays(3);
        assertEquals("ContactDetails.Emails.Email[3]", email.getPathKey());
        assertEquals("ContactDetails.Emails.Email[3].Address", email.getFirstChildElement().getPathKey());
        assertEquals("ContactDetails.Emails", email.getParentPathKey());
        assertEquals("ContactDetails.Emails.Email.Address",
                schema.getElement("ContactDetails.Emails").getFirstChildElement().getFirstChildElement().getPathKey());
    }

    @Test
    public void brokenDownloadFallsBackToShippedSchema() throws Exception {
        File downloaded = new File(context.getFilesDir(), "fillr-schema.xsd");
        FileOutputStream out = new FileOutputStream(downloaded);
        out.write("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element".getBytes());
        out.close();

        Schema schema = Schema_.getInstance_(context);
        assertFalse(schema.getRootElements().isEmpty());
        assertEquals("First Name", schema.getElement("PersonalDetails.FirstName").getDisplayName());
    }

    @Test
    public void parsingDownloadIsPreferred() throws Exception {
        File downloaded = new File(context.getFilesDir(), "fillr-schema.xsd");
        FileOutputStream out = new FileOutputStream(downloaded);
        out.write(("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" version=\"5.1\">"
                + "<xs:element name=\"PersonalDetails\"><xs:complexType><xs:sequence>"
                + "<xs:element name=\"FirstName\" type=\"xs:string\"><xs:annotation><xs:appinfo>"
                + "<label default=\"Vorname\"/></xs:appinfo></xs:annotation></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n").getBytes());
        out.close();

        Schema schema = Schema_.getInstance_(context);
        assertEquals("Vorname", schema.getElement("PersonalDetails.FirstName").getDisplayName());
        assertEquals("5.1", schema.getVersion());
    }
}
