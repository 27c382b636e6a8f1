/*
 * Gives each screen of the host a preference store and a back-stack subscription while it is
 * attached. It also supplies empty defaults for the API and profile callbacks, which subclasses
 * override as needed. API answers reach a screen only while it is added: onBeforeAPICallback
 * returns isAdded(), and when that is false the client drops the answer before any other callback
 * runs.
 */
package com.quatalor.core;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.schema.Element;

/**
 * Base for the screens hosted by a {@link BaseActionbarActivity}: preferences, the host's title,
 * API answers and profile refreshes. While attached it listens to the host's back stack, so a
 * screen can update itself when the user comes back to it.
 */
public abstract class BaseFragment extends Fragment implements ConsumerAPIClientListener, FillrBaseUIEventListener,
        FragmentManager.OnBackStackChangedListener {

    private static final String TAG = "com.quatalor";

    protected AppPreferenceStore mPreferenceStore = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built anew on every attach from that context; null until the first attach.
        mPreferenceStore = new AppPreferenceStore(context);
        // Paired with the removal in onDetach, so onBackStackChanged fires only while attached.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onDetach() {
        // The fragment manager may already be null here, so the removal is guarded.
        if (getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(this);
        }
        super.onDetach();
    }

    /** The host activity, or null when it is not a BaseActionbarActivity. */
    public BaseActionbarActivity getMainActivity() {
        return getActivity() instanceof BaseActionbarActivity ? (BaseActionbarActivity) getActivity() : null;
    }

    public void setFillrActionBarTitleTitle(String title) {
        // Does nothing when the host is another kind of activity.
        if (getMainActivity() != null) {
            getMainActivity().setTitle(title);
        }
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void onManualEntry(Element element) {
    }

    @Override
    public boolean onBeforeAPICallback() {
        // False before the fragment is added or once it is removed, so late answers are dropped.
        return isAdded();
    }

    @Override
    public void onConsumerAPILog(int callId, String log) {
        // Only the text is logged, at debug level; the call id is not written.
        Log.d(TAG, log);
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

    @Override
    public void onConsumerAPIData(int callId, APIEndpoint endpoint, ModelBase data) {
    }
}
