/*
 * Calls a.a() with a context and a.c, then checks that TSConfig returns a.c for the empty event
 * name and that a.a().a(context) returns false with a ‼️ log line. It then checks that passing a
 * JSON object with persist set to a.c logs a ClassNotFoundException.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class aTest {
    @Test
    public void pluginIsRegisteredAndRefusedWithoutAKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        a.a().a(context, a.c);
        assertEquals(a.c, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(a.a().a(context));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("‼️")));

        a.a().a(context, new JSONObject().put("persist", a.c));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("ClassNotFoundException")));
    }
}
