/*
 * Checks PermissionHelper without a licence key. Enabling the event plugin records it in TSConfig,
 * yet isPermitted stays false. processPlugins logs, rather than throws, for entries it cannot load
 * or read.
 */
package com.dorbefen.locationmanager.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.tslocationmanager.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    @Test
    public void enabledPluginIsRecordedButNotPermittedWithoutAKeyAndUnloadablePluginsAreLogged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PermissionHelper helper = PermissionHelper.getInstance();

        helper.enablePlugin(context, PermissionHelper.EVENT_PLUGIN);

        // Application.iyn returns its argument unchanged, so the key looked up is the literal
        // itself.
        assertEquals(PermissionHelper.EVENT_PLUGIN, TSConfig.getInstance(context).getPluginForEvent(Application.iyn("")));
        assertFalse(helper.isPermitted(context));

        // "missing" holds a valid int but no loadable class, which is logged at ERROR as
        // ClassNotFoundException. "bad" holds "x", whose int conversion fails and is logged at
        // DEBUG.
        helper.processPlugins(context, new JSONObject().put("missing", PermissionHelper.EVENT_PLUGIN).put("bad", "x"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("ClassNotFoundException")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.DEBUG && l.msg.contains("cannot be converted to int")));
    }
}
