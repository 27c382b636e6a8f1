/*
 * Turns a list of profile elements into rows in one flat container, walking groups depth-first so
 * titles and fields are siblings. Text fields show the stored value and write it back to the
 * profile store when they lose focus. Dates and lists are read-only fields that open
 * InputFragmentDialog targeted at the host fragment. The host hands the picker's answer back
 * through moveToNextField. Each field's tag holds its Element, which later lookups read.
 */
package com.quatalor.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.dialog.InputFragmentDialog;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.profile.AddressUtility;
import com.quatalor.profile.ProfileDetailedViewFragment;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import android.os.Bundle;

import java.util.List;

/**
 * Builds the editable rows of profile elements: a title for each group (a long press on an
 * entry's title asks to delete it) and a field for each value. Text is saved when a field loses
 * focus; dates and lists open the picker, whose answer the host passes to moveToNextField.
 */
public class ProfileAdapter {

    /** DETAIL labels fields with their names, SEARCH with their full path in the profile. */
    public enum ViewCreatorType {
        DETAIL,
        SEARCH
    }

    private final Context mContext;
    private final BaseFragment mHost;
    private final ProfileDetailedViewFragment.ArrayFunctions mArrayFunctions;
    private final ProfileStore profileStore;
    private final Schema schema;
    private final LayoutInflater mInflater;
    /**
     * Rows are labelled with plain names unless setViewCreatorType switches to SEARCH.
     */
    private ViewCreatorType mType = ViewCreatorType.DETAIL;
    /**
     * Remembered from the last inflate so expandUsingElementPath can search its rows.
     */
    private LinearLayout mContainer;
    /**
     * Field whose picker was opened last; moveToNextField writes into it.
     */
    private EditText mPickerField;

    public ProfileAdapter(Context context, BaseFragment host, ProfileDetailedViewFragment.ArrayFunctions arrayFunctions) {
        mContext = context;
        mHost = host;
        mArrayFunctions = arrayFunctions;
        profileStore = ProfileStore_.getInstance_(context);
        schema = Schema_.getInstance_(context);
        mInflater = LayoutInflater.from(context);
    }

    public void setViewCreatorType(ViewCreatorType type) {
        mType = type;
    }

    /** Address lookups made through the utility refresh the host's rows. */
    public void setAddressUtil(AddressUtility addressUtil) {
        // The host gets the utility's events, so address lookups can refresh its rows.
        addressUtil.setFillrBaseUIEventListener(mHost);
    }

    public void inflateGroupAndChildElements(List<Element> elements, LinearLayout container) {
        mContainer = container;
        // Every call rebuilds the rows from scratch.
        container.removeAllViews();
        for (Element element : elements) {
            addElement(container, element);
        }
    }

    private String label(Element element) {
        return mType == ViewCreatorType.SEARCH ? element.getUserVisiblePath() : element.getDisplayName();
    }

    private void addElement(LinearLayout container, final Element element) {
        // Elements with children, unless their type marks them non-recursive, become a title
        // followed by their children's rows, recursively.
        if (element.hasChildElements() && !element.isNonRecursiveType()) {
            TextView title = (TextView) mInflater.inflate(R.layout.f_row_profile_title, container, false);
            title.setText(label(element));
            title.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Every group title forwards the long press; the host decides whether the
                    // group can be deleted.
                    mArrayFunctions.onArrayDeleted(element);
                    return true;
                }
            });
            container.addView(title);
            for (Element child : element.getChildElements()) {
                addElement(container, child);
            }
            return;
        }
        View row = mInflater.inflate(R.layout.f_row_profile_field, container, false);
        ((TextView) row.findViewById(R.id.row_hint)).setText(label(element));
        final EditText field = (EditText) row.findViewById(R.id.txtField2);
        // The tag is the only link from a row back to its element, used by expandUsingElementPath
        // and moveToNextField.
        field.setTag(element);
        final ElementType type = schema.getElementType(element);
        String value = profileStore.getData(element.getPathKey());
        // Inline fields show the raw stored text and save on focus loss; store() persists the
        // change each time.
        if (ElementType.isInlineEditingField(type)) {
            field.setText(value);
            field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        profileStore.setData(element.getPathKey(), field.getText().toString());
                        profileStore.store();
                    }
                }
            });
        } else {
            // Other types show the stored value locale-formatted and cannot take focus, so a tap
            // opens the picker instead of the keyboard.
            field.setText(value == null ? null : CalendarConverter.getLocaleFormattedDate(value, type, mContext));
            field.setFocusable(false);
            field.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recorded before the dialog opens so the answer can be matched to this field.
                    mPickerField = field;
                    InputFragmentDialog picker = new InputFragmentDialog();
                    Bundle args = new Bundle();
                    args.putSerializable("element", element);
                    args.putSerializable("elementtype", type);
                    args.putString("elementvalue", profileStore.getData(element.getPathKey()));
                    picker.setArguments(args);
                    // Targeting the host makes the dialog's result reach the host's
                    // onActivityResult.
                    picker.setTargetFragment(mHost, 0);
                    picker.show(mHost.getFragmentManager(), "inputdialog");
                }
            });
        }
        container.addView(row);
    }

    /** Puts the focus on the first field under the path, e.g. to enter an address by hand. */
    public void expandUsingElementPath(String pathKey) {
        // Only direct children of the container are searched; children without the field view
        // yield null and are skipped.
        for (int i = 0; mContainer != null && i < mContainer.getChildCount(); i++) {
            EditText field = (EditText) mContainer.getChildAt(i).findViewById(R.id.txtField2);
            // Prefix match on the path key: "a.b" matches a row whose key is "a.b.c".
            if (field != null && ((Element) field.getTag()).getPathKey().startsWith(pathKey)) {
                field.requestFocus();
                return;
            }
        }
    }

    /** Shows the picker's answer (already stored in the profile) in the field that opened it. */
    public void moveToNextField(String value) {
        if (mPickerField != null) {
            Element element = (Element) mPickerField.getTag();
            // A null answer clears the field; otherwise it is formatted with the element's type,
            // as when the row was built.
            mPickerField.setText(value == null ? null
                    : CalendarConverter.getLocaleFormattedDate(value, schema.getElementType(element), mContext));
            profileStore.store();
        }
    }
}
