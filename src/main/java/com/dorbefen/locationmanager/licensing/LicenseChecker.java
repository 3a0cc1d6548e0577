package com.dorbefen.locationmanager.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.AlertRunnable;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Holds process-wide license state in static fields. verifyLicense fills that state and returns
 * whether the key matched. isLicensed combines the cached result with the app's debuggable flag
 * and with whether a meta-data key was found.
 */
public class LicenseChecker {
    // Decoded when the class loads; not referenced elsewhere in this class.
    private static final String textAlpha = Application.decode("");
    private static final String textBravo = Application.decode("");
    private static final String textCharlie = Application.decode("");
    private static final String textDelta = Application.decode("");
    private static final String textEcho = Application.decode("");
    private static final String textFoxtrot = Application.decode("");
    private static final String textGolf = Application.decode("");
    private static final String textHotel = Application.decode("");
    private static final String textIndia = Application.decode("");
    private static final String textJuliett = Application.decode("");
    private static final String textKilo = Application.decode("");
    private static final String textLima = Application.decode("");
    private static final String textMike = Application.decode("");
    private static final String textNovember = Application.decode("");
    private static final String textOscar = Application.decode("");
    private static final String textPapa = Application.decode("");
    private static final String textQuebec = Application.decode("");
    private static final String textSierra = Application.decode("");
    private static final String textTango = Application.decode("");
    private static final String textUniform = Application.decode("");
    private static final String textVictor = Application.decode("");

    // Package name suffixes that may be dropped before the key is checked again
    private static final List<String> packageSuffixes = Arrays.asList(
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode("")
    );

    /**
     * Set to true before each verification. On a failed check it is reset to the debuggable flag.
     * So a failed check in a non-debuggable app runs again on the next isLicensed call, while a
     * passed check does not.
     */
    private static boolean checkDone = false;
    /**
     * Set only by readMetaDataKey when a non-null key string is found, and never cleared.
     */
    private static boolean hasMetaDataKey = false;
    private static boolean licenseValid = false;
    /**
     * Created lazily by getMainHandler on first use.
     */
    private static Handler mainHandler;

    // Public API
    public static boolean isLicensed(Context context) {
        // After a failure in a non-debuggable build, checkDone stays false, so verification and
        // its error report repeat on every call.
        if (!checkDone) {
            licenseValid = verifyLicense(context);
        }

        // A debuggable app counts as licensed whatever the key. Otherwise all three flags must
        // hold. For example, a key that is present but does not match in a release build leaves
        // checkDone false, so the result is false.
        return isDebuggable(context) || (checkDone && licenseValid && hasMetaDataKey);
    }

    public static void checkLicense(Context context) {
        // Runs the same check only for its side effects (cached state, error log and alert) and
        // discards the boolean.
        LicenseChecker.isLicensed(context);
    }

    // Core license verification logic
    private static boolean verifyLicense(Context context) {
        // The salt is whichever string getDetectionResult picks from the classes loadable in this
        // process. So a given key matches only when the same branch is taken.
        String salt = getDetectionResult();
        String packageName = context.getPackageName();
        String encKey = readMetaDataKey(context);
        boolean isDebug = isDebuggable(context);

        // Marked before any branch so both success returns leave checkDone true. Both failure
        // paths overwrite it below.
        markChecked();

        if (encKey == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            // Only a debuggable app keeps the failed result cached.
            checkDone = isDebug;
            return false;
        }

        try {
            if (matchesHash(packageName, salt, encKey)) {
                return true;
            }

            // If the split pattern matches nothing, parts holds just the whole package name, and
            // that name is tested as the last segment.
            String[] parts = packageName.split(Application.decode(""));
            String lastPart = parts[parts.length - 1];

            // If the last segment is a listed suffix, the hash is tried again without it. For
            // example, a four-segment name is rejoined from its first three segments using the
            // decoded delimiter.
            if (packageSuffixes.contains(lastPart)) {
                String trimmed = join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.decode(""));
                if (matchesHash(trimmed, salt, encKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception from splitting or hashing is logged here and falls through to the
            // failure report below instead of propagating.
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }

        // The reported message includes the key value that was read.
        String errorMsg = Application.decode("") + encKey;
        reportError(context, Application.decode(""), errorMsg);
        checkDone = isDebug;

        return false;
    }

    /**
     * The checks run in a fixed order and the first match wins. If classes from two groups are
     * loadable, only the earlier group's string is returned. The final return covers the case
     * where none is found.
     */
    public static String getDetectionResult() {
        if (hasInstrumentationClass()) {
            return Application.decode("") ;
        } else if (hasHookClass()) {
            return Application.decode("");
        } else if (hasSuspiciousClass()) {
            return Application.decode("");
        } else if (hasDebugClass()) {
            return Application.decode("");
        } else if (hasRootClass()) {
            return Application.decode("");
        }
        return Application.decode("");
    }

    /**
     * Each has-helper below is true if any of its class names resolves through classExists.
     */
    private static boolean hasInstrumentationClass() {
        return classExists(Application.decode("")) ||
               classExists(Application.decode(""));
    }

    private static boolean hasHookClass() {
        return classExists(Application.decode(""));
    }

    private static boolean hasSuspiciousClass() {
        return classExists(Application.decode("")) ||
               classExists(Application.decode(""));
    }

    private static boolean hasDebugClass() {
        return classExists(Application.decode("")) ||
               classExists(Application.decode(""));
    }

    private static boolean hasRootClass() {
        return classExists(Application.decode(""));
    }

    private static String readMetaDataKey(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is needed for appInfo.metaData to be filled in; without it the bundle
            // is null.
            android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;

            String value = null;
            if (meta != null) {
                // The first key takes precedence, and the second is read only when the first is
                // absent. A key whose value is not a string gives null from getString, which is
                // treated as missing.
                if (meta.containsKey(Application.decode(""))) {
                    value = meta.getString(Application.decode(""));
                } else if (meta.containsKey(Application.decode(""))) {
                    value = meta.getString(Application.decode(""));
                }
            }

            // Only a non-null value sets hasMetaDataKey. Without it, isLicensed stays false in
            // non-debuggable builds.
            if (value != null) {
                hasMetaDataKey = true;
                return value;
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            reportError(context, Application.decode(""), e.getMessage());
            return null;
        }
    }

    private static boolean isDebuggable(Context context) {
        String pkg = context.getPackageName();
        try {
            android.content.pm.ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
            try {
                // The flag mask comes from a static field of ApplicationInfo looked up by name.
                // For a static field, the object passed to getInt is ignored.
                Field debugField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                debugField.getInt(debugField);

                int flags = appInfo.flags;
                int debugFlag = debugField.getInt(debugField);
                // True when the mask bit is set in this app's flags.
                return (flags & debugFlag) != 0;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                // A reflection failure counts as not debuggable, as does a NameNotFoundException
                // below.
                return false;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    // Compares the hex digest of salt, package name and suffixes with the configured key
    private static boolean matchesHash(String pkg, String salt, String expected) {
        // The hashed input is the salt, the package name and three decoded strings concatenated. A
        // null hash (digest unavailable) counts as a mismatch.
        byte[] hash = computeHash(salt + Application.decode("") + pkg + Application.decode("") + Application.decode(""));
        if (hash != null) {
            // BigInteger with signum 1 reads the digest as unsigned. hash.length * 2 is the
            // digest's hex length (64 for a 32-byte digest) and is spliced into the format string.
            // The comparison ignores case.
            String hex = String.format(Application.decode("") + (hash.length * 2) + Application.decode(""), new BigInteger(1, hash));
            return hex.equalsIgnoreCase(expected);
        }
        return false;
    }

    private static byte[] computeHash(String input) {
        try {
            // The digest class, its factory and digest methods, the algorithm name and the charset
            // are all resolved by name. Every failure is logged and ends in the null return.
            Class<?> digestClass = Class.forName(Application.decode(""));
            Method getInstance = digestClass.getMethod(Application.decode(""), String.class);
            Method digest = digestClass.getMethod(Application.decode(""), byte[].class);
            Object instance = getInstance.invoke(digestClass, Application.decode(""));
            return (byte[]) digest.invoke(instance, input.getBytes(Application.decode("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Class.forName also initializes the class when it is found. Only ClassNotFoundException is
     * caught, so linkage or initializer errors propagate to the caller.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The delimiter goes only between elements. For example, ["a","b","c"] with "." gives "a.b.c",
     * and an empty list gives "".
     */
    private static String join(List<String> parts, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (!first) {
                sb.append(delimiter);
            } else {
                first = false;
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static void markChecked() {
        // Kept true by successful verification; the failure paths of verifyLicense overwrite it
        // afterwards.
        checkDone = true;
    }

    /**
     * Writes a boxed message to the log, adding one extra row when the app is debuggable. It then
     * posts an AlertRunnable to the main thread, so it can be called from any thread.
     */
    private static void reportError(Context context, String title, String message) {
        StringBuffer sb = new StringBuffer();
        String pkg = context.getPackageName();
        sb.append(TSLog.header(title + Application.decode("") + pkg));
        sb.append(TSLog.boxRow(message));

        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }

        sb.append(Application.decode(""));
        String formatted = sb.toString();
        Log.e(Application.decode(""), formatted);

        // The alert is posted rather than run directly, so it executes later on the main looper.
        getMainHandler().post(new AlertRunnable(context, title, message));
    }

    public static Handler getMainHandler() {
        // The check is not synchronized, so concurrent first calls may each create a Handler; the
        // last one stored is kept.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
