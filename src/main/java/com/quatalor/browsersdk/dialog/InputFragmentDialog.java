/*
 * Builds the value picker from three fragment arguments: the element (its title and path), its
 * optional type, and its current value. A LIST type shows single-choice items and answers on tap.
 * Any other type, or none, shows a date picker that answers on OK, and formats the result as a
 * month-year when the type is MONTHYEAR. answer writes the value to the profile store, then passes
 * it in an intent to the target fragment's onActivityResult with RESULT_OK.
 */
package com.quatalor.browsersdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.quatalor.core.R;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;

import java.util.Calendar;
import java.util.List;

/**
 * The picker for the values not edited in place: dates, month-years and lists. The chosen value is
 * stored in the profile and sent to the target fragment's onActivityResult as "element.value",
 * with the element's path as "element.key".
 */
public class InputFragmentDialog extends DialogFragment {

    private Element mElement;
    private ElementType mElementType;
    private String mValue;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; all state
     * comes through the arguments.
     */
    public InputFragmentDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mElement = (Element) getArguments().getSerializable("element");
        mElementType = (ElementType) getArguments().getSerializable("elementtype");
        // May be null or empty; the date picker then starts at today.
        mValue = getArguments().getString("elementvalue");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(mElement.getDisplayName());
        if (mElementType != null && mElementType.type == ElementType.Type.LIST) {
            final List<String> items = mElementType.getListItems();
            // indexOf gives -1 when the current value is not among the items, which leaves no item
            // checked.
            builder.setSingleChoiceItems(items.toArray(new String[items.size()]), items.indexOf(mValue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answer(items.get(which));
                            dialog.dismiss();
                        }
                    });
        } else {
            boolean monthYear = mElementType != null && mElementType.type == ElementType.Type.MONTHYEAR;
            // Month-year text is parsed with fromMonthYear and all other text with from; a missing
            // type counts as a full date.
            Calendar calendar = TextUtils.isEmpty(mValue) ? Calendar.getInstance()
                    : monthYear ? CalendarConverter.fromMonthYear(mValue) : CalendarConverter.from(mValue);
            final DatePicker picker = new DatePicker(getActivity());
            picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            // Cancel has no listener, so nothing is stored or sent.
            builder.setView(picker).setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Calendar picked = Calendar.getInstance();
                            // clear removes the time of day and other fields, so only year, month
                            // and day reach the formatter.
                            picked.clear();
                            picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                            answer(mElementType != null && mElementType.type == ElementType.Type.MONTHYEAR
                                    ? CalendarConverter.fromMonthYear(picked) : CalendarConverter.from(picked));
                        }
                    });
        }
        return builder.create();
    }

    private void answer(String value) {
        // The store write happens first and whether or not there is a target fragment.
        ProfileStore_.getInstance_(getActivity()).setData(mElement.getPathKey(), value);
        Intent data = new Intent().putExtra("element.value", value).putExtra("element.key", mElement.getPathKey());
        // Without a target fragment the value is stored, but no one is notified.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
