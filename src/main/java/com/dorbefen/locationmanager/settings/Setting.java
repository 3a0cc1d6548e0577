/*
 * Plain record with public mutable fields and no constructor: each starts at its Java default
 * (null, 0, false) until set, and nothing here checks the type code against the values.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One SDK setting as SettingsManager reads it. type: 0 string, 1 integer, 2 float, 3 boolean, 4 long,
 * 5 JSON object, 6 JSON array.
 */
public class Setting {
    public String key;
    public int type;
    public Object defaultValue;
    /** Name of a static SettingsManager method the value is passed through, or null. */
    public String methodName;
    /** The lowest value accepted, or null. */
    public Object limit;
    public boolean locked;
    /** Keep a stored value instead of the default. */
    public boolean keepStored;
}
