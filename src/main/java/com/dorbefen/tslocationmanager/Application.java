/*
 * Both methods return their argument unchanged, and decode does so by delegating to iyn.
 */
package com.dorbefen.tslocationmanager;

/**
 * Holder of the SDK's hidden strings. The strings are handed back as they are given: nothing is decoded.
 */
public final class Application {
    private Application() {}

    public static String iyn(String s) {
        return s;
    }

    public static String decode(String s) {
        return iyn(s);
    }
}
