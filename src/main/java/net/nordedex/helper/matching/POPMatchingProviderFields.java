package net.nordedex.helper.matching;

import android.content.Context;

import net.nordedex.schema.Element;

/**
 * The concrete implementation of the matching provider
 *
 */
public class POPMatchingProviderFields implements POPMatchingProvider {
    /**
     * Passed to each matching object when its values are mapped.
     */
    private Context mCtx = null;

    private POPMatchingFactory mCreator = null;

    public POPMatchingProviderFields(Context ctx) {
        mCtx = ctx;

        mCreator = new POPMatchingFactory();
    }

    /**
     * Null or invalid objects report no match instead of throwing. Short-circuiting stops isValid
     * and the mapping from running on null.
     */
    @Override
    public boolean matchFormValue(POPMatching originalObject) {
        // Make sure nothing is null
        boolean isFormAndProfileMatched = originalObject != null;

        // Make sure the original object is currently valid
        isFormAndProfileMatched = isFormAndProfileMatched && originalObject.isValid();

        // Check if the matching value exists
        isFormAndProfileMatched = isFormAndProfileMatched && originalObject.isFormAndProfileMatched(mCtx);

        return isFormAndProfileMatched;
    }

    /**
     * Returns null for a null or invalid object, never the original value.
     */
    @Override
    public String getMatchedFormValue(POPMatching originalObject) {
        // Make sure nothing is null
        String matchedValue = null;
        boolean isMatched = originalObject != null;

        // Make sure the original object is currently valid
        isMatched = isMatched && originalObject.isValid();

        // Check if the matching value exists
        if (isMatched) {
            matchedValue = originalObject.getValueMatched(mCtx);
        }

        return matchedValue;
    }

    @Override
    public POPMatching createMatchingObjectType(String strInputName,
                                                String strAltInputName, String strCurrentValue, Element formElement) {
        POPMatching originalObject = null;

        if (null != mCreator) {
            // Returns whatever the factory creates, null included; both manager methods check for
            // null before using it.
            originalObject = mCreator.createMatchingObject(strInputName, strAltInputName, strCurrentValue, formElement);
        }

        return originalObject;
    }
}
