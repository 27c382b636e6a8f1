package com.quatalor.browsersdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.browsersdk.adapters.FillViewAdapter;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.browsersdk.model.FillrMappingsHelper;
import com.quatalor.browsersdk.utilities.FillrUtils;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FEDefaultFlow;
import com.quatalor.core.FEFlow;
import com.quatalor.core.R;
import com.quatalor.core.UIFlow;
import com.quatalor.core.analytics.sdk.FillrFormApproveScreenAnalytics;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.SchemaTranslation;
import com.quatalor.embedded.FillrFormListListener;
import com.quatalor.embedded.browsersdk.FEAnimations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the approval screen. It groups the page's mapped fields into profile elements, lets the
 * user pick array entries, and returns the fill payload and mappings to the activity.
 */
public class FillrFormApproveFragment extends FillrBSDKBaseFragment implements
        FillrBaseFormApproveActivity.FieldsRequestedListener {

    public static final int FILLR_REQUEST_CODE = 65000;
    public static final String TAG = "fillrApproveTag";

    public static final String COM_FILLR_STARTFILLRPROCESS = "com.quatalor.startfillrprocess";
    public static final String COM_FILLR_EMBEDDED = "com.quatalor.fillrembedded";

    protected View progressBar = null;

    private TextView keystrokeCountTextView = null;

    private LinearLayout parentContainer = null;

    private View mFillViewFooter;

    private UIFlow flow = null;

    private FillViewAdapter viewCreator = null;

    // whether we have fields available
    private boolean hasFields = false;

    private int currentPos = 0;

    // flags to show if we want to start the fill process
    private boolean readyToProcess = false;

    // whether the embedded layout is used
    private boolean isEmbedded;

    // whether if the fields have been received/grouped
    private boolean hasProcessedFields = false;

    // flag whether the help dialog is shown
    // so that UI does not hide it as the activity could
    // be paused
    private boolean isHelpDialogShow = false;
    /**
     * When true, the list is sorted so that missing fields come forward. It is cleared after such
     * a sort once highlighting is off.
     */
    private boolean sortForMissingFieldsPrompt = true;

    private AppPreferenceStore preferenceStore = null;
    private FillrFormApproveScreenAnalytics mAnalytics = null;

    private JSONObject payload = null;
    private Schema schema = null;
    private ProfileManager arrayManager = null;
    private ProfileStore profileStore = null;

    private Map<String, String> allMappedVals = null;
    private FillrMappingProcessor mappingProcessor = null;

    private FillrMappingsHelper mMappings;

    // HashMap for single selectable entries
    private HashMap<String, ExtensionDataObject> selectedEntries = new HashMap<>();
    private HashMap<String, ExtensionDataObject> preSelectedEmptyFields = new HashMap<>();

    // contain all elements required, for fast looking up with keys and to sort
    private ArrayList<ExtensionDataObject> sortedList = null;

    // All fields found on the website
    // This is more like the metadata,
    // as some optional fields may not have data at all, eg. DOB (Day in Month),
    // which is an array containing dates from 1 to 31
    // also used to iterate through all fields
    private HashMap<String, String> fieldsWithData = null;

    // contains all error messages which needs to be displayed
    private ArrayList<String> mappingErrors = null;

    // This contains group of all elements
    // And not just any used for mapping,
    // some elements will have no/empty value in them
    private LinkedHashMap<String, Element> processedElementMap = null;

    // elements with previous storage of selection
    private HashMap<String, Integer> arrayGroupRequired = null;
    /**
     * This is rebuilt by every initFillProcess call and holds the mapped fields that have no data.
     */
    private HashMap<String, Element> emptyFields = null;

    FillrFormListListener onListChangeListeners = new FillrFormListListener() {
        @Override
        public void onArrayClicked(ExtensionDataObject elementSelected) {
            startArraySelectionFragment(elementSelected);
        }

        @Override
        public void onAddressSelectionFinished(ExtensionDataObject data) {
        }

        @Override
        public void onAddressSelectionCanceled(
                ExtensionDataObject cancelled,
                boolean showMessageIfSimpleMode) {
        }

        @Override
        public void updateMissingFormFields() {
            // Missing fields are only recomputed while highlighting is on. Otherwise this callback
            // does nothing.
            if (viewCreator != null
                    && viewCreator.isHighlightMissingFields()) {

                try {
                    // initFillProcess rebuilds emptyFields as a new map, so the highlighter is
                    // given the fresh one. It also writes pending edits to the profile store.
                    sortForMissingFieldsPrompt = true;
                    // reset every time a field has value
                    initFillProcess();

                    // values from highlighter
                    viewCreator.setHighlightMissingFields(emptyFields);
                } catch (JSONException e) {
                    ErrorReportHandler.reportException(e);
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onTitleViewCollapsed() {
        }

        @Override
        public void onArraySelected() {
        }

        @Override
        public void onFocusChanged() {

            recalcuateKeystrokeCount();
        }

        @Override
        public void onTitleLongPress(ExtensionDataObject data) {
        }

        @Override
        public void onDoneClicked(ExtensionDataObject data) {
            HelperFunctions.hideKeyboard(getActivity());
        }

        @Override
        public void userEditingField(boolean isEditing, boolean hasFocus) {
            // The footer is hidden only while a field is both focused and being edited, which is
            // when the keyboard is up.
            toogleFooterView(hasFocus && isEditing);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.com_quatalor_form_approve_fragment2, container, false);

        LinearLayout mFillForm = (LinearLayout) view.findViewById(R.id.com_quatalor_outer_frame);
        parentContainer = (LinearLayout) view.findViewById(R.id.main_container);
        progressBar = view.findViewById(getProgressBarIndicator());
        keystrokeCountTextView = (TextView) view.findViewById(R.id.keystroke_counter);
        View keystrokePrefix = view.findViewById(R.id.keystroke_prefix);
        View keystrokePostfix = view.findViewById(R.id.keystroke_postfix);

        keystrokePrefix.setVisibility(View.VISIBLE);
        keystrokePostfix.setVisibility(View.VISIBLE);

        flow = new FEFlow(new FEDefaultFlow());

        addFooter(mFillForm, inflater);

        Bundle bundle = getArguments();
        if (bundle != null) {
            readyToProcess = bundle.getBoolean(FillrFormApproveFragment.COM_FILLR_STARTFILLRPROCESS);
            isEmbedded = bundle.getBoolean(COM_FILLR_EMBEDDED);
        }

        // The fragment instance is kept across configuration changes, so the downloaded fields and
        // selection maps survive them.
        setRetainInstance(true);
        return view;
    }

    private void addFooter(LinearLayout mFillForm, LayoutInflater inflater) {
        // The footer is only added when the flow gives a positive layout id. Otherwise
        // mFillViewFooter stays null, and toggling it does nothing.
        if (flow.getFormApproveFooter() > 0) {
            mFillViewFooter = inflater.inflate(flow.getFormApproveFooter(), null);

            mFillViewFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flow.onFormApproveFooterTapped(getActivity(), view);
                }
            });
            mFillForm.addView(mFillViewFooter);
        }
    }

    public int getProgressBarIndicator() {
        // The embedded layout uses a different progress view, which startDownloadFields animates
        // as a LinearLayout.
        return isEmbedded ? R.id.layout_progress_indicator : R.id.progress_bar;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        // start analytics
        mAnalytics = new FillrFormApproveScreenAnalytics(getActivity());
        mAnalytics.sendEvent(0);

        preferenceStore = new AppPreferenceStore(activity);

        startDownloadFields();
    }

    public void showHelpDialog() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FillrBaseFormApproveActivity activity = getSDKProfileActivity();
                if (activity != null && activity.isActive())
                    activity.showTourDialog(onDismissListener);
            }
        };
        // The tour is shown after 500 ms. The activity is checked again at that point because it
        // may have gone away in the meantime.
        new Handler().postDelayed(runnable, 500);
    }

    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            isHelpDialogShow = false;

            // This shows the error that was held back while the tour was visible, but only once
            // processing is done and no fields were found.
            if (!hasFields && hasProcessedFields) {
                FillrBaseFormApproveActivity activity = getSDKProfileActivity();
                if (activity != null && activity.isActive())
                    activity.errorDialog(getErrorMessageFromMapping());
            }
        }
    };

    private String getErrorMessageFromMapping() {
        return FillrMappingsHelper.getErrorMessage(mappingErrors, getActivity());
    }

    @Override
    public void onFieldsReceived(final FillrMappingProcessor muMappingProcessor) {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        if (activity != null && activity.isActive())
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Get all schema fields
                    schema = Schema_.getInstance_(getActivity());

                    // Get all Data saved from the browsing experience
                    profileStore = ProfileStore_.getInstance_(getActivity());
                    arrayManager = new ProfileManager(
                            profileStore);

                    mappingProcessor = muMappingProcessor;
                    fieldsWithData = mappingProcessor.getFieldsWithData();
                    mappingErrors = mappingProcessor.getMappingErrors();

                    // If startProcess was asked for before the fields arrived, processing starts
                    // here. Otherwise the data is only stored until startProcess is called.
                    if (readyToProcess)
                        startProcess();
                }
            });
    }

    /**
     * Method is called when download of fields is complete
     */
    public void startProcess() {
        HelperFunctions.hideKeyboard(getActivity());

        // This is a handshake with onFieldsReceived. If the fields have not arrived yet, the flag
        // makes onFieldsReceived call startProcess once they do.
        if (fieldsWithData == null) {
            readyToProcess = true;
            return;
        }

        if (fieldsWithData != null) {
            processedElementMap = mappingProcessor.groupFieldsIntoElements(false);
            // Check whether if we have fields
            hasFields = processedElementMap.size() > 0;
            initDataAndArraySelection();
        }
    }

    private void initDataAndArraySelection() {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();

        // init adapters
        if (activity != null) {
            activity.enableActionButtons(true);

            progressBar.setVisibility(View.GONE);

            recalcuateKeystrokeCount();

            // init adapters
            viewCreator = new FillViewAdapter(
                    getActivity(), this,
                    FillViewAdapter.ADAPTER_FILLFORM_CODE,
                    activity.getDomain());
            //set view creator level to 1
            viewCreator.level = 1;
            //tell view creator we are in approve screen
            viewCreator.setIsInApproveScreen();
            //set callback adapter
            viewCreator.setFillrFormListListener(onListChangeListeners);

            // making sure Fillr data is retrieved on first download
            // in the event that the user fills first
            showArraySelection();
        }

        // Lastly, show the approve fragment and any mapping error
        hasProcessedFields = true;
        FillrBaseFormApproveActivity activityCSLoad = getSDKProfileActivity();
        if (activityCSLoad != null)
            activityCSLoad.showFillrFormApproveFragment();

        // While the tour dialog is showing, the "no fields" error is deferred. The dismiss
        // listener shows it afterwards.
        if (!hasFields
                && activity != null
                && !isHelpDialogShow)
            activity.errorDialog(getErrorMessageFromMapping());
    }

    public void startDownloadFields() {
        // This registers the fragment as the listener, and onFieldsReceived is called back once
        // the mapped fields are ready.
        getSDKProfileActivity().getMappedFieds(this);

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            // extra step to initialize the progress bar if embedded layout
            if (progressBar instanceof LinearLayout) {
                FEAnimations feAnimations = new FEAnimations((View) progressBar);
                feAnimations.initProgressbars();
            }
        }
    }

    // group arrays and check if theres any arrays
    private void showArraySelection() {
        String domain = getSDKProfileActivity().getDomain();

        arrayGroupRequired = mappingProcessor.getArrayGroupRequired();

        if (arrayGroupRequired != null && arrayGroupRequired.size() > 0) {
            final HashMap<String, ExtensionDataObject> selectedArrays = mappingProcessor
                    .loadPreviousSelections(preSelectedEmptyFields, processedElementMap, domain);

            getSDKProfileActivity().showFillButton();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handleSelectedArrays(
                            selectedArrays.entrySet(),
                            null,
                            true);
                }
            };
            // handleSelectedArrays is posted on the UI thread's looper, so the previous selections
            // are applied on a later pass rather than inside this call.
            new Handler().postDelayed(runnable, 100);
        } else {
            showProcessedElements();

            getSDKProfileActivity().showFillButton();
        }


    }

    private void startArraySelectionFragment(final ExtensionDataObject element) {
        final FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        setButtonTextBack();
        activity.hideFillButton();

        final FillrArraySelectionFragment fillrArraySelectionFragment = new FillrArraySelectionFragment();

        fillrArraySelectionFragment
                .setFillrFormListListener(new FillrArraySelectionFragment.FillrArraySelectionListener() {

                    @Override
                    public void onArraySelected(
                            final ExtensionDataObject selectedObject) {
                        boolean selected = false;
                        if (element != null) {
                            Element nodeElement = element.getElement();
                            if (nodeElement != null) {
                                if (!nodeElement.isSingleSelection()) {
                                    selected = selectedObject != null
                                            && nodeElement != selectedObject.getElement();
                                }
                            }
                        }

                        userSelectedArray(selected ? selectedObject : null);
                    }
                });

        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayGroupRequired", arrayGroupRequired);
        bundle.putSerializable("allElements", sortedList);
        bundle.putSerializable("editing.element", element);
        bundle.putSerializable("selectedEntries", selectedEntries);

        if (viewCreator != null && viewCreator.isHighlightMissingFields())
            bundle.putSerializable("missing.fields", emptyFields);

        fillrArraySelectionFragment.setArguments(bundle);

        // performing an animated replace of the fragments temporarily
        getSDKProfileActivity().animateFragments(fillrArraySelectionFragment,
                true, FillrArraySelectionFragment.TAG);
    }

    public void userSelectedArray(ExtensionDataObject data) {
        if (getActivity() != null) {
            FillrBaseFormApproveActivity activity = (FillrBaseFormApproveActivity) getActivity();

            FillrArraySelectionFragment fragment = (FillrArraySelectionFragment) activity
                    .getSupportFragmentManager()
                    .findFragmentByTag(
                            FillrArraySelectionFragment.TAG);
            if (fragment != null) {
                // The result must be read before popBackStack. Once the fragment is popped, it can
                // no longer be found by this tag.
                getArrayResult(data);
            }
            activity.setLeftButtonText(getString(R.string.btn_back));
            activity.popBackStack();

            // showing the fill button again.
            // this is a user preference to show it (or not)
            activity.showFillButton();

            HelperFunctions.hideKeyboard(getActivity());
        }
    }

    public void setDefaultApproveScreen() {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        // The left button reads Back when array groups are required, and Cancel otherwise.
        if (arrayGroupRequired != null && arrayGroupRequired.size() > 0) {
            activity.setLeftButtonText(getString(R.string.btn_back));
        } else {

            activity.setLeftButtonText(activity.getString(R.string.btn_cancel));
        }
        HelperFunctions.hideKeyboard(getActivity());
    }

    private void setButtonTextBack() {
        getSDKProfileActivity().setLeftButtonText(getString(R.string.btn_back));
    }

    public int iterateThroughElements(Element currentElement,
            boolean sortByAddressField) {
        int numberOfCharacters = 0;
        String value = null;
        if (currentElement != null) {

            // When this flag is set, nickname entries and everything under them count as zero.
            if (sortByAddressField
                    && currentElement.getPathKey().endsWith(".NickName")) {
                return numberOfCharacters;
            }

            if (currentElement.getChildElements() != null
                    && currentElement.getChildElements().size() > 0) {
                for (int x = 0; x < currentElement.getChildrenCount(); x++) {
                    numberOfCharacters += iterateThroughElements(
                            currentElement.getChildElementAt(x),
                            sortByAddressField);
                }
            } else {
                // The count is the summed length of stored leaf values. For example, leaves
                // holding "John" and "Smith" give 9.
                if (!currentElement.ignoreElementData()) {
                    profileStore = ProfileStore_.getInstance_(getActivity());
                    value = profileStore.getData(currentElement.getPathKey());
                    if (value != null) {
                        numberOfCharacters += value.length();
                    }
                }
            }
        }
        return numberOfCharacters;
    }

    public void recalcuateKeystrokeCount() {
        int numberOfCharacters = 0;
        // This requires processedElementMap to be set, which happens in startProcess.
        for (Map.Entry<String, Element> entry : processedElementMap.entrySet()) {
            numberOfCharacters += iterateThroughElements(entry.getValue(), true);
        }
        if (keystrokeCountTextView != null) {
            // The text is only updated while the fragment is added and visible, because getString
            // needs an attached fragment.
            if (isVisible() && isAdded()) {
                String displayText = getString(
                        R.string.keystrokes_you_will_save_value,
                        String.valueOf(numberOfCharacters));
                keystrokeCountTextView
                        .setText(displayText);
            }
        }
    }

    public void getArrayResult(ExtensionDataObject data) {
        setArrayResult(data, true);
    }

    public void setArrayResult(ExtensionDataObject data,
            boolean showUpdatedResult) {

        FillrArraySelectionFragment fillrArraySelectionFragment = (FillrArraySelectionFragment) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(FillrArraySelectionFragment.TAG);
        if (fillrArraySelectionFragment != null) {

            // This takes over the selection map held by the array selection fragment, so later
            // edits here and there act on the same map.
            selectedEntries = fillrArraySelectionFragment.getSelectedEntries();

            handleSelectedArrays(selectedEntries.entrySet(), data,
                    showUpdatedResult);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any dialog opened by the adapter is closed when the screen pauses.
        if (viewCreator != null)
            viewCreator.dismissDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Missing fields are recomputed before the result is handled, and the keystroke count is
        // recalculated after it.
        onListChangeListeners.updateMissingFormFields();

        // FILLR_REQUEST_CODE carries an array selection. ADAPTER_FILLFORM_CODE is the request code
        // handed to FillViewAdapter and moves to the next field. ADAPTER_EDIT_REFRESH_CODE only
        // redraws the list.
        if (requestCode == FILLR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            selectedEntries = (HashMap<String, ExtensionDataObject>) data
                    .getSerializableExtra("selectedEntries");

            handleSelectedArrays(selectedEntries.entrySet(), null, true);

        } else if (data != null && viewCreator != null && requestCode == FillViewAdapter.ADAPTER_FILLFORM_CODE) {
            String currentValue = data.getStringExtra("element.value");
            String key = data.getStringExtra("element.key");

            viewCreator.moveToNextField(currentValue, key);
        } else if (requestCode == FillViewAdapter.ADAPTER_EDIT_REFRESH_CODE) {
            showProcessedElements();
        }
        recalcuateKeystrokeCount();
    }

    /**
     * Goes through each element and replace/update individual entry
     */
    private void canonicalizeSharedElements(ExtensionDataObject selected) {
        if (selected != null) {
            // if processedElementMap contains array selected value replace
            if (!selected.getElement().isSingleSelection()) {
                // remove any suffixes such as [define idx=1]
                String namespace = SchemaTranslation
                        .stripArraySuffix(selected.getNamespace());

                // make sure to replace that data object
                processedElementMap.put(namespace, selected.getElement());

                // And make sure the selected element has
                // the child element selected
                for (ExtensionDataObject item : sortedList) {
                    if (item.getElement().isSingleSelection()) {
                        item.getElement().replaceMatchingSelectableChild(
                                selected.getElement());
                    }
                }
            }
        }

        // go through any single selectable element options
        // and update those that shares
        // common options. This is the scenario where the options
        // have the same path, and the generated allElements maps does not
        // contain all the paths
        Map<String, Element> options = new HashMap<>();
        // This relies on list order. A non-single-selection item only takes an option from a
        // single-selection item placed earlier in sortedList.
        for (ExtensionDataObject item : sortedList) {
            if (item.getElement().isSingleSelection()) {
                for (Element childElements : item.getElement()
                        .getSelectableElements()) {
                    String path = SchemaTranslation
                            .stripArraySuffix(childElements.getPathKey());
                    options.put(path, childElements);
                    // let's replace any entries with same selected options
                    // such as [define idx=0]
                    if (processedElementMap.containsKey(path))
                        processedElementMap.put(path, childElements);
                }
            } else {
                // finally let's assign the options field
                if (options.containsKey(item.getNamespace()))
                    item.setElement(options.get(item.getNamespace()));
            }
        }
    }

    // action to show all elements grouped and all arrays selected
    public void showProcessedElements() {
        if (sortedList == null)
            sortedList = new ArrayList<>();

        if (viewCreator != null) {
            sortListIfChanged();

            // sorting specifically for missing data
            if (sortForMissingFieldsPrompt) {
                Collections.sort(
                        sortedList,
                        schema.createFieldSorterDataObject(
                                profileStore,
                                arrayManager,
                                sortForMissingFieldsPrompt,
                                emptyFields));
                // make sure to unset missing fields
                // if no more empty fields
                if (!viewCreator.isHighlightMissingFields())
                    sortForMissingFieldsPrompt = false;
            }
            onListChangeListeners.updateMissingFormFields();

            // make sure that the selected option
            // and the master list is in sync
            canonicalizeSharedElements(null);
            viewCreator.inflateGroupAndChildElements(sortedList, null, parentContainer);

            // recalculate keystroke count on view refresh
            recalcuateKeystrokeCount();

            // check whether if we should start the tutorial
            if (flow.shouldShowTutorial(getActivity())) {
                isHelpDialogShow = true;
                showHelpDialog();
            }
        }
    }

    private void sortListIfChanged() {
        // When sortedList starts empty, every group is added. After that, single-selection groups
        // are skipped, so their entries keep their position and their selected option.
        boolean isEmpty = sortedList.isEmpty();

        for (Map.Entry<String, Element> entry : processedElementMap.entrySet()) {
            // If not empty and the element is
            // a single selection, then don't both
            if (entry.getValue().isSingleSelection() && !isEmpty) {
                continue;
            }
            ExtensionDataObject element = new ExtensionDataObject(
                    entry.getKey(), null, entry.getValue());

            boolean isPathSame = false;
            boolean replaceFirst = false;
            int i = 0;
            int index = -1;
            while (i < sortedList.size()) {
                ExtensionDataObject data = sortedList.get(i);

                String otherNamespace = data.getNamespace();
                Element otherElement = data.getElement();

                if (otherNamespace != null && otherElement != null) {
                    String currentNamespace = element.getNamespace();

                    Element currentElement = element.getElement();

                    // if the mapped field is within
                    // a newly downloaded field, we replace this one
                    if (currentNamespace.equals(otherNamespace)) {
                        // if the old field is a single selection,
                        // only update its selected option
                        if (otherElement.isSingleSelection()) {
                            otherElement
                                    .replaceMatchingSelectableChild(element.getElement());
                            i++;
                            continue;
                        } else {
                            replaceFirst = true;
                            isPathSame = otherElement.getPathKey()
                                    .equals(currentElement.getPathKey());
                            index = i;
                            break;
                        }
                    }
                }
                i += 1;
            }

            if (isPathSame || replaceFirst) {
                // set a flag to replace the data object
                if (index != -1) {
                    // replace at the same position in the list
                    sortedList.remove(index);
                    sortedList.add(index, element);
                }
            } else {
                sortedList.add(element);
            }
        }
    }

    private void handleSelectedArrays(Set<Map.Entry<String, ExtensionDataObject>> selectedArrays,
                                      ExtensionDataObject selectedRadio,
                                      boolean showUpdatedResult) {

        // let's clear up all groups in the processed table that
        // needs to be replaced based on the array selection
        Set<String> keys = processedElementMap.keySet();

        // let's clear up any previous selections/options
        for (Map.Entry<String, ExtensionDataObject> item : selectedArrays) {
            String key = item.getKey();

            for (String keyItem : keys) {
                // Matching is by substring, not by prefix, so a selected key matches every
                // processed key that contains it anywhere.
                if (keyItem.contains(key)) {
                    // Single-selection groups are kept and only have their chosen option swapped.
                    // Other matching groups are dropped so that the second loop can insert the
                    // selected element in their place.
                    if (processedElementMap.get(keyItem).isSingleSelection()) {
                        // replace group with array selection
                        Element e = processedElementMap.get(keyItem);

                        if (e != null && item.getValue() != null)
                            e.replaceMatchingSelectableChild(item.getValue().getElement());
                    } else {
                        // remove key
                        processedElementMap.remove(keyItem);
                        break;
                    }
                }
            }
        }

        // This pass must run after the clearing pass above. It re-adds each selected element under
        // its own key, after loading its leaf values from the profile store.
        for (Map.Entry<String, ExtensionDataObject> item : selectedArrays) {
            ExtensionDataObject selectedItem = item.getValue();
            if (selectedItem != null) {
                if (selectedItem.getElement() != null) {
                    // let's replace & update any values
                    Element e = processedElementMap.get(item.getKey());
                    if (e != null && e.isSingleSelection()) {
                        e.replaceMatchingSelectableChild(selectedItem.getElement());
                    } else {
                        // iterate through children and
                        // set their values
                        iterateThroughChildElements(selectedItem.getElement());
                        processedElementMap.put(item.getKey(),
                                selectedItem.getElement());
                    }
                }
            }
        }

        // do a scan for any partial data for the address field
        // and move options if possible
        copyTempAddress(selectedArrays);

        if (selectedRadio != null) {
            canonicalizeSharedElements(selectedRadio);
        }

        if (showUpdatedResult) {
            showProcessedElements();
        }
    }

    private void copyTempAddress(Set<Map.Entry<String, ExtensionDataObject>> selectedArrays) {
        // parent elements
        Set<String> processedKeys = processedElementMap.keySet();

        for (String key : processedKeys) {
            // Every address key is checked against every selected entry, so the work grows with
            // the product of the two counts.
            if (key.contains("AddressDetails.Address")) {
                for (Map.Entry<String, ExtensionDataObject> item : selectedArrays) {
                    findPossibleAddressFromProfile(key, item);
                }
            }
        }
    }

    /**
     *
     * This method is for finding addresses
     * that has more data than others
     * Scans previously stored profiles
     */
    private void findPossibleAddressFromProfile(String key,
            Map.Entry<String, ExtensionDataObject> item) {
        // Copy the full address if there is no
        // or just partial address that fills the form
        if (!key.equals(item.getKey())) {
            Element e = processedElementMap.get(key);
            if (e != null) {
                Element parent = schema.getElement(e.getParentPathKey());
                // If the address under this key has no temporary profile data, it is replaced by
                // the first sibling under the same schema parent that has some. A key equal to the
                // selected entry's key is left alone, so an explicit selection is kept.
                if (!mappingProcessor.isNotEmptyTempProfile(e)
                        && parent != null
                        && parent.hasChildElements()) {
                    for (Element sibling : parent.getChildElements()) {
                        if (mappingProcessor.isNotEmptyTempProfile(sibling)) {
                            processedElementMap.put(key, sibling);
                            break;
                        }
                    }
                }
            }
        }
    }

    // iterating through child elements prior
    // to checking if there's any data present
    private void iterateThroughChildElements(Element element) {
        if (element != null) {
            if (element.hasChildElements()) {
                for (Element e : element.getChildElements()) {
                    iterateThroughChildElements(e);
                }
            } else {
                // get and set any data from profile store
                // this is looped for each row set by the user
                element.setElementValue(profileStore.getData(element.getPathKey()));
            }
        }
    }

    private void sendFillAnalytics(Map<String, String> data) {
        // track first time mapping
        trackFirstFill();

        // track mapping time
        trackFill();

        // track FP rate
        sendFillPerformance(data);
    }

    public void writeDataToProfileStore() {
        // if user hasn't tapped on suggested fields, let's
        // make sure any value stored is written to store
        if (viewCreator != null)
            viewCreator.storeCurrentElementData();

        // persisting the profile store
        profileStore.store();
    }

    public void showFillPrompt() {
        try {
            FillrBaseFormApproveActivity activity = getSDKProfileActivity();
            initFillProcess();

            boolean emptyFieldsPrompt = mPreferences.isEmptyFieldsNotify();
            // The missing-fields dialog only appears when there are empty fields and the user has
            // not turned the prompt off. Otherwise the form is filled at once.
            if (emptyFields.size() > 0 && emptyFieldsPrompt) {
                showEmptyFieldsDialog(emptyFields);
                FillrFormApproveScreenAnalytics.missingFieldsPrompt(activity, emptyFields.size());
            } else {
                fillForm(allMappedVals);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReportHandler.reportException(e);
        }
    }

    private void initFillProcess() throws JSONException {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        // this is important
        // since data can be added, given to user prior clicking
        // on the done button in the approve screen
        writeDataToProfileStore();

        Map mappingInfo = activity.getMappedFields();

        mMappings = new FillrMappingsHelper(getActivity(),
                mappingInfo);

        emptyFields = new HashMap<>();
        allMappedVals = new HashMap<>();

        // createPayLoad fills the two new maps passed to it. Both are replaced on every call,
        // never merged.
        payload = mMappings.createPayLoad(processedElementMap, emptyFields,
                allMappedVals);
    }

    /**
     * Called it we have recognized fields, but no data entered
     */
    private void showEmptyFieldsDialog(HashMap<String, Element> emptyFields) {
        StringBuilder emptyFieldsText = new StringBuilder();
        int counter = 0;
        final int NUMBER_TO_DISPLAY = 10;
        List<String> emptyFieldKeys = new ArrayList<>(emptyFields.keySet());
        Collections.sort(emptyFieldKeys, schema.createFieldSorter());
        HashSet<String> usedAddressFields = new HashSet<>();
        for (String key : emptyFieldKeys) {
            Element element = emptyFields.get(key);
            if (element != null) {
                String fillPath = element.getFillPath();

                // if array element, let's get a proper name
                if (element.isArrayElement() || element.isFieldArray()
                        || element.isAddress()) {
                    fillPath = getFillPath(usedAddressFields, element, element.isFieldArray() || element.isArrayElement());
                    // A null path means this group was already listed, or the element has no
                    // parent in the schema, so it is left out of the count.
                    if (fillPath == null)
                        continue;
                }

                if (emptyFieldsText.length() > 0) {

                    emptyFieldsText.append("\n").append(fillPath);
                } else {
                    // The first path gets a blank line above it, to separate the list from the
                    // dialog body text.
                    emptyFieldsText.append("\n\n").append(fillPath);
                }

                counter += 1;
            }

            // only show fields in NUMBER_TO_DISPLAY
            // as there could be quite a few
            if (counter > NUMBER_TO_DISPLAY) {
                emptyFieldsText.append("\n").append("...");
                break;
            }
        }
        if (isAdded() && isVisible())
            flow.showMissingFieldsDialog(getActivity(), getString(R.string.fill_dialog_title),
                    getString(R.string.fill_dialog_body, emptyFieldsText.toString()),
                    getString(R.string.fill_dialog_pos), getString(R.string.fill_dialog_negative),
                    onOkFill, onCancelDialog, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,
                                                     boolean isChecked) {
                            // The checkbox means "don't ask again", so a checked box turns the
                            // empty-fields notification off.
                            mPreferences.setEmptyFieldsNotify(!isChecked);
                        }
                    });
    }

    private String getFillPath(HashSet<String> usedAddressFields,
            Element element,
            boolean loadArrayData) {
        String fillPath = null;

        Element emptyElement = schema.getElement(element
                .getFormattedParentPathKey());
        if (emptyElement != null) {
            // If array, we would like to refer directly to the
            // parent group instead of the child element.
            if (emptyElement.isNonRecursiveType()) {
                emptyElement = schema.getElement(emptyElement
                        .getFormattedParentPathKey());
            }
            String key = emptyElement.getPathKey();

            boolean hasData = false;
            // proposed use case. This is a call to get any array
            // particulars
            if (loadArrayData) {
                // extractIndex gives -1 when the path has no row index. In that case the group
                // element is checked without a path change. Otherwise alterPathForArrays acts on
                // the clone.
                int numRows = ProfileManager.extractIndex(element.getPathKey());
                if (numRows != -1) {
                    emptyElement = emptyElement.clone();
                    emptyElement.alterPathForArrays(numRows);
                }
                hasData = arrayManager.arrayHasData(
                        profileStore,
                        emptyElement);

                // if no data returned from group, let's check
                // manually, if data is available
                if (!hasData) {
                    hasData = arrayManager.arrayHasData(
                            profileStore,
                            element);
                }
            } else {
                hasData = arrayManager.hasData(profileStore, emptyElement);
            }

            // A group with no data at all is named once, through usedAddressFields. If the group
            // has some data, the individual empty field is named instead.
            if (!hasData) {
                if (!usedAddressFields.contains(key)) {
                    // For email and cell phone groups, the display name is shown instead of the
                    // fill path.
                    if (emptyElement.getPathKey().startsWith(
                            "ContactDetails.Emails")
                            || emptyElement.getPathKey().startsWith(
                                    "ContactDetails.CellPhones")) {
                        fillPath = emptyElement.getDisplayName();
                    } else {
                        fillPath = emptyElement.getFillPath();
                    }
                    usedAddressFields.add(key);
                }
            } else {
                // set off individual field
                fillPath = element.getFillPath();
            }
        }

        return fillPath;
    }

    private String sanitizeJSONValues(JSONObject payload) throws JSONException {

        JSONObject sanitizedObject = new JSONObject();

        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            // JSONObject.getString converts non-string values, so every value in the sanitized
            // object is stored as a string.
            String value = payload.getString(key);
            // standard set of characters that needs to be escape for Json
            String escapeThese = "\"";
            // The lookahead inserts a backslash before every double quote and leaves other
            // characters unchanged. For example, the value say "hi" becomes say \"hi\" before the
            // object is serialized.
            value = value.replaceAll("(?=[" + escapeThese + "])", "\\\\");

            sanitizedObject.put(key, value);
        }

        return sanitizedObject.toString();
    }

    /**
     * Preliminary sanity check on mappings
     */
    private JSONObject finalizeMappings(JSONObject encodedBase64Mapping,
            Map<String, Element> processedElementMapping) throws JSONException {
        // The mapping is copied by re-parsing its text, so the object returned by getMappingInfo
        // is left unmodified.
        JSONObject gzippedMapping = new JSONObject(
                encodedBase64Mapping.toString());
        JSONArray mappingsField = gzippedMapping.getJSONArray("fields");

        for (Map.Entry<String, Element> entry : processedElementMapping
                .entrySet()) {

            // A key such as A|B|C names the alternative params of one single-selection element. A
            // field whose param is A and whose params hold exactly A, B and C, with index 1
            // selected, is narrowed to param B and params [B].
            if (entry.getKey().contains("|") &&
                    entry.getValue().isSingleSelection()) {
                List<String> processedGroups = Arrays.asList(entry.getKey().split("\\|"));
                if (processedGroups.size() > 0) {

                    // search through params, match param AND len(params)
                    String mainParam = processedGroups.get(0);
                    for (int i = 0; i < mappingsField.length(); i++) {
                        JSONObject currentField = mappingsField.getJSONObject(i);

                        List<String> paramsGroup = FillrUtils
                                .jsonToList(currentField.getJSONArray("params"));

                        if (mainParam
                                .equals(currentField.getString("param"))
                                && (processedGroups.size() == paramsGroup
                                        .size()) &&
                                processedGroups.containsAll(paramsGroup)) {
                            // getSelectedIndex indexes the split key, so it must lie between 0 and
                            // the number of alternatives minus one. Any exception raised here
                            // reaches the catch in fillForm, and then no result is set and the
                            // activity stays open.
                            String selectedParam = processedGroups
                                    .get(entry.getValue().getSelectedIndex());

                            JSONArray paramSingleArr = new JSONArray();
                            paramSingleArr.put(selectedParam);

                            // found the match! distinguish by altering
                            // params and param field
                            currentField.put("param", selectedParam);
                            currentField.put("params", paramSingleArr);
                        }
                    }
                }
            }
        }

        return gzippedMapping;
    }

    private DialogInterface.OnClickListener onCancelDialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if (viewCreator != null) {

                // Cancelling turns on highlighting of the fields still empty and redraws the list
                // sorted for them.
                sortForMissingFieldsPrompt = true;

                // values from highlighter
                viewCreator.setHighlightMissingFields(emptyFields);
                showProcessedElements();
            }
        }
    };

    private DialogInterface.OnClickListener onOkFill = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            fillForm(allMappedVals);
        }
    };

    public void fillForm(Map<String, String> mappingVals) {
        // Focus is cleared first, so any field still being edited loses focus before the result is
        // built.
        View focusedView = parentContainer.getFocusedChild();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        try {
            // payload is only built by initFillProcess. Until that has run, this method does
            // nothing apart from clearing focus.
            if (payload != null) {
                FillrBaseFormApproveActivity activity = getSDKProfileActivity();
                JSONObject compressedMapping = activity
                        .getMappingInfo();
                // before finalising, let's do a sanity check
                compressedMapping = finalizeMappings(compressedMapping,
                        processedElementMap);

                final Intent resultIntent = new Intent();

                // Sanitize the values before storing it in the intent
                String sanitizedJSONString = sanitizeJSONValues(payload);
                resultIntent.putExtra("com.quatalor.payload", sanitizedJSONString);
                // doing a sanity check on the mappings
                String pattern = "(\\\\t|\\\\n|\\\\r|\\')";
                String mapOfMapJsonString = compressedMapping.toString()
                        .replaceAll(pattern, " ");
                resultIntent.putExtra("com.quatalor.mappings", mapOfMapJsonString);

                // storeHistoryObject adds a "domain" entry to mappingVals in place. Because it
                // runs before the analytics and the native success call, both of those see the
                // domain key.
                storeHistoryObject(mappingVals);

                sendFillAnalytics(mappingVals);

                if (mMappings != null) {
                    // preference store for any user input analysis
                    // If we want to start remembering user selected arrays
                    mMappings.addArrayWeightingScores(mPreferences,
                            processedElementMap);

                    // storing the last filled array selection
                    String domain = getSDKProfileActivity().getDomain();
                    mMappings.rememberLastFilledArray(mPreferences,
                            processedElementMap,
                            domain);
                }

                flow.markTutorialAsComplete(getActivity());

                // for native BSDK web view
                // else for SDK embedded layout we have to manually set the result
                if (activity.isNativeAutofill()
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.onFillrNativeSuccess(mappingVals, mappingProcessor);
                } else {
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    activity.finish();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReportHandler.reportException(e);
        }

    }

    /**
     * Adds the current domain to the filled values
     */
    protected void storeHistoryObject(Map<String, String> originalValues) {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        String domain = activity.getDomain();
        if (domain != null) {
            originalValues.put("domain", domain);
        }
    }

    /**
     * This method is for tracking the usage
     */
    public void trackFill() {
        if (getSDKProfileActivity() != null) {
            mAnalytics.sendEvent(2);
        }
    }

    public void trackFirstFill() {
        if (getSDKProfileActivity() != null) {
            // The count is read before it is incremented, so event 3 is only sent on the first
            // fill ever recorded. The count grows on every fill.
            if (preferenceStore.getCountOfFormsFilled() == 0) {
                // track first time performing a fill
                mAnalytics.sendEvent(3);
            }
            preferenceStore.incrementFormsFilled();
        }
    }

    public void sendFillPerformance(Map<String, String> originalValues) {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        if (activity != null) {
            activity.sendFillPerformance(originalValues);
        }
    }

    public void movePrevious() {
        // currentPos only ever decreases here. Without required array groups, or once it drops
        // below zero, the whole process is cancelled.
        currentPos -= 1;

        if (arrayGroupRequired != null && arrayGroupRequired.size() != 0
                && currentPos >= 0) {

        } else {
            // if none required and we move
            // back, close the process
            FillrBaseFormApproveActivity activity = getSDKProfileActivity();
            if (activity != null)
                activity.cancelAndCloseProcess();

        }

    }

    public void toogleFooterView(boolean isKeyboardVisible) {
        if (mFillViewFooter != null) {
            mFillViewFooter.setVisibility(isKeyboardVisible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void refreshView() {
        super.refreshView();
    }
}
