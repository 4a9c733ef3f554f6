/*
 * Holds one network mode value in a static field, set and read through two static methods.
 */
package com.braberex.jam;

public class XBrowser {
    private static int networkMode;

    public static void setNetworkMode(int mode) {
        networkMode = mode;
    }

    public static int getNetworkMode() {
        return networkMode;
    }
}
