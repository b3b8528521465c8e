package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics turns
 * 16-bit pixels into 32-bit ARGB and draws the part inside the clip through MIDP's Graphics.drawRGB.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                // only the part inside the clip is converted and drawn, as the phone clips
                int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (left >= right || top >= bottom) {
                    return;
                }
                int[] rgb = new int[(right - left) * (bottom - top)];
                // Only a horizontal flip is done here; Nokia's DirectGraphics also flips
                // vertically and rotates.
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                for (int row = top; row < bottom; row++) {
                    for (int col = left; col < right; col++) {
                        int p = pixels[offset + (row - y) * scanlength + (flip ? x + width - 1 - col : col - x)] & 0xffff;
                        // each 4-bit channel n becomes n * 17, so 0xF gives 0xFF
                        int argb = ((p >> 8 & 0xf) * 17) << 16 | ((p >> 4 & 0xf) * 17) << 8 | (p & 0xf) * 17;
                        if (format == TYPE_USHORT_4444_ARGB && transparency) {
                            argb |= ((p >> 12 & 0xf) * 17) << 24;
                        } else {
                            argb |= 0xff000000;
                        }
                        rgb[(row - top) * (right - left) + col - left] = argb;
                    }
                }
                g.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, transparency);
            }
        };
    }
}
