/*
 * Downloads the schema for the device language on the IntentService worker thread and reloads the
 * shared schema only when a new one arrived.
 */
package com.quatalor.service;

import android.app.IntentService;
import android.content.Intent;

import com.quatalor.core.FillrSchemaConfig;

import net.nordedex.helper.SchemaDownloader;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema_;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches the schema for the device's language. When a new one arrives (the server's ETag
 * changed), the shared schema is reloaded and "SchemaDownloaded" is posted on the EventBus.
 */
public class DownloadSchemaService extends IntentService {

    public static final String SCHEMA_DOWNLOADED = "SchemaDownloaded";

    public DownloadSchemaService() {
        super("DownloadSchemaService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AuthenticationStore authStore = AuthenticationStore_.getInstance_(this);
        // Read before the download so a change of ETag shows that a new schema was written.
        String previousETag = authStore.xsdETag();
        boolean errorHappened = SchemaDownloader.performDownload(this, authStore,
                FillrSchemaConfig.schema.getEndPoint(SchemaDownloader.getLanguage(this)),
                FillrSchemaConfig.schema.getFileName(), FillrSchemaConfig.TIME_OUT);
        // Unchanged ETag or an error leaves the loaded schema as is and posts nothing.
        if (!errorHappened && !previousETag.equals(authStore.xsdETag())) {
            Schema_.getInstance_(this).loadSchema(this);
            // Posted from the worker thread, so subscribers run there unless they choose another
            // thread mode.
            EventBus.getDefault().post(SCHEMA_DOWNLOADED);
        }
    }
}
