package net.nordedex.helper.matching;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for matchers that map a profile value and a form value to a shared generic value
 * through getGenericMatchedValue.
 */
public abstract class POPMatching {
    private boolean mIsValid = true;

    private String mStrProfileValue = null;
    private String mStrFormValue = null;

    /**
     * Constructor
     */
    protected POPMatching(String profileValue, String formValue) {
        mStrProfileValue = profileValue;
        mStrFormValue = formValue;
    }

    /**
     * Allow the provider to flag up that an invalid transformation has occurred
     */
    protected void markInvalid(boolean invalid) {
        // The argument is inverted: markInvalid(true) clears validity and markInvalid(false)
        // restores it.
        mIsValid = !invalid;
    }

    public boolean isValid() {
        return mIsValid;
    }

    /**
     * Both raw values go through the same mapping. A null result on either side means no match,
     * and the mapped strings must be equal, case included.
     */
    public boolean isFormAndProfileMatched(Context ctx) {
        // Get generic values
        String strMatchedProfileValue = getGenericMatchedValue(ctx, mStrProfileValue);
        String strMatchedFormValue = getGenericMatchedValue(ctx, mStrFormValue);

        // Make sure both values have a result
        if (strMatchedProfileValue == null || strMatchedFormValue == null) {
            return false;
        }

        // Make sure the values are the same
        if (strMatchedProfileValue.equals(strMatchedFormValue)) {
            return true;
        }

        // Otherwise return unmatched
        return false;
    }

    /**
     * Get the transformed value based on the provided context
     *
     * @param ctx - The current context
     * @return The mapped value
     */
    public abstract String getGenericMatchedValue(Context ctx, String strGenericValue);


    /**
     * Maps only the form value; the profile value is not used here.
     */
    public String getValueMatched(Context ctx) {
        return getGenericMatchedValue(ctx, mStrFormValue);
    }

    /**
     * Reads a raw JSON resource. If reading or parsing fails, it reports the error, marks this
     * object invalid and returns null.
     */
    protected JSONObject getMatchingFile(Context ctx, int resource) {
        JSONObject obj = null;
        try {
            InputStream is = ctx.getResources().openRawResource(resource);
            byte[] rawResource = new byte[is.available()];
            is.read(rawResource);
            is.close();

            obj = new JSONObject(new String(rawResource));
        } catch (IOException e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
            markInvalid(true);
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
            markInvalid(true);
        }

        return obj;
    }

    /**
     * Check to see if the value matches anything in the variations section
     *
     * @param strValue - The value to look for
     * @return null if not found, or the translated value if found
     */
    protected String getValueFromVariants(String strValue, JSONObject obj) {
        // Expects {"Titles":[{"Title":..., "Variants":[...]}]}. Matching ignores case and returns
        // the Title as written in the file. For example, "mrs" listed as a variant under Title
        // "Mrs" returns "Mrs".
        String strValueFromVariantArray = null;

        if (obj != null) {
            try {
                JSONArray mappings = obj.getJSONArray("Titles");
                // Go through each of the Title elements
                for (int i = 0; i < mappings.length(); i++) {
                    JSONObject title = mappings.getJSONObject(i);
                    String strCurrentTitle = title.getString("Title");

                    // A title is compared against itself before its variants, and the first title
                    // that matches wins.
                    if (strCurrentTitle.equalsIgnoreCase(strValue)) {
                        strValueFromVariantArray = strCurrentTitle;
                        break;
                    }

                    // Check the variants and compare
                    JSONArray variations = title.getJSONArray("Variants");
                    for (int j = 0; j < variations.length(); j++) {
                        String strCurrentVariant = variations.getString(j);
                        if (strCurrentVariant.equalsIgnoreCase(strValue)) {
                            strValueFromVariantArray = strCurrentTitle;
                            break;
                        }
                    }

                    // Stop at the first title whose variant matched
                    if (strValueFromVariantArray != null) {
                        break;
                    }
                }
            } catch (JSONException e) {
                // A missing key or a wrong type ends the scan with null, because any earlier match
                // would already have broken out of the loop.
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }
        }

        return strValueFromVariantArray;
    }
}
