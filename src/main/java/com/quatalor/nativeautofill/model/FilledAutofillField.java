/*
 * Holds one field of another app's form, read from its assist-structure node. The constructor
 * takes the field's id, pop id, supported hints and current value, and setters change the value to
 * fill. toAutofillValue then turns it into the platform value for the target view's autofill type.
 */
package com.quatalor.nativeautofill.model;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;

import com.quatalor.nativeautofill.AutofillHelper;

/**
 * One field of another app's form with the value it holds (or is to be filled with).
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class FilledAutofillField {

    private final AutofillId mAutofillId;
    private final int mPopId;
    private final String[] mHints;
    private String mTextValue;
    private Long mDateValue;
    private Boolean mToggleValue;

    public FilledAutofillField(Context context, AssistStructure.ViewNode node) {
        mAutofillId = node.getAutofillId();
        // The pop id is the autofill id's hash code; it identifies the field in the mapping
        // request and comes out the same for the same id.
        mPopId = mAutofillId.hashCode();
        // Only hints the helper reports as supported are kept, working from the autofill hints,
        // the text hint and the HTML info.
        mHints = AutofillHelper.filterForSupportedHints(context, node.getAutofillHints(), node.getHint(),
                node.getHtmlInfo());
        AutofillValue value = node.getAutofillValue();
        if (value != null) {
            if (value.isText()) {
                // The value is copied as a plain String, so any styling is dropped.
                mTextValue = value.getTextValue().toString();
            } else if (value.isToggle()) {
                mToggleValue = value.getToggleValue();
            } else if (value.isDate()) {
                // A list value is stored as its option's text, and only when the options exist and
                // the index is in range; otherwise no value is kept.
                mDateValue = value.getDateValue();
            } else if (value.isList() && node.getAutofillOptions() != null
                    && value.getListValue() < node.getAutofillOptions().length) {
                mTextValue = node.getAutofillOptions()[value.getListValue()].toString();
            }
        }
    }

    public AutofillId getId() {
        return mAutofillId;
    }

    public int getPopId() {
        return mPopId;
    }

    public String[] getHints() {
        return mHints;
    }

    public String getTextValue() {
        return mTextValue;
    }

    public void setTextValue(String textValue) {
        mTextValue = textValue;
    }

    public Long getDateValue() {
        return mDateValue;
    }

    public Boolean getToggleValue() {
        return mToggleValue;
    }

    public void setToggleValue(Boolean toggleValue) {
        mToggleValue = toggleValue;
    }

    /** The value for a view of the given autofill type, or null when there is none. */
    AutofillValue toAutofillValue(int autofillType, int listIndex) {
        switch (autofillType) {
            case View.AUTOFILL_TYPE_TEXT:
                // Each typed case gives null when the matching value was never set, so the view is
                // left unfilled.
                return mTextValue == null ? null : AutofillValue.forText(mTextValue);
            case View.AUTOFILL_TYPE_TOGGLE:
                return mToggleValue == null ? null : AutofillValue.forToggle(mToggleValue);
            case View.AUTOFILL_TYPE_DATE:
                return mDateValue == null ? null : AutofillValue.forDate(mDateValue);
            case View.AUTOFILL_TYPE_LIST:
                // A list uses the caller's index, not anything stored here; a negative index, such
                // as when no option matched, gives null.
                return listIndex < 0 ? null : AutofillValue.forList(listIndex);
            default:
                // Any other autofill type, including NONE, gives null.
                return null;
        }
    }
}
