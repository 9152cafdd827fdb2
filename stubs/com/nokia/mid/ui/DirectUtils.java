// Replacement for Nokia's UI API, built on MIDP 2.0: hands out a DirectGraphics over a Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                if (anchor == 0) anchor = Graphics.TOP | Graphics.LEFT;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            // Unlike Nokia's class, this stub ignores transparency, manipulation and format: each
            // pixel's top four bits are dropped and the low twelve drawn as opaque RGB.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0) return;
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // each 4-bit channel n becomes n * 17, so 0xF gives 0xFF
                        int r = ((p >> 8) & 15) * 17, gr = ((p >> 4) & 15) * 17, b = (p & 15) * 17;
                        rgb[row * width + col] = 0xFF000000 | (r << 16) | (gr << 8) | b;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, false);
            }
        };
    }
}
