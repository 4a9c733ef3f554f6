/*
 * Stand-in for the handset's sound clip (com.skt.m), played here through the MIDP media API.
 */
package com.skt.m;

public interface AudioClip {
    void open(byte[] data, int offset, int length) throws Exception;

    void play() throws Exception;

    void loop() throws Exception;

    void stop() throws Exception;
}
