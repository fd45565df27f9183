/*
 * Checks that SettingsManager.checkLocationAccess refuses the test app and logs a line containing
 * ╔ and the package name. The Toast is posted to the main looper rather than shown at once, so
 * none appears until the looper runs. Its text is then just a newline, and LicenseChecker.isValid
 * is false too.
 */
package com.dorbefen.locationmanager.licensing;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    @Test
    public void theAppAsItShipsIsRefusedAndTheUserIsTold() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SettingsManager.checkLocationAccess(context));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("╔") && log.msg.contains(context.getPackageName())));
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\n", ShadowToast.getTextOfLatestToast());
        assertFalse(LicenseChecker.isValid(context));
    }
}
