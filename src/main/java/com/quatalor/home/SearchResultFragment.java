/*
 * Searches the stored profile for a piece of text and shows the matching schema elements in a
 * scrolling container. searchElements clears the shared searchResults map, reloads the schema, and
 * walks each root element with iterateThroughElements. processSearch then hands the collected
 * elements to a ProfileAdapter set to search mode. A leaf matches when its user-visible path or
 * its stored value, both lowercased, contains the lowercased search text. Refreshing, adding an
 * array entry and deleting one through the confirmation dialog all rerun the whole search with the
 * text read from the "data" argument in onCreate.
 */
package com.quatalor.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.profile.AddressUtility;
import com.quatalor.profile.ProfileDetailedViewFragment;
import com.quatalor.profile.adapter.ProfileAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class SearchResultFragment extends BaseFragment {

    public static final String TAG = "search_result_tag";

    /** Stores all the search results **/
    private final LinkedHashMap<String,Element> searchResults = new LinkedHashMap<String,Element>();
    /**
     * Search text read from the "data" argument in onCreate and reused on every rerun of the
     * search; it stays null when no arguments were supplied.
     */
    private String mSearchtext = null;

    /**
     * Built in onCreate over the same ProfileStore this fragment reads values from, so array reads
     * and writes see the same data as the matching does.
     */
    private ProfileManager profileManager = null;
    private ProfileStore profileStore = null;
    private Schema schema = null;

    private ProfileAdapter resultAdapter = null;

    /**
     * One instance is shared with viewCreator and is also fed address results in
     * onConsumerAPIData.
     */
    private AddressUtility mAddressUtil;

    /** Container view for data profile, edit view **/
    private LinearLayout parentContainer = null;
    /** View creator for Profile detailed view **/
    private ProfileAdapter viewCreator = null;
    private ScrollView scrollViewContainer;


    /**
     * The bundle is expected to carry the search text under the key "data".
     */
    public static SearchResultFragment newInstance(Bundle arg) {
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mSearchtext = args.getString("data");
        }
        // Store, schema and manager are set up here, before any view exists, because onCreateView
        // and the search both depend on them.
        profileStore = ProfileStore_.getInstance_(getActivity());
        schema = Schema_.getInstance_(getActivity());
        profileManager = new ProfileManager(profileStore);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.f_fragment_profile_detailed2, container, false);
        scrollViewContainer = (ScrollView) rootView
                .findViewById(R.id.scroll_view_container);
        parentContainer = (LinearLayout) rootView
                .findViewById(R.id.main_container);

        // The add-array button of this layout is hidden, so the search results give no way to add
        // a new array entry.
        final View mNewArray = scrollViewContainer
                .findViewById(R.id.btnAddArray);
        mNewArray.setVisibility(View.GONE);
        mAddressUtil = new AddressUtility(getActivity(), profileStore);
        // Passing onArrayFunctions routes delete requests from the rendered results back to this
        // fragment.
        viewCreator = new ProfileAdapter(getActivity(), this, onArrayFunctions);
        viewCreator.setViewCreatorType(ProfileAdapter.ViewCreatorType.SEARCH);
        viewCreator.setAddressUtil(mAddressUtil);

        // Running the search during view creation puts the results into parentContainer before the
        // root view is returned.
        searchElements(mSearchtext);

        return rootView;
    }

    @Override
    public void onBackStackChanged() {
    }

    /**
     * The LinkedHashMap keeps insertion order, so the adapter renders results in the order the
     * walk found them.
     */
    private void processSearch() {
        if (searchResults != null) {
            final List<Element> elements = new ArrayList<Element>(
                    searchResults.values());
            viewCreator.inflateGroupAndChildElements(elements, parentContainer);
        }
    }

    /**
     * Reads the stored array entries of the namespace's first child and returns the last one. It
     * returns null when there is no first child or the read gives null.
     */
    private Element getLastAddedElement(Element nameSpaceElement){
        final Element first = nameSpaceElement
                .getFirstChildElement();
        Element lastElement = null;
        if (first != null) {
            final List<Element> elements = profileManager
                    .readAllArrayElemetsForNameSpace(first);
            if(elements != null){
                lastElement = elements.get(elements.size() - 1);
                return lastElement;
            }
        }
        return null;
    }

    /**
     * Adds a namespace entry to the profile, then reruns the search so the new entry can appear
     * among the results.
     */
    private void addArrayCount(Element nameElement) {
        if (profileManager != null) {
            profileManager.addNamespaceToProfile(nameElement,
                    true);
        }
        searchElements(mSearchtext);
    }

    /**
     * Function to do the search within the profile
     *
     * @param searchText
     */
    public void searchElements(final String searchText) {

        // Clearing first drops the results of any earlier search. Because entries are keyed by
        // path key, an element found twice in one run is held once.
        searchResults.clear();

        schema.loadSchema(getActivity());
        final List<?> schemas = schema.getRootElements();
        for (int i = 0; i < schemas.size(); i++) {
            if (schemas.get(i) instanceof Element) {
                // Lowercasing is done once here; every comparison below expects lowercase text and
                // lowercases only the path or value side. Roots that are not Elements are skipped.
                iterateThroughElements(null, (Element) schemas.get(i), searchText.toLowerCase());
            }
        }
        processSearch();
    }

    /**
     * Function to check if any of the children of a namespace contain the search text
     * @param namespaceElement      the namespace element
     * @param searchText            the search text
     */
    private boolean isArrayChildrenMatched(Element namespaceElement, String searchText) {
        final List<?> elements = namespaceElement.getChildElements();

        // Now search if any of the array children match the search text
        for (int i=0; i<elements.size(); i++) {
            final Element element = (Element) elements.get(i);
            if(element != null) {
                if (element != null && element.hasChildElements()) {
                    // Handle the recursive forms child matching here; later siblings are checked too
                    if (isArrayChildrenMatched(element, searchText)) {
                        return true;
                    }
                }
                else {
                    if (element != null && element.getDisplayName() != null) {
                        final String value = profileStore.getData(element
                                .getPathKey());
                        if (element.getUserVisiblePath().toLowerCase()
                                .contains(searchText)
                                || (value != null && value.toLowerCase()
                                        .contains(searchText))) {
                            // The namespace has a child that matches the search text
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the Elements which matches the SearchText List.
     */
    private void iterateThroughElements(final Element parent, final Element child, final String searchText) {
        // An array namespace with no stored entries can only be matched as a whole. Otherwise the
        // namespace is matched as a whole and each stored entry is then walked on its own, keeping
        // the original parent. Both branches return without the generic child walk below.
        if(child != null && child.isArrayElement()) {

            // namesapce element
            if(profileManager.getArrayElementCount(child.getFirstChildElement()) == 0 ){
                if(isArrayChildrenMatched(child, searchText)) {
                    addToSearchResults(child);
                }
            }
            else {
                // Handle Namespace elements here
                if(isArrayChildrenMatched(child, searchText)) {
                    addToSearchResults(child);
                }
                final List<Element> allArrayElementsForElement = profileManager.readAllArrayElemetsForNameSpace(child.getFirstChildElement());
                for(Element element : allArrayElementsForElement) {
                    iterateThroughElements(parent, element, searchText);
                }
            }
            return;
        }

        // Field arrays are matched as one unit: the array is added when any descendant matches,
        // and it is never descended into.
        if(child != null && child.isFieldArray()) {
            if(isArrayChildrenMatched(child, searchText)) {
                addToSearchResults(child);
            }
            return;
        }

        if(child == null) {
            return;
        }
        final List<?> elements = child.getChildElements();

        // We check if the element itself is a leaf
        // Add only if the parent element is a Complex type or nonrecursive type OR
        // The child element does not have a elements and is not a nonrecursive type
        if(schema.getElementType(child) != null && ((!child.isNonRecursiveType() && !child.hasChildElements()) || (child.isNonRecursiveType()))) {
            if(child.getDisplayName() != null){
                final String value = profileStore
                        .getData(child.getPathKey());
                if(child
                        .getUserVisiblePath().toLowerCase()
                        .contains(searchText) || (value !=null && value.toLowerCase().contains(searchText))){
                    addToSearchResults(child);
                    return;
                }
            }
        }

        // Children that have children are walked recursively with this element as their parent.
        // Leaves are compared directly, and a matching leaf is added itself rather than its
        // parent.
        for (int i=0; i<elements.size(); i++) {
            final Element element = (Element) elements.get(i);

            if(element != null && element.hasChildElements()) {
                iterateThroughElements(child, element, searchText);
            }
            else {
                // We have found a leaf
                if(element != null && element.getDisplayName() != null) {
                    String value = profileStore.getData(element.getPathKey());

                    // The path is tested first, so the stored value only decides the match when
                    // the path fails. Both branches add the same leaf.
                    if(element.getUserVisiblePath().toLowerCase().contains(searchText)) {
                        addToSearchResults(element);
                    }
                    else if (value != null && value.toLowerCase().contains(searchText)) {
                        addToSearchResults(element);
                    }
                }
            }
        }
    }

    /**
     * This interface is implemented by any component that needs to refresh the
     * view whenever a profile data changes
     */
    @Override
    public void refreshView() {
        super.refreshView();
        // Reruns the search with the stored text so the results reflect the changed data.
        searchElements(mSearchtext);
    }

    @Override
    public void onManualEntry(Element elm) {

        if(elm != null) {
            // Expands the result view at the element's path key. A null element is ignored.
            viewCreator.expandUsingElementPath(elm.getPathKey());
        }
    }

    private void addToSearchResults(Element element) {
        // Stores element.clone() rather than the schema instance. A repeated path key replaces the
        // value but keeps the entry's first position in the map's order.
        searchResults.put(element.getPathKey(), element.clone());
    }

    /**
     * Handles delete requests coming from the adapter. Nothing happens unless the parent, looked
     * up in the schema by parent path key, is an array element and the element is a field array.
     */
    private final ProfileDetailedViewFragment.ArrayFunctions onArrayFunctions = new ProfileDetailedViewFragment.ArrayFunctions() {
        @Override
        public void onArrayDeleted(final Element elm) {
            final Element parentElement = schema.getElement(elm
                    .getParentPathKey());
            if (parentElement != null && parentElement.isArrayElement() && elm.isFieldArray()) {
                DialogUtil
                        .showConfirmationDialog(
                                getActivity(),
                                getString(
                                        R.string.remove_array,
                                        elm.getDisplayName()),
                                getString(R.string.array_delete_confirmation),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Only the positive button removes the data. Any other
                                        // button just dismisses the dialog.
                                        if (DialogInterface.BUTTON_POSITIVE == which) {
                                            if (profileManager != null) {
                                                profileManager.removeProfileData(parentElement, elm,
                                                        true, getActivity());
                                                // Rerunning the search removes the deleted entry
                                                // from the results.
                                                refreshView();
                                            }
                                        } else {
                                            dialog.dismiss();
                                        }
                                    }
                                });
            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled. The stored value for the key returned in the
        // "element.key" extra is passed to the adapter after a 300 ms delay, on a Handler bound to
        // the calling thread's looper.
        if(requestCode == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String elmData = null;
                    if (data != null && data.hasExtra("element.key")) {
                        final String elementKey = data.getStringExtra("element.key");
                        if (elementKey != null) {
                            elmData = profileStore
                                    .getData(elementKey);
                            viewCreator.moveToNextField(elmData);
                        }
                    }
                }
            }, 300);
        }
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }

    @Override
    public void onConsumerAPIData(int requestType, APIEndpoint requestEndpoint, ModelBase result) {
        // Only address component lists are handled. They go to the AddressUtility that viewCreator
        // also holds.
        if (result instanceof FillrAddressComponentList) {
            FillrAddressComponentList fAddress = (FillrAddressComponentList) result;
            mAddressUtil.assignAddressDetails(fAddress);

        }
    }
}
