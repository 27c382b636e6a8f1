package com.quatalor.browsersdk.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A filterable list adapter that presents results from an {@link com.google.android.gms.location.places.AutocompleteFilter}
 * request fired on {@link com.google.android.gms.location.places.GeoDataApi}.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * One shared span bolds the matched parts of every row.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private GoogleApiClient mGoogleApiClient;
    private AutocompleteFilter mPlaceFilter;
    /**
     * Replaced by each filter run and read by getCount and getItem; the ArrayAdapter's own item
     * list is never filled.
     */
    private ArrayList<AutocompletePrediction> mResultList;
    private AddressSelectionDialog.AddressSelectionDialogListener mAddressSelectionDialogListener;

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, AutocompleteFilter filter, AddressSelectionDialog.AddressSelectionDialogListener addressSelectionDialogListener) {
        // This layout supplies the text1 and text2 views that getView fills.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mPlaceFilter = filter;
        mAddressSelectionDialogListener = addressSelectionDialogListener;
    }

    /**
     * Returns the number of results received in the last autocomplete query.
     */
    @Override
    public int getCount() {
        return mResultList != null ? mResultList.size() : 0;
    }

    /**
     * Returns an item from the last autocomplete query.
     */
    @Override
    public AutocompletePrediction getItem(int position) {
        // Positions past the end give null instead of throwing.
        return mResultList != null && position < mResultList.size() ? mResultList.get(position) : null;
    }

    /**
     * Returns the view for a specific item in the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        AutocompletePrediction item = getItem(position);

        TextView textView1 = (TextView) row.findViewById(android.R.id.text1);
        TextView textView2 = (TextView) row.findViewById(android.R.id.text2);
        if(item != null) {
            textView1.setText(item.getPrimaryText(STYLE_BOLD));
            textView2.setText(item.getSecondaryText(STYLE_BOLD));
        }else {
            // No prediction at this position, clear the row.
            textView1.setText("");
            textView2.setText("");
        }

        return row;
    }

    /**
     * Returns the filter for the current set of autocomplete results.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    ArrayList<AutocompletePrediction> resultList = getAutocomplete(constraint);
                    if (resultList != null) {
                        // The API successfully returned results.
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is swapped here, on the UI thread that reads it.
                mResultList = (ArrayList<AutocompletePrediction>) results.values;
                // No results goes through the overridden notifyDataSetInvalidated, which also
                // tells the dialog listener.
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Override this method to display a readable result in the AutocompleteTextView
                // when clicked.
                if (resultValue instanceof AutocompletePrediction) {
                    // A null span returns the full text without styling.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    /**
     * Submits an autocomplete query to the Places Geo Data API. Returns the predictions that
     * match the search term, or null if the query could not be made or failed.
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                            null, mPlaceFilter);
            if (results == null) {
                return null;
            }
            // Wait for predictions, set the timeout.
            AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                autocompletePredictions.release();
                return null;
            }
            // Copies the predictions into a list and closes the buffer, so nothing here has to
            // release it later.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        }
        return null;
    }

    @Override
    public void notifyDataSetInvalidated() {
        // Every invalidation, including empty or failed queries, reaches the dialog listener.
        super.notifyDataSetInvalidated();

        if (mAddressSelectionDialogListener != null) {
            mAddressSelectionDialogListener.onAddressListInvalidated();
        }
    }
}
