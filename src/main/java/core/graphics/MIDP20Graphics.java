/*
 * Draws sprites so that resources of type 4, held as int pixel arrays, go through
 * PlatformUtil.drawClippedRgb, while other types use normal image drawing.
 */
package core.graphics;

import core.AssetCache;
import core.platform.PlatformUtil;

public class MIDP20Graphics extends BasicGraphics {
    @Override
    public final void drawSprite(int resourceId, int x, int y, int align) {
        int type = AssetCache.getType(resourceId);
        if (type != 4) {
            graphics.drawImage(AssetCache.getImage(resourceId), x, y, align);
            return;
        }

        int sw = AssetCache.getWidth(resourceId);
        int sh = AssetCache.getHeight(resourceId);
        // Raw pixel drawing takes a top-left corner, so the anchor is applied here: bit 1 centres
        // horizontally (width 20 moves x left by 10), bit 8 aligns right, and bits 2 and 32 do the
        // same vertically.
        if ((align & 1) != 0) {
            x -= sw >> 1;
        } else if ((align & 8) != 0) {
            x -= sw;
        }
        if ((align & 2) != 0) {
            y -= sh >> 1;
        } else if ((align & 32) != 0) {
            y -= sh;
        }
        PlatformUtil.drawClippedRgb(graphics, AssetCache.getInts(resourceId), x, y, 0, 0, sw, sh, sw, true);
    }

    @Override
    public final void drawSpriteRegion(int resourceId, int left, int top, int srcX, int srcY, int w, int h) {
        int type = AssetCache.getType(resourceId);
        // Type 4 uses the sprite width as the row stride into its pixel array; type 1 copies the
        // region untransformed; any other type draws nothing.
        if (type == 4) {
            int sw = AssetCache.getWidth(resourceId);
            PlatformUtil.drawClippedRgb(graphics, AssetCache.getInts(resourceId), left, top, srcX, srcY, w, h, sw, true);
        } else if (type == 1) {
            graphics.drawRegion(AssetCache.getImage(resourceId), srcX, srcY, w, h, 0, left, top, 20);
        }
    }
}
