/*
 * Stand-in for the handset's sound system (com.skt.m). Clips of the "mmf" format are played
 * through the MIDP media API (javax.microedition.media), which the emulator provides.
 */
package com.skt.m;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioSystem {
    /** Volume steps the game may ask for. */
    private static final int MAX_VOLUME = 5;

    public static int getMaxVolume(String format) {
        return MAX_VOLUME;
    }

    public static AudioClip getAudioClip(String format) {
        return new MediaClip();
    }

    /** A clip that hands its bytes to a media player. */
    private static class MediaClip implements AudioClip {
        private Player player;

        public void open(byte[] data, int offset, int length) throws Exception {
            stop();
            player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), "audio/midi");
            player.realize();
        }

        public void play() throws Exception {
            player.setLoopCount(1);
            player.start();
        }

        public void loop() throws Exception {
            player.setLoopCount(-1);
            player.start();
        }

        public void stop() throws Exception {
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }
}
