/*
 * Decides whether plugin features may run in the host app, by comparing a digest held in the app's
 * manifest meta-data with one computed from the package name, and falling back to whether the app
 * is debuggable. One lazily created instance caches the permission result and the debuggable flag.
 * isPermitted reads the configured plugin type from TSConfig and maps it to a class name.
 * checkPlugin then looks up that name's meta-data value and hands it to verifyDigest, retrying
 * once with a shortened package name. processPlugins reflectively calls two methods on classes
 * looked up by event code.
 */
package com.dorbefen.locationmanager.permission;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionHelper {
    public static final int EVENT_PLUGIN = 1;
    /**
     * Holds the single instance. getInstance checks it without locking, and the synchronized
     * createInstance checks it again so only one object is ever stored.
     */
    private static PermissionHelper instance;
    private final static String keyOne = Application.iyn("");
    private final static String keyTwo = Application.iyn("");
    private final static String keyThree = Application.iyn("");
    /**
     * Maps an event code to the class name that processPlugins loads. Only EVENT_PLUGIN is
     * entered, so any other code yields null.
     */
    private static final Map<Integer, String> pluginNames = new HashMap<>();

    /**
     * Holds the last package-name components that checkPlugin strips before its second digest
     * attempt.
     */
    private final static List<String> knownSuffixes = Arrays.asList(
            Application.iyn(""), Application.iyn(""), Application.iyn(""), 
            Application.iyn(""), Application.iyn(""), Application.iyn(""), Application.iyn(""));
    
    /**
     * Only a true value short-circuits isPermitted, so a false result is recomputed on every call.
     */
    private Boolean permitted = false;
    /**
     * Null means not yet computed. Once isDebuggable runs, it caches either outcome here.
     */
    private Boolean debuggable = null;
    
    static {
        pluginNames.put(EVENT_PLUGIN, Application.iyn(""));
    }

    public static PermissionHelper getInstance() {
        if (instance == null) { instance = createInstance(); }
        return instance;
    }

    private String readMetaData(Context context, String key) {

        String value;
        try {
            // GET_META_DATA is needed for ai.metaData to be filled in. The method returns null
            // when the package is not found, the bundle is absent or the key is missing.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = (bundle != null) ? bundle.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return (value != null) ? value : null;
    }

    /**
     * Puts filler only between elements. For example, ["a","b"] with "-" gives "a-b", and an empty
     * list gives "".
     */
    private static String joinWith(List<String> list, String filler) {
        StringBuilder sb = new StringBuilder();
        boolean flag = false;
        for(String string : list) {
            if (!flag) flag = true;
            else sb.append(filler);
            sb.append(string);
        }
        return sb.toString();
    }

    private void logError(String key, String s) {
        TSLog.logger.error(TSLog.error(key + Application.iyn("") + s));
    }

    // Compares the hex digest built from the key and the package name with the expected value.
    private boolean verifyDigest(String s, String key, String digest) {
        MessageDigest md;
        // If the digest algorithm cannot be obtained, the failure is logged with the key and false
        // is returned.
        try { md = MessageDigest.getInstance(Application.iyn(""));
        } catch (Exception e) {
            logError(Application.iyn("") + key, s);
            return false;
        }

        try {
            byte[] bytes = md.digest((key + Application.iyn("") + s + Application.iyn("") + Application.iyn(""))
                    .getBytes(Application.iyn("")));
            // BigInteger(1, bytes) reads the bytes as a positive magnitude, so a high first bit
            // cannot produce a minus sign. The format width is twice the byte count.
            String s2 = String.format(Application.iyn("") + bytes.length * 2 + Application.iyn(""), new BigInteger(1, bytes));
            // The comparison ignores case, so the stored value may be written in upper or lower
            // case.
            if (s2.equalsIgnoreCase(digest)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.iyn("")));
        }

        return false;
    }

    private static synchronized PermissionHelper createInstance( ) {
        if (instance == null) { instance = new PermissionHelper(); }
        return instance;
    }

    /**
     * Each failure, including the one thrown when className is null, is logged and swallowed, so
     * callers never see an exception from here.
     */
    private void invokePluginMethod(Context context, String className) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
            Method method = clazz.getMethod(Application.iyn(""), Context.class);
            // The second method is called on the object returned by the first one.
            clazz.getMethod(Application.iyn("")).invoke(method.invoke(clazz, context));
        } catch (ClassNotFoundException e) {
            Log.e(Application.iyn(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.iyn(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.iyn(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.iyn(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.iyn(""), e.toString());
        }
    }

    private boolean isDebuggable(Context context) {
        if (debuggable != null) { return debuggable; }

        boolean debuggable;
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo;
            Field msgField = ApplicationInfo.class.getDeclaredField(Application.iyn(""));
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            // The flag bits are masked with the integer read from the named ApplicationInfo field.
            // Any lookup failure counts as not debuggable.
            int msgFieldValue = msgField.getInt(msgField);
            debuggable = 0 != (applicationInfo.flags & msgFieldValue);
        } catch(PackageManager.NameNotFoundException e) {
            debuggable = false;
        } catch (NoSuchFieldException e) {
            debuggable = false;
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            debuggable = false;
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        this.debuggable = debuggable;
        return this.debuggable;
    }

    /**
     * The class name doubles as the meta-data key, and the value stored under that key is the
     * expected digest.
     */
    private boolean checkPlugin(Context context, String className) {
        String s = context.getPackageName();
        String digest = readMetaData(context, className);
        String key = (digest == null) ? null : digest;

        if (key == null) {
            logError(Application.iyn("") + className, Application.iyn("") + className + Application.iyn(""));
            return false;
        }

        try {
            if (verifyDigest(s, className, key)) { return true; }

            // Retry without the last package name component when it is a known suffix.
            String[] components = s.split(Application.iyn(""));
            // A package name with a single component is retried as an empty name, because copyOf
            // keeps zero elements and joinWith then returns "".
            String suffix = components[components.length - 1];
            if (knownSuffixes.contains(suffix)) {
                s = joinWith(Arrays.asList(Arrays.copyOf(components, components.length - 1)), Application.iyn(""));
                if (verifyDigest(s, className, key)) { return true; }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.iyn("")));
        }


        // The logged name is the shortened package name if a retry happened, otherwise the full
        // one.
        logError(Application.iyn("") + className, s);
        return false;
    }

    /**
     * Records the plugin for the event in TSConfig and then runs isPermitted, so its result is
     * cached. That boolean is discarded, and any other pluginType is ignored.
     */
    public void enablePlugin(Context context, int pluginType) {
        if (pluginType == EVENT_PLUGIN) {
            TSConfig.getInstance(context).setPluginForEvent(EVENT_PLUGIN, Application.iyn(""));
            isPermitted(context);
        }
    }

    public void processPlugins(Context context, JSONObject plugins) {

        Iterator<String> i = plugins.keys();
        while (i.hasNext()) {
            String key = i.next();
            try {
                // A value that is not an integer throws JSONException, which is logged before the
                // loop moves to the next key.
                int eventCode = plugins.getInt(key);
                invokePluginMethod(context, pluginNames.get(eventCode));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPermitted(Context context) {
        if (permitted) { return permitted; }

        // A value of zero or less skips the digest check entirely and leaves only the debuggable
        // fallback.
        int pluginType = TSConfig.getInstance(context).getPluginForEvent(Application.iyn(""));
        if (pluginType > 0) {
            String plugin = null;

            if (pluginType == EVENT_PLUGIN) {
                plugin = Application.iyn("");
            }

            if (plugin != null) {
                permitted = checkPlugin(context, plugin);
            }
        }

        if (!permitted) {
            // A debuggable app is permitted even without a matching digest, and that true value
            // stays cached in permitted.
            permitted = isDebuggable(context) ? true : false;
        }

        return permitted;
    }
}
