/*
 * Plain holder for one setting's key, type code, default and minimum values, setter name, and
 * read-only and persistent flags.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One setting of SettingsManager. type: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class SettingDescriptor {
    public String key;
    public int type;
    public Object defaultValue;
    public Object minValue;
    public String setterName;
    public boolean readOnly;
    public boolean persistent;
}
