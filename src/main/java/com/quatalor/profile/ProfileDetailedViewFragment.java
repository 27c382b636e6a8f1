/*
 * Shows one profile section, named by its schema path key, as editable rows built by
 * ProfileAdapter. onCreate reads the arguments and the shared profile store and schema;
 * onCreateView builds the add button and the adapter, then calls refreshView. refreshView rebuilds
 * every row from sectionElements, which swaps each multi-entry part for the entries the profile
 * holds. Adding an entry, deleting one after confirmation, or receiving a picker result all go
 * back through the adapter or refreshView.
 */
package com.quatalor.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.profile.adapter.ProfileAdapter;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import java.util.ArrayList;
import java.util.List;

/**
 * One profile section with its stored values, each editable in place. In a multi-entry section
 * every stored entry is shown, the add button adds one and a long press on an entry's title
 * deletes it.
 */
public class ProfileDetailedViewFragment extends BaseFragment {

    public static final String TAG = "profile_detailed_view_2";

    /** Told when the user asks to delete an entry. */
    public interface ArrayFunctions {
        void onArrayDeleted(Element elm);
    }

    /**
     * Schema path key of the shown section, taken from the "pathKey" argument.
     */
    private String mPathKey;
    /**
     * When false the add button stays hidden even if the section has a multi-entry part.
     */
    private boolean mIsArrayOrAddress;
    private ProfileStore profileStore;
    private ProfileManager profileManager;
    private Schema schema;
    private LinearLayout parentContainer;
    private ProfileAdapter viewCreator;

    /**
     * The argument keys written here must match those read back in onCreate.
     */
    public static ProfileDetailedViewFragment newInstance(String pathKey, boolean isArrayOrAddress) {
        ProfileDetailedViewFragment fragment = new ProfileDetailedViewFragment();
        Bundle args = new Bundle();
        args.putString("pathKey", pathKey);
        args.putBoolean("isArrayOrAddress", isArrayOrAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPathKey = getArguments().getString("pathKey");
        mIsArrayOrAddress = getArguments().getBoolean("isArrayOrAddress");
        profileStore = ProfileStore_.getInstance_(getActivity());
        profileManager = new ProfileManager(profileStore);
        schema = Schema_.getInstance_(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_fragment_profile_detailed2, container, false);
        parentContainer = (LinearLayout) rootView.findViewById(R.id.main_container);
        View addArray = rootView.findViewById(R.id.btnAddArray);
        // Looked up once, so the button always adds to the part found when the view was built.
        final Element array = firstArray(schema.getElement(mPathKey));
        addArray.setVisibility(mIsArrayOrAddress && array != null ? View.VISIBLE : View.GONE);
        addArray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds a new entry to the profile, then rebuilds so the entry's rows appear.
                profileManager.addNamespaceToProfile(array, false);
                refreshView();
            }
        });
        // Created before refreshView, which needs it to build the rows.
        viewCreator = new ProfileAdapter(getActivity(), this, onArrayFunctions);
        viewCreator.setAddressUtil(new AddressUtility(getActivity(), profileStore));
        refreshView();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFillrActionBarTitleTitle(schema.getElement(mPathKey).getDisplayName());
    }

    /** The section itself when it is multi-entry, else its first multi-entry child, or null. */
    private static Element firstArray(Element section) {
        // Only the section and its direct children are checked; deeper multi-entry elements are
        // not found.
        if (section.isArrayElement()) {
            return section;
        }
        for (Element child : section.getChildElements()) {
            if (child.isArrayElement()) {
                return child;
            }
        }
        return null;
    }

    /** The section's fields, with each multi-entry part replaced by its stored entries. */
    private List<Element> sectionElements() {
        Element section = schema.getElement(mPathKey);
        List<Element> elements = new ArrayList<Element>();
        // A multi-entry section is treated as its own single part, so its entries are listed
        // rather than its children.
        List<Element> parts = section.isArrayElement() ? java.util.Collections.singletonList(section) : section.getChildElements();
        for (Element part : parts) {
            if (part.isArrayElement()) {
                // Each stored entry is read through the part's first child, so a part with three
                // stored entries adds three elements.
                elements.addAll(profileManager.readAllArrayElemetsForNameSpace(part.getFirstChildElement()));
            } else {
                elements.add(part);
            }
        }
        return elements;
    }

    @Override
    public void refreshView() {
        // Before onCreateView has run there is no container, and the call does nothing.
        if (parentContainer != null) {
            parentContainer.removeAllViews();
            viewCreator.inflateGroupAndChildElements(sectionElements(), parentContainer);
        }
    }

    @Override
    public void onManualEntry(Element element) {
        // Moves focus to the first row under the element's path so the user can type the value by
        // hand.
        viewCreator.expandUsingElementPath(element.getPathKey());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker's answer arrives in the "element.value" extra; other results are ignored.
        if (data != null && data.hasExtra("element.value")) {
            viewCreator.moveToNextField(data.getStringExtra("element.value"));
        }
    }

    private final ArrayFunctions onArrayFunctions = new ArrayFunctions() {
        @Override
        public void onArrayDeleted(final Element elm) {
            final Element parentElement = schema.getElement(elm.getParentPathKey());
            // Only an entry of a multi-entry parent can be deleted; long presses on other group
            // titles do nothing.
            if (parentElement != null && parentElement.isArrayElement() && elm.isFieldArray()) {
                DialogUtil.showConfirmationDialog(getActivity(), getString(R.string.remove_array, elm.getDisplayName()),
                        getString(R.string.array_delete_confirmation), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button removes the entry and rebuilds the
                                // rows.
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    profileManager.removeProfileData(parentElement, elm, true, getActivity());
                                    refreshView();
                                }
                            }
                        });
            }
        }
    };
}
