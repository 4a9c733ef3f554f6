/*
 * Holds a PPP preserve time value in a static field, set and read through two static methods.
 */
package com.braberex.net;

public class Socket {
    private static int pppPreserveTime;

    public static void setPPPPreserveTime(int seconds) {
        pppPreserveTime = seconds;
    }

    public static int getPPPPreserveTime() {
        return pppPreserveTime;
    }
}
