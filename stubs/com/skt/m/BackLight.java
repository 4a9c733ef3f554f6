/*
 * Stand-in for the handset's backlight API (com.skt.m): the emulator has no backlight, so this
 * does nothing.
 */
package com.skt.m;

public class BackLight {
    public static void on(int time) {
    }
}
