/*
 * Checks card brand detection from number prefixes, the e-mail format rule, and numeric version
 * comparison. All of these are static calls that need no Android setup.
 */
package com.quatalor.core.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatalor.core.utilities.VersionStringUtil;

import org.junit.Test;

public class CardAndVersionRulesTest {

    @Test
    public void cardTypesFollowNumberPrefixes() {
        // Spaces inside the number still give a brand. Four digits that match no prefix give null.
        assertEquals("Visa", CreditcardTypeValidator.getCreditcardType("4111 1111 1111 1111"));
        assertEquals("Visa Electron", CreditcardTypeValidator.getCreditcardType("4917300800000000"));
        assertEquals("MasterCard", CreditcardTypeValidator.getCreditcardType("2221000000000009"));
        assertEquals("American Express", CreditcardTypeValidator.getCreditcardType("378282246310005"));
        assertNull(CreditcardTypeValidator.getCreditcardType("1234"));
        assertTrue(ValidationRule.isEmailValid("ada@example.com"));
        // A domain without a dot is rejected.
        assertFalse(ValidationRule.isEmailValid("ada@example"));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        assertTrue(VersionStringUtil.compareVersionString("3.0", "4.0.0") < 0);
        // Parts compare as numbers, not as text: 69 is greater than 10, so 4.69 sorts after
        // 4.10.0.
        assertTrue(VersionStringUtil.compareVersionString("4.69", "4.10.0") > 0);
        // Missing trailing parts count as zero, so 5.0 equals 5.0.0.
        assertEquals(0, VersionStringUtil.compareVersionString("5.0", "5.0.0"));
    }
}
