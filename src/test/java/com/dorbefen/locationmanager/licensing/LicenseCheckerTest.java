/*
 * Checks the path without a licence key. isLicensed is false, and starting the settings service
 * leaves the SDK not ready. An ERROR log contains "| " followed by the package name, and three
 * toasts are shown.
 */
package com.dorbefen.locationmanager.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    @Test
    public void withoutAKeyTheSdkRefusesLogsAndTellsTheUser() {
        Context context = RuntimeEnvironment.getApplication();

        assertFalse(LicenseChecker.isLicensed(context));
        SettingsManager.startService(context);
        assertFalse(SettingsManager.isSdkReady(context));

        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.contains("| " + context.getPackageName())));
        // Idling runs work queued on the main looper, so the toasts it shows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
