/*
 * Draws sprites and basic shapes by passing each call to the inherited graphics object, fetching
 * sprite images from AssetCache by resource id.
 */
package core.graphics;

import core.AssetCache;

public class BasicGraphics extends GraphicsContext {
    @Override
    public void drawSprite(int resourceId, int x, int y, int align) {
        graphics.drawImage(AssetCache.getImage(resourceId), x, y, align);
    }

    @Override
    public void drawSpriteRegion(int resourceId, int left, int top, int srcX, int srcY, int w, int h) {
        // Clips to the target box, then shifts the whole image so source point srcX,srcY lands at
        // left,top; e.g. srcX 10 with left 50 draws the image at x 40.
        graphics.clipRect(left, top, w, h);
        graphics.drawImage(AssetCache.getImage(resourceId), left - srcX, top - srcY, 20);
        // Puts back the clip held in clipRect, which the clipRect call above narrowed.
        graphics.setClip(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
    }

    @Override
    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    @Override
    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    @Override
    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }
}
