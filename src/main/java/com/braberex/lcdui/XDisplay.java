/*
 * Keeps static screen size values, a refresh method with an empty body, and a helper that draws
 * one rectangular region of an image at a screen position by clipping.
 */
package com.braberex.lcdui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class XDisplay {
    public static int width = 240;
    public static int height2 = 320;

    public static void refresh(int x, int y, int width, int height) {
    }

    public static void drawImageEx(Graphics graphics, Image image, int x, int y, Image source, int sx, int sy, int sw, int sh, int anchor) {
        if (graphics == null || source == null) {
            return;
        }
        graphics.setClip(x, y, sw, sh);
        // With the clip at (x, y, sw, sh), drawing the whole image shifted by (-sx, -sy) shows
        // only its region from (sx, sy); 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(source, x - sx, y - sy, 20);
    }
}
