/*
 * A POPMatching keyed by a raw resource id: getGenericMatchedValue loads that resource with the
 * inherited getMatchingFile and resolves the value with getValueFromVariants.
 */
package net.nordedex.helper.matching;

import android.content.Context;

/**
 * Maps a value to the title whose variants list it, from a raw JSON resource of the form
 * {"Titles":[{"Title":"Mrs","Variants":["mrs","missus"]}]}.
 */
public class POPMatchingVariants extends POPMatching {

    private final int mResource;

    public POPMatchingVariants(int resource, String profileValue, String formValue) {
        super(profileValue, formValue);
        mResource = resource;
    }

    @Override
    public String getGenericMatchedValue(Context ctx, String strGenericValue) {
        return getValueFromVariants(strGenericValue, getMatchingFile(ctx, mResource));
    }
}
