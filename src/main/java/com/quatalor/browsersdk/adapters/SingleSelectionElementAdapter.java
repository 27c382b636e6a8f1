/*
 * Shows the selectable sub-elements of one element as a list of radio rows, each with a display
 * name and a value text, and keeps a single selected index on that element. Each row's value is
 * either the element's own value or, for a field array that is not itself an array element, the
 * values collected through the hierarchy helper and joined into one string. Tapping a row or
 * checking its radio writes the selection back to the element and the combined object, tells the
 * listener, and posts a full rebind to the main thread. Row positions travel as view tags, so the
 * shared listeners read the row index from the view they receive. A checked row whose array has
 * profile data also stores the chosen position per domain in preferences.
 */
package com.quatalor.browsersdk.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.FillrFormListListener;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;

public class SingleSelectionElementAdapter extends RecyclerView.Adapter<SingleSelectionElementAdapter.SingleItemViewHolder> {
    private static final String TAG = "SingleSelection";

    private LayoutInflater layoutInflater;
    /**
     * Parent element whose selectable sub-elements are the rows; its selected index decides which
     * radio is checked on every bind.
     */
    private Element adapterElements;
    private ExtensionDataObject combinedElement;
    private ProfileManager profileManager;
    private ProfileStore profileStore;
    private Handler handler;
    private Context context;
    private FillrFormListListener formListListener;
    private AdapterPlumbing plumbing;
    private AppPreferenceStore mPreferences;
    private String domain;

    public SingleSelectionElementAdapter(Context context, String domain, ExtensionDataObject exElement, FillrFormListListener formListListener, AdapterPlumbing plumbing) {
        this.context = context;
        this.adapterElements = exElement.getElement();
        this.formListListener = formListListener;
        this.plumbing = plumbing;
        this.combinedElement = exElement;
        // Main-looper handler used by refreshViews, so the rebind runs after the current click or
        // check callback returns instead of inside it.
        handler = new Handler(context.getMainLooper());
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPreferences = new AppPreferenceStore(this.context);
        this.domain = domain;
        profileStore = ProfileStore_.getInstance_(context);
        profileManager = new ProfileManager(profileStore);
    }

    /**
     * Reports a long press only for an Integer tag below the selectable count, and returns false
     * so the event is left unconsumed.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Object tagObj = v.getTag();
            if(tagObj instanceof Integer) {
                if(formListListener != null) {
                    if ((int) tagObj < adapterElements.getSelectableElements().size()) {
                        formListListener.onTitleLongPress(combinedElement);
                    }
                }
            }
            return false;
        }
    };

    @NonNull
    @Override
    public SingleItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the layout params of the item root are not applied
        // from the RecyclerView.
        View v = layoutInflater.inflate(R.layout.com_quatalor_field_single_select_item, null);
        return new SingleItemViewHolder(v);
    }


    /**
     * Shared by the container and the text field of every row; for example, a tap on row 2 reads
     * tag 2, selects index 2, rebinds so row 2 shows checked, then reports the array click. This
     * path does not store the selection in preferences.
     */
    private View.OnClickListener onGroupClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tagObj = v.getTag();
            if(tagObj instanceof Integer) {

                final int groupPos = (Integer)tagObj;
                updateSelection(groupPos);
                refreshViews();
                if(formListListener != null) {
                    formListListener.onArrayClicked(combinedElement);
                }
            }
        }
    };



    @Override
    public void onBindViewHolder(SingleItemViewHolder holder, int position) {

        View rowView = holder.getView();
        // Row text source depends on the element kind; a plain element or an array element shows
        // its own value.
        Element rowElement = adapterElements.getSelectableElement(position);
        List<String> valueList = new ArrayList<>();
        String elementText = "";
        if (rowElement.isFieldArray() && !rowElement.isArrayElement()){
            plumbing.travelThroughElementHierarchy(rowElement, valueList, false);
            elementText = plumbing.convertStringListToString(valueList);
        }else {
            elementText = rowElement.getElementValue();
        }
        RadioButton rbSelector = (RadioButton)rowView.findViewById(R.id.selectionRadio);
        // The tag, not a captured position, tells the check listener which row fired, so the
        // listener stays correct when the row is recycled.
        rbSelector.setTag(position);
        int selectedIndex = adapterElements.getSelectedIndex();
        boolean isChecked = (position == selectedIndex);
        // A recycled row's listener must not see this binding's check
        rbSelector.setOnCheckedChangeListener(null);
        rbSelector.setChecked(isChecked);
        rbSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Object tagObj = buttonView.getTag();
                if(tagObj instanceof Integer){
                    // Only check events act; the uncheck of the previously selected radio during a
                    // rebind is ignored.
                    if(isChecked) {
                        int id = (Integer) tagObj;
                        adapterElements.setSelectedIndex(id);
                        Element selectedElement = adapterElements.getSelectableElement(id);
                        // An array without profile data opens the array editor instead of just selecting
                        if (selectedElement != null && !profileManager.arrayHasData(profileStore, selectedElement) && formListListener != null) {
                            updateSelection(id);
                            refreshViews();
                            if (formListListener != null) {
                                formListListener.onArrayClicked(combinedElement);
                            }
                        } else {
                            if (formListListener != null) {
                                formListListener.onFocusChanged();
                            }
                            refreshViews();
                            rememberSelection(id);
                        }
                    }


                }

            }
        });

        RelativeLayout rlCombmined = (RelativeLayout)rowView.findViewById(R.id.rlEdittextContainer);
        // The same position goes on the row, its container and its text field so any of them can
        // feed the shared click and long-press listeners.
        rowView.setTag(position);
        rlCombmined.setTag(position);

        TextView row_hint = (TextView)rowView.findViewById(R.id.row_hint);

        row_hint.setText(rowElement.getDisplayName());
        View llChange = rowView.findViewById(R.id.ll_change);
        AppCompatEditText rowData = (AppCompatEditText) rowView.findViewById(R.id.final_txtField2);
        rowData.setText(elementText);
        // A null or empty value hides the change view; only rows with text show it.
        if(elementText != null && elementText.length() > 0){
            llChange.setVisibility(View.VISIBLE);
        }else {

            llChange.setVisibility(View.GONE);
        }

        // The hint names the row's element and only shows while the field text is empty.
        rowData.setHint(context.getString(R.string.single_selection_add_array, rowElement.getDisplayName()));
        int colorId = context.getResources().getColor(R.color.com_quatalor_listview_profile_hint);
        rowData.setHintTextColor(colorId);
        rowData.setTag(position);

        rlCombmined.setOnClickListener(onGroupClicked);
        rowData.setOnClickListener(onGroupClicked);
        rlCombmined.setOnLongClickListener(onLongClickListener);
    }

    public static class SingleItemViewHolder extends RecyclerView.ViewHolder {
        public SingleItemViewHolder(View itemView) {
            super(itemView);
        }

        View getView(){
            return itemView;
        }
    }

    /**
     * Skips a negative position or a null domain, and acts only when the parent is
     * single-selection; it first clears the stored index under every sibling's path key, so after
     * a call only the chosen sibling has one stored for this domain.
     */
    private void rememberSelection(int groupPosition) {
        //save selection
        if (groupPosition >= 0 && domain != null) {

            Element selectElement = adapterElements.getSelectableElement(groupPosition);
            if (adapterElements != null && adapterElements.isSingleSelection()) {
                List<Element> elementList = adapterElements.getSelectableElements();
                for (int i = 0; i < elementList.size(); i++) {
                    Element element = elementList.get(i);
                    mPreferences.removeSelectedIndex(domain, element.getFormattedPathKey());
                }
                String key = selectElement.getFormattedPathKey();
                // Stores the element's own position value under its path key, not the row index.
                mPreferences.setSelectedArrayIndex(domain, key, selectElement.getPosition());
            }
        }
    }
    @Override
    public int getItemCount() {
        // Row count equals the selectable list size, which is also the upper bound the long-press
        // check uses for tags.
        return adapterElements.getSelectableElements().size();
    }

    private void refreshViews(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Rebinds every row, which resets each radio from the element's selected index.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The combined value is read from the parent after the index is set, and the combined object
     * is flagged to use the selected sub-element; the listener is notified last.
     */
    private void updateSelection(int index) {

        adapterElements.setSelectedIndex(index);
        combinedElement.setUseSelectedSubelement(true);
        combinedElement.setValue(adapterElements.getElementValue());
        if(formListListener != null){
            formListListener.onFocusChanged();
        }
    }
}
