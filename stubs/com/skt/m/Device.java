/*
 * Stand-in for the handset's device-settings API (com.skt.m): the emulator has no backlight or
 * key tone to switch, so the settings are only kept.
 */
package com.skt.m;

public class Device {
    private static boolean backlightEnabled = true;
    private static boolean keyToneEnabled = true;

    public static void setBacklightEnabled(boolean enabled) {
        backlightEnabled = enabled;
    }

    public static void setKeyToneEnabled(boolean enabled) {
        keyToneEnabled = enabled;
    }
}
