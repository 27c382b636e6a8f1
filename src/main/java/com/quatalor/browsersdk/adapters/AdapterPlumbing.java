/*
 * Fills profile field views from stored values: card-brand icon, masked or locale-formatted text,
 * hint, colours and label. Hint and label colour depend on whether the linked FillViewAdapter is
 * in FILL state. It also walks an Element tree depth first to collect up to six display values,
 * which convertStringListToString joins with spaces. Schema, ProfileStore and a ProfileManager
 * over that store are shared by all these calls.
 */
package com.quatalor.browsersdk.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.core.FillrEnv;
import com.quatalor.core.R;
import com.quatalor.core.validator.CreditcardTypeValidator;

import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.helper.ImageResourceLoader;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class AdapterPlumbing {

    private Context mContext;
    private ProfileStore mProfileStore;
    private Schema mSchema;
    private ProfileManager mProfileManager;
    private FillViewAdapter fillViewAdapter;

    public AdapterPlumbing(Context context) {
        this.mContext = context;
        mSchema = Schema_.getInstance_(mContext);
        mProfileStore = ProfileStore_.getInstance_(mContext);
        mProfileManager = new ProfileManager(mProfileStore);
    }

    public void setAdapterReference(FillViewAdapter adapter) {
        this.fillViewAdapter = adapter;
    }

    /**
     * Order is icon, then text, then hint, and a null view or element skips all three.
     */
    public void setInputFieldProperties(Element element, EditText editText, String profileValue, boolean validationFailed, TextView fieldLabel) {

        // If text view object is null, there is no additional work to perform.
        if (editText == null || element == null)
            return;

        setCreditcardTypeImage(element, editText, profileValue);

        setProfileValue(element, editText, profileValue);

        // AppCompat fields set their hint only in FILL state, while plain EditText fields always
        // get one.
        if (editText instanceof AppCompatEditText)
            setHintProperties(element.getDisplayName(), ((AppCompatEditText) editText), validationFailed, fieldLabel);
        else {
            editText.setHint(mContext.getString(R.string.text_hint, element.getDisplayName()));
            editText.setContentDescription(element.getDisplayName());
        }
        if (fieldLabel != null) {

            fieldLabel.setText(element.getDisplayName());
        }
    }

    private void setProfileValue(Element element, EditText editText, String profileValue) {
        if (profileValue != null) {
            // -99 is the value meaning no masking. Any other value masks the text, and masked text
            // is never date-formatted.
            if (element.getMaskingValue() != -99) {
                editText.setText(HelperFunctions.maskValuesIfNecessary(profileValue, element.getMaskingValue()));
            } else {
                if (element.isNonRecursiveType()) {
                    profileValue = CalendarConverter.getLocaleFormattedDate(profileValue, mSchema.getElementType(element), mContext);
                }
                editText.setText(profileValue);
            }
        }
    }

    void setHintProperties(String displayName, AppCompatEditText editText, boolean validationFailed, TextView fieldLabel) {
        final Resources resources = mContext.getResources();
        if (editText != null) {
            // The content description is set even when the hint is left unset outside FILL state.
            if (isFillViewAdapter()) {
                editText.setHint(resources.getString(R.string.text_hint, displayName));
            }
            editText.setContentDescription(resources.getString(R.string.text_hint, displayName));
            editText.setHintTextColor(resources.getColor(R.color.com_quatalor_listview_profile_hint));
        }
        if (fieldLabel != null) {
            fieldLabel.setText(displayName);
            if (isFillViewAdapter()) {
                // A failed validation shows the label in red in both states, and otherwise its
                // colour depends on the state.
                fieldLabel.setTextColor(validationFailed ? resources.getColor(android.R.color.holo_red_dark) : resources.getColor(R.color.com_quatalor_fillview_text_color));
            } else {
                fieldLabel.setTextColor(validationFailed ? resources.getColor(android.R.color.holo_red_dark) : resources.getColor(R.color.com_quatalor_black));
            }
            fieldLabel.setContentDescription(displayName);
        }
    }

    private boolean isFillViewAdapter() {
        if ((fillViewAdapter != null) && (fillViewAdapter.getFillviewAdapterState() == FillViewAdapter.FillviewAdapterState.FILL)) {
            return true;
        }
        return false;
    }

    void setCreditcardTypeImage(Element element, EditText profileValueEdittext, String profileValue) {
        Drawable creditcardImageIcon = null;
        // The icon stays null for an empty value, a field that is not a card number, or an unknown
        // brand (resId 0). Passing null at the end then removes any icon the view already showed.
        if (profileValue != null && !profileValue.isEmpty()) {
            if (element.isCreditcardNumber()) {
                int resId = ImageResourceLoader.getTinyImageResourceIdForCreditCardType(CreditcardTypeValidator.getCreditcardType(profileValue));
                if (resId != 0) {
                    creditcardImageIcon = mContext.getResources().getDrawable(resId);
                    // The same converted value of 20 is used for width and height, so the icon is
                    // square.
                    creditcardImageIcon.setBounds(0, 0, (int) HelperFunctions.convertPixelsToDp((float) 20, mContext), (int) HelperFunctions.convertPixelsToDp((float) 20, mContext));
                }
            }
        }
        profileValueEdittext.setCompoundDrawablesWithIntrinsicBounds(creditcardImageIcon, null, null, null);
    }

    public void travelThroughFirstArrayElement(Element element, List<String> values) {
        if (element.getFirstChildElement() != null) {
            // Only the first array entry is walked, and it is passed with showCreditcardName
            // false.
            Element firstArrayElement = mProfileManager.readFirstArrayElement(element.getFirstChildElement());
            if (firstArrayElement != null) {
                travelThroughElementHierarchy(firstArrayElement, values, false);// going through array entries
            }
        }
    }

    public void travelThroughElementHierarchy(Element element, List<String> values, boolean showCreditcardName) {
        travelThroughElementHierarchy(element, values, showCreditcardName, false);
    }

    public void travelThroughElementHierarchy(Element element, List<String> values, boolean showCreditcardName, boolean skipNickNames) {
        int arrayElementIterator = 0;
        // && binds tighter than ||, so the order reverses for phone numbers, or for passwords only
        // when FillrEnv.isEbates() is true.
        boolean reverse = element.isPassword() && FillrEnv.isEbates() || element.isPhoneNumber();
        // The x >= 0 check ends the reverse walk, and with no children both directions run zero
        // times.
        for (int x = reverse ? element.getChildrenCount() - 1 : 0; x < element.getChildrenCount() && x >= 0; x = reverse ? x - 1 : x + 1) {
            Element child = element.getChildElementAt(x);
            // A skipped child hits continue before arrayElementIterator++, so it takes no array
            // index.
            if ((showCreditcardName && child.isCreditcardName())
                    || (skipNickNames && child.getPathKey().endsWith(".NickName"))) {
                continue;
            }
            // Dates, month-years and images count as leaves even when they have children.
            if (shouldShowLeafView(child, mSchema.getElementType(child))) {
                String key = child.getPathKey();
                if (child.isFieldArray() && element.isArrayElement()) {
                    // Adds the index after the parent path. For example, parent "P" and child
                    // "P.Num" at iterator 2 read key "P[2].Num".
                    key = child.getPathKey().substring(element.getPathKey().length());
                    key = element.getPathKey() + "[" + arrayElementIterator + "]" + key;
                }
                String profileValue = mProfileStore.getData(key);
                if (profileValue != null && profileValue.length() > 0) {
                    // Whether to format a date is decided by the parent element, but the type used
                    // comes from the child.
                    if (element.isNonRecursiveType()) {
                        profileValue = CalendarConverter.getLocaleFormattedDate(profileValue, mSchema.getElementType(child), mContext);
                    }
                    if (child.getMaskingValue() != -99) {
                        profileValue = HelperFunctions.maskValuesIfNecessary(profileValue, child.getMaskingValue());
                    }
                    values.add(profileValue);
                }
            } else {
                // Nested levels are called without skipNickNames, so it becomes false below the
                // top level.
                travelThroughElementHierarchy(child, values, showCreditcardName);
            }
            // The list is shared through the recursion, so six values stop the current level and
            // every caller at its next check.
            if (values.size() >= 6) {
                return;
            }
            // Leaf and non-leaf children both advance the index.
            arrayElementIterator++;
        }
    }

    /**
     * Joins tokens with one space between them, so ["a","b"] gives "a b" and an empty list gives
     * "".
     */
    public String convertStringListToString(List<String> list) {
        StringBuilder strBuilder = null;
        for (String token : list) {
            if (strBuilder == null) {
                strBuilder = new StringBuilder(token);
            } else {
                strBuilder.append(" ").append(token);
            }
        }
        return strBuilder != null ? strBuilder.toString() : "";
    }

    private boolean shouldShowLeafView(Element element, ElementType elementType) {
        return (elementType.type.equals(ElementType.Type.DATE) || elementType.type.equals(ElementType.Type.MONTHYEAR)
                || elementType.type.equals(ElementType.Type.IMAGE)
                || !element.hasChildElements());
    }
}
