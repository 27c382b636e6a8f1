/*
 * Base fragment for the profile home screen: it lists the schema's root elements in a RecyclerView
 * and opens a detail fragment for the tapped element. onCreateView sets up the schema, profile
 * store and adapter that the click listener and analytics rely on, so it has to run before any tap
 * is handled. A tap on a feedback header button runs its action and then hides the header, saving
 * that choice to the preference store. Any other tap opens the element and sends an analytics
 * event. Subclasses may supply their own adapter through createAdapter, and must provide the
 * share, feedback, click and dashboard behaviour.
 */
package com.quatalor.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.ProfileImageUtility;
import com.quatalor.home.adapter.BaseProfileHomeListViewAdapter;
import com.quatalor.home.adapter.FProfileHomeListViewAdapter;
import com.quatalor.profile.ProfileDetailedViewFragment;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

/**
 *
 * Small Display that shows Elements (Personal/Addresses etc). On Clicking the
 * Element, DetailedFragment is started showing all details of the Element.
 */
public abstract class HomeFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "home_fragment";

    protected RecyclerView listView = null;
    protected FProfileHomeListViewAdapter adapter = null;

    private RecyclerView.LayoutManager mLayoutManager;
    protected ProfileImageUtility profileImageUtility = null;
    protected ProfileStore profileStore = null;
    protected Schema schema = null;

    private final static int FILLR_PERM_REQUEST_EXTERNAL_STORAGE = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.f_fragment_home, container, false);

        listView = (RecyclerView) rootView.findViewById(R.id.f_home_listview);

        schema = Schema_.getInstance_(getActivity());
        mLayoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(mLayoutManager);

        profileStore = ProfileStore_.getInstance_(getActivity());
        // Creates or reuses the adapter, so it must come before setItemTouchListener below, which
        // would otherwise meet a null adapter on first creation.
        populateProfileElements(getProfileRootElements());

        BaseActionbarActivity activity = getMainActivity();
        if (activity != null){
            activity.showLogo();
        }

        adapter.setItemTouchListener(listView);
        return rootView;
    }

    private List<Element> getProfileRootElements() {
        // Copying means adding or removing entries in the adapter's list leaves the schema's own
        // list untouched.
        return new ArrayList<>(schema.getRootElements());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setProfileImage();
    }

    @Override
    public void onBackStackChanged() {

    }

    public void setProfileImage() {
        // profileImageUtility starts as null and is never assigned in this class, so this does
        // nothing unless a subclass sets it.
        if (profileImageUtility != null) {
            // Restore a previously selected profile image, if any
            profileImageUtility.setIfPreviouslySelected();
        }
    }

    /**
     * The flag is written to the preference store as well as the adapter; notifyDataSetChanged
     * makes the list redraw at once without the header row.
     */
    private void hideFeedbackView() {
        mPreferenceStore.setFeedbackFormShow(false);
        adapter.setHasHeaderView(false);
        adapter.notifyDataSetChanged();
    }

    private void populateProfileElements(List<Element> elements) {
        // The adapter is a field and outlives view rebuilds, so a later onCreateView only hands it
        // the fresh element list instead of recreating it.
        if (adapter == null) {
            adapter = createAdapter(elements);
            listView.setAdapter(adapter);
        } else {
            adapter.setElementData(elements);
            adapter.notifyDataSetChanged();
            // A rebuilt view has a new list view
            listView.setAdapter(adapter);
        }
    }

    /**
     * onItemClicked is a field initialised when the fragment is constructed, so it is already set
     * when this is first called from onCreateView.
     */
    protected FProfileHomeListViewAdapter createAdapter(List<Element> elements) {
        return new FProfileHomeListViewAdapter(getActivity(), elements, onItemClicked);
    }

    BaseProfileHomeListViewAdapter.ProfileHomeListItemListener onItemClicked =
            new BaseProfileHomeListViewAdapter.ProfileHomeListItemListener() {

                @Override
                public void onItemClicked(View view, int position) {
                    // Button ids are checked first; only a tap matching none of them counts as an
                    // element row and uses position to look the element up.
                    if (view.getId() == com.quatalor.core.R.id.btnOne) {
                        hideFeedbackView();
                    } else if (view.getId() == com.quatalor.core.R.id.btnTwo) {
                        startFeedbackActivity();
                        hideFeedbackView();
                    } else if (view.getId() == com.quatalor.core.R.id.btn_feedback_skip) {
                        hideFeedbackView();
                    } else if (view.getId() == com.quatalor.core.R.id.btn_feedback_rateus) {
                        // openPlayStore drops the header before launching, and hideFeedbackView
                        // then also saves the flag and refreshes the list, even if the launch
                        // failed.
                        openPlayStore();
                        hideFeedbackView();
                    } else if (view.getId() == com.quatalor.core.R.id.btn_feedback_share) {
                        startShareActivity();
                        hideFeedbackView();
                    } else {
                        Element obj = adapter.getElement(position);
                        startDetailedFragment(obj);
                        sendAnalyticsEvent(obj);
                    }
                }
            };

    private void sendAnalyticsEvent(Element obj) {
        AnalyticsEvent eventBuilder = new AnalyticsEvent();
        eventBuilder.setScreen("Profile View");
        eventBuilder.setCategory("FILLAPP_PROFILE");
        eventBuilder.setAction("SELECT");
        eventBuilder.setLabel(obj.getPathKey());
        eventBuilder.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        eventBuilder.setProfileCompleteness(profileStore.getProfileCompletePercentage(schema));
        eventBuilder.setFormsFilled(mPreferenceStore.getCountOfFormsFilled());
        FillrAnalyticsServiceBuilder.build().sendEvent(getActivity(), eventBuilder);
    }

    protected abstract void startShareActivity();

    protected abstract void startFeedbackActivity();

    private void startDetailedFragment(Element elem) {
        FragmentActivity mainActivity = getActivity();
        // Only a BaseActionbarActivity host can push the detail fragment; under any other host the
        // tap opens nothing.
        if (mainActivity instanceof BaseActionbarActivity) {
            BaseActionbarActivity activity = (BaseActionbarActivity) mainActivity;
            if (activity != null) {
                activity.pushFragmentOntoStack(
                        ProfileDetailedViewFragment.newInstance(elem.getPathKey(), elem.isArrayElement() || elem.isAddress()),
                        ProfileDetailedViewFragment.TAG);
            }
        }
    }

    private void openPlayStore() {
        String url = "market://details?id=" + getActivity().getPackageName();
        Uri marketUri = Uri.parse(url);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        try {
            adapter.setHasHeaderView(false);
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
            Toast.makeText(getActivity(), "Sorry, could not launch market", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public abstract void onClick(View view);

    public abstract void setDashboardData();
}
