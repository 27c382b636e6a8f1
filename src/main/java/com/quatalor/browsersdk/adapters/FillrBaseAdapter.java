/*
 * Base class for adapters that edit profile fields. Its shared TextWatcher checks the view held in
 * currentEditingTextView after each edit. When that view's HelperElement tag is a credit card
 * number, the card type is detected and saved under the group's ".Type" leaf. The subclass then
 * redraws the card through updateCreditCardView. It also builds the dialog shown when connectivity
 * is lost during address lookup.
 */
package com.quatalor.browsersdk.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.validator.CreditcardTypeValidator;
import com.quatalor.profile.adapter.HelperElement;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;

public abstract class FillrBaseAdapter {
    protected AppCompatEditText currentEditingTextView = null;
    protected OnTextChangeListener textChangeListener = null;
    protected Context mContext = null;
    protected TextWatcher textValidation = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks currentEditingTextView rather than the view that fired, so subclasses must
            // keep it pointing at the field being edited, and a null value makes this do nothing.
            validateEditText(currentEditingTextView, s);
        }
    };

    public interface OnTextChangeListener {
        void onUserEditingStarted();

        void onUserEditingFinished();
    }

    protected void validateEditText(EditText editText, Editable s) {
        // Views tagged with anything other than a HelperElement are never checked.
        if (editText != null && editText.getTag() instanceof HelperElement) {

            HelperElement helperElement = (HelperElement) editText.getTag();

            if (creditCardNumber(helperElement)) {
                checkNumValidity(editText, helperElement, s.toString());
            }
        }
    }

    private void checkNumValidity(EditText editText, HelperElement helperEleObj,
                                  String cardNumber) {

        // Detect type and store it
        if (cardNumber == null || cardNumber.length() <= 0 || cardNumber.length() >= 20) {
            storeCreditCardType(editText, helperEleObj, cardNumber);

        } else if (cardNumber.matches("^[0-9]+$")) {
            storeCreditCardType(editText, helperEleObj, cardNumber);
        }
    }

    private void storeCreditCardType(EditText editText, HelperElement helperEleObj,
                                     String cardNumber) {
        Context ctx = editText.getContext();
        String cardType = CreditcardTypeValidator.getCreditcardType(cardNumber);

        if (cardType == null) {
            // An unrecognised number stores an empty type, which replaces any type saved before.
            cardType = "";
        }

        // Without a ".Type" leaf in the group, nothing is stored and the view is not redrawn.
        Element typeEle = Element.findLeafElementWithSuffix(helperEleObj.getGroupElement(), ".Type");
        if (typeEle != null) {

            ProfileStore pStore = ProfileStore_.getInstance_(ctx);
            pStore.setData(typeEle.getPathKey(), cardType);
            // setData alone does not persist, so store() is called straight after it.
            pStore.store();

            // A child of -1 marks a group-level redraw.
            updateCreditCardView(helperEleObj.getGroupPos(), -1, cardNumber);
        }
    }

    public abstract void updateCreditCardView(int group, int child, String cardNumber);

    /**
     * False for a null helper or a null element.
     */
    private boolean creditCardNumber(HelperElement helperEleObj) {
        boolean result = false;
        if (helperEleObj != null) {
            Element ele = helperEleObj.getElement();
            if (ele != null) {
                result = ele.isCreditcardNumber();
            }
        }
        return result;
    }

    public void setTextChangeListener(OnTextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    /**
     * Builds a dialog that cannot be cancelled, so only OK closes it. OK sends the element to
     * onManualEntry when a fragment is given, and otherwise only closes the dialog.
     */
    public AlertDialog createBadConnectivityDuringAddressLookupDialog(final Context context, final Element childElement, final FillrBaseUIEventListener hostingFragment) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.fillr_lost_internet_during_google_address_lookup)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hostingFragment != null) {
                            hostingFragment.onManualEntry(childElement);
                        }
                    }
                })
                .setCancelable(false)
                .create();
    }
}
