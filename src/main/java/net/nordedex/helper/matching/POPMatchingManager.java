package net.nordedex.helper.matching;

import net.nordedex.schema.Element;

/**
 * Manager to handle smart match replacements (such as mrs->mr) This class uses the provider pattern
 * which lets implementation to change.
 *
 */
public class POPMatchingManager {
    /**
     * Stays null until setProvider is called; until then both methods return their defaults.
     */
    private POPMatchingProvider currentProvider = null;

    /**
     * Sets the provider used to provide the filtering
     *
     * @param provider - The provider to be used to provide the filtering
     */
    public void setProvider(POPMatchingProvider provider) {
        currentProvider = provider;
    }

    /**
     * Check if the strInputName can be smart filled into the strCurrentValue
     *
     * @param strInputName    - The information that needs to be filled into the strCurrentValue
     * @param strAltInputName - Alternative name to check against for profile data (e.g. "Name" if provided otherwise strInputName may be null
     * @param strCurrentValue - The value currently within the field
     * @return true if it is smart matched, false if not
     */
    public boolean matchElement(String strInputName, String strAltInputName, String strCurrentValue, Element formElement) {
        // Create the original object (Use the provider type)
        boolean bRetVal = false;
        // Returns false without a provider or an input name. The alternative name and the current
        // value may be null here.
        if (null != currentProvider && null != strInputName) {
            POPMatching originalObject = currentProvider.createMatchingObjectType(
                    strInputName, strAltInputName, strCurrentValue, formElement);

            // We have created the original object so now use the prvider to compare them
            if (null != originalObject) {
                bRetVal = currentProvider.matchFormValue(originalObject);
            }
        }

        return bRetVal;
    }

    /**
     * Get the smart matched value for the strCurrentValue
     *
     * @param strInputName    - The information that needs to be filled into the strCurrentValue
     * @param strCurrentValue - The value currently within the field
     * @param formElement
     * @return the matched value, or strCurrentValue if no matching object could be created
     */
    public String getMatchedFormValue(String strInputName, String strCurrentValue, Element formElement) {
        // Create the original object (Use the provider type)
        String strRetVal = strCurrentValue;
        if (null != currentProvider && null != strInputName) {
            // No alternative name is passed for this lookup.
            POPMatching originalObject = currentProvider.createMatchingObjectType(
                    strInputName, null, strCurrentValue, formElement);

            // We have created the original object so now use the prvider to compare them
            if (null != originalObject) {
                // Once an object is created, the provider's result replaces strCurrentValue even
                // when it is null, for example when the object was marked invalid.
                strRetVal = currentProvider.getMatchedFormValue(originalObject);
            }
        }

        return strRetVal;
    }
}
