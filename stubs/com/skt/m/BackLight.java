/*
 * Stand-in for the handset's backlight API (com.skt.m): the emulator has no backlight, so the
 * requested time is only kept.
 */
package com.skt.m;

public class BackLight {
    private static int onTime;

    public static void on(int time) {
        onTime = time;
    }
}
