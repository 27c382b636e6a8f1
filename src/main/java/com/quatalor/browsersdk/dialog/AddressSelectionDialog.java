/*
 * Runs the address lookup in a dialog. Typing feeds the place autocomplete adapter, and tapping a
 * prediction asks the consumer API for that place's details. The reply arrives in
 * onConsumerAPIData, which writes the address components into the profile through AddressUtility,
 * reports success and dismisses. The element to fill travels in the fragment arguments, so it
 * survives recreation; the listener is a plain field and is not kept. mFinished records a finished
 * pick, so a later cancel does not also report a cancel.
 */
package com.quatalor.browsersdk.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.quatalor.browsersdk.adapters.PlaceAutocompleteAdapter;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientImp;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.profile.AddressUtility;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;

/**
 * Looks up a new address entry: the typed query lists matching places, and the picked place's
 * details are written into the entry's fields.
 */
public class AddressSelectionDialog extends DialogFragment implements ConsumerAPIClientListener {

    public interface AddressSelectionDialogListener {
        /** The picked place was written into the address entry. */
        void onAddressSelectionFinished();

        /** The lookup was closed without a place; the flag tells whether the empty entry is already gone. */
        void onAddressSelectionCanceled(boolean showToastMessage);

        /** The last query gave no places (no results, or no connection). */
        void onAddressListInvalidated();
    }

    /**
     * Read from the arguments in onCreateDialog, so it is null until the dialog has been built.
     */
    private Element mElement;
    private AddressSelectionDialogListener mListener;
    private boolean mFinished = false;

    /**
     * The element must be Serializable, because it goes into the arguments with putSerializable
     * and is read back under the same key.
     */
    public static AddressSelectionDialog newInstance(Element element) {
        AddressSelectionDialog dialog = new AddressSelectionDialog();
        Bundle args = new Bundle();
        args.putSerializable("element", element);
        dialog.setArguments(args);
        return dialog;
    }

    public void setAddressSelectionDialogListener(AddressSelectionDialogListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mElement = (Element) getArguments().getSerializable("element");
        Dialog dialog = new Dialog(getActivity(), R.style.cust_dialog);
        dialog.setContentView(R.layout.com_quatalor_address_selection_dialog);
        dialog.setTitle(R.string.address_selection_title);

        // The adapter gets the host's GoogleApiClient only when the activity is a
        // BaseActionbarActivity; otherwise it gets null.
        GoogleApiClient client = getActivity() instanceof BaseActionbarActivity
                ? ((BaseActionbarActivity) getActivity()).getGoogleApiClient() : null;
        final PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(getActivity(), client,
                new AutocompleteFilter(), mListener);
        ListView suggestions = (ListView) dialog.findViewById(R.id.address_suggestions);
        suggestions.setAdapter(adapter);
        suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AutocompletePrediction prediction = adapter.getItem(position);
                // getItem can give null; such a tap then does nothing.
                if (prediction != null) {
                    // Each tap makes a new client with this dialog as the callback, so the answer
                    // comes back through onConsumerAPIData; the callbacks here do not check the
                    // call id 0.
                    new ConsumerAPIClientImp(AddressSelectionDialog.this).getPlaceDetails("place details", 0,
                            prediction.getPlaceId(), mElement);
                }
            }
        });
        ((EditText) dialog.findViewById(R.id.address_query)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text, for example after clearing the field, starts no filter, so the list
                // keeps its last suggestions.
                if (s.length() > 0) {
                    adapter.getFilter().filter(s.toString());
                }
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Stays silent after a finished pick; otherwise it passes false, because nothing here has
        // removed the entry.
        if (!mFinished && mListener != null) {
            mListener.onAddressSelectionCanceled(false);
        }
    }

    @Override
    public boolean onBeforeAPICallback() {
        // False once the fragment has been detached from its activity, for example after
        // dismissal.
        return isAdded();
    }

    /** Writes the picked place into the entry, then tells the listener and closes. */
    @Override
    public void onConsumerAPIData(int callId, APIEndpoint endpoint, ModelBase data) {
        // Only an address component list is handled; any other data leaves the dialog open.
        if (data instanceof FillrAddressComponentList) {
            AddressUtility utility = new AddressUtility(getActivity(), ProfileStore_.getInstance_(getActivity()));
            // The utility gets the target fragment as its UI listener only when that fragment
            // implements FillrBaseUIEventListener.
            if (getTargetFragment() instanceof FillrBaseUIEventListener) {
                utility.setFillrBaseUIEventListener((FillrBaseUIEventListener) getTargetFragment());
            }
            utility.assignAddressDetails((FillrAddressComponentList) data);
            // Set before the listener and dismiss run, so any later onCancel does not also report
            // a cancel.
            mFinished = true;
            if (mListener != null) {
                mListener.onAddressSelectionFinished();
            }
            dismiss();
        }
    }

    @Override
    public void onConsumerAPILog(int callId, String log) {
    }

    @Override
    public void onConsumerAPICallProgressStart(int callId, String endpoint) {
    }

    @Override
    public void onConsumerAPICallProgressEnd(int callId, ConsumerAPIResponse response) {
    }

    @Override
    public void onConsumerAPIError(int callId, APIEndpoint endpoint, ConsumerClientException e) {
    }
}
