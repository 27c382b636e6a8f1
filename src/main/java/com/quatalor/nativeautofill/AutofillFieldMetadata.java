/*
 * Captures a snapshot of one autofill view node: its id, type, options, focus, hint, web domain,
 * HTML info and a filtered set of autofill hints. setHints passes each new hint array through
 * updateSaveTypeFromHints, so the save-type bit mask always matches the current hints. Option
 * lookup picks the option closest to a value by Levenshtein distance. For honorific, gender and
 * administrative-area path elements, it instead picks the first option that POPMatchingManager
 * maps to the value.
 */
package com.quatalor.nativeautofill;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.os.Build;
import android.service.autofill.SaveInfo;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.quatalor.nativeautofill.model.MappingFieldMetaData;

import net.nordedex.helper.matching.POPMatchingManager;
import net.nordedex.helper.matching.POPMatchingProviderFields;
import net.nordedex.schema.Element;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Holder for fields in the current View Structure with important Autofill metadata.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class AutofillFieldMetadata {
    private static final String TAG = "AutofillFieldMetadata";

    private final ViewStructure.HtmlInfo mHtmlInfo;
    private AutofillId mAutofillId;
    private String[] mAutofillHints;
    private int mAutofillType;
    private String mTextHint;
    private CharSequence[] mAutofillOptions;
    private boolean mFocused;
    private final String mWebDomain;
    /**
     * updateSaveTypeFromHints overwrites this during construction, so this initial value never
     * survives.
     */
    private int mSaveType = SaveInfo.SAVE_DATA_TYPE_GENERIC;

    private int popId;
    private POPMatchingManager matchingManager;
    private MappingFieldMetaData mappingFieldMetaData;

    public AutofillFieldMetadata(Context c, AssistStructure.ViewNode node) {
        mAutofillId =  node.getAutofillId();
        // popId is derived from the AutofillId's hash code, so two metadata objects for the same
        // id share it.
        popId = mAutofillId.hashCode();
        mAutofillType = node.getAutofillType();
        mAutofillOptions = node.getAutofillOptions();
        mFocused = node.isFocused();
        mTextHint = node.getHint();
        mWebDomain = node.getWebDomain();
        mHtmlInfo = node.getHtmlInfo();
        // Hints must be set before mappingFieldMetaData is built, because that constructor reads
        // the filtered mAutofillHints.
        setHints(AutofillHelper.filterForSupportedHints(c, node.getAutofillHints(), mTextHint, mHtmlInfo));
        mappingFieldMetaData = new MappingFieldMetaData(mAutofillHints,mHtmlInfo);
        // The matching manager is only used by the two-argument getAutofillOptionIndex.
        matchingManager = new POPMatchingManager();
        matchingManager.setProvider(new POPMatchingProviderFields(c));
    }

    /**
     * Gets the autofill hints attached to this field (i.e., what kind of data it expects).
     */
    public String[] getHints() {
        return mAutofillHints;
    }

    public void setHints(String[] hints) {
        mAutofillHints = hints;
        updateSaveTypeFromHints();
    }

    /**
     * See {@link android.service.autofill.SaveInfo}.
     */
    public int getSaveType() {
        return mSaveType;
    }

    /**
     * The unique ID for this field.
     */
    public AutofillId getId() {
        return mAutofillId;
    }

    /**
     * The recognized type of this field.
     */
    public int getAutofillType() {
        return mAutofillType;
    }

    /**
     * The web domain of this field, if present.
     */
    public String getWebDomain() {
        return mWebDomain;
    }

    /**
     * The default text hint for this field.
     */
    public String getTextHint() {
        return mTextHint;
    }

    /**
     * Finds the index of the closest matching option for a provided string value.
     */
    public int getAutofillOptionIndex(String value) {
        // Returns -1 when there are no options or when every comparison yields null.
        int index = -1;
        Integer minVal = null;
        if (mAutofillOptions != null) {
            for (int i = 0; i < mAutofillOptions.length; i++) {
                Integer dist = getTextDistance(value, mAutofillOptions[i]);
                // Strict less-than keeps the earliest option on ties: value "NSW" against options
                // "nsw" and "N.S.W." gives distance 0 for both, so index 0 wins.
                if (dist != null && (minVal == null || dist < minVal)) {
                    minVal = dist;
                    index = i;
                }
            }
        }
        return index;
    }

    public String getFirstOption() {
        if (mAutofillOptions != null && mAutofillOptions.length > 0)
            return (String) mAutofillOptions[0];
        else
            return null;
    }


    /**
     * Finds the index of the closest matching option for a provided string value.
     */
    public int getAutofillOptionIndex(String value, Element pathElement) {
        int index = -1;
        Integer minVal = null;
        if (mAutofillOptions != null) {
            for (int i = 0; i < mAutofillOptions.length; i++) {
                CharSequence autofillOption = mAutofillOptions[i];

                // Null or empty options fall through to the distance branch even for these element
                // kinds.
                if (pathElement != null && (pathElement.isHonorific() || pathElement.isGender() || pathElement.isAdministrativeArea())
                        && autofillOption != null && autofillOption.length() > 0) {

                    String pathKey = pathElement.getFormattedPathKey();
                    String value_alt = matchingManager.getMatchedFormValue(pathKey, autofillOption.toString(), pathElement);
                    // The first option whose mapped form value equals the value, ignoring case, is
                    // returned at once and skips distance ranking.
                    if (value_alt != null && value_alt.equalsIgnoreCase(value))
                        return i;

                } else {
                    Integer dist = getTextDistance(value, autofillOption);

                    if (dist != null && (minVal == null || dist < minVal)) {
                        minVal = dist;
                        index = i;
                    }
                }
            }
        }
        return index;
    }


    public Integer getTextDistance(CharSequence str1, CharSequence str2) {
        // A new calculator is built on every call, and 200 is the threshold passed to the library.
        LevenshteinDistance algo = new LevenshteinDistance(200);
        if (str1 != null && str2 != null) {
            // Both strings are lowercased and stripped of everything but ASCII letters and digits,
            // so "Mr." and "mr" compare at distance 0; a null input gives null.
            return algo.apply(str1.toString().toLowerCase().replaceAll("[^a-zA-Z0-9]", ""), str2.toString().toLowerCase().replaceAll("[^a-zA-Z0-9]", ""));
        } else {
            return null;
        }
    }

    boolean isFocused() {
        return mFocused;
    }

    private void updateSaveTypeFromHints() {
        // The mask is rebuilt from scratch, so hints removed by setHints no longer contribute.
        mSaveType = 0;
        if (mAutofillHints == null) return;
        for (String hint : mAutofillHints) {
            switch (hint) {
                case View.AUTOFILL_HINT_PASSWORD:
                    // A password hint clears email and username bits set by earlier hints, but
                    // hints later in the array can still set them again. For ["username",
                    // "password"] the mask ends as PASSWORD only.
                    mSaveType |= SaveInfo.SAVE_DATA_TYPE_PASSWORD;
                    mSaveType &= ~SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS;
                    mSaveType &= ~SaveInfo.SAVE_DATA_TYPE_USERNAME;
                    break;
                case View.AUTOFILL_HINT_EMAIL_ADDRESS:
                    mSaveType |= SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS;
                    break;
                case View.AUTOFILL_HINT_POSTAL_ADDRESS:
                case View.AUTOFILL_HINT_POSTAL_CODE:
                    mSaveType |= SaveInfo.SAVE_DATA_TYPE_ADDRESS;
                    break;
                case View.AUTOFILL_HINT_USERNAME:
                    mSaveType |= SaveInfo.SAVE_DATA_TYPE_USERNAME;
                    break;
                case View.AUTOFILL_HINT_CREDIT_CARD_NUMBER:
                case View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DAY:
                case View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH:
                case View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR:
                case View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE:
                case View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE:
                    mSaveType |= SaveInfo.SAVE_DATA_TYPE_CREDIT_CARD;
                    break;
                case View.AUTOFILL_HINT_PHONE:
                case View.AUTOFILL_HINT_NAME:
                // Phone, name and any unlisted hint contribute the generic type.
                default:
                    mSaveType |= SaveInfo.SAVE_DATA_TYPE_GENERIC;
                    break;
            }
        }
    }

    public int getPopId() {
        return popId;
    }

    public String getType() {
        String type = null;
        // Without HTML info, no type is reported even if mapping data exists.
        if (hasHtmlInfo()) {
            type = mappingFieldMetaData.getType();
        }
        return type;
    }

    private boolean hasHtmlInfo() {
        return mHtmlInfo != null;
    }

}
