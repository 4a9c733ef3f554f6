/*
 * Stand-in for the handset's key-mapping API (com.skt.m), which no registry serves.
 * It hands key codes on unchanged, except the back keys, which become the game's clear code 8.
 */
package com.skt.m;

public class KeyMap {
    /** Key code of the handset's clear key as the game reads it. */
    public static final int CLEAR = 8;

    /**
     * Digits, '*', '#', the arrows (-1..-4) and select (-5) pass through. The clear key (-8) and
     * the two soft keys (-6, -7), which the emulator's default device has instead, become 8.
     */
    public static int map(int keyCode) {
        if (keyCode == -8 || keyCode == -6 || keyCode == -7) {
            return CLEAR;
        }
        return keyCode;
    }
}
