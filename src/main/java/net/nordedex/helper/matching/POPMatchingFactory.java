/*
 * Returns a variant-list matcher chosen by the kind of form field, each kind backed by its own raw
 * resource. The checks run honorific, then gender, then administrative area, and the first match
 * wins. strInputName is not used here.
 */
package net.nordedex.helper.matching;

import com.quatalor.core.R;

import net.nordedex.schema.Element;

public class POPMatchingFactory {

    /**
     * A matcher for honorific, gender and state fields, comparing the profile value
     * (strAltInputName) with the form value (strCurrentValue); null for other fields.
     */
    public POPMatching createMatchingObject(String strInputName, String strAltInputName, String strCurrentValue,
                                            Element formElement) {
        // A missing form element gets no matcher, the same result as an unsupported field.
        if (formElement == null) {
            return null;
        }
        if (formElement.isHonorific()) {
            return new POPMatchingVariants(R.raw.pop_matching_honorific, strAltInputName, strCurrentValue);
        }
        if (formElement.isGender()) {
            return new POPMatchingVariants(R.raw.pop_matching_gender, strAltInputName, strCurrentValue);
        }
        if (formElement.isAdministrativeArea()) {
            return new POPMatchingVariants(R.raw.pop_matching_states, strAltInputName, strCurrentValue);
        }
        return null;
    }
}
