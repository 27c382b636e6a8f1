/*
 * Runs DownloadSchemaService's intent handler directly and watches the String events it posts on
 * the default EventBus. The test registers itself in setUp and collects every posted string in
 * posted; tearDown unregisters it. One test checks that a first download stores an ETag, writes
 * the schema file and loads version 5.0, and that a second run makes a request but posts no new
 * event. The other points the server setting at a closed port and checks that nothing is posted
 * and the loaded schema still has root elements.
 */
package com.quatalor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.quatalor.TestServer;
import com.quatalor.TestSingletons;
import com.quatalor.core.FillrEnv;
import com.quatalor.core.FillrSchemaConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nordedex.helper.SchemaDownloader;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema_;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadSchemaServiceTest {

    private final List<String> posted = new ArrayList<String>();
    private Context context;

    @Subscribe
    public void onEvent(String message) {
        posted.add(message);
    }

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        context = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private void runService() {
        // handleIntent runs the handler on the test thread, so its effects can be checked as soon
        // as it returns.
        Robolectric.buildIntentService(DownloadSchemaService.class, new Intent(context, DownloadSchemaService.class))
                .create().handleIntent();
    }

    @Test
    public void downloadsOnceThenServerSaysNotModified() throws Exception {
        StandInServer server = TestServer.start();
        try {
            runService();
            assertEquals(1, posted.size());
            assertEquals("SchemaDownloaded", posted.get(0));
            assertTrue(AuthenticationStore_.getInstance_(context).xsdETag().length() > 0);
            assertTrue(new File(context.getFilesDir(), "fillr-schema.xsd").exists());
            assertEquals("5.0", Schema_.getInstance_(context).getVersion());

            // Second run: still one event, yet two requests reached the schema path, so the
            // service asked again and loaded nothing new.
            runService();
            assertEquals(1, posted.size());
            assertEquals(2, server.received("/v5/fillr-schema-en.xsd.gz").size());
        } finally {
            TestServer.stop(server);
        }
    }

    @Test
    public void withoutServerTheShippedSchemaStays() throws Exception {
        // A stopped stand-in: nothing answers on its port
        StandInServer stopped = TestServer.start();
        TestServer.stop(stopped);
        System.setProperty(FillrEnv.SERVER_SETTING, stopped.getUrl());
        try {
            // Calls the downloader directly with the English endpoint and a 2000 timeout before
            // running the service.
            assertTrue(SchemaDownloader.performDownload(context, AuthenticationStore_.getInstance_(context),
                    FillrSchemaConfig.schema.getEndPoint("en"), FillrSchemaConfig.schema.getFileName(), 2000));
            runService();
        } finally {
            // Cleared in finally so later tests use the default server setting even if an
            // assertion here fails.
            System.clearProperty(FillrEnv.SERVER_SETTING);
        }
        assertTrue(posted.isEmpty());
        assertFalse(Schema_.getInstance_(context).getRootElements().isEmpty());
    }
}
