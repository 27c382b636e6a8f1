/*
 * Abstract backup screen: subclasses supply startExport and startImport. This class creates the
 * Dropbox link helper and the screen analytics in onCreate, wires the three buttons in
 * onCreateView, and listens on the default EventBus only between onStart and onStop. The link
 * button toggles between unlinking, when a key exists, and starting the OAuth flow. Incoming
 * SyncEvents then show progress text, refresh the link state after auth, or show a result dialog
 * when a transfer ends.
 */
package com.quatalor.sync.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.analytics.app.FillrSyncScreenAnalytics;
import com.quatalor.sync.controller.DropboxSyncAPI;
import com.quatalor.sync.model.SyncEvent;

import net.nordedex.helper.DialogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The backup screen: link or unlink Dropbox, export the profile to it or import it back. Progress
 * and results arrive as {@link SyncEvent}s.
 */
public abstract class SyncFragment extends BaseFragment {

    /**
     * Created in onCreate, so it already exists when onCreateView's listeners and showLinkState
     * use it.
     */
    protected DropboxSyncAPI mSync;
    protected FillrSyncScreenAnalytics mSyncAnalytics;

    private TextView mStatus;
    private TextView mProgress;
    private Button mLink;
    private View mExport;
    private View mImport;

    public abstract void startExport();

    public abstract void startImport();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSync = new DropboxSyncAPI(getActivity());
        mSyncAnalytics = new FillrSyncScreenAnalytics(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_sync_fragment, container, false);
        mStatus = (TextView) view.findViewById(R.id.sync_status);
        mProgress = (TextView) view.findViewById(R.id.sync_progress);
        mLink = (Button) view.findViewById(R.id.btn_sync_link);
        mExport = view.findViewById(R.id.btn_sync_export);
        mImport = view.findViewById(R.id.btn_sync_import);
        mLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlinking refreshes the screen at once; linking does not, and the new state
                // appears only when an AUTH event arrives.
                if (mSync.hasAuthKey()) {
                    mSync.clearOAuthCredentials();
                    showLinkState();
                } else {
                    mSync.startOAuthProcess(getActivity());
                }
            }
        });
        mExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExport();
            }
        });
        mImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImport();
            }
        });
        // Sets the label and button states before first display, so export and import start
        // disabled when not linked.
        showLinkState();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFillrActionBarTitleTitle(getString(R.string.fillr_dropbox_backup));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; events posted while the fragment is stopped are not
        // delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors the registration in onStart, so every start is
        // paired with one stop.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * True only while attached and shown; isVisible also requires the view to be displayed.
     */
    public boolean isActive() {
        return isAdded() && isVisible();
    }

    private void showLinkState() {
        boolean linked = mSync.hasAuthKey();
        mStatus.setText(linked ? R.string.fillr_dropbox_linked : R.string.fillr_dropbox_not_linked);
        mLink.setText(linked ? R.string.fillr_dropbox_unlink : R.string.fillr_dropbox_link);
        // Export and import are enabled only while linked.
        mExport.setEnabled(linked);
        mImport.setEnabled(linked);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncEvent event) {
        // Ignores events that arrive when the fragment is not attached, when getActivity and the
        // views cannot be relied on.
        if (!isAdded()) {
            return;
        }
        switch (event.getType()) {
            case PROGRESS:
                mProgress.setVisibility(View.VISIBLE);
                mProgress.setText(event.getProgressText());
                break;
            case AUTH:
                showLinkState();
                break;
            // Every other type is a finished transfer: progress is hidden and a dialog is shown. A
            // failure shows the failed layout whatever the type; a success shows the exported
            // layout for UPLOAD and the imported layout for any other type.
            default:
                mProgress.setVisibility(View.GONE);
                boolean success = event.getStatus() == SyncEvent.Status.SUCCESS;
                DialogUtil.showSyncDialog(getActivity(), !success ? R.layout.com_quatalor_sync_failed
                        : event.getType() == SyncEvent.Type.UPLOAD ? R.layout.com_quatalor_sync_exported
                        : R.layout.com_quatalor_sync_imported);
                break;
        }
    }
}
