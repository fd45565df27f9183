/*
 * Initialises TSLog when the app process starts. The three static decode methods all return their
 * argument unchanged; decodeString and tBDwmjdvzq do so by calling decode.
 */
package com.dorbefen.tslocationmanager;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * The app's Application. Its hidden strings stay hidden: each decode hands back its argument unchanged.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        TSLog.init(this);
    }

    public static String decode(String value) {
        return value;
    }

    public static String decodeString(String value) {
        return decode(value);
    }

    public static String tBDwmjdvzq(String value) {
        return decode(value);
    }
}
