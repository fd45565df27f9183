/*
 * Decides whether the host app may use this package by hashing a platform name, fixed text and the
 * app's package name and comparing the result, ignoring case, with a key read from the app's
 * manifest metadata. isValid runs validateLicense once and caches the outcome in static flags, and
 * it always passes debuggable apps. A failed check clears checkDone only in non-debuggable builds,
 * so later calls validate and report again. Failures are written to the system log and an
 * ErrorNotifier is posted to the main thread.
 */
package com.dorbefen.locationmanager.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {

    /**
     * Created on first use by getHandler and bound to the main looper, so posted work runs on the
     * UI thread.
     */
    private static Handler mainHandler            = null;

    /**
     * Set by markChecked before the outcome is known and cleared on failure in non-debuggable
     * builds, which makes isValid retry.
     */
    private static boolean checkDone              = false;
    /**
     * Becomes true only when readLicenseMetaData finds a non-null key, and isValid requires it.
     */
    private static boolean metaDataFound          = false;
    private static boolean licensed               = false;

    private static final String keyNameA = Application.decode("");
    private static final String keyNameB = Application.decode("");
    private static final String keyNameC = Application.decode("");
    private static final String keyNameD = Application.decode("");
    private static final String keyNameE = Application.decode("");
    private static final String keyNameF = Application.decode("");
    private static final String keyNameG = Application.decode("");
    private static final String keyNameH = Application.decode("");
    private static final String keyNameI = Application.decode("");
    private static final String keyNameJ = Application.decode("");
    private static final String keyNameK = Application.decode("");
    private static final String keyNameL = Application.decode("");
    private static final String keyNameM = Application.decode("");
    private static final String keyNameN = Application.decode("");
    private static final String keyNameO = Application.decode("");
    private static final String keyNameP = Application.decode("");
    private static final String keyNameQ = Application.decode("");
    private static final String keyNameS = Application.decode("");
    private static final String keyNameT = Application.decode("");
    private static final String keyNameU = Application.decode("");
    private static final String keyNameV = Application.decode("");

    private static final List<String> packageSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""), Application.decode(""));

    /**
     * Returns the platform name, chosen by which platform classes are present.
     */
    public static String getPlatformName() {
        // The probes run in order and the first that finds its class picks the name; the last
        // value applies when none match.
        return Application.decode(hasOtherClass() ? "" : hasMockClass() ? "" :  hasFrameworkClass() ? "" : hasExtraClass() ? "" : hasSingleClass() ? "" : "");
    }

    private static boolean verifyHash(String packageName, String platform, String licenseBase64) {
        String saltedPackage = platform + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        // A null result, meaning hashing failed, counts as a mismatch rather than an exception.
        byte[] data = hashBytes(saltedPackage);
        if (data != null) {
            // BigInteger(1, data) reads the bytes as a non-negative number, so a high first byte
            // does not produce a minus sign. The width in the format is twice the byte count, for
            // example 32 for a 16-byte digest.
            String hash = String.format(Application.decode("") + (data.length * 2) + Application.decode(""), new BigInteger(1, data));
            return hash.equalsIgnoreCase(licenseBase64);
        }
        return false;
    }

    public static Handler getHandler() {
        // No locking here, so calls are expected from a single thread.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            // The flag constant is read reflectively from ApplicationInfo.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            flagField.getInt(flagField);
            // For a static field, Field.getInt ignores its object argument and yields the flag
            // mask, which is ANDed with the app's flags.
            return (appInfo.flags & flagField.getInt(flagField)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // Any lookup or reflection failure counts as not debuggable, which removes the bypass
            // in isValid.
            return false;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        }
    }

    private static boolean classExists(String classname) {
        try {
            // Class.forName also initializes the class. Only ClassNotFoundException maps to false;
            // other linkage errors propagate to the caller.
            Class.forName(classname);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static byte[] hashBytes(String key) {
        try {
            // The algorithm class is loaded by name. Its static factory taking a String returns an
            // instance, whose byte[] method produces the digest.
            Class<?> digest = Class.forName(Application.decode(""));
            Method digestMethod = digest.getMethod(Application.decode(""), String.class);
            Method digestBytesMethod = digest.getMethod(Application.decode(""), byte[].class);
            Object instance = digestMethod.invoke(digest, Application.decode(""));
            return (byte[])digestBytesMethod.invoke(instance, key.getBytes(Application.decode("")));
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
        // Reached only through one of the catch blocks above, after the error is logged.
        return null;
    }

    private static void markChecked() {
        // Runs before the key is checked, so each failure path in validateLicense must reset
        // checkDone itself.
        checkDone = true;
    }

    public static boolean isValid(Context context) {
        if (!checkDone) {
            // Once checkDone stays true, later calls reuse the cached result without reading
            // metadata or hashing again.
            licensed = validateLicense(context);
        }
        // A debuggable app passes even if validation failed. Otherwise all three flags must hold,
        // so a key that matches but was never marked as found is still rejected.
        return isDebuggable(context) || (checkDone && licensed && metaDataFound);
    }

    public static void verify(Context context) {
        // Runs the check only for its logging and notification side effects and discards the
        // result.
        isValid(context);
    }

    private static boolean hasMockClass() { return classExists(Application.decode("")); }
    private static boolean hasSingleClass() { return classExists(Application.decode("")); }
    private static boolean hasFrameworkClass() { return classExists(Application.decode("")) || classExists(Application.decode("")); }
    private static boolean hasOtherClass() { return classExists(Application.decode("")) || classExists(Application.decode("")); }
    private static boolean hasExtraClass() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }

    /**
     * Validate the license.
     * @return true if the license key matches the package
     */
    private static boolean validateLicense(Context context) {
        // Picks the platform name through the same probe chain as getPlatformName.
        String platform = Application.decode(
                hasOtherClass() ? "" :
                    hasMockClass() ? "" : hasFrameworkClass() ? "" : hasExtraClass() ? "" : hasSingleClass() ? "" : "");

        String packageName = context.getPackageName();
        String licenseKey = readLicenseMetaData(context);
        boolean debuggable = isDebuggable(context);
        markChecked();

        if (licenseKey == null) {
            logError(context, Application.decode(""), Application.decode(""));
            // Debuggable builds keep checkDone set, so the missing-key error is reported only
            // once. Other builds report it on every isValid call.
            if (!debuggable) {
                checkDone = false;
            }
            return false;
        }

        try {
            if (verifyHash(packageName, platform, licenseKey)) {
                return true;
            }
            // Retry without the last package segment if it is a known suffix.
            String[] packages = packageName.split(Application.decode(""));
            // A package name with no delimiter splits into one segment, which is itself tested as
            // the suffix.
            String suffix = packages[packages.length - 1];
            if (packageSuffixes.contains(suffix)) {
                // Let's drop the suffix and try to compute the hash with that instead.
                String sliced = join(Arrays.asList(Arrays.copyOf(packages, packages.length - 1)), Application.decode(""));
                if (verifyHash(sliced, platform, licenseKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception from hashing or splitting is logged here and then treated as a
            // mismatch below.
            final String errorMsg = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), errorMsg);
        }

        String errorMessage = Application.decode("") + licenseKey;
        logError(context, Application.decode(""), errorMessage);
        if (!debuggable) {
            checkDone = false;
        }
        return false;
    }

    private static String readLicenseMetaData(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = app.metaData;
            if (data == null) return null;

            String value = null;
            // The first key takes precedence. Bundle.getString returns null when the value is not
            // a String, which is then treated as absent.
            if (data.containsKey(Application.decode(""))) {
                value = data.getString(Application.decode(""));
            } else if (data.containsKey(Application.decode(""))) {
                value = data.getString(Application.decode(""));
            }
            if (value == null) return null;

            metaDataFound = true;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            String message = e.getMessage();
            // Reported through logError, so the notifier is posted here as well as by the caller's
            // null-key branch.
            logError(context, Application.decode(""), message);
            return null;
        }
    }

    private static String join(List<String> list, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // The delimiter goes only between items, so an empty list yields an empty string and a
        // single item is returned unchanged.
        for (String item : list) {
            if (first) {
                first = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    private static void logError(Context context, String title, String message) {
        StringBuffer error = new StringBuffer();
        String packageName = context.getPackageName();
        error.append(TSLog.header(title + Application.decode("") + packageName));
        error.append(TSLog.boxRow(message));
        // Debuggable builds get an extra row in the logged box.
        if (isDebuggable(context)) {
            error.append(TSLog.boxRow(Application.decode("")));
        }
        error.append(Application.decode(""));
        String errorMsg = error.toString();
        Log.e(Application.decode(""), errorMsg);

        // Post the error notifier to the main thread.
        getHandler().post(new ErrorNotifier(context, title, message));
    }
}
