package core.platform;

import core.Rect;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Small platform helpers: platform requests and clipped RGB blits.
 */
public final class PlatformUtil {
    /**
     * Passes {@code url} to {@link MIDlet#platformRequest}.
     *
     * @return the platform's answer, or {@code false} if the request threw.
     */
    public static final boolean openUrl(MIDlet midlet, String url) {
        try {
            // true means the MIDlet must exit before the request can be served.
            return midlet.platformRequest(url);
        } catch (Throwable t) {
            // Covers ConnectionNotFoundException and anything else the platform throws.
            return false;
        }
    }

    // Draws a width x height block of an ARGB buffer at (x, y), starting at
    // (srcX, srcY) in the buffer. The drawing area is clipped against the
    // current clip in untranslated coordinates so that only the visible part
    // is passed to drawRGB; the translation is restored afterwards.
    public static final void drawClippedRgb(
        Graphics g,
        int[] rgb,
        int x, int y,
        int srcX, int srcY,
        int width, int height,
        int stride,
        boolean hasTransparency
    ) {
        int savedOffsetX = g.getTranslateX();
        int savedOffsetY = g.getTranslateY();
        // Removing the translation lets the clip and drawRGB use the same screen coordinates.
        g.translate(- savedOffsetX, - savedOffsetY);
        int absoluteX = x + savedOffsetX;
        int absoluteY = y + savedOffsetY;
        // Each obtain needs the recycle call below on every path, so drawRGB errors are caught
        // before recycling.
        Rect clip = Rect.obtain();
        clip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        clip.intersect(absoluteX, absoluteY, width, height);
        if (!clip.isEmpty()) {
            int drawX = clip.left;
            int drawY = clip.top;
            int drawW = clip.right - drawX;
            int drawH = clip.bottom - drawY;
            // Skips the hidden rows and columns. Example: a clip that starts 5 right and 2 below
            // the block with stride 40 gives offset 85.
            int offset = (srcX + (drawX - absoluteX)) + (srcY + (drawY - absoluteY)) * stride;
            try {
                g.drawRGB(rgb, offset, stride, drawX, drawY, drawW, drawH, hasTransparency);
            } catch (Exception ignore) {
            }
        }
        Rect.recycle();
        g.translate(savedOffsetX, savedOffsetY);
    }
}
