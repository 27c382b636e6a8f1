/*
 * Builds a form of profile fields inside a LinearLayout and keeps it in step with the profile
 * store. Each top-level group becomes a single-selection list, a collapsible title row or a plain
 * field row, and weak references to those views are kept in sparse maps keyed by group index and
 * child index. A click on a title goes through onGroupClicked to expandTitleAndAddViews and
 * processGroupClick, which flip an isExpanded flag, collapse the other groups and inflate the
 * child rows. A child row's text field writes its value to the store when it loses focus, then
 * refreshes the group title and tells the form-list listener; fields that are not edited inline
 * open an input dialog instead, and moveToNextField takes that dialog's result and moves focus on.
 * inflateGroupAndChildElements must run before the other public methods, because they read
 * groupElements and the view maps it fills.
 */
package com.quatalor.browsersdk.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.quatalor.browsersdk.dialog.InputFragmentDialog;
import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.ConnectionUtil;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.SchemaTranslation;
import com.quatalor.embedded.FillrFormListListener;
import com.quatalor.profile.AddressUtility;
import com.quatalor.profile.adapter.HelperElement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.HelperFunctions;
import net.nordedex.helper.ImageResourceLoader;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class FillViewAdapter extends FillrBaseAdapter implements View.OnClickListener {
    /**
     * FILL shows editable value rows; ARRAY_SELECTION inflates the selection layouts with radio
     * ticks and edit icons, changes how title clicks are routed and changes how missing fields are
     * matched.
     */
    public enum FillviewAdapterState {
        FILL, ARRAY_SELECTION
    }

    /**
     * Request codes. The code chosen at construction is passed as the target request code of every
     * dialog this adapter shows, and ADAPTER_EDIT_REFRESH_CODE also stops a click from collapsing
     * a group that is already open.
     */
    public static final int ADAPTER_ARRAY_REFRESH_CODE = 10;
    public static final int ADAPTER_FILLFORM_CODE = 65001;
    public static final int ADAPTER_EDIT_REFRESH_CODE = 65002;

    /**
     * Static, so it is shared by every adapter instance. Each subtitle row takes count + 1 as its
     * text field id and then increments it, so the row inflated just before has an id one lower,
     * which setSubTitle relies on for focus chaining.
     */
    private static int count = 1;
    public int level = 0;
    private ProfileStore_ profileStore;

    private List<ExtensionDataObject> groupElements;
    private Schema schema;

    private ProfileManager profileManager;
    private LayoutInflater mLayoutInflater;
    private DialogFragment dialogFragment;
    private FillrBSDKBaseFragment mHostingFragment;

    private HelperElement currentElement = null;

    /**
     * Keyed by group index. The value is the title row, the single-selection view or, for a group
     * without children, the field row itself. Every read checks get() for null, because the
     * referenced views can be collected once the container drops them.
     */
    private SparseArray<WeakReference<View>> allTitleViews = new SparseArray<WeakReference<View>>();
    /**
     * Outer key is the group index; inner key is the child index that iterateThroughChildElements
     * passes, which is one past the child's position.
     */
    private SparseArray<SparseArray<WeakReference<View>>> allChildViews = new SparseArray<SparseArray<WeakReference<View>>>();

    private String domain;

    /**
     * A group with no entry counts as collapsed; isGroupExpanded turns a missing value into false.
     */
    private HashMap<Integer, Boolean> isExpanded = new HashMap<Integer, Boolean>();
    /**
     * Set when a picker dialog or an inline field takes over, so that moveToNextField goes on to
     * advance focus after storing a value.
     */
    private boolean shouldMoveNext;
    /**
     * Index into groupElements of the group ticked in selection mode. It starts at 0, so the first
     * group is ticked until another selection is made.
     */
    private int mCurrentSelection = 0;
    private FillrFormListListener fillrFormListListener = null;

    private int refreshCode = -1;
    /**
     * Only the values are read: crossCheckElementWithMissingFields compares their path keys with
     * the element being drawn.
     */
    private HashMap<String, Element> missingFields;
    private FillviewAdapterState fillviewAdapterState = FillviewAdapterState.FILL;

    /**
     * Bound to the main looper, so the credit-card image update posted from
     * setCreditcardTypeInEditText runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Click handler for whole subtitle rows. Inline fields only move focus to the row's first
     * EditText; all other fields go to onClick, which opens a picker. Views without a
     * HelperElement tag are ignored.
     */
    private View.OnClickListener nonArrayViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof HelperElement) {
                HelperElement helperElement = (HelperElement) v.getTag();
                Element element = helperElement.getElement();
                if (element != null) {
                    ElementType eT = schema.getElementType(element);
                    if (ElementType.isInlineEditingField(eT)) {
                        if (v instanceof ViewGroup) {
                            findFirstEditTextRequestFocus((ViewGroup) v);
                        }
                    } else {
                        FillViewAdapter.this.onClick(v);
                    }
                }
            }

        }
    };

    /**
     * Focus handler for every subtitle text field. Losing focus saves and reports the value;
     * gaining focus opens a picker or prepares the field for editing.
     */
    private View.OnFocusChangeListener onFocusReceived = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            boolean isInlineEdit = false;
            // Recorded before the tag check, because onClick, moveToNextField and
            // storeCurrentElementData all act on the last focused field.
            currentEditingTextView = (AppCompatEditText) view;

            if (view != null && view.getTag() instanceof HelperElement) {
                EditText txtValue = (EditText) view;
                HelperElement helperElement = (HelperElement) txtValue.getTag();

                String editFieldPath = helperElement.getElement().getPathKey();

                String value = txtValue.getText().toString();
                // The element takes the raw text before maskValue can replace what the field shows
                // with a masked form.
                helperElement.getElement().setElementValue(value);

                final boolean hasValue = (value != null && value.length() > 0);
                // Masks the shown text unless the element's masking value is -99; on focus gain
                // unMaskText puts the stored value back in.
                maskValue((EditText) view, value, helperElement);
                if (!hasFocus) {
                    // The old value is read before setData overwrites it, so trackProfileChange
                    // can compare the old value with the new one.
                    String previousValue = "";
                    if (editFieldPath != null) {
                        previousValue = profileStore.getData(editFieldPath);
                    }
                    // Re-checks whether this field still counts as missing. The placeholder is
                    // added only when the field is flagged and the new value is empty.
                    if (highlightMissingFields && fillrFormListListener != null) {
                        TextView textView = null;
                        Object parent = view.getParent();
                        if (parent instanceof ViewGroup) {
                            textView = (TextView) ((ViewGroup) parent).findViewById(R.id.row_hint);
                        }
                        fillrFormListListener.updateMissingFormFields();
                        boolean shouldAddPlaceholder = getMissingFieldLabel(helperElement.getElement(), value);
                        mPlumbing.setInputFieldProperties(helperElement.getElement(), txtValue, value, (shouldAddPlaceholder && !hasValue), textView);
                    }

                    // Elements of non-recursive type are not written to the store from this
                    // listener.
                    if (!helperElement.getElement().isNonRecursiveType()) {
                        profileStore.setData(editFieldPath, value);
                        // store() persists the change at once; storeCurrentElementData only calls
                        // setData.
                        profileStore.store();
                        ExtensionDataObject currentGroup = groupElements.get(helperElement.getGroupPos());
                        if (currentGroup.getElement().hasChildElements()) {
                            int currentElementIdx = helperElement.getGroupPos();
                            // Refreshes the group's title so that its summary shows the new value.
                            // The bound check compares the group index with the number of stored
                            // title views, not with their keys.
                            if (currentElementIdx < allTitleViews.size()) {
                                WeakReference<View> weakRef = allTitleViews.get(currentElementIdx);
                                if (weakRef != null && weakRef.get() != null) {
                                    setTitle(weakRef.get(), currentGroup.getElement(), currentGroup.getNamespace(), helperElement.getGroupPos());

                                    // A card-number field also gets its card-type icon refreshed
                                    // from the Type child stored under the group.
                                    if (helperElement.getElement().isCreditcardNumber()) {
                                        setCreditCardImage(currentEditingTextView, currentGroup.getElement());
                                    }
                                }
                            }
                        }
                    }
                    notifyFieldCountChange();

                    trackProfileChange(editFieldPath, value, previousValue);
                } else {
                    // On focus gain, a field that is not edited inline opens its picker through
                    // onClick. This happens only while the hosting fragment is visible and is the
                    // current fragment by tag, so a background fragment does not pop up dialogs.
                    ElementType type = schema.getElementType(helperElement.getElement());
                    isInlineEdit = ElementType.isInlineEditingField(type);
                    if (!isInlineEdit) {
                        if (mHostingFragment instanceof FillrBSDKBaseFragment && mHostingFragment.isVisible() &&
                                mHostingFragment.getCurrentFragment().getTag().equals(mHostingFragment.getTag())) {
                            onClick(view);
                        }
                    }

                    String val = profileStore.getData(helperElement.getElement().getPathKey());

                    // A max length of -1 skips the filter. Otherwise typing is capped and the
                    // stored value is cut to fit: a max of 4 and a stored "123456" show as "1234".
                    if (helperElement.getElement().getMaxLength() != -1) {
                        InputFilter filter = new InputFilter.LengthFilter(helperElement.getElement().getMaxLength());
                        InputFilter[] InputArray = new InputFilter[1];
                        InputArray[0] = filter;
                        ((EditText) view).setFilters(InputArray);
                        if (val != null && val.length() > helperElement.getElement().getMaxLength()) {
                            val = val.substring(0, helperElement.getElement().getMaxLength());
                        }
                    }
                    unMaskText((EditText) view, helperElement, val);
                }
            }

            // The listener hears about every focus change; isInlineEdit stays false when focus is
            // lost.
            if (fillrFormListListener != null) {
                fillrFormListListener.userEditingField(hasFocus, isInlineEdit);
            }
        }

    };

    /**
     * Restores the stored, unmasked value, but only for elements whose masking value is not -99,
     * which are the same ones maskValue masks.
     */
    private void unMaskText(EditText v, HelperElement helperElement, String val) {
        if (helperElement.getElement().getMaskingValue() != -99) {
            v.setText(val);
        }
    }

    /**
     * The UI event listener is null when the hosting fragment does not implement
     * FillrBaseUIEventListener.
     */
    private AddressUtility utilityForAddress(Element element) {
        FillrBaseUIEventListener uiEventListener = mHostingFragment instanceof FillrBaseUIEventListener ?
                ((FillrBaseUIEventListener) mHostingFragment) : null;
        AddressUtility utility = new AddressUtility(mHostingFragment.getActivity(), profileStore);
        utility.setAddressElement(element);
        utility.setFillrBaseUIEventListener(uiEventListener);

        return utility;
    }

    /**
     * Empty or blank old value with a non-empty new one, for example "" to "Smith", logs SAVE NEW
     * DATA. A differing non-null old value, such as "Smith" to "Smyth", logs EDIT. Equal values, a
     * null path, or a null old value with an empty new one log nothing.
     */
    private void trackProfileChange(String pathKey, String value, String previousValue) {
        final boolean hasValue = (value != null && value.length() > 0);
        if (pathKey != null) {
            if ((previousValue == null || previousValue.trim().length() == 0) && hasValue) {
                profileAnalyticsEvent(pathKey, "SAVE NEW DATA");
            } else if (previousValue != null && !previousValue.equals(value)) {
                profileAnalyticsEvent(pathKey, "EDIT");
            }
        }
    }

    /**
     * Sends one analytics event with a fixed screen and category; the label is the field's path
     * key.
     */
    private void profileAnalyticsEvent(String path, String action) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Profile Details View");
        event.setCategory("FILLEXT_PROFILE");
        event.setAction(action);
        event.setLabel(path);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mHostingFragment.getActivity(), event);
    }

    private void notifyFieldCountChange() {
        if (fillrFormListListener != null) {
            fillrFormListListener.onFocusChanged();
        }
    }

    /**
     * The schema and store come from shared instances; the store is looked up with the hosting
     * fragment's context rather than ctx. The plumbing helper gets a back reference so it can call
     * into this adapter.
     */
    public FillViewAdapter(Context ctx, FillrBSDKBaseFragment fillrBSDKBaseFragment, int refreshCodeSent) {
        mContext = ctx;
        mLayoutInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        schema = Schema_.getInstance_(ctx);
        mHostingFragment = fillrBSDKBaseFragment;
        refreshCode = refreshCodeSent;
        profileStore = ProfileStore_.getInstance_(mHostingFragment.getContext());
        profileManager = new ProfileManager(profileStore);

        mPlumbing = new AdapterPlumbing(mContext);
        mPlumbing.setAdapterReference(this);
    }

    /**
     * domain is only handed to each SingleSelectionElementAdapter that
     * inflateGroupAndChildElements creates.
     */
    public FillViewAdapter(Context ctx, FillrBSDKBaseFragment fillrBSDKBaseFragment, int refreshCodeSent, String domain) {
        this(ctx, fillrBSDKBaseFragment, refreshCodeSent);

        this.domain = domain;
    }

    public void setFillrFormListListener(FillrFormListListener fillrFormListListener) {
        this.fillrFormListListener = fillrFormListListener;
    }

    /**
     * Only one group stays open. Every other title row gets its summary reset, its child views
     * removed, its title shown again and its isExpanded entry cleared.
     */
    private void removeOtherChildViewsOnExpand(int expandedElement) {
        // Positions 0 to size-1 are used as keys. This lines up with group indices because
        // inflateGroupAndChildElements registers one view per non-null group starting at 0.
        for (int i = 0; i < allTitleViews.size(); i++) {
            WeakReference<View> titleViewRef = allTitleViews.get(i);
            if (titleViewRef != null && titleViewRef.get() != null) {
                View v = titleViewRef.get();
                // Only collapsible title rows carry an Integer tag. Field rows carry a
                // HelperElement and single-selection views carry no tag, so those rows are left
                // alone.
                if (v.getTag() != null && v.getTag() instanceof Integer) {
                    int index = (int) v.getTag();

                    if (index != expandedElement) {
                        ExtensionDataObject groupObj = groupElements.get(index);
                        if (groupObj != null) {
                            isExpanded.put(index, false);
                            setTitle(v, groupObj.getElement(), groupObj.getNamespace(), index);
                            removeAllChildViews(v);
                            showParentViewsTitle(v, true, groupObj.getElement());
                        }
                    }

                }
            }
        }
    }

    /**
     * Does the same as tapping the title and then focusing its first child field; out-of-range
     * indices and collected views are ignored.
     */
    public void expandGroup(int index) {
        if (index >= 0 && index < allTitleViews.size()) {
            WeakReference<View> titleViewRef = allTitleViews.get(index);
            if (titleViewRef != null && titleViewRef.get() != null) {
                expandAndOpenKeyboard(index, titleViewRef.get());
            }
        }
    }

    public void showAddressSelectionDialog(final Element element) {
        // The address dialog needs a connection and the play-services check to pass; otherwise the
        // host fragment, if it implements the listener, gets onManualEntry for the element.
        if (ConnectionUtil.isConnected(mContext) && GeneralUtilities.isGooglePlayServiceEnabled(mContext)) {
            // dialogFragment is assigned before the visibility check, because isHostVisible
            // returns false while dialogFragment is null.
            dialogFragment = getAddressSelectionDialog(mContext, element);
            if (isHostVisible()) {
                dialogFragment.setTargetFragment(mHostingFragment, refreshCode);
                dialogFragment.show(mHostingFragment.getFragmentManager(), "inputdialog");
            }
        } else {
            if (mHostingFragment instanceof FillrBaseUIEventListener) {
                ((FillrBaseUIEventListener) mHostingFragment).onManualEntry(element);
            }
        }
    }

    /**
     * Works out what a click on a group should do. A view whose tag is not an Integer gives index
     * -1, and nothing happens.
     */
    private void expandTitleAndAddViews(View v) {
        int index = -1;
        if (v.getTag() instanceof Integer) {
            index = (int) v.getTag();
        }
        if (index >= 0) {
            final boolean isCurrentExpanded = isGroupExpanded(index);
            // In edit-refresh mode, a click on an open group is swallowed so that it stays open.
            if (ADAPTER_EDIT_REFRESH_CODE == refreshCode && isCurrentExpanded) {
                return;
            }
            if (index < allTitleViews.size()) {
                WeakReference<View> view = allTitleViews.get(index);
                if (view != null && view.get() != null) {
                    View v1 = view.get();
                    mCurrentSelection = index;
                    if (index < groupElements.size()) {
                        Element element = groupElements.get(index).getElement();
                        // In FILL mode with a listener, array fields under an array parent and
                        // addresses are handed to onArrayClicked and never expand here. Other
                        // groups focus the title's value field and fall through to the expand
                        // toggle.
                        if (element != null && fillviewAdapterState == FillviewAdapterState.FILL && fillrFormListListener != null) {
                            if ((schema.getElement(element.getParentPathKey()).isArrayElement() && element.isFieldArray()) || element.isAddress()) {
                                fillrFormListListener.onArrayClicked(groupElements.get(index));
                                return;
                            } else {
                                EditText txtValue = (EditText) v1.findViewById(R.id.final_txtField2);
                                if (txtValue != null) {
                                    txtValue.requestFocus();
                                    GeneralUtilities.showKeybard(mContext, txtValue);
                                }
                            }
                        } else if (isSelectionModeForAddress(isCurrentExpanded, element)) {
                            if (fillrFormListListener != null) {
                                fillrFormListListener.onArrayClicked(groupElements.get(index));
                            }
                            if (profileManager.arrayHasData(profileStore, element) && mHostingFragment instanceof FillrBaseUIEventListener) {
                                AddressUtility utility = utilityForAddress(element);
                                utility.onManualEntry();
                            } else {
                                showAddressSelectionDialog(element);
                            }
                            return;
                        } else if (!isCurrentExpanded && fillrFormListListener != null) {
                            fillrFormListListener.onArrayClicked(groupElements.get(index));
                        }

                        // Clears the force-open flag set by expandUsingElementPath, so later
                        // address clicks in selection mode go back to the dialog path.
                        mShouldExpand = false;

                        processGroupClick(v1, index, element);
                    }
                }
            }
        }
    }

    /**
     * True only in selection mode, for a collapsed address element, when expandUsingElementPath
     * has not asked for a forced expand.
     */
    private boolean isSelectionModeForAddress(boolean isCurrentExpanded, Element element) {
        return fillviewAdapterState == FillviewAdapterState.ARRAY_SELECTION && element != null &&
                element.isAddress() && !isCurrentExpanded && !mShouldExpand;
    }

    private boolean isGroupExpanded(int index) {
        Boolean open = isExpanded.get(index);
        return open != null && open;
    }

    /**
     * Toggles the group. A missing entry becomes true (expand) and a stored true becomes false
     * (collapse). Every other group is then collapsed and the ticks are updated before this
     * group's own rows change.
     */
    private void processGroupClick(View v, int index, Element element) {
        Boolean currentlyExpanded = isExpanded.get(index);
        if (currentlyExpanded != null) {
            currentlyExpanded = !currentlyExpanded;
            isExpanded.put(index, currentlyExpanded);
        } else {
            currentlyExpanded = true;
            isExpanded.put(index, currentlyExpanded);
        }
        removeOtherChildViewsOnExpand(index);
        updateClickedView();
        if (currentlyExpanded) {
            iterateThroughChildElements(element, v, index);
            // INVISIBLE rather than GONE hides the title while keeping its layout space.
            showParentViewsTitle(v, false, element);
        } else {
            showParentViewsTitle(v, true, element);
            removeAllChildViews(v);
            if (fillrFormListListener != null) {
                fillrFormListListener.onTitleViewCollapsed();
            }
        }
    }

    /**
     * Every selectable name except the last goes into the "fill with" text, separated by commas;
     * the last one sits in its own view. A, B and C give "A, B" and "C"; with one selectable
     * element the first part is empty.
     */
    private void singleSelectionAdapterTitle(Element element, View v) {
        String pre = "";
        for (int i = 0; i < element.getSelectableElements().size() - 1; i++) {
            if (!"".equals(pre)) {
                pre += ", ";
            }
            pre += element.getSelectableElement(i).getDisplayName();
        }
        ((TextView) v.findViewById(R.id.selectionTitleViewPre)).setText(mContext.getString(R.string.fill_with, pre));
        ((TextView) v.findViewById(R.id.selectionTitleViewPost)).setText(element.getSelectableElement(element.getSelectableElements().size() - 1).getDisplayName());
    }

    /**
     * Both view maps and the expanded flags are rebuilt from scratch. The loop does not break, so with duplicate path
     * keys the selection follows indexOf of the last match.
     */
    public void inflateGroupAndChildElements(List<ExtensionDataObject> groupElements, ExtensionDataObject currentlySelectedObject, LinearLayout linearContainer) {
        // The old maps and flags refer to rows that removeAllViews below discards, so they are
        // reset first.
        allTitleViews.clear();
        allChildViews.clear();
        isExpanded.clear();
        this.groupElements = groupElements;
        if (currentlySelectedObject != null) {
            for (ExtensionDataObject e : this.groupElements) {
                if (e.getElement().getPathKey().equals(currentlySelectedObject.getElement().getPathKey())) {
                    mCurrentSelection = this.groupElements.indexOf(e);
                }
            }
        }
        // All earlier rows are removed, so every weak reference stored below points at a newly
        // inflated view.
        linearContainer.removeAllViews();
        for (int i = 0; i < this.groupElements.size(); i++) {
            ExtensionDataObject groupObj = this.groupElements.get(i);
            if (groupObj != null) {
                groupObj.setUseSelectedSubelement(false);
                Element element = groupObj.getElement();

                // Picks one of three row kinds: a recycler for single-selection elements, a title
                // row for groups with children that are not of non-recursive type, or a plain
                // field row. The field row is added with child index -1, which registers it in
                // allTitleViews.
                if (element.isSingleSelection() && mContext != null) {
                    View v = mLayoutInflater.inflate(R.layout.com_quatalor_field_single_select, null);
                    singleSelectionAdapterTitle(element, v);
                    RecyclerView titleView = (RecyclerView) v.findViewById(R.id.selectionListView);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                    titleView.setLayoutManager(layoutManager);
                    SingleSelectionElementAdapter adapter = new SingleSelectionElementAdapter(mContext, domain, groupObj, fillrFormListListener, mPlumbing);
                    titleView.setAdapter(adapter);

                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clicks on the list itself are ignored
                        }
                    });

                    allTitleViews.put(i, new WeakReference<View>(v));
                    linearContainer.addView(v);
                } else if (element.hasChildElements() && !element.isNonRecursiveType()) {
                    // The layout follows the state at inflate time, so setIsInSelectionMode must
                    // be called before this method for the selection layouts to be used.
                    int layID = fillviewAdapterState == FillviewAdapterState.FILL ? R.layout.fillview_row_title : R.layout.fillview_selection_row_title;
                    final View v = mLayoutInflater.inflate(layID, null);
                    RelativeLayout tlayout = (RelativeLayout) v.findViewById(R.id.rlEdittextContainer);
                    // Both the row and its inner container carry the group index and share the
                    // click and long-click handlers, so either one resolves to the same group.
                    v.setTag(i);
                    tlayout.setTag(i);

                    linearContainer.addView(v);
                    setTitle(v, element, groupObj.getNamespace(), i);

                    allTitleViews.put(i, new WeakReference<View>(v));

                    v.setOnClickListener(onGroupClicked);
                    v.setOnLongClickListener(onLongClickListener);
                    tlayout.setOnLongClickListener(onLongClickListener);
                    tlayout.setOnClickListener(onGroupClicked);
                } else {
                    addChildViewToParentContainer(linearContainer, element, i, -1, false);
                }
            }
        }

    }

    /**
     * Reports the group to the listener and returns false, so the long press is not consumed.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getTag() instanceof Integer) {
                int index = (int) v.getTag();
                if (index < allTitleViews.size() && index < groupElements.size()
                        && fillrFormListListener != null) {
                    fillrFormListListener.onTitleLongPress(groupElements.get(index));
                }
            }
            return false;
        }
    };

    /**
     * Shows or hides the title row's parts. The logo is touched only for credit-card elements, and
     * the keyboard is hidden on every call.
     */
    private void showParentViewsTitle(View v, boolean shouldBeShown, Element element) {
        ImageView imgLogo = (ImageView) v.findViewById(R.id.img_logo);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        RelativeLayout rlIcEdit = (RelativeLayout) v.findViewById(R.id.com_quatalor_id_edit);
        View ivSeparator = v.findViewById(R.id.array_selection_separator);

        int visibility = shouldBeShown ? View.VISIBLE : View.INVISIBLE;
        if (imgLogo != null && element != null && element.isCreditcard()) {
            imgLogo.setVisibility(visibility);
        }
        if (txtTitle != null) {
            txtTitle.setVisibility(visibility);
        }
        if (rlIcEdit != null) {
            rlIcEdit.setVisibility(visibility);
        }
        if (ivSeparator != null) {
            ivSeparator.setVisibility(visibility);
        }

        HelperFunctions.hideKeyboard(mContext, v);
    }

    /**
     * Inflates a child row for each child of a non-array parent. Array elements get no child rows
     * here.
     */
    private void iterateThroughChildElements(Element parentElement, View v, int groupIndex) {
        if (parentElement != null && !parentElement.isArrayElement()) {
            if (parentElement != null) {
                boolean isClonedCreditCard = false;
                boolean reverseOrder = isClonedCreditCard;
                // reverseOrder is false, so children are walked from 0 upward.
                int i = reverseOrder ? parentElement.getChildrenCount() - 1 : 0;
                while (i < parentElement.getChildrenCount() && i >= 0) {
                    Element elem = parentElement.getChildElementAt(i);
                    boolean isLastElement = reverseOrder ? i == 0 :
                            i == parentElement.getChildrenCount() - 1;
                    // i is advanced before the row is added, so the child index passed on is one
                    // past the position: the first child is registered under key 1.
                    i = reverseOrder ? i - 1 : i + 1;

                    // Credit-card children whose path ends in ".Type" get no row. isLastElement
                    // still depends on position alone, so when that skipped child comes last, no
                    // row gets the DONE action.
                    if (!elem.isCreditcard() || !elem.getPathKey().endsWith(".Type")) {
                        addChildViewToParentContainer((LinearLayout) v.findViewById(R.id.groupView), elem,
                                groupIndex, i, isLastElement);
                    }
                }
            }
        }
    }

    /**
     * Empties only the row's groupView container; the matching allChildViews entries keep their
     * weak references.
     */
    private void removeAllChildViews(View v1) {
        if (v1 != null) {
            LinearLayout groupView = (LinearLayout) v1.findViewById(R.id.groupView);
            if (groupView != null) {
                groupView.removeAllViews();
            }
        }
    }

    /**
     * Inflates one field row, appends it to the container and registers it. Child index -1 marks a
     * top-level field row, which goes into allTitleViews only if no live view is already stored
     * for that group.
     */
    private void addChildViewToParentContainer(LinearLayout linearContainer, Element elem, int groupIndex, int childIndex, boolean isLastElement) {
        int layID = fillviewAdapterState == FillviewAdapterState.FILL ? R.layout.fillview_row_subtitle : R.layout.fillview_selection_row_subtitle;
        View v = mLayoutInflater.inflate(layID, null);
        linearContainer.addView(v);
        if (childIndex == -1) {
            WeakReference<View> group = allTitleViews.get(groupIndex);
            if (group == null || group.get() == null) {
                allTitleViews.put(groupIndex, new WeakReference<View>(v));
            }
        } else {
            SparseArray<WeakReference<View>> childViews = allChildViews.get(groupIndex);
            if (childViews == null) {
                childViews = new SparseArray<WeakReference<View>>();
                childViews.put(childIndex, new WeakReference<View>(v));
                allChildViews.put(groupIndex, childViews);
            } else {
                childViews.put(childIndex, new WeakReference<View>(v));
                allChildViews.put(groupIndex, childViews);
            }
        }

        // The row added just before this one in the same container, or null for the first;
        // setSubTitle uses it to chain keyboard focus.
        View prevView = null;
        if (linearContainer.getChildCount() > 1) {
            prevView = linearContainer.getChildAt(linearContainer.getChildCount() - 2);
        }
        setSubTitle(v, elem, prevView, groupIndex, childIndex, isLastElement);

    }

    /**
     * Puts a small card-type icon on the left of the field. A missing or empty type, or a resource
     * id of 0 from the loader, leaves the field unchanged.
     */
    private void setCreditCardImage(EditText v, Element elem) {
        final String creditCardType = getCreditCardTypeFromElement(elem);
        if (creditCardType != null && !creditCardType.isEmpty()) {
            int drawableResourceId = ImageResourceLoader.getTinyImageResourceIdForCreditCardType(creditCardType);
            if (drawableResourceId != 0) {
                final Drawable drawable = mContext.getResources().getDrawable(drawableResourceId);
                drawable.setBounds(0, 0, (int) HelperFunctions.convertPixelsToDp(20, mContext), (int) HelperFunctions.convertPixelsToDp(10, mContext));
                v.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }
    }

    /**
     * Inside credit-card paths, a group element yields the stored value of its first child ending
     * in ".Type", and a Type element yields its own stored value. Any other path, or a null
     * element, yields null.
     */
    private String getCreditCardTypeFromElement(Element element) {
        String type = null;
        if (element != null && element.getPathKey().contains("CreditCards.CreditCard")) {
            if (!element.getPathKey().endsWith(".Type")) {
                for (Element child : element.getChildElements()) {
                    if (child.getPathKey().endsWith(".Type")) {
                        type = profileStore.getData(child.getPathKey());
                        break;
                    }
                }
            } else {
                type = profileStore.getData(element.getPathKey());
            }
        }
        return type;
    }

    /**
     * Fills a title row: the card logo, the summary value, the hint and the title text, with
     * branches chosen by state and element kind.
     */
    private void setTitle(View v, Element element, String namespace, int i) {
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        final TextView rowHint = (TextView) v.findViewById(R.id.row_hint);
        ImageView imgLogo = (ImageView) v.findViewById(R.id.img_logo);
        RadioButton imgTick = (RadioButton) v.findViewById(R.id.com_quatalor_id_tick_img);
        RelativeLayout rlIcEdit = (RelativeLayout) v.findViewById(R.id.com_quatalor_id_edit);
        ImageButton icEdit = (ImageButton) v.findViewById(R.id.com_quatalor_ic_edit);

        RelativeLayout rlContainer = null;
        TextView changeButton = null;

        final AppCompatEditText txtValue;
        // In FILL mode, the summary field takes no keyboard input (TYPE_NULL) and is tagged with
        // the group index, so tapping it goes through onGroupClicked like a tap on the title.
        if (fillviewAdapterState == FillviewAdapterState.FILL) {
            rlContainer = (RelativeLayout) v.findViewById(R.id.rlEdittextContainer);
            changeButton = (TextView) v.findViewById(R.id.ll_change);
            txtValue = (AppCompatEditText) rlContainer.findViewById(R.id.final_txtField2);

            rlContainer.setVisibility(View.VISIBLE);
            txtValue.setInputType(InputType.TYPE_NULL);

            txtValue.setTag(i);
            txtValue.setOnClickListener(onGroupClicked);
            setCreditCardImage(txtValue, element);
            txtValue.setSelection(0);
        } else {
            txtValue = null;
        }

        setupRowActions(i, rlIcEdit, imgTick, icEdit);
        ArrayList<String> eleStringValues = new ArrayList<String>();

        // The logo shows only while the card group is collapsed. This loop has no break, so the
        // last Type child wins, while getCreditCardTypeFromElement takes the first one.
        if (imgLogo != null && element.getPathKey().contains("CreditCards.CreditCard") && !isGroupExpanded(i)) {
            String type = null;
            for (Element child : element.getChildElements()) {
                if (child.getPathKey().endsWith(".Type")) {
                    type = profileStore.getData(child.getPathKey());
                }
            }
            ImageResourceLoader.setImageResourceIdForCreditCardType(imgLogo, type);
            imgLogo.setVisibility(View.VISIBLE);
        } else if (imgLogo != null) {
            imgLogo.setVisibility(View.GONE);
        }

        // A translation for the namespace, when one exists, replaces the element's display name as
        // the title.
        String translatedDisplayName = SchemaTranslation.translatedDisplayNameForSchemaNamespace(namespace);
        String titleKey = translatedDisplayName != null ? translatedDisplayName : element.getDisplayName();
        String value = null;
        boolean isDataSaved = profileManager.hasData(profileStore, element);

        // FILL-mode addresses summarise their stored hierarchy. A non-empty summary turns the
        // title into the "choose your" string around the translated or namespace display name, and
        // the change button reflects whether a value exists.
        if (fillviewAdapterState == FillviewAdapterState.FILL && element.isAddress()) {

            ExtensionDataObject ext = groupElements.get(i);
            Element namespaceElement = schema.getElement(ext.getNamespace());
            mPlumbing.travelThroughElementHierarchy(element, eleStringValues, fillviewAdapterState == FillviewAdapterState.FILL);
            value = mPlumbing.convertStringListToString(eleStringValues);
            titleKey = value != null && value.length() > 0 ? mContext.getString(R.string.choose_your_array, translatedDisplayName != null ? translatedDisplayName : namespaceElement.getDisplayName()) : translatedDisplayName != null ? translatedDisplayName : namespaceElement.getDisplayName();
            setChangeArrayText(changeButton, value);
        } else if (fillviewAdapterState == FillviewAdapterState.FILL && element.isFieldArray() && !element.isArrayElement()) {
            mPlumbing.travelThroughElementHierarchy(element, eleStringValues, fillviewAdapterState == FillviewAdapterState.FILL);
            value = mPlumbing.convertStringListToString(eleStringValues);
            titleKey = element.getDisplayName();
            setChangeArrayText(changeButton, value);
            if (value != null && value.length() > 0) {
                titleKey = mContext.getString(R.string.choose_your_array, element.getDisplayName());
            }
        } else if (fillviewAdapterState == FillviewAdapterState.ARRAY_SELECTION) {

            if (element.isArrayElement()) {
                mPlumbing.travelThroughFirstArrayElement(element, eleStringValues);
            } else {
                mPlumbing.travelThroughElementHierarchy(element, eleStringValues, fillviewAdapterState == FillviewAdapterState.FILL);
            }

            titleKey = mPlumbing.convertStringListToString(eleStringValues);
        } else if (element.isFieldArray() && !element.isArrayElement()) {
            int elemIndex = ProfileManager.extractIndex(element.getPathKey());
            mPlumbing.travelThroughElementHierarchy(element, eleStringValues, fillviewAdapterState == FillviewAdapterState.FILL);
            value = mPlumbing.convertStringListToString(eleStringValues);
            if (elemIndex != -1) {
                titleKey = (element.getDisplayName() + " " + (element.getPosition() + 1));
                if (fillviewAdapterState == FillviewAdapterState.ARRAY_SELECTION) {
                    titleKey = isDataSaved ? value : "";
                }
            } else {
                titleKey = element.getDisplayName();
            }
        } else {
            if (element.isArrayElement()) {
                mPlumbing.travelThroughFirstArrayElement(element, eleStringValues);
            } else {
                mPlumbing.travelThroughElementHierarchy(element, eleStringValues, fillviewAdapterState == FillviewAdapterState.FILL);
            }

            value = mPlumbing.convertStringListToString(eleStringValues);
        }

        // Placeholder choice: the title when the field is not flagged missing; when it is flagged,
        // the translated name for addresses with a title, otherwise the display name. The hint
        // label repeats it in upper case under the default locale.
        if (fillviewAdapterState == FillviewAdapterState.FILL && txtValue != null) {
            boolean isMandatoryLabel = getMissingFieldLabel(element, value);

            String placeholder = titleKey != null && !isMandatoryLabel ? titleKey : (titleKey != null && element.isAddress() ? translatedDisplayName : element.getDisplayName());

            mPlumbing.setHintProperties(placeholder, txtValue, isMandatoryLabel, rowHint);
            txtValue.setSelection(0);
            rowHint.setText(placeholder != null ? placeholder.toUpperCase(Locale.getDefault()) : "");
            txtValue.setText(value);
        }
        if (txtTitle != null) {
            txtTitle.setText(titleKey);
        }
    }

    /**
     * With a value, the button reads the localised "change" text. Without one, it is blanked and
     * its compound drawables are removed, while staying visible.
     */
    private void setChangeArrayText(TextView changeButton, String value) {
        if (changeButton != null) {
            changeButton.setVisibility(View.VISIBLE);
            if (value != null && value.length() > 0) {
                changeButton.setText(mContext.getString(R.string.fillr_txt_change));
            } else {
                changeButton.setText("");
                changeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    /**
     * The edit icon and tick show only in selection mode. This method only ticks the current row
     * and never unticks other rows; updateClickedView does that. The index tags let
     * onEditIconClicked find the group.
     */
    private void setupRowActions(int index, RelativeLayout rlIcEdit, RadioButton imgTick, ImageButton icEdit) {
        boolean isSelectionMode = fillviewAdapterState == FillviewAdapterState.ARRAY_SELECTION;
        if (rlIcEdit != null && imgTick != null) {
            rlIcEdit.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
            imgTick.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
            if (mCurrentSelection == index) {
                imgTick.setChecked(true);
            }
            rlIcEdit.setOnClickListener(onEditIconClicked);
            rlIcEdit.setTag(index);
            imgTick.setTag(index);
        }
        if (icEdit != null) {
            icEdit.setTag(index);
            icEdit.setOnClickListener(onEditIconClicked);
        }
    }

    public FillviewAdapterState getFillviewAdapterState() {
        return fillviewAdapterState;
    }

    /**
     * Sets up one field row. The text field and the row get separate HelperElement tags; the
     * group-field flag is true when childPos is -1.
     */
    private void setSubTitle(View v, Element element, View prevView, int grpPos, int childPos, boolean isLastElement) {
        ElementType elemType = schema.getElementType(element);
        EditText txtValue = (EditText) v.findViewById(R.id.txtField2);
        TextView rowHint = (TextView) v.findViewById(R.id.row_hint);
        txtValue.setTag(new HelperElement(childPos == -1, groupElements, element, grpPos, childPos));
        txtValue.setOnFocusChangeListener(onFocusReceived);
        txtValue.addTextChangedListener(textValidation);

        v.setOnClickListener(nonArrayViewOnClickListener);
        v.setTag(new HelperElement(childPos == -1, groupElements, element, grpPos, childPos));

        // The input type starts from the element type; a password variation is used only under one
        // build flavour. Non-inline fields are later reset to TYPE_NULL.
        if (elemType.type == ElementType.Type.NUMBER) {
            txtValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (elemType.type == ElementType.Type.EMAIL || element.isEmail()) {
            txtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            if (GeneralUtilities.isEbatesFlavour() && element.isPasswordPassword()) {
                txtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                txtValue.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
        }

        String value = profileStore.getData(element.getPathKey());

        // A fresh id from the shared counter; the previous row's field is expected to hold txtId -
        // 1.
        final int txtId = count + 1;
        txtValue.setId(txtId);
        count++;

        // Only in selection mode, the previous row's field gets NEXT as its keyboard action and
        // points its focus directions at this field. If that field cannot be found, only an error
        // is logged.
        if (prevView instanceof RelativeLayout && getFillviewAdapterState() == FillviewAdapterState.ARRAY_SELECTION) {
            RelativeLayout editText = (RelativeLayout) prevView;
            View childAt = editText.getChildAt(0);
            EditText view = (EditText) childAt.findViewById(txtId - 1);
            if (view != null) {
                view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                view.setNextFocusDownId(txtId);
                view.setNextFocusForwardId(txtId);
                view.setNextFocusRightId(txtId);
            } else {
                Log.e("com.view", "Error view");
            }
        }

        // The last child of a group gets the DONE action, which jumps to the next group.
        if (isLastElement) {
            setInputProperties(txtValue);
        }

        // Fields that are not edited inline take no keyboard input and open their picker on tap
        // instead.
        if (!ElementType.isInlineEditingField(elemType)) {
            txtValue.setInputType(InputType.TYPE_NULL);
            txtValue.setOnClickListener(nonArrayViewOnClickListener);
        }

        // Passing true makes the missing-field check in selection mode match against the current
        // selection.
        boolean isMandatoryLabel = getMissingFieldLabel(element, value, true);

        mPlumbing.setInputFieldProperties(element, txtValue, value, isMandatoryLabel, rowHint);
        validateEditText(txtValue, txtValue.getEditableText());
    }

    /**
     * Handles DONE only when a listener is set. It tells the listener, then opens the next group
     * and focuses its first field, or hides the keyboard at the last group or when the view
     * carries no HelperElement. Any other action returns false and is left to default handling.
     */
    private void setInputProperties(EditText txtValue) {
        txtValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE && fillrFormListListener != null) {
                    fillrFormListListener.onDoneClicked(null);
                    if (view.getTag() instanceof HelperElement) {
                        int grpPostion = ((HelperElement) view.getTag()).getGroupPos();
                        if (grpPostion + 1 < groupElements.size()) {
                            WeakReference<View> titleViewRef = allTitleViews.get(grpPostion + 1);
                            if (titleViewRef != null && titleViewRef.get() != null) {
                                View v = titleViewRef.get();
                                expandAndOpenKeyboard(grpPostion + 1, v);
                            }
                        } else {
                            HelperFunctions.hideKeyboard(mContext, view);
                        }
                    } else {
                        HelperFunctions.hideKeyboard(mContext, view);
                    }
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * A null value leaves the field as it is; otherwise the text is shown through the masking
     * helper with the element's masking value.
     */
    private void maskValue(EditText view, String value, HelperElement helperElement) {
        if (value != null && helperElement.getElement().getMaskingValue() != -99) {
            view.setText(HelperFunctions.maskValuesIfNecessary(value, helperElement.getElement().getMaskingValue()));
        }
    }

    /**
     * Packs the element, its type, the current value and an optional parent into the dialog's
     * arguments under fixed keys; launchPicker always passes a null parent.
     */
    private InputFragmentDialog getInputDialog(Element elem, Element parentElement, ElementType elemType, String value) {
        final InputFragmentDialog inputDialog = new InputFragmentDialog();
        Bundle b = new Bundle();
        b.putSerializable("element", elem);

        if (parentElement != null) {
            b.putSerializable("elementlist", parentElement);
        }
        b.putSerializable("elementtype", elemType);
        b.putString("elementvalue", value);

        inputDialog.setArguments(b);
        return inputDialog;
    }

    /**
     * Set by expandUsingElementPath so that a selection-mode address expands instead of opening
     * the address dialog; cleared on the next pass through expandTitleAndAddViews.
     */
    private boolean mShouldExpand = false;

    /**
     * Returns the first group whose element has the same path key, or null when there is none or
     * the groups are not set yet.
     */
    private ExtensionDataObject getGroupObjectFromElement(Element element) {
        if (groupElements != null) {
            for (int i = 0; i < groupElements.size(); i++) {
                ExtensionDataObject ext = groupElements.get(i);
                if (ext != null) {
                    Element ele = ext.getElement();
                    if (ele != null && ele.getPathKey().equals(element.getPathKey())) {
                        return ext;
                    }
                }
            }
        }
        return null;
    }

    private AddressSelectionDialog getAddressSelectionDialog(final Context context, final Element childElement) {
        AddressSelectionDialog addressSelectionDialog = AddressSelectionDialog.newInstance(childElement);
        final AddressSelectionDialog currentDialogFragment = addressSelectionDialog;
        // The dialog's outcomes map to the list listener. Finishing selects the address's group;
        // cancelling forwards the toast flag; invalidation while offline closes the dialog and
        // shows the connectivity dialog in its place.
        AddressSelectionDialog.AddressSelectionDialogListener listener = new AddressSelectionDialog.AddressSelectionDialogListener() {
            @Override
            public void onAddressSelectionFinished() {
                ExtensionDataObject ext = getGroupObjectFromElement(childElement);
                if (ext != null) {
                    mCurrentSelection = groupElements.indexOf(ext);
                    if (fillrFormListListener != null) {
                        fillrFormListListener.onAddressSelectionFinished(ext);
                    }
                }
            }

            @Override
            public void onAddressSelectionCanceled(boolean showToastMessage) {
                ExtensionDataObject ext = getGroupObjectFromElement(childElement);
                if (ext != null && fillrFormListListener != null) {
                    fillrFormListListener.onAddressSelectionCanceled(ext, showToastMessage);
                }
            }

            @Override
            public void onAddressListInvalidated() {
                if (!ConnectionUtil.isConnected(context)) {
                    currentDialogFragment.dismiss();
                    // A host fragment that is no FillrBaseUIEventListener gets the dialog without
                    // the manual entry.
                    createBadConnectivityDuringAddressLookupDialog(context, childElement, mHostingFragment instanceof FillrBaseUIEventListener
                            ? (FillrBaseUIEventListener) mHostingFragment : null).show();
                }
            }
        };
        addressSelectionDialog.setAddressSelectionDialogListener(listener);
        return addressSelectionDialog;
    }

    /**
     * Only views tagged with a HelperElement react. The field is either the view itself or the
     * first nested AppCompatEditText. It becomes the current field, and its element's picker is
     * launched.
     */
    public void onClick(View v) {
        AppCompatEditText txtView = null;
        if (v.getTag() instanceof HelperElement) {
            if (v instanceof AppCompatEditText) {
                txtView = (AppCompatEditText) v;
            } else if (v instanceof ViewGroup) {
                txtView = findChildEditView(v);
            }
            if (txtView != null) {
                currentEditingTextView = txtView;
                HelperElement helperElement = (HelperElement) v.getTag();
                currentElement = helperElement;
                launchPicker(helperElement.getElement());
            }
        }
    }

    /**
     * Inline fields open nothing. Other fields open an input dialog, unless one from this adapter
     * is already visible. The dialog is shown only while the host is visible, added and has a
     * fragment manager. An IllegalStateException from showing it, as fragment transactions throw
     * after state is saved, is reported and logged.
     */
    private void launchPicker(Element elem) {
        try {
            String value = profileStore.getData(elem.getPathKey());
            ElementType elemType = schema.getElementType(elem);
            if (!ElementType.isInlineEditingField(elemType)) {
                shouldMoveNext = true;
                if (dialogFragment == null || !dialogFragment.isVisible()) {
                    dialogFragment = getInputDialog(elem, null, elemType, value);
                    if (isHostVisible()) {
                        dialogFragment.setTargetFragment(mHostingFragment, refreshCode);
                        if (mHostingFragment.getFragmentManager() != null) {
                            dialogFragment.show(mHostingFragment.getFragmentManager(), "inputdialog");
                        }
                    }
                }
            }
        } catch (IllegalStateException exception) {
            ErrorReportHandler.reportException(exception);
            Log.e(FillViewAdapter.class.getSimpleName(), "Could not show picker" + exception.getMessage());
        }
    }

    /**
     * Also needs dialogFragment to be non-null, so callers assign the dialog before asking.
     */
    private boolean isHostVisible() {
        return dialogFragment != null && (mHostingFragment != null &&
                mHostingFragment.isVisible() && mHostingFragment.isAdded());
    }

    private int getGroupCount() {
        return groupElements.size();
    }

    private int getChildrenCount(int index) {
        return groupElements.get(index).getElement().getChildrenCount();
    }

    private void processNextFieldView(View v) {
        processNextFieldView(v, true, null);
    }

    /**
     * Walks the direct children of a LinearLayout row. The first inline field takes focus and the
     * keyboard and ends the walk, when showKeyboard is set. Any other tagged field, including an
     * inline one reached with showKeyboard off, has its placeholder refreshed with elementValue,
     * which is null from the one-argument overload.
     */
    private void processNextFieldView(View v, boolean showKeyboard, String elementValue) {
        if (v instanceof LinearLayout) {
            LinearLayout linearContainer = (LinearLayout) v;

            for (int i = 0; i < linearContainer.getChildCount(); i++) {
                View childView = linearContainer.getChildAt(i);
                AppCompatEditText view = null;

                if (childView instanceof AppCompatEditText) {
                    view = (AppCompatEditText) childView;
                } else {
                    view = findChildEditView(childView);
                }
                if (view != null) {
                    if (view.getTag() instanceof HelperElement) {
                        TextView textView = (TextView) linearContainer.findViewById(R.id.row_hint);
                        HelperElement helperElement = (HelperElement) view.getTag();
                        Element element = helperElement.getElement();
                        ElementType elementType = schema.getElementType(element);
                        if (ElementType.isInlineEditingField(elementType)) {
                            if (showKeyboard) {
                                view.requestFocus();
                                GeneralUtilities.showKeybard(mContext, view);
                                currentElement = helperElement;
                                currentEditingTextView = view;
                                shouldMoveNext = true;
                                break;
                            }
                        }

                        boolean isMandatoryLabel = getMissingFieldLabel(element, elementValue);
                        mPlumbing.setInputFieldProperties(element, view, elementValue, isMandatoryLabel, textView);
                    }
                }
            }
        }
    }

    private boolean getMissingFieldLabel(Element element, String value) {
        return getMissingFieldLabel(element, value, false);
    }

    /**
     * Flags a field as missing only when highlighting is on and a missing-fields map is set. Array
     * kinds defer to their own check; other fields are flagged when the value is null, empty or
     * blank, so "  " counts as missing.
     */
    private boolean getMissingFieldLabel(Element element, String value, boolean isAdapterState) {
        boolean isMandatoryLabel = false;

        if (highlightMissingFields && missingFields != null) {
            if (element.isArrayElement() || element.isFieldArray()) {
                isMandatoryLabel = getMissingFieldForArrayType(element, isAdapterState);
            } else if (value == null || value.trim().length() == 0) {
                isMandatoryLabel = true;
            }
        }
        return isMandatoryLabel;
    }

    /**
     * In selection mode with the adapter flag set, the element itself is checked. Otherwise its
     * children are checked, stopping at the first one that is flagged.
     */
    private boolean getMissingFieldForArrayType(Element element, boolean isAdapterState) {
        boolean isMandatoryLabel = false;
        if (element != null) {
            if (isAdapterState && fillviewAdapterState == FillviewAdapterState.ARRAY_SELECTION) {
                isMandatoryLabel = crossCheckElementWithMissingFields(element, isAdapterState);
            } else {
                for (Element childElement : element.getChildElements()) {
                    isMandatoryLabel = crossCheckElementWithMissingFields(childElement, isAdapterState);
                    if (isMandatoryLabel) {
                        break;
                    }
                }
            }
        }
        return isMandatoryLabel;
    }

    /**
     * Only elements that opt in through shouldShowIncompleteField can be flagged. The element
     * matches when its path key equals a missing entry's key, or that entry's parent key for
     * non-recursive types.
     */
    private boolean crossCheckElementWithMissingFields(Element element, boolean isAdapterState) {
        boolean isMandatoryLabel = false;
        ArrayList<String> missingField = new ArrayList<String>();
        if (element.shouldShowIncompleteField()) {
            String elemPathKey = null;
            String missingPathKey = null;

            boolean matchSelection = false;
            // In selection mode, only children of the current selection are checked. A child with
            // a stored non-blank value returns false at once; otherwise formatted path keys are
            // compared.
            if (fillviewAdapterState == FillviewAdapterState.ARRAY_SELECTION && isAdapterState) {
                matchSelection = matchCurrentSelected(element);
                if (!matchSelection) {
                    return isMandatoryLabel;
                }
            }

            for (Map.Entry<String, Element> entry : missingFields.entrySet()) {
                Element missingElem = entry.getValue();
                elemPathKey = element.getPathKey();
                boolean isNonRecursiveType = element.isNonRecursiveType();
                if (matchSelection) {
                    String value = profileStore.getData(element.getPathKey());
                    if (value == null || value.trim().length() == 0) {
                        missingPathKey = isNonRecursiveType ? missingElem.getFormattedParentPathKey() :
                                missingElem.getFormattedPathKey();
                        elemPathKey = element.getFormattedPathKey();
                    } else {
                        return false;
                    }
                 } else {
                    missingPathKey = isNonRecursiveType ? missingElem.getParentPathKey() : missingElem.getPathKey();
                }

                if (elemPathKey.equals(missingPathKey)) {
                    if (!missingField.contains(element.getPathKey())) {
                        missingField.add(element.getPathKey());
                    }
                    // The loop stops at the first match, so the list holds one path at most and
                    // just records that a match was found.
                    break;
                }
            }
            if (missingField.size() > 0) {
                isMandatoryLabel = true;
            }
        }
        return isMandatoryLabel;
    }

    /**
     * Looks only at the direct children of the selected group.
     */
    private boolean matchCurrentSelected(Element element) {
        ExtensionDataObject groupObject = getCurrentSelection();
        boolean isMatch = false;
        if (groupObject != null) {
            Element currentElement = groupObject.getElement();
            for (Element child : currentElement.getChildElements()) {
                if (child.getPathKey().equals(element.getPathKey())) {
                    isMatch = true;
                    break;
                }
            }
        }
        return isMatch;
    }

    /**
     * Depth-first search for the first AppCompatEditText; a plain EditText does not match.
     */
    private AppCompatEditText findChildEditView(View v) {
        AppCompatEditText txtView = null;
        if (v instanceof ViewGroup) {
            ViewGroup containerView = (ViewGroup) v;
            for (int j = 0; j < containerView.getChildCount(); j++) {
                View childView = containerView.getChildAt(j);
                if (childView instanceof AppCompatEditText) {
                    txtView = (AppCompatEditText) childView;
                    break;
                } else if (childView instanceof ViewGroup) {
                    txtView = findChildEditView(childView);
                    if (txtView != null) {
                        break;
                    }
                }
            }
        }
        return txtView;
    }

    /**
     * Values of non-recursive elements, such as picker dates, are reformatted for the locale
     * through CalendarConverter; other values pass through unchanged.
     */
    private String formatCurrentEditingField(String value) {
        String elementValue = value;
        if (currentElement != null && currentElement.getElement() != null &&
                currentElement.getElement().isNonRecursiveType()) {
            ElementType type = schema.getElementType(currentElement.getElement());
            elementValue = CalendarConverter.getLocaleFormattedDate(value, type, mContext);
        }
        return elementValue;
    }

    /**
     * Takes a value returned by a picker. onClick sets currentEditingTextView and currentElement
     * together, so a non-null field implies a current element.
     */
    public void moveToNextField(String value, String fieldPath) {
        String elementValue = value;
        if (currentEditingTextView != null) {

            if (!currentElement.getElement().isNonRecursiveType()) {
                profileStore.setData(fieldPath, value);
            }

            elementValue = formatCurrentEditingField(value);
            currentEditingTextView.setText(elementValue);

            Element element = schema.getElement(fieldPath);
            if (element != null && element.isCreditcard()) {
                // The image lookup uses a copy of the schema element with its path set to
                // fieldPath, so the Type value is read under the actual field path.
                Element clonedMatchingElement = element.clone();
                clonedMatchingElement.setPath(fieldPath);
                setCreditCardImage(currentEditingTextView, clonedMatchingElement);
            }
        }

        // Moves focus on. A group field opens the next group's row. A child goes to the next key
        // in the same group's child map: child key 2 of a group with 3 children goes to key 3.
        // Past the end, the current element is cleared.
        if (shouldMoveNext && currentElement != null) {
            currentElement.getElement().setElementValue(elementValue);
            if (currentElement.isGroupField() && currentElement.getGroupPos() + 1 < getGroupCount()) {
                WeakReference<View> view = allTitleViews.get(currentElement.getGroupPos() + 1);
                if (view != null && view.get() != null) {
                    processNextFieldView(view.get());
                }
            } else if (!currentElement.isGroupField() && (currentElement.getChildPos() + 1) <= getChildrenCount(currentElement.getGroupPos())) {

                int childPos = currentElement.getChildPos() + 1;
                WeakReference<View> view = allChildViews.get(currentElement.getGroupPos()).get(childPos);
                if (view != null && view.get() != null) {
                    processNextFieldView(view.get());
                }
            } else {
                currentElement = null;
            }
        }
    }

    /**
     * Affects click routing at once; the row layouts change only on the next
     * inflateGroupAndChildElements.
     */
    public void setIsInSelectionMode() {
        fillviewAdapterState = FillviewAdapterState.ARRAY_SELECTION;
    }

    /**
     * Ticks the current selection's row and unticks every other stored row. Nothing changes if the
     * selected view has been collected.
     */
    private void updateClickedView() {
        WeakReference<View> view = allTitleViews.get(mCurrentSelection);
        if (view != null && view.get() != null) {
            View v = view.get();
            if (v != null) {
                RadioButton imgTick = (RadioButton) v.findViewById(R.id.com_quatalor_id_tick_img);
                if (imgTick != null) {
                    imgTick.setChecked(true);
                }

                for (int i = 0; i < allTitleViews.size(); i++) {
                    WeakReference<View> titleViewRef = allTitleViews.get(i);
                    if (titleViewRef != null && titleViewRef.get() != null) {
                        View v1 = titleViewRef.get();
                        RadioButton imgTickDeselect = (RadioButton) v1.findViewById(R.id.com_quatalor_id_tick_img);
                        if (imgTickDeselect != null && i != mCurrentSelection) {
                            imgTickDeselect.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the index is past the end; groupElements must already be set.
     */
    public ExtensionDataObject getCurrentSelection() {
        ExtensionDataObject ext = null;
        if (mCurrentSelection < groupElements.size()) {
            ext = groupElements.get(mCurrentSelection);
        }
        return ext;
    }

    public ExtensionDataObject getLastChild() {
        if (groupElements != null && groupElements.size() > 0) {
            return groupElements.get(groupElements.size() - 1);
        }
        return null;
    }

    public int getCurrentSelectedIndex() {
        return mCurrentSelection;
    }

    public void setSelectedIndex(int index) {
        mCurrentSelection = index;
        updateClickedView();
    }

    public void setIsInApproveScreen() {
        fillviewAdapterState = FillviewAdapterState.FILL;
    }

    /**
     * Uses size - 1 as the key, which is the last group when inflation registered groups 0 to n-1.
     */
    public void expandLastArrayGroup() {
        if (allTitleViews.size() > 0) {
            int index = allTitleViews.size() - 1;
            WeakReference<View> view = allTitleViews.get(index);
            if (view != null && view.get() != null) {
                expandAndOpenKeyboard(index, view.get());
            }
        }
    }

    private void expandAndOpenKeyboard(int index, View v) {
        expandTitleAndAddViews(v);
        expandFirstEditTextInArray(index);
    }

    /**
     * Focuses the first field of the child row with the lowest key. The row's first child is cast
     * to a ViewGroup before it is searched.
     */
    private void expandFirstEditTextInArray(final int index) {
        SparseArray<WeakReference<View>> view = allChildViews.get(index);
        if (view != null && view.size() > 0) {
            int childKey = view.keyAt(0);
            WeakReference<View> subview = view.get(childKey);
            if (subview != null && subview.get() != null) {
                ViewGroup container = (ViewGroup) (((ViewGroup) subview.get()).getChildAt(0));
                findFirstEditTextRequestFocus(container);
            }
        }
    }

    /**
     * Depth-first. The loop stops only when an EditText is a direct child at this level; after
     * descending into a nested group, it goes on to the next sibling.
     */
    private void findFirstEditTextRequestFocus(ViewGroup v) {
        if (v != null) {
            for (int i = 0; i < v.getChildCount(); i++) {
                View view = v.getChildAt(i);
                if (view instanceof EditText) {
                    EditText child = (EditText) v.getChildAt(i);
                    if (child != null) {
                        child.requestFocus();
                        GeneralUtilities.showKeybard(mContext, child);
                    }
                    break;
                } else if (view instanceof ViewGroup) {
                    findFirstEditTextRequestFocus((ViewGroup) view);
                }
            }
        }
    }

    /**
     * Opens the first group with a matching path whose title view is still live, ticks it and
     * focuses its first field. If no group matches, the force flag stays set until the next
     * expand.
     */
    public void expandUsingElementPath(String path) {
        mShouldExpand = true;
        for (int i = 0; i < groupElements.size(); i++) {
            ExtensionDataObject ext = groupElements.get(i);
            if (path != null && path.equals(ext.getElement().getPathKey())) {
                WeakReference<View> weakRef = allTitleViews.get(i);
                if (weakRef != null && weakRef.get() != null) {
                    View titleView = weakRef.get();
                    mCurrentSelection = i;
                    updateClickedView();
                    expandAndOpenKeyboard(i, titleView);
                    break;
                }
            }
        }
    }

    /**
     * Writes the current field's text into the element and the store without calling store();
     * non-recursive elements are skipped.
     */
    public void storeCurrentElementData() {
        if (currentEditingTextView != null) {
            if (currentEditingTextView.getTag() instanceof HelperElement) {
                HelperElement helperElement = (HelperElement) currentEditingTextView.getTag();
                if (!helperElement.getElement().isNonRecursiveType()) {
                    String value = currentEditingTextView.getText().toString();
                    String editFieldPath = helperElement.getElement().getPathKey();
                    helperElement.getElement().setElementValue(value);
                    profileStore.setData(editFieldPath, value);
                }
            }
        }
    }

    /**
     * Searches the group's child rows for one that is a LinearLayout holding a single
     * RelativeLayout. The first card-number field found gets its type image set from cardNo, and
     * the search stops.
     */
    @Override
    public void updateCreditCardView(int groupPos, int childPos, final String cardNo) {
        SparseArray<WeakReference<View>> mapChildView = allChildViews.get(groupPos);
        if (mapChildView != null) {
            for (int i = 0; i < mapChildView.size(); i++) {
                WeakReference<View> vWeakRef = mapChildView.valueAt(i);
                if (vWeakRef != null && vWeakRef.get() != null) {
                    final View v = vWeakRef.get();

                    if (v instanceof LinearLayout) {
                        final LinearLayout linearContainer = (LinearLayout) v;
                        if (linearContainer.getChildCount() == 1 && linearContainer.getChildAt(0) instanceof RelativeLayout) {
                            if (setCreditcardTypeInEditText(cardNo, linearContainer)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean setCreditcardTypeInEditText(String cardNo, LinearLayout linearContainer) {
        final AppCompatEditText txtValue = findChildEditView(linearContainer);
        if (txtValue == null) {
            return false;
        }
        Object tag = txtValue.getTag();
        if (tag instanceof HelperElement) {
            final Element element = ((HelperElement) tag).getElement();
            if (element.isCreditcardNumber()) {
                // Posted to the main-looper handler rather than applied inline.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlumbing.setCreditcardTypeImage(element, txtValue, cardNo);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Highlighting stays off under one build flavour whatever map is passed; the map is stored in
     * either case.
     */
    public void setHighlightMissingFields(HashMap<String, Element> missingFields) {
        this.highlightMissingFields = !GeneralUtilities.isEbatesFlavour();
        this.missingFields = missingFields;
    }

    public boolean isHighlightMissingFields() {
        return highlightMissingFields;
    }

    private boolean highlightMissingFields = false;

    /**
     * In selection mode, a tap ticks the group. A collapsed group with data reports
     * onArraySelected instead of expanding. A non-address or an open group toggles. A collapsed
     * address without data opens the address dialog. Other modes always toggle.
     */
    private View.OnClickListener onGroupClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fillviewAdapterState == FillviewAdapterState.ARRAY_SELECTION &&
                    v.getTag() instanceof Integer) {
                int index = (int) v.getTag();

                mCurrentSelection = index;
                updateClickedView();

                Element element = groupElements.get(index).getElement();
                boolean isElementPresent = profileManager.hasData(profileStore, element);


                boolean isCurrentExpanded = isGroupExpanded(index);
                if (fillrFormListListener != null && isElementPresent && !isCurrentExpanded) {
                    fillrFormListListener.onArraySelected();
                } else if (!element.isAddress() || isCurrentExpanded) {
                    expandTitleAndAddViews(v);
                } else {
                    showAddressSelectionDialog(element);
                }
            } else {
                expandTitleAndAddViews(v);
            }
        }
    };

    /**
     * Toggles the group, then focuses the first field of the group's child rows.
     */
    private View.OnClickListener onEditIconClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expandTitleAndAddViews(v);
            if (v.getTag() instanceof Integer) {
                int index = (int) v.getTag();
                expandFirstEditTextInArray(index);
            }
        }
    };

    public void dismissDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Created in the constructor and shared with every SingleSelectionElementAdapter that this
     * adapter builds.
     */
    private AdapterPlumbing mPlumbing = null;
}
