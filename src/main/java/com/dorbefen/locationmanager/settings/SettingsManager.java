/*
 * Keeps the SDK's configuration as static fields that are mirrored into SharedPreferences, driven
 * by the list of Setting descriptors in `settings`. loadSettings walks that list against an
 * incoming JSON object: parseValue reads and clamps each present key, resolveValue may pass it
 * through a static method named by the setting, storeField writes the result into the static field
 * whose name equals the key, and writeValue persists the parsed value. persistDefaults runs the
 * same resolve, store and write steps using each setting's default. verifySignature compares a hex
 * digest built from the package name with a key read from manifest meta-data, and on mismatch
 * reportFailure logs and posts a SettingsFailureEvent. `prefs` must be non-null before any method
 * that reads or edits preferences runs.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.licensing.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    public static final String fallback = Application.iyn("");
    public static final String nullTag = Application.iyn("");
    public static final String emptyName = Application.iyn("");
    public static final String emptyValue = Application.iyn("");

    public static final boolean autoStart       = true;
    public static final boolean persistent      = true;
    public static final boolean enabledByDefault = true;
    public static final boolean debugLogs       = false;
    public static final boolean verbose         = false;
    public static final boolean compress        = false;
    public static final boolean strict          = false;
    public static final boolean forced          = false;
    public static final boolean legacy          = false;
    public static final boolean silent          = false;
    public static final boolean offline         = false;

    public static final String keyGroup         = Application.iyn("");
    public static final String eventKey         = Application.iyn("");
    public static final String userAgent        = Application.iyn("");

    public static final String blank            = "";
    public static final String nothing          = "";
    public static final String tagUnusedDefault = "";
    private static final String tagPrefix       = Application.iyn("");
    public static final String emptyTag         = "";
    public static final String unusedTag        = "";
    public static final String defaultTag       = "";
    public static final String logPrefix        = Application.iyn("");

    public static final int modeOn              = 1;
    public static final int offMode             = 0;
    public static final int invalid             = -1;
    public static final int unlimited           = -1;
    public static final int noLimit             = -1;
    public static final int none                = 0;
    public static final int radius              = 25;
    public static final int confidenceThreshold = 75;
    public static final int defaultLogLevel     = 5;
    public static final int defaultMaxHistory   = 3;

    public static final long shortInterval      = 1000L;
    public static final long oneSecondMs        = 1000L;
    public static final long longInterval       = 10000L;
    public static final long tenSecondsMs       = 10000L;
    public static final long shortDelay         = 5L;
    public static final long noDelay            = 0L;

    public static final float percentScale      = 100.0F;

    public static final Float fullScale = 100.0F;
    public static final Float defaultDistance = 10.0F;
    public static final Integer maxWait = 60;
    public static final Float baseDistanceValue = 1.0F;
    public static final Integer threshold = 25;
    public static final Boolean disabled = false;
    public static final Integer defaultLevel = 0;
    public static final Integer timeoutMs = 60000;
    public static final Integer defaultCode = defaultLevel;
    public static final String nullValue = null;

    /**
     * Each field below whose name equals a Setting key is assigned by reflection in storeField.
     * Renaming one breaks that link, and storeField then logs a NoSuchFieldException instead of
     * storing the value.
     */
    public static Long sessionStart;
    public static Integer heartbeatInterval;
    public static ArrayList<Integer> typeCodes;
    public static Boolean paused;
    public static Integer maxBatch;
    public static Long lastUpdate;
    public static Boolean stationary;
    public static Boolean enabled;
    public static Integer priority;
    public static Integer geofenceMode;
    public static String licenseKey;
    public static String serverUrl;
    public static Boolean running;
    public static Integer accuracy;
    public static Boolean ready;
    public static Integer locationAge;
    public static JSONObject config;
    public static JSONObject extras;
    public static JSONObject defaults;
    public static String sessionToken;
    public static String accountId;
    public static String authToken;
    public static String platform;
    public static Integer retryCount;
    public static Long startTime;
    public static Boolean moving;
    public static Boolean scheduled;
    public static Boolean booting;
    public static Integer activityMode;
    public static Boolean stopOnTerminate;
    public static Boolean startOnBoot;
    public static Boolean showNotification;
    public static Boolean shutdown;
    public static Boolean geofence;
    public static Boolean foreground;
    public static Integer heartbeatCount;
    public static Boolean supportsBackground;
    public static Boolean logEnabled;
    public static Integer syncInterval;
    public static Boolean enableHeadless;
    public static String sessionId;
    public static String deviceId;
    public static String tenant;
    public static Boolean powerSaver;
    public static String apiKey;
    public static Float speedLimit;
    public static String appId;
    public static Float baseDistance;
    public static String overrideId;
    public static Integer batchSize;
    public static String scheduleUrl;
    public static Float gain;
    public static JSONArray geofences;
    public static Long lastFixTime;
    public static String appVersion;
    public static Long lastHeartbeat;
    public static Boolean wakeUp;
    public static Integer burstCount;
    public static String userAgentValue;
    public static Long lastSeen;
    public static Integer distanceFilter;
    public static Boolean filtering;
    public static Float smoothing;
    public static Boolean allowMock;
    /**
     * Only these three fields start with values, so their getters work before any load. The other
     * boxed fields are null until stored, and getters that unbox them into primitives throw
     * NullPointerException.
     */
    public static Boolean tracking = disabled;
    public static Integer logLevel = defaultLogLevel;
    public static Integer maxHistory = defaultMaxHistory;

    /**
     * Dereferenced by every method that reads or edits preferences, so it must be assigned first.
     */
    private static SharedPreferences prefs;
    /**
     * Iteration order here fixes the order in which settings are parsed, stored and written.
     * loadedKeys lists the keys found by the most recent loadSettings call.
     */
    public static ArrayList<Setting> settings = new ArrayList<>();
    public static ArrayList<String> loadedKeys = new ArrayList<>();
    /**
     * The class-level lock checked by isRunning; it is separate from each Setting's own `locked`
     * flag.
     */
    private static boolean locked = false;
    private static boolean initialised = false;
    private static boolean hasDefaults = false;
    private static boolean forceRefresh = false;
    private static boolean hasApiKey = false;
    private static boolean appFlagged = false;
    /**
     * Set at the end of loadSettings and read through isLoaded.
     */
    private static boolean loaded = false;

    /**
     * Only delegates to LicenseChecker; isSdkReady below reports that checker's result.
     */
    public static void startService(Context context) {
        LicenseChecker.checkLicense(context);
    }

    public static boolean isSdkReady(Context context) {
        return LicenseChecker.isLicensed(context);
    }

    private static void setLocked(boolean locked) {
        SettingsManager.locked = locked;
    }

    private static boolean getLocked() {
        return locked;
    }

    private static boolean checkSignature(Context context) {
        return verifySignature(context);
    }

    /**
     * True only when `enabled` is true and the mode is nonzero. Unboxing throws
     * NullPointerException while either field is still null.
     */
    private static boolean isGeoEnabled() {
        return enabled && geofenceMode.intValue() != 0;
    }

    private static boolean getPaused() {
        return paused;
    }

    private static boolean getReady() {
        return ready;
    }

    /**
     * Maps an accuracy value onto a location request priority code.
     */
    private static Integer toLocationPriority(Integer accuracy) {
        // Unboxing throws NullPointerException for a null argument. Traced: 0 gives high accuracy,
        // 100 gives low power, 3000 gives passive, and 10 falls through to balanced.
        int value = accuracy;
        if (value == -2 || value == -1 || value == 0) {
            return Priority.PRIORITY_HIGH_ACCURACY;
        }
        if (value == 100) {
            return Priority.PRIORITY_LOW_POWER;
        }
        if (value == 1000 || value == 3000) {
            return Priority.PRIORITY_PASSIVE;
        }
        return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    private static Integer normalizePriority(Integer priority) {
        int value = priority;
        if (value >= -2 && value <= 2) {
            return value;
        }
        return priority;
    }

    /**
     * Tests the application's flags against an ApplicationInfo flag looked up by name.
     */
    private static boolean hasAppFlag(Context context) {
        // Any failure to find the package or the named field, or to read the field, yields false,
        // so a flag that can't be checked counts as unset.
        String packageName = context.getPackageName();
        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.iyn(""));
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            // The mask is the named ApplicationInfo field's int value. The test passes if any of
            // its bits is set in the app's flags. Example: flags 0b0110 with mask 0b0010 gives
            // true.
            int flagMask = field.getInt(field);
            return ((flags & flagMask) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        }
    }

    /**
     * Retrieves the app's key from the AndroidManifest.xml <meta-data> block
     */
    private static String readMetaKey(Context context) {
        try {
            // GET_META_DATA is requested so that metaData is filled from the manifest's meta-data
            // entries.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String apiKey = app.metaData.getString(Application.iyn(""));
            if (apiKey == null) {
                return null;
            } else {
                // hasApiKey only ever becomes true here. A missing key leaves it at its earlier
                // value, which ensureLoaded later reads.
                hasApiKey = true;
            }
            return apiKey;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void markInitialised() {
        initialised = true;
    }

    private static boolean verifySignature(Context context) {
        // Recorded first so that reportFailure can replace its message text for flagged apps.
        appFlagged = hasAppFlag(context);

        String packageName = context.getPackageName();
        String apiKey = readMetaKey(context);
        String reason;
        // With no key, the failure is reported under a replacement package string rather than the
        // real package name.
        if (apiKey == null) {
            reason = Application.iyn("");
            packageName = Application.iyn("");
        } else {
            try {
                MessageDigest md = MessageDigest.getInstance(Application.iyn(""));
                // Runs as soon as a digest instance exists, before any comparison, so
                // `initialised` becomes true even when the key later fails to match.
                markInitialised();
                String s = packageName + Application.iyn("") + Application.iyn("");
                try {
                    byte[] msg = md.digest(s.getBytes(Application.iyn("")));
                    // Signum 1 reads the digest bytes as a positive magnitude, so a first byte
                    // with its high bit set can't produce a negative number.
                    BigInteger number = new BigInteger(1, msg);
                    // The width put into the format is msg.length * 2, two characters per digest
                    // byte. For example, a 32-byte digest gives 64, which keeps leading zeros in
                    // the string compared with the key.
                    String digest = String.format(Application.iyn("") + (msg.length * 2) + Application.iyn(""), number);
                    // Case-insensitive, so upper- and lower-case hex in the manifest key both
                    // match. A match returns true without reporting anything.
                    if (digest.equalsIgnoreCase(apiKey)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.iyn("")));
                }
            } catch (Exception e) {
                // Digest unavailable: reported as a failure below.
            }
            // Reached after a mismatch or after either exception, so every path that doesn't
            // return true reports a failure and returns false.
            reason = Application.iyn("");
        }
        reportFailure(reason, packageName);
        return false;
    }

    private static void loadSettings(JSONObject config) {
        // Cleared first so loadedKeys reflects only this config.
        loadedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();

        for (int i=0;i<settings.size();i++) {
            Setting setting = settings.get(i);
            // Locked settings keep their current field and stored value whatever the config holds.
            if (setting.locked) {
                continue;
            }
            if (!config.has(setting.key)) {
                continue;
            }
            try {
                // The key is recorded before parsing, so it stays listed even if parsing throws
                // JSONException and nothing is stored.
                loadedKeys.add(setting.key);
                Object value = parseValue(config, setting);
                Object resolved = resolveValue(value, setting);
                // The field receives the resolved value, while preferences receive the parsed and
                // clamped value from before resolution. A setting with a transform method can
                // therefore hold different values in memory and on disk.
                storeField(resolved, setting);
                writeValue(value, setting, editor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Placed after the loop so TSLog picks up any logLevel and maxHistory values the loop has
        // just stored.
        TSLog.setLogLevel(SettingsManager.getLogLevel());
        TSLog.setMaxHistory(SettingsManager.getMaxHistory());
        // One apply commits every write from the loop together. The write to disk is asynchronous.
        editor.apply();
        loaded = true;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static void clearState() {
    }

    private static void setLicenseKey(String licenseKey) {
        SettingsManager.licenseKey = licenseKey;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static boolean getLogEnabled() {
        return logEnabled;
    }

    private static void setLogEnabled(boolean log) {
        // Updates the field first, then persists it under a single key with an asynchronous apply.
        // The setters below follow the same pattern.
        logEnabled = log;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.iyn(""), log);
        editor.apply();
    }

    private static boolean getPowerSaver() {
        return powerSaver;
    }

    private static void setPowerSaver(boolean value) {
        powerSaver = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.iyn(""), value);
        editor.apply();
    }

    private static boolean getEnableHeadless() {
        return enableHeadless;
    }

    private static void setEnableHeadless(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        enableHeadless = value;
        // A null value throws NullPointerException when unboxed for putBoolean, after the field
        // has already been set to null.
        editor.putBoolean(Application.iyn(""), value);
        editor.apply();
    }

    private static Float getSpeedLimit() {
        return speedLimit;
    }

    private static void setSpeedLimit(Float value) {
        speedLimit = value;
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the field just assigned. A null Float fails on unboxing, as in the boolean setter
        // above.
        editor.putFloat(Application.iyn(""), speedLimit);
        editor.apply();
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static void setDeviceId(String value) {
        deviceId = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.iyn(""), deviceId);
        editor.apply();
    }

    private static boolean isDeviceIdMatch() {
        // Case-insensitive comparison; throws NullPointerException while deviceId is null.
        return deviceId.equalsIgnoreCase(Application.iyn(""));
    }

    private static long getStartTime() {
        return startTime;
    }

    private static void setStartTime(long value) {
        startTime = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.iyn(""), startTime);
        editor.apply();
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static boolean getForeground() {
        return foreground;
    }

    private static boolean getScheduled() {
        return scheduled;
    }
    private static boolean getBooting() {
        return booting;
    }
    private static boolean getStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean getStartOnBoot() {
        return startOnBoot;
    }

    private static boolean getWakeUp() {
        return wakeUp;
    }

    private static boolean getShowNotification() {
        return showNotification;
    }

    private static boolean getShutdown() {
        return shutdown;
    }

    private static boolean getGeofence() {
        return geofence;
    }

    private static boolean getStationary() {
        return stationary;
    }

    private static boolean getAllowMock() {
        return allowMock;
    }

    private static boolean getTracking() {
        return tracking;
    }

    private static void logSettings() {
        // Presized to 4096 characters because the whole settings dump is built into one log
        // message.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.iyn("")));
        try {
            JSONObject cache = buildSettingsJson();
            // Indented by two spaces per level. If building fails, the header and trailer are
            // still logged around nothing.
            sb.append(cache.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.iyn(""));
        TSLog.logger.info(sb.toString());
    }

    private static Boolean isKeyLoaded(String key) {
        return loadedKeys.contains(key);
    }

    private static boolean isRunning() {
        // True only when running and the class lock is clear; unboxing a null `running` throws.
        return (running && !locked);
    }

    private static String getUserAgentValue() {
        return userAgentValue;
    }

    private static void setMaxBatch(Integer val) {
        maxBatch = val;
    }

    private static Integer getMaxBatch() {
        return maxBatch;
    }

    private static void persistDefaults() {
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0, len = settings.size(); i < len; i++) {
            Setting setting = settings.get(i);

            // Keep an existing stored value of a setting marked to keep it
            if (prefs.contains(setting.key)) {
                if (setting.keepStored) {
                    continue;
                }
            }

            // Every other setting has its stored value overwritten by its default. Example: a
            // stored 50 with default 10 and keepStored false becomes 10 both in the field and in
            // preferences.
            Object resolved = resolveValue(setting.defaultValue, setting);
            storeField(resolved, setting);
            writeValue(setting.defaultValue, setting, editor);
        }
        editor.apply();
    }

    /**
     * Reads a setting from SharedPreferences by its type:
     * 0 string, 1 integer, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array.
     */
    private static Object readValue(Setting setting) {
        // The default is cast to the requested type. A default of the wrong type, or a stored
        // value of another type, raises ClassCastException, which is caught below and answered
        // with the raw default.
        Object defaultValue = setting.defaultValue;
        try {
            switch (setting.type) {
                case 0: {
                    // A null default is passed through as a null fallback instead of calling
                    // toString on it.
                    return prefs.getString(setting.key, (defaultValue != null) ? defaultValue.toString() : null);
                }
                case 1: {
                    return prefs.getInt(setting.key, (Integer) defaultValue);
                }
                case 2: {
                    return prefs.getFloat(setting.key, (Float) defaultValue);
                }
                case 3: {
                    return prefs.getBoolean(setting.key, (Boolean) defaultValue);
                }
                case 4: {
                    return prefs.getLong(setting.key, (Long) defaultValue);
                }
                case 5: {
                    JSONObject value;
                    try {
                        // JSON settings are stored as text and parsed here. Text that fails to
                        // parse is logged and replaced by an empty object, so callers never get
                        // null for type 5.
                        value = new JSONObject(prefs.getString(setting.key, defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.iyn("") + setting.key));
                        e.printStackTrace();
                        value = new JSONObject();
                    }
                    return value;
                }
                case 6: {
                    JSONArray value;
                    try {
                        // Same as the object case, with an empty array as the fallback.
                        value = new JSONArray(prefs.getString(setting.key, defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.iyn("") + setting.key));
                        e.printStackTrace();
                        value = new JSONArray();
                    }
                    return value;
                }
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.iyn("") + setting.key + Application.iyn("")));
            return defaultValue;
        }
        // Reached only for a type code outside 0–6.
        return null;
    }

    /**
     * Passes a value through the setting's named static method, if it has one.
     */
    private static Object resolveValue(Object value, Setting setting) {
        if (value == null) {
            // A null value is replaced by the default before any method lookup, so transform
            // methods never receive a null from this path.
            value = setting.defaultValue;
        }
        if (setting.methodName == null) {
            return value;
        }

        try {
            Method method = null;
            // The method is looked up by name and by the boxed parameter type matching the setting
            // type. Types 3, 5 and 6 have no case here.
            switch (setting.type) {
                case 0: {
                    method = SettingsManager.class.getDeclaredMethod(setting.methodName, String.class);
                    break;
                }
                case 1: {
                    method = SettingsManager.class.getDeclaredMethod(setting.methodName, Integer.class);
                    break;
                }
                case 2: {
                    method = SettingsManager.class.getDeclaredMethod(setting.methodName, Float.class);
                    break;
                }
                case 4: {
                    method = SettingsManager.class.getDeclaredMethod(setting.methodName, Long.class);
                    break;
                }
            }
            if (method == null) {
                // With no matching case, the incoming value is dropped and the default is returned
                // instead. For example, a boolean setting that names a method always resolves to
                // its default.
                return setting.defaultValue;
            }
            // The target passed to invoke is ignored for a static method. The method's return
            // value becomes the resolved value.
            return method.invoke(SettingsManager.class, value);
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }

        // After any reflection failure, null is returned, and callers store that null into the
        // field.
        return null;
    }

    private static void writeValue(Object value, Setting setting, SharedPreferences.Editor editor) {
        switch (setting.type) {
            case 0: {
                // A null string is passed through; SharedPreferences treats putString with null as
                // removing the key.
                editor.putString(setting.key, (value != null) ? value.toString() : null);
                break;
            }
            case 1: {
                // Casting and unboxing require a non-null value of exactly the setting's boxed
                // type, otherwise an unchecked exception escapes to the caller.
                editor.putInt(setting.key, (Integer) value);
                break;
            }
            case 2: {
                editor.putFloat(setting.key, (Float) value);
                break;
            }
            case 3: {
                editor.putBoolean(setting.key, (Boolean) value);
                break;
            }
            case 5:
            case 6: {
                // JSON objects and arrays are saved as their text form, which readValue parses
                // back.
                editor.putString(setting.key, value.toString());
                break;
            }
            case 4: {
                editor.putLong(setting.key, (Long) value);
                break;
            }
        }
    }

    private static void ensureLoaded(Context context) {
        // Forces a fresh verification. Otherwise, defaults are written only when the app flag is
        // unset and at least one of the three flags is false. Example: initialised and hasApiKey
        // true but hasDefaults false still writes defaults.
        if (forceRefresh) {
            SettingsManager.verifySignature(context);
        } else if (!hasAppFlag(context) && (!initialised || !hasDefaults || !hasApiKey)) {
            // Cache defaults if they weren't initialized.
            persistDefaults();
        }
    }

    private static boolean checkBackgroundSupport() {
        // From API 26 the field is forced true. On older versions the existing field is returned,
        // and unboxing throws if it is still null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            supportsBackground = true;
        }
        return supportsBackground;
    }

    private static Object parseValue(JSONObject config, Setting setting) throws JSONException {
        Object value = config.get(setting.key);
        // org.json's NULL sentinel equals null, so an explicit JSON null yields the setting's
        // default rather than an error.
        if (value.equals(null)) {
            return setting.defaultValue;
        }
        try {
            // Types 0, 5 and 6 keep the raw value that JSONObject.get returned. org.json's typed
            // getters coerce numeric strings, so "15" becomes 15 for an integer setting.
            switch (setting.type) {
                case 1: {
                    value = config.getInt(setting.key);
                    break;
                }
                case 2: {
                    // Read as a double and narrowed to float to match the Float fields and
                    // putFloat.
                    value = (float) config.getDouble(setting.key);
                    break;
                }
                case 3: {
                    value = config.getBoolean(setting.key);
                    break;
                }
                case 4: {
                    value = config.getLong(setting.key);
                    break;
                }
            }
        } catch (NumberFormatException | JSONException e) {
            String message = Application.iyn("") + setting.key + Application.iyn("") + value + Application.iyn("") + setting.defaultValue + Application.iyn("");
            TSLog.logger.warn(TSLog.warn(message));
            // A value that can't be coerced is logged and replaced by the default, which then
            // skips the limit check below.
            return setting.defaultValue;
        }

        // The limit casts below assume it is boxed as the same type as the value.
        if (setting.limit == null) {
            return value;
        }
        // Values below the setting's limit are replaced by the limit.
        boolean limited = false;
        switch (setting.type) {
            case 1: {
                limited = ((Integer)value) < ((Integer)setting.limit);
                break;
            }
            case 2: {
                limited = ((Float)value) < ((Float)setting.limit);
                break;
            }
            case 4: {
                limited = ((Long)value) < ((Long)setting.limit);
                break;
            }
        }

        if (limited) {
            String message = Application.iyn("") + setting.key + Application.iyn("") + value + Application.iyn("") + setting.limit;
            TSLog.logger.warn(TSLog.warn(message));
            // The limit acts as a minimum. Example: with limit 10, an input of 5 returns 10 while
            // 15 passes through unchanged. Boolean and string settings are never clamped.
            return setting.limit;
        }

        return value;
    }

    private static JSONObject buildSettingsJson() {
        JSONObject cache = new JSONObject();
        for (int i = 0, len = settings.size(); i < len; i++) {
            Setting setting = settings.get(i);
            // Only settings already present in preferences appear in the output, so defaults that
            // were never written are left out.
            if (!prefs.contains(setting.key)) {
                continue;
            }

            Object value = readValue(setting);
            if (setting.type == 2) {
                // The Float goes through its string form, so 0.1f appears as 0.1 rather than the
                // widened 0.10000000149011612.
                value = Double.valueOf(value.toString());
            }

            try {
                cache.put(setting.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.iyn("") + setting.key + Application.iyn("")), e);
            }
        }
        return cache;
    }

    /**
     * Writes a value into the static field named by the setting's key.
     */
    private static void storeField(Object value, Setting setting) {
        try {
            // Field.set ignores its first argument for a static field. A value not assignable to
            // the field's type throws IllegalArgumentException, which is not caught here.
            Field field = SettingsManager.class.getDeclaredField(setting.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.iyn("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.iyn("") + setting.key));
            e.printStackTrace();
        }
    }

    private static void reportFailure(String reason, String packageName) {
        // For flagged apps, both the reason and the package text are replaced before logging and
        // posting.
        if (appFlagged) {
            reason = Application.iyn("");
            packageName = Application.iyn("");
        }

        String message = new StringBuffer().append(TSLog.header(reason)).append(TSLog.boxRow(packageName)).toString();
        Log.i(Application.iyn(""), message);
        // Posted on the default EventBus, so any registered subscriber for SettingsFailureEvent
        // receives the reason and package text.
        EventBus.getDefault().post(new SettingsFailureEvent(reason, packageName));
    }

    /**
     * Splits a list into type codes; unrecognised entries are logged and skipped.
     */
    private static ArrayList<Integer> parseTypeCodes(String value) {
        ArrayList<Integer> codes = new ArrayList<>();
        // Characters matching the replace pattern are removed before the string is split into
        // tokens.
        for (String token : Arrays.asList(value.replaceAll(Application.iyn(""), "")
                .split(Application.iyn("")))) {
            int code;
            // Tokens are compared case-insensitively and mapped to fixed codes. Matching the first
            // and fourth constants in that order gives [0, 8]. Order and duplicates are kept.
            if (token.equalsIgnoreCase(Application.iyn(""))) {
                code = 0;
            } else if (token.equalsIgnoreCase(Application.iyn(""))) {
                code = 1;
            } else if (token.equalsIgnoreCase(Application.iyn(""))) {
                code = 2;
            } else if (token.equalsIgnoreCase(Application.iyn(""))) {
                code = 8;
            } else if (token.equalsIgnoreCase(Application.iyn(""))) {
                code = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.iyn("") + token));
                continue;
            }
            codes.add(code);
        }
        return codes;
    }

    private static ArrayList<Integer> getTypeCodes() {
        return typeCodes;
    }

    private static JSONObject getDefaults() {
        return defaults;
    }

    private static JSONObject getConfig() {
        return config;
    }

    private static JSONObject getExtras() {
        return extras;
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static String getAppVersion() {
        return appVersion;
    }

    private static String getAccountId() {
        // An empty string is reported as null; a null field throws NullPointerException.
        return !accountId.isEmpty() ? accountId : null;
    }

    private static Integer getSyncInterval() {
        return syncInterval;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static Integer getBurstCount() {
        return burstCount;
    }

    private static long getLastUpdate() {
        return lastUpdate;
    }

    private static float getGain() {
        return gain;
    }

    private static String getServerUrl() {
        String url = serverUrl;
        // A null url is replaced by a fixed fallback string, and the field itself is not changed.
        return url == null ? Application.iyn("") : url;
    }
    private static String getScheduleUrl() {
        return scheduleUrl;
    }

    private static String getSessionToken() {
        return sessionToken;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static String getAppId() {
        return appId;
    }

    private static String getEffectiveAppId() {
        // A non-empty override wins. An empty one falls back to appId; a null one throws.
        return !overrideId.isEmpty() ? overrideId : appId;
    }

    private static float getSmoothing() {
        return smoothing;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static void setBaseDistance(float value) {
        baseDistance = value;
    }

    private static int getLocationAge() {
        return locationAge;
    }

    private static long getLastFixTime() {
        return lastFixTime;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }
    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }
    private static Integer getHeartbeatCount() {
        return heartbeatCount;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static long getLastSeen() {
        return lastSeen;
    }

    private static long getSessionStart() {
        return sessionStart;
    }

    /**
     * Returns the stored value when it is one of the two accepted values; otherwise logs it and resets it.
     */
    private static String getPlatform() {
        if (!platform.equalsIgnoreCase(Application.iyn(""))
                && !platform.equalsIgnoreCase(Application.iyn(""))) {
            // The replacement is written back into the field, so later calls return it directly.
            TSLog.logger.warn(TSLog.warn(Application.iyn("") + platform));
            platform = Application.iyn("");
        }
        return platform;
    }

    private static String getAuthToken() {
        // Same rule as getAccountId: empty becomes null, null throws.
        return !authToken.isEmpty() ? authToken : null;
    }
    private static String getTenant() {
        return tenant;
    }

    private static int getPriority() {
        return priority;
    }

    private static Integer getGeofenceMode() {
        return geofenceMode;
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getAccuracy() {
        return accuracy;
    }

    private static boolean getMoving() {
        return moving;
    }

    private static boolean getFiltering() {
        return filtering;
    }

    private static Integer getActivityMode() {
        return activityMode;
    }

    private static float scaleByDistance(float distance) {
        // Non-positive distances and active filtering both return the base value without any
        // scaling.
        if (distance <= 0 || getFiltering()) return baseDistance;

        // Multiplying by 5 and then dividing by 5 cancels out, so d is distance / 5 rounded
        // half-up. Example: distance 12 gives floor(2.4 + 0.5) = 2.
        float d = (float)(Math.floor(distance / 5.0 + 0.5) * 5.0 / 5.0);
        if (d < 0) d = 0;
        // Continuing the example, with baseDistance 1 and smoothing 0.5 the result is 1 + 1 * 0.5
        // * 2 = 2.0.
        return baseDistance + (baseDistance * smoothing * d);
    }

}
