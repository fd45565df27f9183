/*
 * Decides whether the host app passes a check and caches the answer, and also starts other classes
 * by reflection. The public a(Context) is the entry point: it looks up a stored plugin id, reads a
 * manifest meta-data value for that id, and compares it with a digest of the key and the package
 * name. If that fails, it falls back to testing a system flag on the app's ApplicationInfo.
 * a(Context, int) stores the id first and then runs the check. a(Context, JSONObject) maps integer
 * values to class names and starts each one.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

public class a {

    private static final String e = Application.tBDwmjdvzq("");
    private static final String f = Application.tBDwmjdvzq("");
    private static final String g = Application.tBDwmjdvzq("");
    private static a h;
    /**
     * Holds the cached outcome of a(Context); once true it is never rechecked, while false lets
     * later calls try again.
     */
    private Boolean a = false;
    /**
     * Null means the system-flag test in b(Context) has not run yet; after it runs, its result is
     * kept for the life of the instance.
     */
    private Boolean b = null;

    /**
     * Maps a plugin id to a class name for b(Context, String); an id with no entry yields null,
     * which makes the reflective call fail and be logged.
     */
    private static final Map<Integer, String> d = new HashMap<Integer, String>();
    static {
        d.put(1, Application.tBDwmjdvzq(""));
    }

    /**
     * Trailing package-name segments that c(Context, String) may strip before a second digest
     * attempt.
     */
    private static final List<String> i = Arrays.asList(new String[]{
            Application.tBDwmjdvzq(""), Application.tBDwmjdvzq(""), Application.tBDwmjdvzq(""), Application.tBDwmjdvzq(""),
            Application.tBDwmjdvzq(""), Application.tBDwmjdvzq(""), Application.tBDwmjdvzq("")
    });

    public static final int c = 1;

    /**
     * The null test outside the lock skips synchronization after the instance exists; b() repeats
     * the test under the lock.
     */
    public static a a() {
        if (h == null) {
            h = b();
        }
        return h;
    }

    /**
     * Returns null when the package has no meta-data bundle, when the key is absent, or when the
     * package cannot be found.
     */
    private String a(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            String value = info.metaData.getString(key);
            return (value == null) ? null : value;
        } catch (PackageManager.NameNotFoundException e) {}
        return null;
    }

    /**
     * Joins the items with the separator between them, so an empty list gives "" and a one-item
     * list gives that item alone.
     */
    private static String a(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (String item: list) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    private void a(String hashString, String pkg) {
        TSLog.logger.error(TSLog.error(hashString + Application.tBDwmjdvzq("") + pkg));
    }

    /**
     * Returns false rather than throwing when the digest algorithm is unavailable or hashing
     * fails, logging in both cases.
     */
    private boolean a(String packageName, String metaKey, String metaValue) {
        String hashString = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(Application.tBDwmjdvzq(""));
        } catch (Exception e) {
            a(Application.tBDwmjdvzq("") + metaKey, packageName);
            return false;
        }

        try {
            byte[] digest = md.digest((metaKey + Application.tBDwmjdvzq("") + packageName + Application.tBDwmjdvzq("") + Application.tBDwmjdvzq(""))
                    .getBytes(Application.tBDwmjdvzq("")));
            // BigInteger with signum 1 reads the digest as non-negative, and the width term is
            // twice the byte count, so a 32-byte digest gives 64.
            hashString = String.format(Application.tBDwmjdvzq("") + digest.length * 2 + Application.tBDwmjdvzq(""), new BigInteger(1, digest));
            // The match ignores case, so upper- and lower-case meta-data values are both accepted.
            if (hashString.equalsIgnoreCase(metaValue)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.tBDwmjdvzq("")));
        }
        return false;
    }

    private static synchronized a b() {
        if (h == null) {
            h = new a();
        }
        return h;
    }

    /**
     * Any failure is only logged, so callers continue even when the class or its methods are
     * missing.
     */
    private void b(Context context, String clazz) {
        Class<?> loginSingletoneClass = null;
        Method loginMethodGetInstance = null;
        try {
            // Calls the static factory method with the context, then a no-argument method on the returned object
            loginSingletoneClass = Class.forName(clazz);
            Class[] paramInit = {Context.class};
            loginMethodGetInstance = loginSingletoneClass.getMethod(Application.tBDwmjdvzq(""), paramInit);
            loginSingletoneClass.getMethod(Application.tBDwmjdvzq("")).invoke(loginMethodGetInstance.invoke(loginSingletoneClass, context));
        } catch (ClassNotFoundException e) {
            Log.e(Application.tBDwmjdvzq(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.tBDwmjdvzq(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.tBDwmjdvzq(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.tBDwmjdvzq(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.tBDwmjdvzq(""), e.toString());
        }
    }

    private boolean b(Context ctx){
        if (b != null) { return b; }

        String packageName = ctx.getPackageName();

        boolean result = false;

        try {
            Field FLAG_SYSTEM = ApplicationInfo.class.getDeclaredField(Application.tBDwmjdvzq(""));
            // Reads a static int constant of ApplicationInfo by reflection and tests whether that
            // bit is set in the app's flags.
            result = (ctx.getPackageManager().getApplicationInfo(packageName, 0).flags & FLAG_SYSTEM.getInt(FLAG_SYSTEM)) != 0;
        } catch (NoSuchFieldException |IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown package: not treated as a system app
        }
        b = result;
        return result;
    }

    private boolean c(Context context, String metaKey) {
        String packageName = context.getPackageName();
        String metaValue  = a(context, metaKey);

        if (metaValue == null) {
            a(Application.tBDwmjdvzq("") + metaKey, Application.tBDwmjdvzq("") + metaKey + Application.tBDwmjdvzq(""));
            return false;
        }

        try {
            if (a(packageName, metaKey, metaValue)) {
                return true;
            }
            // One more round:
            String[] parts = packageName.split(Application.tBDwmjdvzq(""));
            String lastPart = parts[parts.length-1];
            if (i.contains(lastPart)) {
                packageName = a(Arrays.asList(Arrays.copyOf(parts, parts.length-1)), Application.tBDwmjdvzq(""));
                if (a(packageName, metaKey, metaValue)) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.tBDwmjdvzq("")));
        }
        // Logs the trimmed package name if the second attempt ran, otherwise the original one.
        a(Application.tBDwmjdvzq("") + metaKey, packageName);
        return false;
    }

    public void a(Context context, int pluginId) {
        if (pluginId == c) {
            // The id is saved before a(context) runs, because that check reads the id back from
            // TSConfig.
            TSConfig.getInstance(context).setPluginForEvent(c, Application.tBDwmjdvzq(""));
            a(context);
        }
    }

    public void a(Context context, JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            try {
                // A value that is not an int throws JSONException, which is logged, and the loop
                // goes on to the next key.
                Integer value = jsonObject.getInt(key);
                b(context, d.get(value));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean a(Context context) {
        if (!a) {
            int pluginId = TSConfig.getInstance(context).getPluginForEvent(Application.tBDwmjdvzq(""));
            // A stored id of zero or less skips the digest check and leaves only the system-flag
            // fallback.
            if (pluginId > 0) {
                String metaKey = null;
                switch (pluginId) {
                    case c:
                        metaKey = Application.tBDwmjdvzq("");
                        break;
                }
                if (metaKey != null) {
                    // Only an id that the switch recognizes sets a key; any other positive id
                    // leaves metaKey null and skips straight to the fallback.
                    a = c(context, metaKey);
                }
            }
            if (!a) {
                if (b(context)) {
                    a = true;
                }
            }
        }
        return a;
    }
}
