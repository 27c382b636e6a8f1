/*
 * Android fragment that lists the saved entries of one profile group, lets the user pick one, add
 * a new entry or delete one, and reports the pick to a listener. onCreate reads the edited data
 * object and the selected-entries map from the arguments and hands both to a
 * FillrArraySelectionPresenter, which does all profile reads and writes. initSelectionView builds
 * a fresh FillViewAdapter into the container whenever the data changes (first show, add, delete,
 * collapse, cancel, refresh) and carries over the previously selected index. Delayed Handler posts
 * then expand a group, gated by the shouldExpandView flag that several paths raise and clear.
 */
package com.quatalor.browsersdk.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.browsersdk.adapters.FillViewAdapter;
import com.quatalor.browsersdk.adapters.FillrBaseAdapter;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.embedded.FillrFormListListener;

import java.util.ArrayList;
import java.util.HashMap;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.schema.Element;

public class FillrArraySelectionFragment extends FillrBSDKBaseFragment
        implements FillrSDKNavigationListener, FillrBaseUIEventListener {
    public static final String TAG = "ArraySelection2FragmentTag";
    /**
     * Null until the first initSelectionView that passes its readiness check, and replaced by a
     * new adapter on every later rebuild.
     */
    private FillViewAdapter viewCreator = null;
    private LinearLayout parentContainer = null;
    /**
     * Stays null when the arguments lack missing.fields; when set, each rebuilt adapter highlights
     * these fields and prepareViewsForInput may expand the selected group.
     */
    private HashMap<String, Element> missingFields;
    private FloatingActionButton addArray = null;
    private FillrArraySelectionPresenter arraySelectionPresenter;
    /**
     * One-shot flag read by the delayed expand runnables; a runnable that acts on it clears it,
     * and the address and refresh paths clear it up front so no automatic expansion follows.
     */
    private boolean shouldExpandView = false;
    private FillrArraySelectionListener fillrArraySelectionListener = null;

    /**
     * Stores the listener that onNextPressed and the adapter's onArraySelected callback notify; it
     * may stay null, and both paths check for that.
     */
    public void setFillrFormListListener(FillrArraySelectionListener listener) {
        this.fillrArraySelectionListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle myBundle = this.getArguments();
        // The arguments must carry editing.element, because setDataObjectAndSelectedEntries reads
        // its namespace straight away.
        ExtensionDataObject defaultDataObject = (ExtensionDataObject) myBundle.getSerializable("editing.element");
        // The presenter keeps this map object itself, so the selection later written by
        // setSelection lands in this same map.
        HashMap<String, ExtensionDataObject> selectedEntriesMap = (HashMap<String, ExtensionDataObject>)
                myBundle.getSerializable("selectedEntries");
        if (myBundle.containsKey("missing.fields")) {  // Used for setting focus
            missingFields = (HashMap<String, Element>) myBundle.getSerializable("missing.fields");
        }
        // Built here rather than in the constructor because it needs a Context, which exists only
        // once the fragment is attached.
        arraySelectionPresenter = new FillrArraySelectionPresenter(getContext(), ProfileStore_.getInstance_(getContext()));
        arraySelectionPresenter.setDataObjectAndSelectedEntries(defaultDataObject, selectedEntriesMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the container and the add button are wired here; the list rows are inflated into
        // parentContainer later by initSelectionView.
        View view = inflater.inflate(R.layout.com_quatalor_array_selection2_fragment, container, false);
        parentContainer = (LinearLayout) view.findViewById(R.id.main_container);
        addArray = (FloatingActionButton) view.findViewById(R.id.btnAddArray);
        addArray.setOnClickListener(onAddArrayClicked);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HelperFunctions.hideKeyboard(getContext(), view);
        // The flag is raised before the first build so prepareViewsForInput may auto-expand, and
        // autoAdd true lets an empty group get a new entry at once.
        shouldExpandView = true;
        initSelectionView(true);
    }

    /**
     * Pushes the adapter's current selection and index into the presenter, which records them in
     * the map and in preferences keyed by the host activity's domain, then returns the updated
     * map. viewCreator must already have been built.
     */
    public HashMap<String, ExtensionDataObject> getSelectedEntries() {
        String domain = getSDKProfileActivity().getDomain();
        ExtensionDataObject selectedObject = viewCreator.getCurrentSelection();
        int selectedIndex = viewCreator.getCurrentSelectedIndex();
        arraySelectionPresenter.setSelection(domain, selectedObject, selectedIndex);
        return arraySelectionPresenter.getSelectedEntries();
    }

    private View.OnClickListener onAddArrayClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // processAddArrayClick returns false when the presenter has no group element, and then
            // nothing is rebuilt.
            if (arraySelectionPresenter.processAddArrayClick()) {
                // Address groups open an address dialog instead of expanding, so the flag is
                // raised only for other groups.
                shouldExpandView = !arraySelectionPresenter.isAddress();
                initSelectionView(true);

                // The expansion runs 650 ms after the rebuild; the flag is read at run time
                // because an earlier delayed runnable may already have used and cleared it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldExpandView) {
                            viewCreator.expandLastArrayGroup();
                            shouldExpandView = false;
                        }
                    }
                }, 650);
                if (arraySelectionPresenter.isAddress()) {
                    // The new address entry is taken to be the adapter's last child, and the
                    // dialog opens only when such a child exists.
                    ExtensionDataObject addressDO = viewCreator.getLastChild();
                    if (addressDO != null) {
                        viewCreator.showAddressSelectionDialog(addressDO.getElement());
                    }
                }
            }
        }
    };

    /**
     * Does nothing until the presenter has a group element and the fragment is added and visible.
     * Each pass builds a new adapter over the presenter's current list, restores the index
     * selected in the old adapter, reattaches the listeners and then picks an expand or add
     * action.
     */
    private void initSelectionView(boolean autoAdd) {
        if (arraySelectionPresenter.readyToBeShown() && isVisible() && isAdded()) {
          // The add button shows only when the group's parent schema element is an array.
          if (arraySelectionPresenter.canAddNewElement()) {
              addArray.show();
          } else {
              addArray.hide();
          }
            ArrayList<ExtensionDataObject> listToShow = arraySelectionPresenter.createFieldsList();
            ExtensionDataObject selectedObject = arraySelectionPresenter.selectedDataObject();
            // -1 means there was no earlier adapter, so the default selection from
            // selectedDataObject stays in effect.
            int selectedSelectionIndex = -1;
            if (viewCreator != null) {
                selectedSelectionIndex = viewCreator.getCurrentSelectedIndex();
            }
            // Internally creates the views..
            viewCreator = new FillViewAdapter(getActivity(), this, FillViewAdapter.ADAPTER_ARRAY_REFRESH_CODE);
            viewCreator.level = 2;
            viewCreator.setIsInSelectionMode();
            viewCreator.inflateGroupAndChildElements(listToShow, selectedObject, parentContainer);
            if (selectedSelectionIndex >= 0) {
                viewCreator.setSelectedIndex(selectedSelectionIndex);
            }
            viewCreator.setFillrFormListListener(viewActionListener);
            // Hides the add button while a field is being typed into and shows it again
            // afterwards.
            viewCreator.setTextChangeListener(new FillrBaseAdapter.OnTextChangeListener() {
                @Override
                public void onUserEditingStarted() {
                    if (addArray != null) {
                        addArray.hide();
                    }
                }

                @Override
                public void onUserEditingFinished() {
                    if (addArray != null) {
                        addArray.show();
                    }
                }
            });
            if (missingFields != null) {
                viewCreator.setHighlightMissingFields(missingFields);
            }
            prepareViewsForInput(listToShow, autoAdd);
            updateTitle();
        }
    }


    /**
     * Puts the presenter's display name into the choose_your_array string and sets it as the host
     * activity's header.
     */
    private void updateTitle() {
        String title = getString(R.string.choose_your_array, arraySelectionPresenter.displayName());
        getSDKProfileActivity().setHeaderTitle(title);
    }

    /**
     * Branches are tried in order: an empty list with autoAdd adds an entry, an address group
     * without data expands that address, a single entry without data expands after 600 ms,
     * otherwise missing fields expand the selected group. For a first open of an empty non-address
     * group, size 0 triggers onAddArrayClicked, whose nested rebuild sees one empty entry and
     * posts a 600 ms expand; that runnable clears the flag, so the outer 650 ms post does nothing.
     * Callers pass autoAdd false after a delete, cancel or collapse, so removing the last entry
     * does not add a new one right away.
     */
    private void prepareViewsForInput(ArrayList<ExtensionDataObject> listToShow, boolean autoAdd)  {
        if (listToShow.size() == 0 && autoAdd) {
            // Nothing to show yet, so add a new entry
            onAddArrayClicked.onClick(addArray);
        } else if (arraySelectionPresenter.isAddress() && !arraySelectionPresenter.currentSelectionHasData()) {
            // If current selected address has no data, then will open...
            shouldExpandView = false;
            // Uses the element of the edited data object, not of the current selection.
            expandAddress(arraySelectionPresenter.getDataObject().getElement());
        } else if (listToShow.size() == 1 && !arraySelectionPresenter.defaultElementHasData()){
            // is default element and has no data, will open it up after some short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shouldExpandView) {
                        shouldExpandView = false;
                        viewCreator.expandLastArrayGroup();
                    }
                }
            }, 600);
        } else {
            // Expands the group holding the current selection once per raised flag, so the user
            // lands where fields are missing.
            if (missingFields != null && missingFields.size() > 0 && shouldExpandView) {
                shouldExpandView = false;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewCreator.expandGroup(viewCreator.getCurrentSelectedIndex());
                    }
                }, 600);
            }
        }
    }

    /**
     * After 350 ms, expands by path only when the element is not itself an address. The flag is
     * cleared immediately, so the other delayed expand runnables skip.
     */
    private void expandAddress(final Element address) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!address.isAddress()) {
                    viewCreator.expandUsingElementPath(address.getPathKey());
                }
            }
        }, 350);
        shouldExpandView = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    { super.onActivityResult(requestCode, resultCode, data);

        // Only results for the adapter's ADAPTER_ARRAY_REFRESH_CODE requests are handled; the
        // returned value and key move the adapter on to the next field.
        if (requestCode == FillViewAdapter.ADAPTER_ARRAY_REFRESH_CODE && data != null && viewCreator != null) {
            String elementValue = data.getStringExtra("element.value")
                    , key = data.getStringExtra("element.key");
            viewCreator.moveToNextField(elementValue, key);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Prunes entries without data, such as one added but never filled in, when the screen is
        // destroyed.
        if (arraySelectionPresenter != null) {
            arraySelectionPresenter.cleanupEmptyElements();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any dialog the adapter has open so it does not outlive the paused screen.
        if (viewCreator != null) {
            viewCreator.dismissDialog();
        }
    }

    FillrFormListListener viewActionListener = new FillrFormListListener() {
        @Override
        public void onTitleLongPress(final ExtensionDataObject dataObject) {
            // Only entries the presenter allows to be deleted get a confirmation dialog; a long
            // press on any other title does nothing.
            if (arraySelectionPresenter.canDataObjectBeDeleted(dataObject)) {
                DialogUtil.showConfirmationDialog(getActivity(),getString(R.string.remove_array,
                        dataObject.getElement().getDisplayName()),
                        getString(R.string.array_delete_confirmation), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming deletes the entry and rebuilds with autoAdd false;
                                // any other button just closes the dialog.
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    arraySelectionPresenter.processDeleteDataObject(dataObject);
                                    initSelectionView(false);
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        }

        @Override
        public void onFocusChanged() { }

        @Override
        public void onDoneClicked(ExtensionDataObject dataObject) {
                // The host must be a FillrBaseFormApproveActivity; a detached fragment gets null
                // and is skipped.
                FillrBaseFormApproveActivity activity = (FillrBaseFormApproveActivity) getActivity();
                if (activity != null) {
                    activity.selectAndShowFillView();
                }
        }

        @Override
        public void onAddressSelectionCanceled(ExtensionDataObject extensionDataObject, boolean entriesCleared) {
            // When the adapter reports the entries as already cleared, the cleanup and rebuild are
            // skipped.
            if (arraySelectionPresenter != null && !entriesCleared) {
                arraySelectionPresenter.cleanupEmptyElements();
                initSelectionView(false);
            }
        }

        @Override
        public void onAddressSelectionFinished(ExtensionDataObject extensionDataObject) { }

        @Override
        public void onArrayClicked(ExtensionDataObject clickedDataObject) { }

        @Override
        public void onArraySelected() {
            if (fillrArraySelectionListener != null) {
                // Passes null when no adapter has been built yet.
                fillrArraySelectionListener.onArraySelected((viewCreator == null ? null : viewCreator.getCurrentSelection()));
            }
        }
        @Override
        public void userEditingField(boolean editing, boolean memorable) {
            // The button changes only while the fragment is visible.
            if (isVisible() && addArray != null) {
                if (editing) {
                    addArray.hide();
                } else {
                    addArray.show();
                }
            }
        }

        @Override
        public void onTitleViewCollapsed() {
            // Collapsing a row prunes entries without data and rebuilds without auto-adding.
            arraySelectionPresenter.cleanupEmptyElements();
            initSelectionView(false);
        }

        @Override
        public void updateMissingFormFields() {

        }
    };
    @Override
    public void onNextPressed() {
        // Reports the same current selection as the adapter's onArraySelected callback.
        if (fillrArraySelectionListener != null) {
            fillrArraySelectionListener.onArraySelected((viewCreator == null ? null : viewCreator.getCurrentSelection()));
        }
    }
    @Override
    public void refreshView() {
        // Rebuild the selection view without auto-expanding
        shouldExpandView = false;
        // autoAdd stays true, so an empty group still gets a new entry, and that add path raises
        // the flag again for non-address groups.
        initSelectionView(true);
    }

    @Override
    public void onManualEntry(Element manualEntryElement) {
        // Expands the row for the element whose path key was entered manually, once an adapter
        // exists.
        if (viewCreator != null && manualEntryElement != null) {
            viewCreator.expandUsingElementPath(manualEntryElement.getPathKey());
        }
    }

    /**
     * Receives the adapter's current selection, or null when no adapter exists.
     */
    public interface  FillrArraySelectionListener {
        public void onArraySelected(ExtensionDataObject selectedObject);
    }
}
