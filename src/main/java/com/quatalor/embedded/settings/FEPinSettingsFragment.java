/*
 * Shows the autofill PIN settings as a RecyclerView list whose rows depend on the PIN state. A
 * default or missing PIN gives one "create PIN" row (id 4). A real PIN gives change (id 1), forgot
 * (id 2) and a "request PIN every time" switch (id 3) set from the authentication store. Row taps
 * route through processClick by row id. Change and create open FESDKMainActivity for a result, and
 * forgot pushes FEForgotPinFragment. The switch and row 3 both launch a toggle flow. setupUI
 * rebuilds the list when the back stack changes or a PIN activity returns, so the rows follow the
 * latest stored PIN state.
 */
package com.quatalor.embedded.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.settings.adapter.PinSettingsAdapter;

import java.util.ArrayList;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

public class FEPinSettingsFragment extends BaseFragment {

    public static final String TAG = "FEPinSettingsFragment";

    /**
     * Request codes passed to startActivityForResult; onActivityResult refreshes the list for all
     * three.
     */
    public static final int REQUEST_CODE_CREATE_NEW_PIN = 0;
    public static final int REQUEST_CODE_CHAGE_PIN = 1;
    public static final int REQUEST_CODE_TOGGLE_PIN = 2;
    /**
     * Set in onViewCreated and read by getViewPinExists for the switch row's state, so setupUI
     * must not run before onViewCreated.
     */
    private AuthenticationStore_ store;

    private RecyclerView settingsList;
    private PinSettingsAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Assigned in onViewCreated but not read elsewhere in this class.
     */
    ProfileStore profileStore;

    /**
     * Default Constructor
     */
    public FEPinSettingsFragment() {
    }

    public static FEPinSettingsFragment newInstance() {
        FEPinSettingsFragment fragment = new FEPinSettingsFragment();
        return fragment;
    }

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fe_pin_settings_fragment, container, false);
        settingsList = (RecyclerView) rootView.findViewById(R.id.id_menu_list);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager must be set before setupUI attaches the adapter, or the RecyclerView
        // has no way to lay out rows.
        mLayoutManager = new LinearLayoutManager(getActivity());
        settingsList.setLayoutManager(mLayoutManager);
        profileStore = ProfileStore_.getInstance_(getContext());
        store = AuthenticationStore_.getInstance_(getContext());
        setupUI();

        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Pin Settings Screen");
        event.setCategory("SCREEN_VIEW");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

        FillrAnalyticsServiceBuilder.build().sendEvent(getContext(), event);

    }

    //Update the item name and its details.
    private void setupUI() {
        ArrayList<PinSettingsAdapter.SettingsListItem> listItem = null;

        // A default PIN counts as no PIN, so the user is offered creation. The else branch is
        // reached only when a non-default PIN exists, so listItem is always set before the adapter
        // is built.
        if (mPreferenceStore.isDefaultPin() || !mPreferenceStore.hasPinSetup()) {
            listItem = getViewCreatePin();
        }
        else {
            if (mPreferenceStore.hasPinSetup()) {
                listItem = getViewPinExists();
            }
        }
        // A new adapter is built on every call, so each refresh replaces the rows and reads the
        // switch state fresh from the store.
        adapter = new PinSettingsAdapter(getContext(), listItem, onItemclicked);
        // The row's switch asks for the same change as a tap on the row.
        adapter.setOnCheckedChangedListener(new PinSettingsAdapter.OnCheckChangedListener() {
            @Override
            public void onChecked(CompoundButton buttonView, boolean isChecked) {
                startPinToggleActivity(isChecked);
            }
        });
        settingsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        setFillrActionBarTitleTitle(getString(R.string
                .fillr_settings_menu_autofill_pin_settings));
    }

    PinSettingsAdapter.SettingsListItemClicked onItemclicked = new PinSettingsAdapter.SettingsListItemClicked() {
        @Override
        public void onMenuItemClicked(View view) {
            // The adapter must tag each row view with its Integer position; a missing tag fails on
            // the unboxing cast.
            int position = (int)view.getTag();
            PinSettingsAdapter.SettingsListItem settingsItem = adapter.getItem(position);
            processClick(settingsItem.getId(), settingsItem);
        }
    };

    /**
     * Triggered when an item in the list is clicked.
     * Process the click of the item based on the id of the clicked item.
     */
    private void processClick(int clickId, PinSettingsAdapter.SettingsListItem listItem) {
        Intent intent;
        // The cases match the row ids from getViewPinExists (1–3) and getViewCreatePin (4); any
        // other id does nothing.
        switch (clickId) {
            case 1:
                intent = new Intent(getActivity(), FESDKMainActivity.class);
                intent.putExtra
                        (FESDKMainActivity.EXTRA_CHANGE_PASSWORD, true);
                startActivityForResult(intent, REQUEST_CODE_CHAGE_PIN);
                break;

            case 2:
                // Opens the forgot-PIN screen in place; when it is popped, onBackStackChanged
                // rebuilds this list.
                getMainActivity().pushFragmentOntoStack(FEForgotPinFragment.newInstance(), true, FEForgotPinFragment.TAG);
                break;

            case 3:
                // Asks for the opposite of the row's current state: a checked row starts the flow
                // with requestPin false, which sends toggle extra 0.
                startPinToggleActivity(!listItem.isChecked());
                break;

            case 4:
                intent = new Intent(getActivity(), FESDKMainActivity.class);
                intent.putExtra(FESDKMainActivity.EXTRA_CREATE_PASSWORD, true);
                intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, TAG);
                // Extra value 1 asks for PIN requests to be on once the new PIN is created.
                intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE_TOGGLE_PIN, 1);
                startActivityForResult(intent, REQUEST_CODE_CREATE_NEW_PIN);
                break;
        }
    }

    /**
     * Returns the options need to display
     * to the view if the PIN exists.
     */
    private ArrayList<PinSettingsAdapter.SettingsListItem> getViewPinExists() {
        ArrayList<PinSettingsAdapter.SettingsListItem> listData = new ArrayList<>();

        listData.add(new PinSettingsAdapter.SettingsListItem(1,
                getString(R.string.fillr_change_autofill_pin), "", false));
        listData.add(new PinSettingsAdapter.SettingsListItem(2,
                getString(R.string.fillr_forgot_autofill_pin), "", false));
        // The switch starts in the stored setting, so after a toggle flow returns, setupUI shows
        // whatever the store now holds.
        listData.add(new PinSettingsAdapter.SettingsListItem(3, getString(R.string.request_pin_everytime), "", store.requestPin()));

        return listData;
    }

    /**
     * Returns the options need to display
     * to the view if the PIN is not set up.
     */
    private ArrayList<PinSettingsAdapter.SettingsListItem> getViewCreatePin() {

        ArrayList<PinSettingsAdapter.SettingsListItem> listData = new ArrayList<>();
        listData.add(new PinSettingsAdapter.SettingsListItem(4,
                getString(R.string.fillr_create_pin), "", false));
        return listData;
    }

    /**
     * Rebuilding here means that after a profile is cleared on the forgot-PIN screen and the stack
     * changes, the rows reflect the reset PIN state.
     */
    @Override
    public void onBackStackChanged() {
        setupUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the list refreshes even if the user cancelled the
        // launched activity.
        if (requestCode == REQUEST_CODE_CREATE_NEW_PIN || REQUEST_CODE_CHAGE_PIN == requestCode || requestCode == REQUEST_CODE_TOGGLE_PIN) {
            setupUI();
        }
    }

    private void startPinToggleActivity(boolean requestPin) {
        Intent intent = new Intent(getActivity(), FESDKMainActivity.class);
        intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE, true);
        // true is sent as 1 and false as 0, the same coding case 4 of processClick uses.
        intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE_TOGGLE_PIN, requestPin ? 1 : 0);
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, TAG);
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_CODE, REQUEST_CODE_TOGGLE_PIN);
        startActivityForResult(intent, REQUEST_CODE_TOGGLE_PIN);
        // The analytics event records the requested change at launch time, before the activity
        // reports whether it succeeded.
        analyticsEventPin(requestPin);
    }

    private void analyticsEventPin(boolean requestPin) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Pin Settings Screen");
        event.setCategory("Pin Request Toggle");
        event.setAction(requestPin ? "Pin Request On" : "Pin Request Off");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(getActivity(), event);
    }

}
