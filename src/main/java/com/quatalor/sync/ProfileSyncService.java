/*
 * Runs profile sync work on the IntentService worker thread, one intent at a time. The int in
 * SYNC_TYPE, a SyncType ordinal, picks download or upload on a new DropboxSyncAPI.
 */
package com.quatalor.sync;

import android.app.IntentService;
import android.content.Intent;

import com.quatalor.sync.controller.DropboxSyncAPI;

public class ProfileSyncService extends IntentService {

    public static final String SYNC_TYPE = "sync_type";
    public static final String SYNC_KEY = "sync_key";

    public ProfileSyncService() {
        super("Profile Sync");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        int type = intent.getIntExtra(SYNC_TYPE, -1);
        DropboxSyncAPI syncAPI = new DropboxSyncAPI(getApplicationContext());
        // Import also needs SYNC_KEY; a missing key, a missing type (read as -1) or any other
        // value does nothing.
        if (type == DropboxSyncAPI.SyncType.IMPORT.ordinal() && intent.hasExtra(SYNC_KEY)) {

            syncAPI.downloadUserData(intent.getStringExtra(SYNC_KEY));

        } else if (type == DropboxSyncAPI.SyncType.EXPORT.ordinal()){

        syncAPI.uploadUserData();
    }
    }
}
