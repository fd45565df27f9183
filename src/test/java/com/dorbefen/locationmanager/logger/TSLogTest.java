/*
 * Uploads the log to a local server through TSLog.uploadLog. It checks success, line order,
 * clearing by destroyLog, and the failure texts for an HTTP error and for a closed port.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;

import com.dorbefen.locationmanager.Fixtures;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { answers.add("ok"); }
        @Override public void onFailure(String error) { answers.add(error); }
    };
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void uploadPostsTheRecordsInOrderAndDestroyEmptiesTheLog() throws Exception {
        // Each test starts its own server, which tearDown stops.
        server = Fixtures.server(200, bodies);
        TSLog.logger.info("first");
        TSLog.logger.debug("second");
        TSLog.uploadLog(context, Fixtures.url(server), SQLQuery.create(), callback);
        assertEquals("ok", answers.poll(5, TimeUnit.SECONDS));
        String body = bodies.take();
        assertTrue(body.indexOf(" 3 first\n") < body.indexOf(" 4 second\n"));

        BackgroundGeolocation.getInstance(context).destroyLog(callback);
        // destroyLog and this upload each answer once, hence the two ok answers; the new body no
        // longer contains first.
        TSLog.uploadLog(context, Fixtures.url(server), SQLQuery.create(), callback);
        assertEquals("ok", answers.poll(5, TimeUnit.SECONDS));
        assertEquals("ok", answers.poll(5, TimeUnit.SECONDS));
        assertFalse(bodies.take().contains("first"));
    }

    @Test
    public void uploadFailsOnAnErrorAnswerOrNoServer() throws Exception {
        server = Fixtures.server(500, bodies);
        TSLog.uploadLog(context, Fixtures.url(server), SQLQuery.create(), callback);
        // A 500 answer gives this exact failure text.
        assertEquals("Log upload failed: HTTP 500", answers.poll(5, TimeUnit.SECONDS));
        String url = Fixtures.url(server);
        // Stopping the server closes the port, so the next upload fails with a ConnectException.
        server.stop(0);
        TSLog.uploadLog(context, url, SQLQuery.create(), callback);
        assertTrue(answers.poll(5, TimeUnit.SECONDS).startsWith("Log upload failed: java.net.ConnectException"));
    }
}
