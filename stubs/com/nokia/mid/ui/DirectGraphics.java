package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
 * game calls. DirectUtils gives the working implementation.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    // 16-bit pixels: 4 bits each of alpha, red, green, blue
    int TYPE_USHORT_4444_ARGB = 4444;
    // the same without alpha, always opaque
    int TYPE_USHORT_444_RGB = 444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
