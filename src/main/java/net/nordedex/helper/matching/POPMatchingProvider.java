/*
 * Contract for deciding whether a form value matches the profile, producing the value to fill, and
 * building a matcher for a field.
 */
package net.nordedex.helper.matching;

import net.nordedex.schema.Element;

public interface POPMatchingProvider {

    boolean matchFormValue(POPMatching originalObject);

    String getMatchedFormValue(POPMatching originalObject);

    POPMatching createMatchingObjectType(String strInputName, String strAltInputName, String strCurrentValue,
                                         Element formElement);
}
