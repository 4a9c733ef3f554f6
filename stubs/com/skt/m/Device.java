/*
 * Stand-in for the handset's device-settings API (com.skt.m): the emulator has no backlight or
 * key tone to switch, so this does nothing.
 */
package com.skt.m;

public class Device {
    public static void setBacklightEnabled(boolean enabled) {
    }

    public static void setKeyToneEnabled(boolean enabled) {
    }
}
