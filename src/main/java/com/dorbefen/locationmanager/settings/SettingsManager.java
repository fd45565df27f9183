/*
 * Keeps a location-tracking component's configuration in static fields and mirrors it into the
 * SharedPreferences held in `prefs`, which must be set before any method that reads or writes it.
 * A list of SettingDescriptor entries drives generic handling, using type codes 0 String, 1
 * Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject and 6 JSONArray. applyConfig parses each key
 * from a JSON object, clamps it to a minimum and passes it through an optional reflective
 * converter. It then assigns the static field of the same name and stages the raw value for
 * storage, while applyDefaults fills in defaults. verifySignature compares a digest of the package
 * name with a manifest meta-data key and posts a SettingsFailureEvent when they differ.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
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

@SuppressWarnings({"SameParameterValue","unused"})
public class SettingsManager {
    public static final String loggerTag = Application.tBDwmjdvzq("");
    public static final String loggerName = Application.tBDwmjdvzq("");
    public static final String notifyTag = Application.tBDwmjdvzq("");
    public static final String separator = Application.tBDwmjdvzq("");
    public static final String stopReason = Application.tBDwmjdvzq("");
    public static final String channelId = "";

    private static final String settingsName = Application.tBDwmjdvzq("");
    public static final String hashSalt = Application.tBDwmjdvzq("");
    public static final String apiEndpoint = Application.tBDwmjdvzq("");
    public static final String packageSuffix = "";
    public static final String keyPrefix = Application.tBDwmjdvzq("");

    public static final String tokenKey = "";
    public static final String hostKey = "";
    public static final String headerKey = "";
    public static final String signingKey = "";

    public static final int unknownValue = -1;
    public static final int modeNone = 0;
    public static final int modeOn = 1;
    public static final int unsetValue = -1;

    public static final long pickTimeout = 10000L;

    public static final int stateIdle = 0;

    public static final long defaultInterval = 1000L;
    public static final long defaultTimeout = 10000L;
    public static final long fastestInterval = 1000L;

    public static final float accuracyThreshold = 100.0F;

    public static final boolean useAlarms = true;

    public static final boolean useDebugLog = false;
    public static final boolean enableHistory = false;
    public static final boolean enableRemoteLogging = false;
    public static final boolean useSecure = false;

    public static final boolean useFused = false;

    public static final boolean defaultEnabled = true;
    public static final boolean allowMock = true;

    public static final boolean useGps = false;
    public static final boolean useWakeLock = false;

    public static final boolean defaultScheduling = false;

    public static final int defaultMode = -1;

    public static final int batteryThreshold = 75;
    public static final int minBatteryLevel = 25;

    public static final int defaultLogLevel = 5;
    public static final int defaultMaxHistory = 3;

    // Defaults
    public static final long defaultTime = 0L;
    public static final Float defaultAccuracy = 100F;
    public static final Integer headlessTimeout = 60000;
    public static final Boolean defaultDisabled = false;
    public static final Integer defaultStatus = 0;
    public static final String pendingAction = null;
    public static final Float minDisplacement = 1F;
    public static final Integer batteryLevelThreshold = 25;
    public static final Float maxSpeed = 10F;
    // Refers to the same boxed zero as defaultStatus.
    public static final Integer initialStatus = defaultStatus;
    public static final Integer pollInterval = 60;

    public static final long minIntervalSeconds = 5L;

    // The only boxed setting field given an initial value; the others stay null until
    // applyDefaults or applyConfig assigns them through setFieldValue.
    public static Boolean registered = defaultDisabled;
    public static Boolean moving;
    public static Integer state;
    public static Integer lastState;
    public static Long heartbeatTime;
    public static Boolean enabled;
    public static Integer heartbeatInterval;
    public static Boolean stopOnExit;
    public static Boolean keepAwake;
    public static Boolean locationActive;
    public static Float smallestDisplacement;
    public static Float distanceFilter;
    public static Float motionThreshold;
    public static Float speedFactor;
    public static Integer priority;
    public static Boolean providerEnabled;
    public static Boolean networkEnabled;
    public static Integer retryAttempts;
    public static Boolean deviceIdle;
    public static Boolean powerSaveEnabled;

    public static Integer mode;
    public static Integer maxRetryCount;
    public static Long lastUpdateTime;
    public static Long locationTimestamp;
    public static Long elapsedTime;
    public static Long sessionStartTime;
    public static Long lastActivityTime;

    // Starts at the same value as defaultLogLevel, so getLogLevel can unbox it before any
    // configuration is applied.
    public static Integer logLevel = 5;
    public static Boolean debugEnabled;
    // Starts at the same value as defaultMaxHistory, for the same reason as logLevel.
    public static Integer maxHistory = 3;

    public static Integer stopTimeout;
    public static Boolean autoSync;
    public static Integer batchSize;
    public static String syncUrl;
    public static String authToken;
    public static String serverUrl;
    public static Integer maxRecords;

    public static Boolean locationEnabled;
    public static Boolean elasticityDisabled;
    public static Boolean foreground;
    public static Boolean headless;
    public static Boolean tracking;
    public static String userId;
    public static String appKey;
    public static String userAgent;
    public static String deviceName;
    public static String deviceModel;
    public static String notificationTitle;
    public static String notificationText;
    public static String notificationSubtitle;
    public static Integer notificationPriority;
    public static String notificationChannel;
    public static Integer notificationId;
    public static Boolean stopOnTerminate;
    public static String sessionId;
    public static String provider;
    public static JSONObject settingsJson;
    public static Integer activeCount;
    public static Boolean schedulingEnabled;
    public static Boolean stationary;
    public static JSONObject extrasJson;
    public static JSONArray geofencesJson;
    public static JSONObject geofenceJson;
    public static String version;
    public static ArrayList<Integer> activityTypes;
    public static Boolean charging;
    public static Boolean wifiOnly;
    // Registry that drives every generic load, store and export, processed in list order. Each
    // descriptor's key must equal the name of a static field declared here, because setFieldValue
    // looks the field up by that name.
    public static ArrayList<SettingDescriptor> settings = new ArrayList<>();
    // Keys supplied by the most recent applyConfig call; it is cleared at the start of each call
    // and read through containsLoadedKey.
    public static ArrayList<String> loadedKeys = new ArrayList<>();

    // When true, shouldTrack returns false whatever `tracking` holds.
    private static boolean overrideEnabled = false;
    // Set by markLoaded as soon as verifySignature obtains a digest, before the comparison, so it
    // is also true after a mismatch.
    private static boolean initialized = false;
    private static boolean failed = false;
    private static boolean checked = false;
    // Set once readMetaDataKey finds the meta-data key, and never cleared in this class.
    private static boolean hasMetaData = false;
    // Refreshed on each verifySignature call and read by postSettingsFailure.
    private static boolean debuggable = false;
    // Becomes true after the first applyConfig call and is exposed through isLoaded.
    private static boolean loaded = false;

    private static SharedPreferences prefs;

    // Exports only keys that already exist in prefs, so settings that were never stored are left
    // out rather than filled with defaults. Each value is read through readSettingValue with its
    // descriptor type.
    private static JSONObject collectSettingsJson() {
        JSONObject settings = new JSONObject();
        for (int i=0;i<SettingsManager.settings.size();i++) {
            SettingDescriptor setting = SettingsManager.settings.get(i);
            if (prefs.contains(setting.key)) {
                Object value = readSettingValue(setting);

                // Float settings are exported as Double.
                if (setting.type == 2) {
                    // Going through the string keeps the decimal form: 0.1f becomes "0.1" and then
                    // the double 0.1, while direct widening would give 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    // A key that cannot be put is logged and left out, and the loop continues with
                    // the next descriptor.
                    settings.put(setting.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.tBDwmjdvzq("") + setting.key + Application.tBDwmjdvzq("")), e);
                }
            }
        }
        return settings;
    }
    // Reads a stored value using the getter for the descriptor's type, passing the default as the
    // fallback for a missing key. An unknown type code returns null.
    private static Object readSettingValue(SettingDescriptor setting) {
        Object value = null;

        try {
            switch (setting.type) {
                case 0: // String
                    // A null default gives null for a missing key instead of the text "null".
                    value = prefs.getString(setting.key, (setting.defaultValue == null) ? null : setting.defaultValue.toString());
                    break;
                case 1: // Integer
                    // SharedPreferences throws ClassCastException when the key is stored under a
                    // different type. That case is caught below and yields the default.
                    value = prefs.getInt(setting.key, (Integer) setting.defaultValue);
                    break;
                case 2: // Float
                    value = prefs.getFloat(setting.key, (Float) setting.defaultValue);
                    break;
                case 3: // Boolean
                    value = prefs.getBoolean(setting.key, (Boolean) setting.defaultValue);
                    break;
                case 4: // Long
                    value = prefs.getLong(setting.key, (Long) setting.defaultValue);
                    break;
                case 5: // JSONObject
                    try {
                        // Stored JSON text is parsed into a new object on each call. Unparseable
                        // text yields an empty object, not the default.
                        value = new JSONObject(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.tBDwmjdvzq("") + setting.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6: // JSONArray
                    try {
                        value = new JSONArray(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.tBDwmjdvzq("") + setting.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.tBDwmjdvzq("") + setting.key + Application.tBDwmjdvzq("")));
            value = setting.defaultValue;
        }
        return value;
    }
    // Maps a value through an optional converter method named by setterName. A null value is
    // replaced by the default first. Without a setterName the value is returned unchanged.
    private static Object invokeConverter(Object value, SettingDescriptor setting) {
        if (value == null) {
            value = setting.defaultValue;
        }

        if (setting.setterName == null) {
            return value;
        }

        try {
            Class<?> paramClass = null;
            Method method = null;

            // Only types 0, 1, 2 and 4 get a parameter class. For Boolean and JSON descriptors
            // that name a setter, `method` stays null and the default is returned instead of the
            // value.
            switch (setting.type) {
                case 0:
                    paramClass = String.class;
                    break;
                case 1:
                    paramClass = Integer.class;
                    break;
                case 2:
                    paramClass = Float.class;
                    break;
                case 4:
                    paramClass = Long.class;
                    break;
            }
            if (paramClass != null) {
                // getMethod matches only public methods whose single parameter is exactly this
                // boxed class, so a converter must be declared public static with that signature.
                method = SettingsManager.class.getMethod(setting.setterName, paramClass);
            }
            // For a static method the receiver passed to invoke is ignored, so passing the Class
            // object works.
            return (method != null) ? method.invoke(SettingsManager.class, value) : setting.defaultValue;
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
        // Reached only after a reflective failure. The null result is what setFieldValue then
        // stores in the field.
        return null;
    }
    // Callers check has() first, because json.get throws JSONException for a missing key. Types 0,
    // 5 and 6 keep the raw object org.json produced, while numeric and boolean types are read
    // again with the typed getter and then clamped.
    private static Object parseSettingValue(JSONObject json, SettingDescriptor setting) throws JSONException {
        Object value = json.get(setting.key);
        // A JSON null falls back to the default value.
        if (value.equals(null)) {
            return setting.defaultValue;
        }
        try {
            switch (setting.type) {
                case 1:
                    value = json.getInt(setting.key);
                    break;
                case 2:
                    // The number is read as a double and narrowed to float, so it fits the Float
                    // type used for storage and for the minimum comparison.
                    value = (float) json.getDouble(setting.key);
                    break;
                case 3:
                    value = json.getBoolean(setting.key);
                    break;
                case 4:
                    value = json.getLong(setting.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.tBDwmjdvzq("") + setting.key + Application.tBDwmjdvzq("") + value + Application.tBDwmjdvzq("") + setting.defaultValue + Application.tBDwmjdvzq("")));
            return setting.defaultValue;
        }

        // Impose minimum limits.
        if (setting.minValue == null) {
            return value;
        }
        Object min = null;
        switch (setting.type) {
            case 1:
                min = ((Integer) value < (Integer) setting.minValue) ? setting.minValue : null;
                break;
            case 2:
                min = ((Float) value < (Float) setting.minValue) ? setting.minValue : null;
                break;
            case 4:
                min = ((Long) value < (Long) setting.minValue) ? setting.minValue : null;
                break;
        }
        if (min != null) {
            TSLog.logger.warn(TSLog.warn(Application.tBDwmjdvzq("") + setting.key + Application.tBDwmjdvzq("") + value + Application.tBDwmjdvzq("") + min));
            return min;
        }

        return value;
    }
    // Stages a value on the caller's editor without committing it; the caller calls apply. A value
    // whose class does not match the type cast throws ClassCastException, which is not caught
    // here.
    private static void putSettingValue(Object value, SettingDescriptor setting, SharedPreferences.Editor editor) {
        switch (setting.type) {
            case 0:
                // On Android, putString with a null value removes the key, so a null String
                // setting ends up unstored.
                editor.putString(setting.key, (value == null) ? null : value.toString());
                break;
            case 1:
                editor.putInt(setting.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(setting.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(setting.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(setting.key, (Long) value);
                break;
            case 5:
            case 6:
                // Stores the compact JSON text, which readSettingValue parses back for types 5 and
                // 6.
                editor.putString(setting.key, value.toString());
                break;
        }
    }
    // Assigns the static field named by the descriptor key. getDeclaredField also finds private
    // fields, and for a static field the receiver given to set is ignored.
    private static void setFieldValue(Object value, SettingDescriptor setting) {
        try {
            Field field = SettingsManager.class.getDeclaredField(setting.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.tBDwmjdvzq("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.tBDwmjdvzq("") + setting.key));
            e.printStackTrace();
        }
    }

    // Applies a configuration object. For each descriptor that is not readOnly and whose key
    // appears in config, it parses and clamps the value, assigns the converted value to the field
    // and stages the raw value. Keys absent from config keep their current field and stored
    // values.
    private static void applyConfig(JSONObject config) {
        loadedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.size(); i++) {
            SettingDescriptor setting = settings.get(i);
            if (!setting.readOnly && config.has(setting.key)) {
                try {
                    // Recorded before parsing, so a key whose parse throws still counts as loaded.
                    loadedKeys.add(setting.key);
                    Object value = parseSettingValue(config, setting);
                    // The field gets the converter's result, while prefs get the pre-conversion
                    // value. A later read from prefs therefore sees the raw value.
                    setFieldValue(invokeConverter(value, setting), setting);
                    putSettingValue(value, setting, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so a logLevel or maxHistory supplied in this config takes effect at
        // once.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        // apply updates the in-memory preferences immediately and writes to disk asynchronously.
        editor.apply();
        // Set even when config held none of the known keys.
        loaded = true;
    }

    // Resets each setting to its default unless a persistent value is already stored.
    private static void applyDefaults() {
        // Settings skipped by the condition below keep whatever their static field already holds,
        // because this method never reads stored values back into fields.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.size(); i++) {
            SettingDescriptor setting = settings.get(i);
            if (!prefs.contains(setting.key) || !setting.persistent) {
                // As in applyConfig, the field gets the converted default and prefs get the raw
                // default.
                setFieldValue(invokeConverter(setting.defaultValue, setting), setting);
                putSettingValue(setting.defaultValue, setting, editor);
            }
        }
        editor.apply();
    }

    // Logs all stored settings as one info entry, pretty-printed with an indent of 2 between a
    // header and a trailer. A JSON error drops only the body.
    private static void logSettings() {
        StringBuffer buffer = new StringBuffer(4096);
        buffer.append(TSLog.header(Application.tBDwmjdvzq("")));
        try {
            buffer.append(collectSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        buffer.append(Application.tBDwmjdvzq(""));
        TSLog.logger.info(buffer.toString());
    }

    // Key read from the application's manifest meta-data.
    private static String readMetaDataKey(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_META_DATA is needed for app.metaData to be filled; without it the bundle is
            // null.
            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            if (metaData == null) return null;
            String key = metaData.getString(Application.tBDwmjdvzq(""));
            if (key == null) return null;

            hasMetaData = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    // Returns true only when the digest text matches the meta-data key, ignoring case. Every other
    // path, including a missing key, an unavailable digest or an exception during hashing, posts a
    // failure event and returns false.
    private static boolean verifySignature(Context context) {
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        String key = readMetaDataKey(context);
        String errorHint;

        if (key == null) {
            errorHint = Application.tBDwmjdvzq("");
            // With no key, both the hint and the reported package text are replaced by fixed
            // strings before the failure is posted.
            packageName = Application.tBDwmjdvzq("");
        } else {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(Application.tBDwmjdvzq(""));
            } catch (Exception e) {
                // Digest unavailable: treated as a failed check.
            }
            if (md != null) {
                // Marks the manager initialized as soon as a digest object exists, whatever the
                // comparison later finds.
                markLoaded();
                try {
                    byte[] digest = md.digest((packageName + Application.tBDwmjdvzq("") + Application.tBDwmjdvzq("")).getBytes(Application.tBDwmjdvzq("")));
                    // BigInteger(1, digest) reads the bytes as a non-negative number. The width is
                    // two characters per byte, so a 32-byte digest gives a width of 64 and leading
                    // zeros are kept.
                    String sigDigest = String.format(Application.tBDwmjdvzq("") + digest.length * 2 + Application.tBDwmjdvzq(""), new BigInteger(1, digest));
                    if (sigDigest.equalsIgnoreCase(key)) {
                        return true;
                    }
                } catch (Exception e) {
                    // The error is logged and control falls through to the failure path below.
                    TSLog.logger.error(TSLog.error(Application.tBDwmjdvzq("")));
                }
            }
            errorHint = Application.tBDwmjdvzq("");
        }
        postSettingsFailure(errorHint, packageName);
        return false;
    }
    // Logs the failure with Log.i and posts it on the default EventBus, so subscribers receive the
    // same phrase and package text that was logged. The debuggable value comes from the latest
    // verifySignature call.
    private static void postSettingsFailure(String errorPhrase, String packageName) {
        if (debuggable) {
            // On debuggable builds both texts are swapped for fixed strings.
            errorPhrase = Application.tBDwmjdvzq("");
            packageName = Application.tBDwmjdvzq("");
        }

        String errorMessage = new StringBuffer().append(TSLog.header(errorPhrase)).append(TSLog.boxRow(packageName)).toString();

        Log.i(Application.tBDwmjdvzq(""), errorMessage);
        EventBus.getDefault().post(new SettingsFailureEvent(errorPhrase, packageName));
    }

    // When checked is true, only the signature is verified and defaults are not applied.
    // Otherwise, non-debuggable apps get applyDefaults unless all three of initialized, failed and
    // hasMetaData are true. Debuggable apps with checked false do nothing here.
    private static void initializeSettings(Context context) {
        if (checked) {
            verifySignature(context);
        } else if (!isDebuggable(context)) {
            if (initialized && failed && hasMetaData) {
                return;
            }
            applyDefaults();
        }
    }
    private static void initHook() {}

    // Delegates to LicenseChecker.isValid.
    public static boolean checkLocationAccess(Context context) {
        return LicenseChecker.isValid(context);
    }
    // Delegates to LicenseChecker.verify.
    public static void ensureLocationAccess(Context context) {
        LicenseChecker.verify(context);
    }

    // Same result and side effects as verifySignature, including the posted failure event.
    private static boolean hasLocationAccess(Context context) {
        return verifySignature(context);
    }

    // Tests one bit of the app's ApplicationInfo.flags. The bit is an int constant read by
    // reflection from an ApplicationInfo field. Example: flags 0b110 with a constant of 0b010
    // gives true. Any lookup failure or an unknown package gives false.
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            Field applicationFlagsField;
            try {
                applicationFlagsField = ApplicationInfo.class.getDeclaredField(Application.tBDwmjdvzq(""));
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                int flags = appInfo.flags;
                // The receiver is ignored because the constant is a static field.
                int flag = applicationFlagsField.getInt(applicationFlagsField);
                return (flags & flag) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown package: not debuggable.
        }
        return false;
    }

    private static void markLoaded() {
        initialized = true;
    }

    // Like the other getters returning a primitive, this unboxes the field and throws
    // NullPointerException if the setting has not been assigned yet.
    private static float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    private static boolean getStopOnTerminate() {
        return stopOnTerminate;
    }
    private static boolean getHeadless() {
        return headless;
    }
    private static String getNotificationText() {
        return notificationText;
    }
    private static String getNotificationSubtitle() {
        return notificationSubtitle;
    }
    private static String getNotificationChannel() {
        // An empty channel falls back to the notification text: "" returns notificationText, while
        // "x" returns "x". A null channel throws.
        return (!notificationChannel.isEmpty()) ? notificationChannel : notificationText;
    }
    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }
    private static Integer getNotificationId() {
        return notificationId;
    }

    private static String getUserId() {
        // Maps an empty string to null, so callers need only test for null.
        return !userId.isEmpty() ? userId : null;
    }
    private static String getAuthToken() {
        // Same empty-to-null mapping as getUserId.
        return !authToken.isEmpty() ? authToken : null;
    }

    private static String getUserAgent() {
        // A null user agent yields a fixed fallback string. An empty one is returned as it is.
        return (userAgent == null) ? Application.tBDwmjdvzq("") : userAgent;
    }

    private static String getDeviceName() {
        return deviceName;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }
    private static String getVersion() {
        return version;
    }

    private static String getSessionId() {
        return sessionId;
    }
    private static String getProvider() {
        return provider;
    }
    private static JSONObject getSettingsJson() {
        return settingsJson;
    }

    private static boolean getForeground() {
        // On API 26 and above the field is overwritten with true on every call, whatever was
        // configured. The change stays in memory and is not written to prefs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foreground = true;
        }
        return foreground;
    }
    private static Float getMotionThreshold() {
        return motionThreshold;
    }

    private static boolean getStopOnExit() {
        return stopOnExit;
    }
    private static boolean getLocationEnabled() {
        return locationEnabled;
    }
    private static boolean getLocationActive() {
        return locationActive;
    }

    // True once applyConfig has run at least once.
    public static boolean isLoaded() {
        return loaded;
    }

    private static long getElapsedTime() {
        return elapsedTime;
    }
    private static long getHeartbeatTime() {
        return heartbeatTime;
    }
    private static long getLocationTimestamp() {
        return locationTimestamp;
    }
    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }
    private static long getSessionStartTime() {
        return sessionStartTime;
    }
    private static long getLastActivityTime() {
        return lastActivityTime;
    }
    // Falls back to a default when the value is not one of the two accepted ones.
    private static String getAppKey() {
        // The replacement is written back to the field, so the warning is logged only once until
        // appKey is set again. A null appKey throws.
        if (!appKey.equalsIgnoreCase(Application.tBDwmjdvzq("")) && !appKey.equalsIgnoreCase(Application.tBDwmjdvzq(""))) {
            TSLog.logger.warn(TSLog.warn(Application.tBDwmjdvzq("") + appKey));
            appKey = Application.tBDwmjdvzq("");
        }
        return appKey;
    }
    private static float getSpeedFactor() {
        return speedFactor;
    }
    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }
    private static Integer getActiveCount() {
        return activeCount;
    }
    private static int getMaxRecords() {
        return maxRecords;
    }
    private static boolean getAutoSync() {
        return autoSync;
    }
    private static Integer getRetryAttempts() {
        return retryAttempts;
    }
    private static Integer getMaxRetryCount() {
        return maxRetryCount;
    }

    private static boolean getRegistered() {
        return registered;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }
    private static String getServerUrl() {
        return serverUrl;
    }
    private static String getSyncUrl() {
        return syncUrl;
    }
    private static int getBatchSize() {
        return batchSize;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static Integer getLastState() {
        return lastState;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }
    private static int getLogLevel() {
        return logLevel;
    }
    // Tells whether the last applied configuration supplied this key, as opposed to the value
    // coming from a default or from prefs.
    private static Boolean containsLoadedKey(String key) {
        return loadedKeys.contains(key);
    }

    private static boolean getMoving() {
        return moving;
    }
    private static float getDistanceFilter() {
        return distanceFilter;
    }
    private static boolean isElasticityDisabled() {
        return elasticityDisabled;
    }
    /**
     * Scales the configured distanceFilter by the given speed, rounded to the nearest 5.
     */
    private static float adjustDistanceFilter(float speed) {
        // A speed of zero or less, or disabled elasticity, returns the base filter unchanged.
        if (speed <= 0 || isElasticityDisabled()) {
            return distanceFilter;
        }
        float rate = (float) (Math.floor(speed / 5.0 + 0.5) * 5.0 / 5.0);
        rate = (rate < 0) ? 0 : rate;
        return distanceFilter + (distanceFilter * speedFactor * rate);
    }

    private static Integer getState() {
        return state;
    }
    private static void setState(Integer value) {
        state = value;
    }
    private static boolean getEnabled() {
        return enabled;
    }

    private static boolean getDebugEnabled() {
        return debugEnabled;
    }

    // Tracks only when tracking is on and the override flag is off.
    private static boolean shouldTrack() {
        return tracking && !overrideEnabled;
    }
    private static boolean getOverrideEnabled() { return overrideEnabled; }
    private static void setOverrideEnabled(boolean value) {
        overrideEnabled = value;
    }

    private static Integer getMode() {
        return mode;
    }
    private static boolean getProviderEnabled() {
        return providerEnabled;
    }
    private static boolean getNetworkEnabled() {
        return networkEnabled;
    }

    private static boolean getStationary() {
        return stationary;
    }
    private static JSONObject getExtrasJson() {
        return extrasJson;
    }
    private static JSONArray getGeofencesJson() {
        return geofencesJson;
    }
    private static JSONObject getGeofenceJson() {
        return geofenceJson;
    }

    private static boolean getWifiOnly() {
        return wifiOnly;
    }

    private static boolean getCharging() {
        return charging;
    }
    private static boolean getDeviceIdle() {
        return deviceIdle;
    }
    private static boolean getPowerSaveEnabled() {
        return powerSaveEnabled;
    }
    private static boolean getKeepAwake() {
        return keepAwake;
    }
    // Needs both scheduling enabled and a non-zero activeCount; for example, activeCount 0 gives
    // false. A null activeCount throws.
    private static boolean isSchedulingActive() {
        return schedulingEnabled && activeCount.intValue() != 0;
    }

    // The field changes at once, while the stored copy is written asynchronously by apply. The
    // next setters follow the same pattern.
    private static void setEnabled(Boolean newEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        enabled = newEnabled;
        editor.putBoolean(Application.tBDwmjdvzq(""), newEnabled);
        editor.apply();
    }
    private static void setServerUrl(String newServerUrl) {
        serverUrl = newServerUrl;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.tBDwmjdvzq(""), serverUrl);
        editor.apply();
    }
    private static boolean isServerUrlEmpty() {
        // Compares with a fixed string, ignoring case. A null serverUrl throws.
        return serverUrl.equalsIgnoreCase(Application.tBDwmjdvzq(""));
    }
    private static void setStationary(boolean isStationary) {
        stationary = isStationary;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.tBDwmjdvzq(""), isStationary);
        editor.apply();
    }
    private static void setMotionThreshold(Float newThreshold) {
        motionThreshold = newThreshold;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.tBDwmjdvzq(""), motionThreshold);
        editor.apply();
    }

    private static void setElapsedTime(long newElapsedTime) {
        elapsedTime = newElapsedTime;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.tBDwmjdvzq(""), elapsedTime);
        editor.apply();
    }
    private static void setStopOnExit(boolean _stopOnExit) {
        stopOnExit = _stopOnExit;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.tBDwmjdvzq(""), _stopOnExit);
        editor.apply();
    }
    // Unlike the setters above, this one and setSyncUrl change only the in-memory field and write
    // nothing to prefs.
    private static void setDistanceFilter(float _distanceFilter) {
        distanceFilter = _distanceFilter;
    }
    private static void setSyncUrl(String _syncUrl) {
        syncUrl = _syncUrl;
    }
    // Maps a desired-accuracy code to a fused-location Priority constant. Example: 100 gives
    // PRIORITY_LOW_POWER, while an unlisted value such as 50 gives
    // PRIORITY_BALANCED_POWER_ACCURACY. A null argument throws when the switch unboxes it.
    private static Integer toLocationPriority(Integer desiredAccuracy) {
        Integer locationPriority;

        switch (desiredAccuracy) {
            case -2:
            case -1:
            case 0:
                locationPriority = Priority.PRIORITY_HIGH_ACCURACY;
                break;
            case 10:
                locationPriority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 100:
                locationPriority = Priority.PRIORITY_LOW_POWER;
                break;
            case 1000:
            case 3000:
                locationPriority = Priority.PRIORITY_PASSIVE;
                break;
            default:
                locationPriority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        return locationPriority;
    }
    // Every branch, default included, yields the input value, so 2 gives 2 and 7 gives 7. A null
    // argument throws when the switch unboxes it.
    private static Integer toActivityCode(Integer x) {
        Integer y;

        switch (x) {
            case -2:
                y = -2;
                break;
            case -1:
                y = -1;
                break;
            case 0:
                y = 0;
                break;
            case 1:
                y = 1;
                break;
            case 2:
                y = 2;
                break;
            default:
                y = x;
        }
        return y;
    }

    // Parses a delimited list of activity names into activity codes; unknown names are skipped.
    private static ArrayList<Integer> parseActivityTypes(String rawParam) {
        // Strips characters matching one pattern, then splits on a separator pattern. The
        // fixed-size list from Arrays.asList is copied into a resizable ArrayList.
        ArrayList<String> activityNames = new ArrayList<String>(
                Arrays.asList(
                        rawParam.replaceAll(Application.tBDwmjdvzq(""), "")
                                .split(Application.tBDwmjdvzq("")))
        );
        ArrayList<Integer> filterList = new ArrayList<>();
        Integer code;
        // Names are matched ignoring case against five DetectedActivity constants. Output keeps
        // input order, and a name listed twice yields its code twice.
        for (String rawType : activityNames) {
            if (rawType.equalsIgnoreCase(Application.tBDwmjdvzq(""))) {
                code = DetectedActivity.IN_VEHICLE;
            } else if (rawType.equalsIgnoreCase(Application.tBDwmjdvzq(""))) {
                code = DetectedActivity.ON_BICYCLE;
            } else if (rawType.equalsIgnoreCase(Application.tBDwmjdvzq(""))) {
                code = DetectedActivity.ON_FOOT;
            } else if (rawType.equalsIgnoreCase(Application.tBDwmjdvzq(""))) {
                code = DetectedActivity.RUNNING;
            } else if (rawType.equalsIgnoreCase(Application.tBDwmjdvzq(""))) {
                code = DetectedActivity.WALKING;
            } else {
                TSLog.logger.warn(TSLog.error(Application.tBDwmjdvzq("") + rawType));
                continue;
            }
            filterList.add(code);
        }
        return filterList;
    }
}
