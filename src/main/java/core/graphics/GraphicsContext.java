/*
 * Wraps a MIDP Graphics and mirrors its clip, translation and colour in fields, updating each
 * field together with the platform state; subclasses supply the primitive drawing. Clip and
 * translation can be saved on preallocated stacks and restored later, and intersectClip always
 * starts from the saved clip at the top of the stack. Text goes either to the platform font or to
 * BitmapFont, depending on the current font id, and sprite frames are located through the shared
 * asset table. attach must run before any call that touches graphics.
 */
package core.graphics;

import core.AssetCache;
import core.Point;
import core.Rect;
import app.text.Font2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GraphicsContext {
    protected Graphics graphics;
    protected Rect clipRect = new Rect();
    private Point translation = new Point();
    private int color = -1;
    private int font;
    /**
     * Both stacks hold eight preallocated entries that are overwritten on push, so nesting deeper
     * than eight pushes runs off the array.
     */
    private Rect[] clipStack;
    private int clipDepth;
    private Point[] translationStack;
    private int translationDepth;

    public GraphicsContext() {
        clipStack = new Rect[8];
        for (int i = 0; i < 8; i++) {
            clipStack[i] = new Rect();
        }

        translationStack = new Point[8];
        for (int i = 0; i < 8; i++) {
            translationStack[i] = new Point();
        }
    }

    /** Binds the platform graphics and captures its current clip and translation. */
    public final void attach(Graphics g) {
        graphics = g;
        // The captured clip is in the graphics' current translated coordinates, which is the same
        // space translate keeps clipRect in.
        clipRect.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        translation.set(g.getTranslateX(), g.getTranslateY());
    }

    public final int getFont() {
        return font;
    }

    public final void setClip(int x, int y, int w, int h) {
        clipRect.set(x, y, w, h);
        graphics.setClip(x, y, w, h);
    }

    /** Intersects the given rect with the last pushed clip so we never lose the parent clip. */
    public final boolean intersectClip(int x, int y, int w, int h) {
        // Requires a prior pushClip, since clipDepth 0 would index -1. Successive calls each
        // restart from that saved rect instead of compounding, and the platform clip is set even
        // when the result is empty, so anything drawn afterwards stays hidden.
        clipRect.copyFrom(clipStack[clipDepth - 1]);
        clipRect.intersect(x, y, w, h);
        graphics.setClip(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
        if (!clipRect.isEmpty()) {
            return true;
        }
        return false;
    }

    public final void pushTranslation() {
        Point p = translationStack[translationDepth++];
        // Only the tracked translation is saved; popTranslation reapplies it as a delta through
        // setTranslation.
        p.copyFrom(translation);
    }

    public final void popTranslation() {
        Point p = translationStack[--translationDepth];
        setTranslation(p.x, p.y);
    }

    public final void pushClip() {
        Rect r = clipStack[clipDepth++];
        // Copies into the preallocated slot, so later changes to clipRect leave the saved rect as
        // it was.
        r.copyFrom(clipRect);
    }

    public final void popClip() {
        clipRect.copyFrom(clipStack[--clipDepth]);
        graphics.setClip(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
    }

    public abstract void fillRect(int x, int y, int w, int h);

    public abstract void drawRect(int x, int y, int w, int h);

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    public final void drawSpriteAt(int resourceId, int x, int y) {
        // 20 is TOP | LEFT in Graphics anchor bits.
        drawSprite(resourceId, x, y, 20);
    }

    /** {@code align} takes Graphics anchor bits. */
    public abstract void drawSprite(int resourceId, int x, int y, int align);

    /** Uses the platform font when the current font has one, otherwise BitmapFont. */
    public final void drawText(int strIndex, int x, int y, int align) {
        if (Font2.usesSystemFont(font)) {
            // Graphics.drawString does not accept VCENTER, so the text is raised by half the
            // platform font height and drawn with TOP instead.
            if ((align & 2) != 0) {
                y -= graphics.getFont().getHeight() >> 1;
                align = align & ~2 | 16;
            }
            String txt = Font2.getText(strIndex);
            int wantedColor = Font2.getColor(font);
            // The font's own colour applies to this string only; the tracked colour is set back
            // afterwards so that later shapes keep it.
            if (color != wantedColor) {
                graphics.setColor(wantedColor);
                graphics.drawString(txt, x, y, align);
                graphics.setColor(color);
            } else {
                graphics.drawString(txt, x, y, align);
            }
        } else {
            BitmapFont.drawText(this, font, strIndex, x, y, align);
        }
    }

    /**
     * Draws multiline text. Falls back to drawText when lines == null.
     * {@code lines} holds the line count followed by (start, length) pairs.
     * Same native/bitmap split as drawText.
     */
    public final void drawTextLines(int strIndex, short[] lines, int x, int y, int align) {
        if (lines == null) {
            drawText(strIndex, x, y, align);
            return;
        }
        short numLines = lines[0];
        int offset = 1;
        int lineStep = Font2.getLineHeight(font);
        // 96 covers BOTTOM and BASELINE, which raise the block so the last line sits at y: with 3
        // lines of step 12 that is 24 pixels, and VCENTER raises it by half that, 12.
        if ((align & 96) != 0) {
            y -= (numLines - 1) * lineStep;
        } else if ((align & 2) != 0) {
            y -= (numLines - 1) * lineStep / 2;
        }
        for (int i = 0; i < numLines; i++) {
            short start = lines[offset + 0];
            short runLen = lines[offset + 1];
            // Empty lines draw nothing but still advance y by lineStep.
            if (runLen > 0) {
                if (Font2.usesSystemFont(font)) {
                    int lineAlign = align;
                    int lineY = y;

                    if ((lineAlign & 2) != 0) {
                        lineY -= graphics.getFont().getHeight() >> 1;
                        lineAlign = lineAlign & ~2 | 16;
                    }
                    String txt = Font2.getText(strIndex);
                    int wanted = Font2.getColor(font);
                    if (color != wanted) {
                        graphics.setColor(wanted);
                        graphics.drawSubstring(txt, start, runLen, x, lineY, lineAlign);
                        graphics.setColor(color);
                    } else {
                        graphics.drawSubstring(txt, start, runLen, x, lineY, lineAlign);
                    }
                } else {
                    BitmapFont.drawTextRange(this, font, strIndex, start, runLen, x, y, align);
                }
            }
            y += lineStep;
            offset += 2;
        }
    }

    /** Current clip rectangle, in translated coordinates. */
    public final Rect getClipRect() {
        return clipRect;
    }

    /**
     * Returns the previous colour so callers can restore it, as BitmapFont's missing-glyph box
     * does.
     */
    public final int setColor(int c) {
        int oldC = color;
        color = c;
        graphics.setColor(c);
        return oldC;
    }

    public final int getColor() {
        return color;
    }

    public final void setFont(int fontType) {
        font = fontType;
        Font platformFont;
        // Bitmap fonts have no platform font, so for them only the font id changes and the
        // platform font stays as it was.
        if ((platformFont = Font2.getFont(fontType)) != null) {
            graphics.setFont(platformFont);
        }
    }

    public final void setTranslation(int x, int y) {
        // Converts an absolute target into the delta that translate expects: going from (10, 0) to
        // (4, 3) applies (-6, 3).
        translate(x - translation.x, y - translation.y);
    }

    /** Translates the graphics and keeps the tracked translation and clip in step. */
    public final void translate(int dx, int dy) {
        translation.add(dx, dy);
        // Moving the origin by (dx, dy) shifts the same on-screen clip by (-dx, -dy) in the new
        // coordinates, so a clip at x 10 sits at x 5 after translate(5, 0).
        clipRect.move(-dx, -dy);
        graphics.translate(dx, dy);
    }

    public final Point getTranslation() {
        return translation;
    }

    /**
     * Draws frame {@code frameID} of a sprite-sheet entry from the asset table,
     * offset by the entry's hotspot.
     */
    public final void drawFrame(int resID, int x, int y, int frameID) {
        short[] pd = AssetCache.getTable();
        // Each asset table entry is seven shorts: asset id at 0, hotspot at 2 and 3, frame size at
        // 4 and 5, and field 6, which is read as frames per row.
        int idx = resID * 7;
        short assetId = pd[idx + 0];
        int hotX = pd[idx + 2];
        int hotY = pd[idx + 3];
        int frameW = pd[idx + 4];
        int frameH = pd[idx + 5];
        short numFrames = pd[idx + 6];
        int sx = 0;
        int sy = 0;
        if (numFrames != 1) {
            // Frames run left to right and then wrap: with 4 per row and 16x16 frames, frame 6
            // comes from (32, 16). A value of 1 means a single vertical strip.
            sx = frameID % numFrames * frameW;
            sy = frameID / numFrames * frameH;
        } else {
            sy = frameID * frameH;
        }
        drawSpriteRegion(assetId, x - hotX, y - hotY, sx, sy, frameW, frameH);
    }

    public final void drawFrameAligned(int resID, int x, int y, int frameID, int align) {
        short[] pd = AssetCache.getTable();
        int idx = resID * 7;
        int fw = pd[idx + 4];
        int fh = pd[idx + 5];
        // Anchor offsets are applied on top of the hotspot offset that drawFrame subtracts, and
        // use the frame size rather than the image size.
        if ((align & 1) != 0) {
            x -= fw >> 1;
        } else if ((align & 8) != 0) {
            x -= fw;
        }
        if ((align & 2) != 0) {
            y -= fh >> 1;
        } else if ((align & 32) != 0) {
            y -= fh;
        }
        drawFrame(resID, x, y, frameID);
    }

    /** Copies {@code (sx, sy, sw, sh)} from {@code srcRes} into the current clip at {@code (dx, dy)}. */
    public abstract void drawSpriteRegion(int srcRes, int dx, int dy, int sx, int sy, int sw, int sh);
}
