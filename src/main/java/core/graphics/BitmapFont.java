/*
 * Draws and measures strings using per-font glyph tables held in static arrays, so load must run
 * before any other call. load reads each font's data and turns its offset table into absolute
 * glyph offsets. Drawing and measuring map each character, through a binary search of the sorted
 * code table, either to a glyph index or to one of three special codes. drawTextRange measures
 * first when an anchor needs the width. It then blits each glyph rectangle by clipping to it and
 * drawing the whole font page, shifted so the source rectangle lands in place.
 */
package core.graphics;

import core.AssetCache;
import app.text.Font2;

/**
 * Bitmap font renderer. Each glyph is drawn as one or more rectangles cut
 * from a font page image.
 *
 * Font data layout as read here:
 *   bytes 3..5: line metrics (summed for the font height, byte 4 is the ascent)
 *   byte 6: width used for spaces and missing glyphs
 *   byte 7: spacing added after each character
 *   short at 8: glyph count
 *   from 12: sorted character codes (2 bytes each), then glyph offsets
 *   per glyph: advance(1) rectCount(1), then rects of
 *     srcX(1) srcY(1) offsetX(1,s) offsetY(1,s) width(1) height(1)
 */
public final class BitmapFont {
    private static byte[][] glyphs;
    private static byte[] charCount;
    private static short[][] glyphIndexes;
    private static int[] pageIds;

    private static final short[] glyphBuffer = new short[32];

    public static final void load(int fontResId) {
        int fontCount = AssetCache.getHeight(fontResId);
        glyphs = new byte[fontCount][];
        pageIds = new int[fontCount];
        AssetCache.getInts(fontResId);
        charCount = new byte[fontCount];
        glyphIndexes = new short[fontCount][];
        for (int f = 0; f < fontCount; f++) {
            int glyphResId;
            // A font whose column 0 value is negative gets no data, and any later call with that
            // font index would find a null array.
            if ((glyphResId = AssetCache.getValue(fontResId, f, 0)) >= 0) {
                byte[] data = AssetCache.getBytes(glyphResId);
                glyphs[f] = data;
                pageIds[f] = AssetCache.getValue(fontResId, f, 1);
                int count = AssetCache.readBigEndianShort(data, 8);
                charCount[f] = (byte) count;
                glyphIndexes[f] = new short[count];
                for (int c = 0; c < count; c++) {
                    // The code table takes count*2 bytes from byte 12 and the offset table another
                    // count*2, so glyph records start at 12 + 4*count and the stored offsets are
                    // relative to there. With count 3, records begin at byte 24, and an offset of
                    // 5 read at byte 20 for glyph 1 gives 29.
                    glyphIndexes[f][c] = (short) (12 + (count << 2) + AssetCache.readBigEndianShort(data, 12 + (count + c << 1)));
                }
            }
        }
    }

    public static final void drawText(GraphicsContext ctx, int resId, int strIdx, int x, int y, int anchor) {
        drawTextRange(ctx, resId, strIdx, 0, -1, x, y, anchor);
    }

    public static final void drawTextRange(GraphicsContext ctx, int resId, int strIdx, int startOffset, int len, int x, int y, int anchor) {
        byte[] fontData = glyphs[resId];
        int numChars = charCount[resId] & 255;
        byte lineHeight = fontData[4];
        String txt = Font2.getText(strIdx);
        int fullLen = txt.length();
        short[] glyphCache = null;
        // A negative len means through the end of the string, and a range that runs past the end
        // is cut to the string length.
        if (len < 0) {
            len = fullLen - startOffset;
        }
        int limit = startOffset + len;
        if (limit > fullLen) {
            limit = fullLen;
        }
        // For ranges under 32 characters, glyph lookups are done once into the shared static
        // buffer and reused for both the width pass and the drawing pass; longer ranges search
        // twice.
        if (limit - startOffset < 32) {
            glyphCache = glyphBuffer;
            int wi = 0;
            for (int ci = startOffset; ci < limit; ci++) {
                glyphCache[wi++] = (short)findGlyph(numChars, fontData, txt.charAt(ci));
            }
        }

        // Anchor bits follow the Graphics constants. 1 centres by half the width, so a 40-pixel
        // string moves left 20, and 8 right-aligns. 32 and 2 place the bottom or middle of the
        // font height at y, and 64 raises the top by bytes 3 and 4 together. Without these bits, x
        // and y are the top-left corner.
        if (anchor != 0) {
            if ((anchor & 1) != 0) {
                x -= measureRangeWithGlyphs(resId, txt, startOffset, limit, glyphCache) >> 1;
            } else if ((anchor & 8) != 0) {
                x -= measureRangeWithGlyphs(resId, txt, startOffset, limit, glyphCache);
            }
            if ((anchor & 32) != 0) {
                y -= getHeight(resId);
            } else if ((anchor & 2) != 0) {
                y -= getHeight(resId) >> 1;
            } else if ((anchor & 64) != 0) {
                fontData = glyphs[resId];
                y -= getHeight(resId) - fontData[5];
            }
        }

        int curX = x;
        // baseY is the baseline, which is the top plus byte 4.
        int baseY = y + lineHeight;
        int spaceWidth = fontData[7];
        int pageId = pageIds[resId];
        // The clip saved here is the parent that every intersectClip below starts from, so each
        // glyph rectangle replaces the previous clip rather than narrowing it; popClip at the end
        // restores it.
        ctx.pushClip();
        for (int i = startOffset; i < limit; i++) {
            int glyphIdx = glyphCache == null ? findGlyph(numChars, fontData, txt.charAt(i)) : glyphCache[i - startOffset];
            if (glyphIdx == -2) {
                curX += fontData[6] + spaceWidth;
            } else if (glyphIdx == -1) {
                // Missing glyph: draw a marker box
                ctx.pushClip();
                // The box is byte 6 wide and byte 4 tall, filled and outlined in two fixed
                // colours, and the caller's colour is restored afterwards.
                if (ctx.intersectClip(curX, baseY - lineHeight, fontData[6], lineHeight)) {
                    int oldC = ctx.getColor();
                    ctx.setColor(-65536);
                    ctx.fillRect(curX, baseY - lineHeight, fontData[6], lineHeight);
                    ctx.setColor(-256);
                    ctx.drawRect(curX, baseY - lineHeight, fontData[6] - 1, lineHeight - 1);
                    ctx.setColor(oldC);
                }
                ctx.popClip();
                curX += fontData[6] + spaceWidth;
            } else if (glyphIdx != -3) {
                int offset = glyphIndexes[resId][glyphIdx];
                int charWidth = fontData[offset];
                byte numRects = fontData[offset + 1];
                offset += 2;
                for (int r = 0; r < numRects; r++) {
                    int srcX = fontData[offset] & 255;
                    int srcY = fontData[offset + 1] & 255;
                    int bearingX = fontData[offset + 2];
                    int bearingY = fontData[offset + 3];
                    int srcW = fontData[offset + 4] & 255;
                    int srcH = fontData[offset + 5] & 255;
                    int destX = curX + bearingX;
                    // bearingY lifts the rectangle above the baseline: with baseY 20, srcH 8 and
                    // bearingY 2, its top is at 10.
                    int destY = baseY - srcH - bearingY;
                    if (ctx.intersectClip(destX, destY, srcW, srcH)) {
                        // The whole page is drawn shifted by the source position, so that only the
                        // source rectangle falls inside the clip just set.
                        ctx.drawSpriteAt(pageId, destX - srcX, destY - srcY);
                    }
                    offset += 6;
                }
                curX += charWidth + spaceWidth;
            }
        }
        ctx.popClip();
    }

    public static final int getHeight(int resId) {
        byte[] data = glyphs[resId];
        // Line height is the sum of bytes 3, 4 and 5.
        return data[4] + data[5] + data[3];
    }

    public static final int measureText(int resId, String s) {
        return measureRange(resId, s, 0, s.length());
    }

    public static final int measureRange(int resId, String txt, int start, int len) {
        int total = 0;
        int strLen = txt.length();
        int end = start + len;
        if (end > strLen) {
            end = strLen;
        }
        byte[] data = glyphs[resId];
        int nc = charCount[resId] & 255;
        int sp = data[7];
        short[] idxArr = glyphIndexes[resId];
        for (int ci = start; ci < end; ci++) {
            int g = findGlyph(nc, data, txt.charAt(ci));
            // Missing glyphs and spaces both count byte 6 plus the spacing, and newlines count
            // nothing, matching how drawTextRange advances.
            if (g == -1 || g == -2) {
                total += data[6] + sp;
            } else if (g != -3) {
                total += data[idxArr[g]] + sp;
            }
        }
        return total;
    }

    /**
     * Produces the same sums as measureRange over [start, end), but reads glyph indices from
     * glyphCache when one was filled, indexing it from start.
     */
    private static final int measureRangeWithGlyphs(int resId, String txt, int start, int end, short[] glyphCache) {
        int total = 0;
        byte[] data = glyphs[resId];
        int sp = data[7];
        short[] idxArr = glyphIndexes[resId];
        if (glyphCache == null) {
            int nc = charCount[resId] & 255;
            for (int ci = start; ci < end; ci++) {
                int g = findGlyph(nc, data, txt.charAt(ci));
                if (g == -1 || g == -2) {
                    total += data[6] + sp;
                } else if (g != -3) {
                    total += data[idxArr[g]] + sp;
                }
            }
        } else {
            for (int ci = start; ci < end; ci++) {
                int g = glyphCache[ci - start];
                if (g == -1 || g == -2) {
                    total += data[6] + sp;
                } else if (g != -3) {
                    total += data[idxArr[g]] + sp;
                }
            }
        }
        return total;
    }

    /**
     * Returns the bare advance, without the per-character spacing from byte 7 that the measuring
     * methods add.
     */
    public static final int charWidth(int resId, char ch) {
        byte[] data = glyphs[resId];
        short[] idxArr = glyphIndexes[resId];
        int nc = charCount[resId] & 255;
        int w = 0;
        int g = findGlyph(nc, data, ch);
        if (g == -1 || g == -2) {
            w = data[6];
        } else if (g != -3) {
            w = data[idxArr[g]];
        }
        return w;
    }

    /** Returns the glyph index, -1 for a missing glyph, -2 for a space, -3 for a newline. */
    private static final int findGlyph(int count, byte[] data, char ch) {
        // Code 147 is handled the same way as the space character.
        switch (ch) {
            case '\n':
                return -3;
            case ' ':
            case 147:
                return -2;
            default: {
                // Binary search over the sorted big-endian codes at byte 12. With codes A, B, C
                // and ch C, mid 1 reads B, so lo becomes 2; then mid 2 matches and returns 2.
                int lo = 0;
                int hi = count;
                while (lo < hi) {
                    int mid = lo + hi >> 1;
                    int pos = 12 + (mid << 1);
                    int code = (data[pos++] & 255) << 8 | data[pos] & 255;
                    if (code == ch) {
                        return mid;
                    }
                    if (ch < code) {
                        hi = mid;
                        continue;
                    }
                    lo = mid + 1;
                }
                return -1;
            }
        }
    }

}
