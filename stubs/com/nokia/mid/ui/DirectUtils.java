package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics turns
 * 16-bit pixels into 32-bit ARGB and draws them through MIDP's Graphics.drawRGB.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xffff;
                        // each 4-bit channel n becomes n * 17, so 0xF gives 0xFF
                        int argb = ((p >> 8 & 0xf) * 17) << 16 | ((p >> 4 & 0xf) * 17) << 8 | (p & 0xf) * 17;
                        if (format == TYPE_USHORT_4444_ARGB && transparency) {
                            argb |= ((p >> 12 & 0xf) * 17) << 24;
                        } else {
                            argb |= 0xff000000;
                        }
                        rgb[row * width + (flip ? width - 1 - col : col)] = argb;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
