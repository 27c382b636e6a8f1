package net.nordedex.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalor.TestSingletons;

import java.util.Calendar;

import net.nordedex.helper.matching.POPMatchingManager;
import net.nordedex.helper.matching.POPMatchingProviderFields;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValueMatchingTest {

    private Schema schema;
    private POPMatchingManager manager;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        Context context = RuntimeEnvironment.getApplication();
        schema = Schema_.getInstance_(context);
        manager = new POPMatchingManager();
        manager.setProvider(new POPMatchingProviderFields(context));
    }

    @Test
    public void variantsMapToTheProfileSpelling() {
        assertEquals("Mrs", manager.getMatchedFormValue("PersonalDetails.Honorific", "missus",
                schema.getElement("PersonalDetails.Honorific")));
        assertEquals("Male", manager.getMatchedFormValue("PersonalDetails.Gender", "M",
                schema.getElement("PersonalDetails.Gender")));
        assertTrue(manager.matchElement("AddressDetails.Address.AdministrativeArea", "Victoria", "VIC",
                schema.getElement("AddressDetails.Address.AdministrativeArea")));
        assertFalse(manager.matchElement("PersonalDetails.Honorific", "Mr", "mrs",
                schema.getElement("PersonalDetails.Honorific")));
        // Fields without a matcher keep their value
        assertEquals("ada", manager.getMatchedFormValue("PersonalDetails.FirstName", "ada",
                schema.getElement("PersonalDetails.FirstName")));
    }

    @Test
    public void datesAreStoredDayMonthYear() {
        assertEquals("07-03-1990", CalendarConverter.from(CalendarConverter.fromString("7-3-1990")));
        assertEquals("03-2030", CalendarConverter.fromMonthYear(CalendarConverter.fromMonthYearString("3-2030")));
        assertNull(CalendarConverter.fromString("31-2-2020"));
        assertEquals(Calendar.MARCH, CalendarConverter.fromMonthYear("03-2030").get(Calendar.MONTH));
    }
}
