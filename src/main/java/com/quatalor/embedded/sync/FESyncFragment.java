/*
 * Runs the Dropbox profile export and import flows on top of SyncFragment, and does nothing while
 * the fragment is inactive or the Dropbox service is running. Export asks for confirmation, then
 * opens FESDKMainActivity for the PIN. Only a RESULT_OK for REQUEST_CODE then starts
 * ProfileSyncService with the EXPORT type. Import skips the PIN activity when the stored PIN is
 * the default one; otherwise it waits for RESULT_OK on REQUEST_CODE_IMPORT. Both import paths end
 * in the import dialog, whose entered PIN is sent to the service as SYNC_KEY.
 */
package com.quatalor.embedded.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.sync.ProfileSyncService;
import com.quatalor.sync.controller.DropboxSyncAPI;
import com.quatalor.sync.helper.PinEntryDialogHelper;
import com.quatalor.sync.view.SyncFragment;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;

/**
 * Dropbox/Sync tab that allows user to upload or import profile data.
 */

public class FESyncFragment extends SyncFragment {
    public static final String TAG = "fe_sync_fragment";

    /**
     * The two codes must stay distinct, because onActivityResult tells export from import only by
     * this value.
     */
    public static final int REQUEST_CODE = 0;
    public static final int REQUEST_CODE_IMPORT = 1;

    public static FESyncFragment newInstance() {
        return new FESyncFragment();
    }

    @Override
    public void startExport() {
        if (isActive() && !mSync.isDropboxServiceRunning()) {
            DialogUtil.showConfirmationDialog(getContext(),
                    getString(R.string.fillr_export_profile),
                    getString(R.string.fillr_upload_profile_dropbox),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startPinActivity(REQUEST_CODE);
                            dialog.dismiss();
                        }
                    });
        }
    }

    @Override
    public void startImport() {
        if (isActive() && !mSync.isDropboxServiceRunning()) {
            if (mPreferenceStore.isDefaultPin()) {
                showImportProfileDialog();
            } else {
                startPinActivity(REQUEST_CODE_IMPORT);
            }
        }
    }

    /**
     * Reached both directly from startImport and from onActivityResult, so the dialog opens either
     * at once or after a successful PIN screen.
     */
    private void showImportProfileDialog() {
        DialogUtil.showImportProfileAuthDialog(getActivity(),
                new PinEntryDialogHelper.PinEntryDialogListener() {
                    @Override
                    public void onPinEntered(String pin, DialogInterface dialog) {
                        mSyncAnalytics.sendEvent(0);
                        // Reload the stored pin into ProfileStore before importing
                        ProfileStore profileStore = ProfileStore_.getInstance_(getContext());
                        profileStore.loadStoredPin();

                        launchImportService(pin);
                        dialog.dismiss();
                    }
                });
    }

    private void launchImportService(String pin) {
        Intent intent = new Intent(getContext(), ProfileSyncService.class);
        // The type is sent as an enum ordinal, so reordering the SyncType constants changes which
        // type this int means.
        intent.putExtra(ProfileSyncService.SYNC_TYPE,
                DropboxSyncAPI.SyncType.IMPORT.ordinal());
        intent.putExtra(ProfileSyncService.SYNC_KEY, pin);
        getContext().startService(intent);
    }

    private void startPinActivity(int requestCode) {
        Intent intent = new Intent(getActivity(), FESDKMainActivity.class);
        // A PIN that is set up and not the default opens the load-profile mode; no PIN or the
        // default one opens the create-password mode.
        if (mPreferenceStore.hasPinSetup() && !mPreferenceStore.isDefaultPin()) {
            intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE, true);
        } else {
            intent.putExtra(FESDKMainActivity.EXTRA_CREATE_PASSWORD, true);
        }
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, FESyncFragment.TAG);
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_CODE, requestCode);
        intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE_TOGGLE_PIN, 1);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled PIN screen, matches neither branch and starts
        // nothing.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // PIN confirmed for export
            mSyncAnalytics.sendEvent(1);
            // Start export
            Intent intent = new Intent(getContext(), ProfileSyncService.class);
            intent.putExtra(ProfileSyncService.SYNC_TYPE,
                    DropboxSyncAPI.SyncType.EXPORT.ordinal());
            getContext().startService(intent);
        } else if (requestCode == REQUEST_CODE_IMPORT && resultCode == Activity.RESULT_OK) {
            // PIN entered, now show the import dialog
            showImportProfileDialog();
        }
    }
}
