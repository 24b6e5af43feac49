/*
 * Builds a tree of drawable widgets from asset tables, lays it out and paints it each frame. load
 * reads a tree record and recurses into its children, and loadProperties copies one property row
 * into fields and the flags bit set. arrange refreshes visibility through updateState, then sizes
 * the tree through fitTo and measure, which place children by one of several wrap modes and give
 * scrollable panels a viewport. draw eases scrolling, applies a one-time screen origin and
 * recurses through drawContent. The static indicator sprites and heights from setScrollIndicators
 * feed both layout and drawing, so they should be set before arrange; temporary Rect and Point
 * objects are obtained and recycled within the same method.
 */
package ui.widget;

import core.ActionDispatcher;
import core.AssetCache;
import core.GameLoop;
import core.GameScreen;
import core.Point;
import core.Rect;
import core.graphics.GraphicsContext;

import app.text.Font2;

/**
 * Moving a node with move shifts its bounds, its viewport and every descendant together, so layout
 * code places a measured subtree by moving its root rather than measuring it again.
 */
public class Widget
{
    /**
     * Record index this widget was loaded from in the tree table, exposed through getLevel.
     */
    private int level;
    /**
     * Lookup key for findByTag; -1 until setTag is called, and hasTag treats any negative value as
     * untagged.
     */
    private int tag = -1;
    /**
     * Row of the property table this widget was configured from; findByKind and findDescendant
     * match on it.
     */
    private int kind;
    /**
     * Selects how measure sizes the widget and how drawContent paints it: 0 image, 1 wrapped text
     * over a tiled image, 2 one-line text that scrolls when too wide, 3 image or else wrapped
     * text, 4 panel that lays out and draws its children.
     */
    protected int layoutType;
    public int font;
    /**
     * Image id: -1 means none, values of 0 or more are sprites, and values below -1 are packed
     * table references handled by drawFrame and fitToImage.
     */
    private int image;
    protected int text;
    /**
     * Font handle that destroy releases when it is above -1; loadProperties resets it to -1.
     */
    protected int handle;
    /**
     * Panel layout word: the low eight bits choose the wrap mode in measure, and bits 0x100,
     * 0x200, 1024 and 2048 size the panel from its image.
     */
    private int layout;
    /**
     * Alignment bits: 4 and 8 pick the left or right edge, 0x10 and 0x20 the top or bottom edge;
     * drawArrows also reads bit 1 and updateViewport bit 2.
     */
    private int align;
    /**
     * Passed as the last argument to every sprite and text draw of this widget; layoutWrapContent
     * also reads an earlier sibling's value as push and realign bits.
     */
    private int tint;
    /**
     * Inner margin on each side; fitTo adds twice each to the size of non-panel widgets, and
     * panels use it as the gap between children.
     */
    public int paddingX;
    public int paddingY;
    /**
     * When above zero, fitTo replaces the measured width with this value before padding is added,
     * and text layouts wrap to it instead of the parent width.
     */
    public int fixedWidth;
    private int fixedHeight;
    /**
     * Set on the graphics context for the duration of draw and restored afterwards.
     */
    protected int color;
    /**
     * Passed to ActionDispatcher.checkAction by updateState to decide FLAG_FOCUSABLE; starts at 1
     * until a property row overwrites it.
     */
    private int enableMask = 1;
    /**
     * Passed to ActionDispatcher.checkAction by updateState to decide between flag 1 and
     * FLAG_HIDDEN.
     */
    private int visibleMask = 1;
    /**
     * Bit 1 makes this widget the receiver for setTextRecursive and bit 2 for setImageRecursive;
     * in wrap mode 3 the value 1 also makes the child start where its previous sibling ended.
     */
    private int expandMode;
    /**
     * Bits 1, 2, 4 and 8 snap the left, top, right or bottom edge to a rect after measuring; bit
     * 0x10 delays that until the parent calls anchorIfFlagged with its own final bounds.
     */
    private int anchorFlags;
    /**
     * How a parent panel's drawContent decorates this child: 1 a filled, striped row, 2 a
     * separator line above it, 3 a row that only advances the stripe count.
     */
    protected int childKind;
    /**
     * Bit set written only through setFlag: the FLAG_ constants plus 1 (visible), 0x10 (has
     * activate action), 0x80 (filled background) and 0x200 (bordered).
     */
    private int flags;
    /**
     * Action ids held for callers; only activateAction affects the flags, through bit 0x10.
     */
    private int activateAction;
    private int focusAction;
    private int unfocusAction;

    /**
     * Public and changed in place by layout; getBounds returns this same object, so holders of it
     * see later moves.
     */
    public Rect bounds;
    /**
     * Visible window of a scrolling widget, created by updateViewport during the parent's measure
     * and null before that; draw checks for it, while scrollPageUp, scrollPageDown and
     * scrollToChild need a measured tree.
     */
    private Rect viewport;
    /**
     * Screen position from the property row when originMode is nonzero; draw consumes it once,
     * moving the widget there, and then clears it.
     */
    private Point origin;

    /**
     * Nonzero enables origin; the value 2 means the origin coordinates are in 1/1024 of the screen
     * size.
     */
    private int originMode;
    /**
     * Current scroll offset, eased toward scrollTarget each frame by easeScroll and applied as a
     * translation when the panel draws its children.
     */
    private Point scrollPos;
    /**
     * Desired scroll offset; after creation it changes only through setScrollTarget, which clamps
     * y for widgets that are not pinned.
     */
    private Point scrollTarget;
    /**
     * Direction and size of a fling step, multiplied by flingSpeed each frame while a fling runs.
     */
    private Point scrollVelocity;
    /**
     * Fling scale in 1/1024 units; draw multiplies it by 900/1024 every frame so a fling ends once
     * it reaches 0, and scrollToChild does nothing while it is nonzero.
     */
    private int flingSpeed;
    /**
     * Set by attachChild together with index; focus navigation and scrollToChild rely on index
     * matching this widget's slot in the parent's children array.
     */
    private Widget parent;
    private int index;
    /**
     * Null for a leaf; getChildCount returns 0 in that case.
     */
    private Widget[] children;
    /**
     * Line-wrapping data produced by Font2.wrapText in measure and consumed by drawTextLines, so a
     * text widget must be measured before it is drawn.
     */
    protected short[] textChars;
    /**
     * Marquee clock for layout type 2: grows by 4200 per drawn frame and is reset to 0 by setText
     * and setImage.
     */
    private int scrollTicks;

    /**
     * Static, so one widget at a time is focused across the whole tree; drawContent gives a
     * striped row its own fill when it is this widget and selectable.
     */
    public static Widget focused;
    /**
     * Sprite ids of the scroll indicators, negative when unused, with heights cached by
     * setScrollIndicators; layout reserves these heights above and below every scrollable panel.
     */
    private static int topIndicator = -1;
    private static int bottomIndicator = -1;
    private static int topIndicatorHeight;
    private static int bottomIndicatorHeight;

    /**
     * FLAG_FOCUSABLE is set by updateState from the enable mask and read by isEnabled; FLAG_PINNED
     * turns off scroll clamping and arrows and makes scrollToChild centre the child.
     */
    private static final int FLAG_HIDDEN = 2;
    private static final int FLAG_DISABLED = 4;
    private static final int FLAG_SELECTABLE = 8;
    private static final int FLAG_SCROLLABLE = 64;
    private static final int FLAG_FOCUSABLE = 0x20;
    private static final int FLAG_PINNED = 0x100;

    /**
     * Only bounds is allocated here; children, viewport and the scroll points stay null until
     * load, addChild, measure or loadProperties creates them.
     */
    public Widget()
    {
        this.bounds = new Rect();
    }

    /**
     * Heights are read from AssetCache only for non-negative ids.
     */
    public static void setScrollIndicators(int top, int bottom)
    {
        topIndicator = top;
        bottomIndicator = bottom;
        if (topIndicator >= 0)
        {
            topIndicatorHeight = AssetCache.getHeight(topIndicator);
        }
        if (bottomIndicator >= 0)
        {
            bottomIndicatorHeight = AssetCache.getHeight(bottomIndicator);
        }
    }

    /**
     * Reads the tree record at index: column 4 names the property row, and countRun gives how many
     * children follow. Children load depth-first; the index parameter is reused as a cursor, so
     * after the first child it holds the previous child's record, whose column 2 leads to the next
     * sibling.
     */
    public final void load(int propertyTable, int treeTable, int index)
    {
        this.level = index;
        int kind;
        kind = AssetCache.getValue(treeTable, index, 4);
        loadProperties(propertyTable, kind);
        int count = AssetCache.countRun(treeTable, index);
        if (count > 0)
        {
            children = new Widget[count];
            for (int i = 0; i < count; i++)
            {
                // the first child is linked from the parent record, each further one from its predecessor
                int offset = (i == 0) ? 1 : 2;
                index = AssetCache.getValue(treeTable, index, offset);
                // A subclass that overrides createChild gets its own type for each loaded
                // descendant.
                Widget child = createChild();
                child.load(propertyTable, treeTable, index);
                // attachChild records the parent and slot index that focus navigation uses later.
                attachChild(i, child);
            }
        }
    }

    protected Widget createChild()
    {
        return new Widget();
    }

    /**
     * Copies one property row into fields by column number and derives flag bits from the
     * remaining columns; handle is reset to -1, so destroy has no font to release until one is
     * assigned.
     */
    public final void loadProperties(int arrays, int k)
    {
        kind = k;
        int base = arrays;
        layoutType = AssetCache.getValue(base, k, 0);
        font = AssetCache.getValue(base, k, 1);
        text = AssetCache.getValue(base, k, 2);
        image = AssetCache.getValue(base, k, 3);
        layout = AssetCache.getValue(base, k, 4);
        align = AssetCache.getValue(base, k, 5);
        tint = AssetCache.getValue(base, k, 6);
        paddingX = AssetCache.getValue(base, k, 15);
        paddingY = AssetCache.getValue(base, k, 16);
        activateAction = AssetCache.getValue(base, k, 13);
        focusAction = AssetCache.getValue(base, k, 11);
        unfocusAction = AssetCache.getValue(base, k, 12);
        visibleMask = AssetCache.getValue(base, k, 10);
        enableMask = AssetCache.getValue(base, k, 9);
        fixedWidth = AssetCache.getValue(base, k, 18);
        fixedHeight = AssetCache.getValue(base, k, 19);
        color = AssetCache.getValue(base, k, 20);
        expandMode = AssetCache.getValue(base, k, 26);
        anchorFlags = AssetCache.getValue(base, k, 25);
        childKind = AssetCache.getValue(base, k, 17);
        handle = -1;
        originMode = AssetCache.getValue(base, k, 24);
        // The origin point is created only when the mode is nonzero; with mode 0 origin keeps
        // whatever value it had.
        if (originMode != 0)
        {
            int ox = AssetCache.getValue(base, k, 22);
            int oy = AssetCache.getValue(base, k, 23);
            origin = new Point(ox, oy);
        }

        // Columns 7, 8 and 21 are booleans stored as 1; any other value reads as false.
        boolean selectable = (AssetCache.getValue(base, k, 7) == 1);
        setFlag(FLAG_SELECTABLE, selectable);
        boolean bordered = (AssetCache.getValue(base, k, 8) == 1);
        setFlag(0x200, bordered);
        // Column 14 doubles as the scroll setting: any positive value makes the widget scrollable,
        // and the value 2 also pins it.
        boolean scrollable = (AssetCache.getValue(base, k, 14) > 0);
        // Scroll points are allocated before the flag is set and only when it turns on, so loading
        // a second scrollable row keeps the existing scroll position.
        if ((isScrollable() == false) && scrollable)
        {
            scrollPos = new Point();
            scrollTarget = new Point();
            new Point();
            scrollVelocity = new Point();
        }

        setFlag(FLAG_SCROLLABLE, scrollable);
        boolean pinned = (AssetCache.getValue(base, k, 14) == 2);
        setFlag(FLAG_PINNED, pinned);

        boolean filled = (AssetCache.getValue(base, k, 21) == 1);
        setFlag(0x80, filled);

        // Bit 0x10 mirrors whether an activate action exists; setActivateAction keeps it in step.
        boolean hasAction = (activateAction != 0);
        setFlag(0x10, hasAction);
    }

    public final void setColor(int v)
    {
        this.color = v;
    }

    /**
     * Per-frame entry point: advances scrolling and works out which indicator arrows are needed,
     * positions the widget once at its origin, then computes the content anchor and hands it to
     * drawContent. The graphics color is swapped for this widget's color and restored at the end,
     * so each child drawn inside drawContent sets and restores its own.
     */
    public final void draw(GraphicsContext g)
    {
        boolean upArrow = false;
        boolean downArrow = false;
        int oldColor = g.setColor(color);

        // viewport exists only after a parent measure has run updateViewport, so scrolling is
        // skipped before the first layout.
        if (this.isScrollable() && this.viewport != null)
        {
            if (this.flingSpeed > 0)
            {
                this.easeScroll();
                int scrollX = this.scrollVelocity.x;
                int scrollY = this.scrollVelocity.y;
                int deltaX;
                // Negative components are negated before the shift so the result truncates toward
                // zero; shifting -1 * 500 directly would give -1 instead of 0. Example: velocity
                // -300 at flingSpeed 1024 gives a step of -300.
                if (scrollX < 0)
                {
                    deltaX = -(-scrollX * this.flingSpeed >> 10);
                }
                else
                {
                    deltaX = scrollX * this.flingSpeed >> 10;
                }
                int deltaY;
                if (scrollY < 0)
                {
                    deltaY = -(-scrollY * this.flingSpeed >> 10);
                }
                else
                {
                    deltaY = scrollY * this.flingSpeed >> 10;
                }
                // keep nudging until the scroll position lands on a row boundary
                if (deltaY == 0)
                {
                    // Row pitch is the smallest visible child height plus the vertical gap; with
                    // no children it is just paddingY.
                    int targetY = this.getMinChildHeight() + this.paddingY;
                    if (targetY > 0)
                    {
                        int mod = this.scrollTarget.y % targetY;
                        if (mod != 0)
                        {
                            deltaY = (this.scrollVelocity.y >= 0) ? 1 : -1;
                            // Raising flingSpeed before the decay keeps the fling alive: a speed
                            // of 1 becomes 2 here and 2 * 900 >> 10 = 1 below, so one-pixel steps
                            // continue until the target is a multiple of the pitch.
                            flingSpeed++;
                        }
                    }
                }
                this.setScrollTarget(this.scrollTarget.x + deltaX, this.scrollTarget.y + deltaY);
                // Decay by 900/1024 per frame: 1024 becomes 900, then 791, and a speed of 1 drops
                // to 0, which ends the fling.
                flingSpeed = this.flingSpeed * 900 >> 10;
            }
            // Once the fling has ended, scrollPos keeps easing toward the target every frame.
            if (this.flingSpeed == 0)
            {
                this.easeScroll();
            }
            if (this.isPinned() == false)
            {
                if (topIndicator >= 0 || bottomIndicator >= 0)
                {
                    // limit is the lowest allowed scroll target, the same bound setScrollTarget
                    // clamps to. Example: viewport 100, content 300, indicators 10 each give -180,
                    // so a target of -50 shows both arrows.
                    int limit = this.viewport.getHeight() - this.bounds.getHeight() + topIndicatorHeight + bottomIndicatorHeight;
                    if (scrollTarget.y > limit)
                    {
                        downArrow = bottomIndicator >= 0;
                    }
                    if (scrollTarget.y < 0)
                    {
                        upArrow = topIndicator >= 0;
                    }
                }
            }
        }

        if (isVisible())
        {
            int alignValue = this.align;
            // Runs only on the first visible draw after origin is set: the widget and its subtree
            // move so the edge or centre chosen by align lands on the origin, and origin is then
            // cleared.
            if (this.origin != null)
            {
                int sx = this.origin.x;
                int sy = this.origin.y;
                int screenWidth = ((GameScreen) GameLoop.getInstance()).getScreenWidth();
                int screenHeight = ((GameScreen) GameLoop.getInstance()).getScreenHeight();
                // mode 2 gives the origin in 1/1024 of the screen size
                if (this.originMode == 2)
                {
                    sx = (sx * screenWidth) >> 10;
                    sy = (sy * screenHeight) >> 10;
                }
                // Negative coordinates count back from the right or bottom edge: with a screen
                // width of 240, x = -20 becomes 220; in mode 2, x = 512 first becomes 120.
                if (sx < 0)
                {
                    sx = screenWidth + sx;
                }
                if (sy < 0)
                {
                    sy = screenHeight + sy;
                }

                int dx = 0;
                int dy = 0;
                // The top, bottom or vertical centre of the bounds is matched to the origin
                // depending on bits 0x10 and 0x20, and the left, right or horizontal centre
                // depending on bits 4 and 8.
                if ((this.align & 0x10) != 0)
                {
                    dy = sy - this.bounds.top;
                }
                else if ((this.align & 0x20) != 0)
                {
                    dy = sy - this.bounds.bottom;
                }
                else
                {
                    dy = sy - ((this.bounds.top + this.bounds.bottom) >> 1);
                }
                if ((this.align & 4) != 0)
                {
                    dx = sx - this.bounds.left;
                }
                else if ((this.align & 8) != 0)
                {
                    dx = sx - this.bounds.right;
                }
                else
                {
                    dx = sx - ((this.bounds.right + this.bounds.left) >> 1);
                }
                if (dx != 0 || dy != 0)
                {
                    this.move(dx, dy);
                }
                this.origin = null;
            }

            // The anchor starts at the top-left corner and is moved by Rect.alignPoint according
            // to align; it is then pushed inward by the padding on the aligned side.
            Rect b = this.bounds;
            Point p = Point.obtain();
            p.set(b.left, b.top);
            b.alignPoint(p, alignValue);
            int x = p.x;
            int y = p.y;
            // Point.obtain hands out a pooled point, so its coordinates are copied out before it
            // is recycled.
            Point.recycle();

            if ((alignValue & 4) != 0)
            {
                x += this.paddingX;
            }
            else if ((alignValue & 8) != 0)
            {
                x -= this.paddingX;
            }
            if ((alignValue & 0x10) != 0)
            {
                y += this.paddingY;
            }
            else if ((alignValue & 0x20) != 0)
            {
                y -= this.paddingY;
            }

            // Bit 0x80 paints the bounds in the current color before the content; bounds one pixel
            // tall or less become a line along the top edge.
            if ((this.flags & 128) != 0)
            {
                if (b.getHeight() <= 1)
                {
                    g.drawLine(b.left, b.top, b.right, b.top);
                }
                else
                {
                    g.fillRect(b.left, b.top, b.getWidth(), b.getHeight() + 1);
                }
            }
            this.drawContent(g, x, y, upArrow, downArrow);
        }
        g.setColor(oldColor);
    }

    /**
     * Paints the widget's own content at the anchor (x, y) according to layoutType; only panels
     * (type 4) draw children and the scroll arrows, so upArrow and downArrow have no effect for
     * other types.
     */
    protected void drawContent(GraphicsContext g, int x, int y, boolean upArrow, boolean downArrow)
    {
        Widget w = this;
        int tint = w.tint;
        w = this;

        switch (w.layoutType)
        {
        case 0:
            w = this;
            int imageFrame = w.image;
            if (imageFrame != -1)
            {
                drawFrame(g, imageFrame, x, y, tint);
            }
            break;
        case 1:
            w = this;
            int textId = w.text;
            if (textId >= 0)
            {
                w = this;
                int tileImage = w.image;
                // The image is tiled downward from the anchor to the bottom of the bounds, with
                // the last tile clipped at that edge; the text is then drawn on top.
                if (tileImage != -1)
                {
                    int tileHeight = AssetCache.getHeight(tileImage);
                    int tileWidth = AssetCache.getWidth(tileImage);
                    int ty = y;
                    while (ty < this.bounds.bottom)
                    {
                        boolean clip = false;
                        if (ty + tileHeight > this.bounds.bottom)
                        {
                            clip = true;
                            g.pushClip();
                            g.intersectClip(x, ty, tileWidth, this.bounds.bottom - ty);
                        }
                        drawFrame(g, tileImage, x, ty, tint);
                        if (clip)
                        {
                            g.popClip();
                        }
                        ty += tileHeight;
                    }
                }
                w = this;
                int fontId = w.font;
                // The font is swapped only around the text call and restored, so later drawing
                // keeps the caller's font.
                int oldFont = g.getFont();
                g.setFont(fontId);
                g.drawTextLines(textId, this.textChars, x, y, tint);
                g.setFont(oldFont);
            }
            break;
        case 2:
            w = this;
            int scrollTextId = w.text;
            if (scrollTextId >= 0)
            {
                int fontId = w.font;
                int oldFont = g.getFont();
                g.setFont(fontId);
                int textWidth = Font2.textWidth(scrollTextId, fontId);
                // text wider than the box scrolls as a marquee after a pause
                if (textWidth > this.bounds.getWidth() - (this.paddingX << 1))
                {
                    // No offset during the first 180000 ticks, about 43 frames at 4200 per frame;
                    // after that the text moves left by (ticks - 180000) >> 10, roughly 4 pixels
                    // per frame.
                    if (this.scrollTicks > 180000)
                    {
                        x -= (this.scrollTicks - 180000) >> 10;
                    }
                    g.drawText(scrollTextId, x, y, tint);
                    // A second copy follows one third of the box width after the first; when that
                    // copy reaches the left padding edge the clock goes back to 180000, which puts
                    // the first copy where the second was, so the loop continues without another
                    // pause.
                    int gap = this.bounds.getWidth() / 3;
                    int nextX = x + textWidth;
                    if (nextX <= this.bounds.right - gap)
                    {
                        nextX += gap;
                        g.drawText(scrollTextId, nextX, y, tint);
                        if (nextX <= this.bounds.left + this.paddingX)
                        {
                            this.scrollTicks = 180000;
                        }
                    }
                    this.scrollTicks += 4200;
                }
                else
                {
                    g.drawText(scrollTextId, x, y, tint);
                }
                g.setFont(oldFont);
            }
            break;
        case 3:
            w = this;
            int ruleImage = w.image;
            if (ruleImage != -1)
            {
                drawFrame(g, ruleImage, x, y, tint);
            }
            else
            {
                int ruleText = w.text;
                int fontId = w.font;
                int oldFont = g.getFont();
                g.setFont(fontId);
                g.drawTextLines(ruleText, this.textChars, x, y, tint);
                g.setFont(oldFont);
            }
            break;
        case 4:
            w = this;
            int panelImage = w.image;
            if (panelImage != -1)
            {
                // The panel image is drawn with the color set to -1, and the panel color is
                // restored afterwards.
                int savedColor = g.setColor(-1);
                drawFrame(g, panelImage, x, y, tint);
                g.setColor(savedColor);
            }

            Point saveTranslate;
            // The current translation is saved and set back explicitly after the children are
            // drawn, because the scroll translation below is applied on top of it.
            saveTranslate = Point.obtainCopy(g.getTranslation());
            if (this.viewport != null)
            {
                g.pushClip();
                // The clip reaches paddingY above the viewport and one pixel below it, which
                // leaves room for row backgrounds that extend half a gap above each child; the
                // translation adds topIndicatorHeight to match the space measure reserved at the
                // top.
                g.intersectClip(this.viewport.left, this.viewport.top - this.paddingY, this.viewport.getWidth(), this.viewport.getHeight() + this.paddingY + 1);
                g.translate(this.getScrollX(), this.getScrollY() + topIndicatorHeight);
            }
            int childCount = this.getChildCount();
            boolean needSeparator = false;
            int lastVisible = 0;
            int rowIndex = 0;

            // First pass draws row decorations only: visible children of kind 1 get fills
            // alternating by rowIndex parity, with a third color when the child is focused and
            // selectable; kinds 1, 2 and 3 all advance rowIndex and lastVisible, so separators and
            // kind-3 rows shift the stripe pattern.
            int i = 0;
            while (i < childCount)
            {
                w = this;
                int index = i;
                Widget child = w.children[index];
                if (child != null && child.isVisible())
                {
                    if (child.childKind == 1)
                    {
                        Rect cb = child.bounds;
                        int color = -1878903452;
                        if (rowIndex % 2 == 1)
                        {
                            color = -1878975434;
                        }
                        if (Widget.focused == child && child.isSelectable())
                        {
                            color = -1862285544;
                        }
                        int oldColor = g.setColor(color);
                        // The fill starts half a gap above the child and is one gap taller, so
                        // rows separated by paddingY meet without holes.
                        g.fillRect(cb.left, cb.top - this.paddingY / 2, cb.getWidth(), cb.getHeight() + this.paddingY);
                        g.setColor(oldColor);
                        lastVisible = i;
                        rowIndex++;
                    }
                    else if (child.childKind == 2)
                    {
                        needSeparator = true;
                        Rect cb = child.bounds;
                        int oldColor = g.setColor(-1878975434);
                        int ruleY = cb.top - (this.paddingY >> 1);
                        g.drawLine(this.bounds.left, ruleY, this.bounds.right, ruleY);
                        g.setColor(oldColor);
                        lastVisible = i;
                        rowIndex++;
                    }
                    else if (child.childKind == 3)
                    {
                        lastVisible = i;
                        rowIndex++;
                    }
                }
                i++;
            }

            // When any separator exists, lines are also drawn half a gap above children[0] and
            // half a gap below the last decorated child, closing the list at top and bottom.
            if (needSeparator)
            {
                int oldColor = g.setColor(-1878903452);
                w = this;
                w = w.children[0];
                Rect topRect = w.bounds;
                int topY = topRect.top - (this.paddingY >> 1);
                g.drawLine(this.bounds.left, topY, this.bounds.right, topY);
                w = this;
                w = w.children[lastVisible];
                Rect bottomRect = w.bounds;
                int bottomY = bottomRect.bottom + (this.paddingY >> 1);
                g.drawLine(this.bounds.left, bottomY, this.bounds.right, bottomY);
                g.setColor(oldColor);
            }

            // Second pass draws every child through draw, inside the scroll translation and clip,
            // so children paint over the row backgrounds.
            for (i = 0; i < childCount; i++)
            {
                w = this;
                int index = i;
                Widget child = w.children[index];
                child.draw(g);
            }

            g.setTranslation(saveTranslate.x, saveTranslate.y);
            Point.recycle();
            if (this.viewport != null)
            {
                g.popClip();
            }
            // Arrows are drawn after the clip and translation are undone, so they stay at fixed
            // positions around the viewport.
            if (upArrow || downArrow)
            {
                this.drawArrows(g, upArrow, downArrow);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Each caller skips -1 before calling; values of 0 and above go straight to drawSprite with
     * the tint.
     */
    private static void drawFrame(GraphicsContext g, int value, int x, int y, int tint)
    {
        // values below -1 pack a table index together with its alignment
        if (value < -1)
        {
            int index = AssetCache.toUnsigned(value);
            int align = AssetCache.getHighBits(value);
            g.drawFrameAligned(index, x, y, align, tint);
        }
        else
        {
            g.drawSprite(value, x, y, tint);
        }
    }

    /**
     * Places the up indicator paddingY above the viewport and the down indicator paddingY below
     * it: at the left edge plus paddingX by default, at the right edge minus paddingX with align
     * bit 8, or at the viewport centre with bit 1, passing a different fourth argument to
     * drawSprite for each placement. draw sets either flag only when a viewport exists.
     */
    protected void drawArrows(GraphicsContext g, boolean upArrow, boolean downArrow)
    {
        Widget w = this;
        Rect r = w.viewport;
        w = this;
        int a = w.align;
        int arrowX;
        int arrowY;

        if (upArrow)
        {
            arrowY = r.top - paddingY;
            arrowX = r.left + paddingX;
            int anchor = 32;
            if ((a & 8) != 0)
            {
                anchor = 40;
                arrowX = r.right - paddingX;
            }
            else if ((a & 1) != 0)
            {
                anchor = 33;
                arrowX = r.getCenterX();
            }
            g.drawSprite(topIndicator, arrowX, arrowY, anchor);
        }

        if (downArrow)
        {
            arrowY = r.bottom + paddingY;
            arrowX = r.left + paddingX;
            int anchor = 16;
            if ((a & 8) != 0)
            {
                anchor = 24;
                arrowX = r.right - paddingX;
            }
            else if ((a & 1) != 0)
            {
                anchor = 17;
                arrowX = r.getCenterX();
            }
            g.drawSprite(bottomIndicator, arrowX, arrowY, anchor);
        }
    }

    /**
     * Moves scrollPos toward scrollTarget through Point.approach, then snaps each axis lying
     * within one pixel, so the eased position settles exactly on the target instead of stopping
     * one short.
     */
    private void easeScroll()
    {
        scrollPos.approach(scrollTarget, 512);
        if (Math.abs(scrollPos.y - scrollTarget.y) < 2)
        {
            scrollPos.y = scrollTarget.y;
        }
        if (Math.abs(scrollPos.x - scrollTarget.x) < 2)
        {
            scrollPos.x = scrollTarget.x;
        }
    }

    public final int getLevel()
    {
        return level;
    }

    public final void setTint(int v)
    {
        tint = v;
    }

    public final void setPadding(int x, int y)
    {
        paddingX = x;
        paddingY = y;
    }

    public final int getLayout()
    {
        return layout;
    }

    public final int getFont()
    {
        return font;
    }

    /**
     * Writes into an existing slot, so the array must already reach index i; load and addChild
     * size it before calling.
     */
    private void attachChild(int i, Widget widget)
    {
        Widget[] arr = children;
        arr[i] = widget;
        widget.parent = this;
        widget.index = i;
    }

    /**
     * Grows the array by one slot per call, copying the existing entries; the count is read before
     * growing, so the new child lands in the last slot. A null child is ignored.
     */
    public final void addChild(Widget child)
    {
        if (child != null)
        {
            int count = getChildCount();
            if (children == null)
            {
                children = new Widget[1];
            }
            else
            {
                Widget[] arr = new Widget[this.children.length + 1];
                System.arraycopy(children, 0, arr, 0, children.length);
                children = arr;
            }
            attachChild(count, child);
        }
    }

    /**
     * Destroys children depth-first, detaches each from this widget and clears its slot, then
     * releases the font handle if one is held.
     */
    public void destroy()
    {
        Widget w;
        int count = getChildCount();
        int i = 0;
        while (i < count)
        {
            w = this;
            int index = i;
            Widget[] arr = w.children;
            Widget child = arr[index];
            child.destroy();
            child.parent = null;
            children[i] = null;
            i++;
        }
        if (handle > -1)
        {
            Font2.release(handle);
        }
    }

    /**
     * Children move first, then this bounds and viewport, so the whole subtree keeps its relative
     * placement.
     */
    private void move(int dx, int dy)
    {
        moveChildren(dx, dy);
        bounds.move(dx, dy);
        if (viewport != null)
        {
            viewport.move(dx, dy);
        }
    }

    private void moveChildren(int dx, int dy)
    {
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            Widget w = this;
            int index = i;
            Widget[] arr = w.children;
            Widget child = arr[index];
            child.move(dx, dy);
        }
    }

    /**
     * Sets bounds from content for the given parent rect, after fitTo has zeroed them: leaves take
     * their size from image or text, while panels lay out visible children by wrap mode and then
     * apply image minimums, indicator space, the viewport and deferred child anchors. Anchoring to
     * parent runs last unless bit 0x10 defers it.
     */
    protected void measure(Rect parent)
    {
        Widget w = this;
        int area = parent.getWidth();
        w = this;
        int type = w.layoutType;

        switch (type)
        {
        case 0:
            fitToImage();
            break;
        case 1:
            w = this;
            int textId = w.text;
            if (textId >= 0)
            {
                // Wrap width is fixedWidth when set, else the parent width, less padding on both
                // sides: parent 200 with paddingX 8 wraps at 184, and the measured width never
                // exceeds that.
                int wrapWidth = w.fixedWidth > 0 ? w.fixedWidth : area;
                int innerWidth = wrapWidth - 2 * w.paddingX;
                int fontId = w.font;
                textChars = Font2.wrapText(textId, fontId, innerWidth);
                int maxWidth = Font2.getWrappedWidth(w.text, textChars, w.font);
                maxWidth = Math.min(maxWidth, innerWidth);
                w.bounds.right = maxWidth;
                int lineHeight = Font2.linesHeight(textChars, w.font);
                w.bounds.bottom = lineHeight;
            }
            break;
        case 2:
            w = this;
            int scrollTextId = w.text;
            if (scrollTextId >= 0)
            {
                // Single-line text is one line high; its width is the text width capped at
                // parent.right, and any overflow is shown by the marquee in drawContent.
                this.bounds.left = parent.left;
                int textWidth = Font2.textWidth(w.text, this.font);
                this.bounds.right = Math.min(parent.right, textWidth);
                int scrollFont = w.font;
                this.bounds.bottom = Font2.getLineHeight(scrollFont);
            }
            break;
        case 3:
            w = this;
            int lineImage = w.image;
            if (lineImage != -1)
            {
                fitToImage();
            }
            else
            {
                int lineTextId = w.text;
                if (lineTextId >= 0)
                {
                    int innerWidth = (w.fixedWidth > 0 ? w.fixedWidth : area) - 2 * this.paddingX;
                    int alignMax = innerWidth;
                    int fontId = w.font;
                    this.textChars = Font2.wrapText(lineTextId, fontId, alignMax);
                    int width = Font2.getWrappedWidth(w.text, this.textChars, w.font);
                    this.bounds.right = Math.min(width, alignMax);
                    int height = Font2.linesHeight(w.textChars, w.font);
                    this.bounds.bottom = height;
                }
            }
            break;
        case 4:
            Rect parentRect = parent;
            w = this;
            // Panel bounds start empty; the image bits may give an initial size that later layout
            // steps union with or grow from.
            w.bounds.set(0, 0, 0, 0);
            int panelImage2 = w.image;
            if (panelImage2 != -1)
            {
                // Bit 2048 takes the width and 1024 the height from the image minus padding; with
                // both set, the size becomes the image plus padding instead, each capped by the
                // parent.
                if ((w.layout & 2048) != 0)
                {
                    int availWidth = parentRect.getWidth();
                    int contentWidth = Math.min(availWidth, AssetCache.getWidthOf(w.image) - 2 * w.paddingX);
                    w.bounds.right = contentWidth;
                }
                if ((w.layout & 1024) != 0)
                {
                    int availHeight = parentRect.getHeight();
                    int contentHeight = Math.min(availHeight, AssetCache.getHeightOf(w.image) - 2 * w.paddingY);
                    w.bounds.bottom = contentHeight;
                }
                if ((w.layout & 3072) == 3072)
                {
                    int finalWidth = Math.min(parentRect.getWidth(), AssetCache.getWidthOf(w.image) + 2 * w.paddingX);
                    int finalHeight = Math.min(parentRect.getHeight(), AssetCache.getHeightOf(w.image) + 2 * w.paddingY);
                    w.bounds.set(0, 0, finalWidth, finalHeight);
                }
            }
            w = this;
            int wrapMode = w.layout & 255;
            int i;
            int index;
            Widget child;
            switch (wrapMode)
            {
            // Wrap mode 0: each visible child is fitted and aligned in a shared rect; when it
            // overlaps the previous visible sibling, the rect is trimmed past that sibling on the
            // side its alignment names and the child is fitted again. mask collects the children,
            // taking child 0's bounds outright and growing by union for the rest.
            case 0:
            {
                Rect parentArea;
                w = this;
                parentArea = parentRect;
                Rect mask = Rect.obtainCopy(w.bounds);
                Rect arrangeRect = Rect.obtainCopy(parentArea);
                arrangeRect.inset(-w.paddingX, -w.paddingY,
                                  -w.paddingX, -w.paddingY);

                int count = w.getChildCount();
                for (i = 0; i < count; i++)
                {
                    child = w.getChild(i);
                    if (child.isHidden())
                    {
                        continue;
                    }
                    child.fitTo(arrangeRect);
                    alignChild(child, arrangeRect);
                    if (i != 0)
                    {
                        Widget prev = null;
                        index = i - 1;
                        while (index >= 0)
                        {
                            prev = w.getChild(index);
                            if (prev.isHidden())
                            {
                                prev = null;
                                index--;
                                continue;
                            }
                            break;
                        }
                        if (prev != null)
                        {
                            Rect cb = child.bounds;
                            Rect ob = prev.bounds;
                            if (cb.intersects(ob))
                            {
                                w.extendRect(arrangeRect, prev);
                                child.fitTo(arrangeRect);
                                alignChild(child, arrangeRect);
                            }
                        }
                        mask.union(child.bounds);
                    }
                    else
                    {
                        mask.copyFrom(child.bounds);
                    }
                }
                w.bounds.copyFrom(mask);
                Rect.recycle();
                Rect.recycle();
                break;
            }

            // Wrap mode 1 docks children in order: each is fitted and aligned in the space left
            // over, then extendRect cuts that space past it. Example: with paddingY 4, a
            // top-aligned child 20 high at top 0 moves the free area's top to 24 for the next
            // child.
            case 1:
            {
                w = this;
                w.bounds.copyFrom(parentRect);
                Rect parentCopy = Rect.obtainCopy(parentRect);
                int count = w.getChildCount();
                for (i = 0; i < count; i++)
                {
                    child = w.getChild(i);
                    if (child.isHidden())
                    {
                        continue;
                    }
                    child.fitTo(parentCopy);
                    alignChild(child, parentCopy);
                    w.extendRect(parentCopy, child);
                }
                Rect.recycle();
                break;
            }

            // Wrap mode 2 flows children left to right in rows no wider than the parent. Example:
            // width 100, paddingX 5, children 40 wide: x = 5, then 50 because 50 + 40 + 5 = 95
            // fits, and the third child starts a new row because 95 + 40 + 5 = 140 exceeds 100.
            case 2:
            {
                w = this;
                index = w.getChildCount();
                int currentX = w.paddingX;
                int currentY = w.paddingY;
                int rowHeight = w.bounds.getHeight() + 2 * w.paddingY;
                int maxWidth = parent.getWidth();
                int rowIndex = 0;

                Rect bigRect = Rect.obtainCopy(w.bounds);
                for (i = 0; i < index; i++)
                {
                    child = w.getChild(i);
                    if (child.isHidden())
                    {
                        continue;
                    }
                    child.fitTo(parent);

                    Rect cb = child.bounds;
                    int childWidth = cb.getWidth();
                    if (currentX + childWidth + w.paddingX > maxWidth)
                    {
                        // placeRow aligns the finished row's children, from rowIndex up to but
                        // excluding i, within the tallest height seen; the next row starts one row
                        // height lower.
                        w.placeRow(rowHeight, rowIndex, i);
                        currentX = w.paddingX;
                        rowIndex = i;
                        currentY = currentY + rowHeight;
                        rowHeight = 0;
                    }
                    // Row height tracks the tallest child plus the vertical padding on both sides.
                    int rowHeightTemp = cb.getHeight() + 2 * w.paddingY;
                    if (rowHeightTemp > rowHeight)
                    {
                        rowHeight = rowHeightTemp;
                    }
                    child.move(currentX, currentY);
                    currentX = currentX + childWidth + w.paddingX;
                    if (i == 0 && bigRect.isEmpty())
                    {
                        bigRect.copyFrom(cb);
                    }
                    else
                    {
                        bigRect.union(cb);
                    }
                }
                w.placeRow(rowHeight, rowIndex, index);
                w.bounds.copyFrom(bigRect);
                Rect.recycle();
                break;
            }

            // Same flow as mode 2, except that children with expandMode 1 are measured against the
            // parent with its left edge set to lastRight, the right edge of the previous visible
            // child as measured before it was moved into its row.
            case 3:
            {
                w = this;
                int count = w.getChildCount();
                int currentX = w.paddingX;
                int currentY = w.paddingY;
                int rowHeight = w.bounds.getHeight() + 2 * w.paddingY;
                int maxWidth = parent.getWidth();
                int rowIndex = 0;
                int lastRight = 0;

                Rect bigRect = Rect.obtainCopy(w.bounds);
                for (i = 0; i < count; i++)
                {
                    child = w.getChild(i);
                    if (child.isHidden())
                    {
                        continue;
                    }

                    // expanding children start where the previous child ended
                    if (child.expandMode == 1)
                    {
                        Rect expandParent = Rect.obtainCopy(parent);
                        expandParent.left = lastRight;
                        child.fitTo(expandParent);
                        Rect.recycle();
                    }
                    else
                    {
                        child.fitTo(parent);
                    }
                    Rect cb = child.bounds;
                    lastRight = cb.right;

                    int childWidth = cb.getWidth();
                    if (currentX + childWidth + w.paddingX > maxWidth)
                    {
                        w.placeRow(rowHeight, rowIndex, i);
                        currentX = w.paddingX;
                        rowIndex = i;
                        currentY = currentY + rowHeight;
                        rowHeight = 0;
                    }
                    int rowHeightTemp = cb.getHeight() + 2 * w.paddingY;
                    if (rowHeightTemp > rowHeight)
                    {
                        rowHeight = rowHeightTemp;
                    }
                    child.move(currentX, currentY);
                    currentX = currentX + childWidth + w.paddingX;
                    if (i == 0 && bigRect.isEmpty())
                    {
                        bigRect.copyFrom(cb);
                    }
                    else
                    {
                        bigRect.union(cb);
                    }
                }
                w.placeRow(rowHeight, rowIndex, count);
                w.bounds.copyFrom(bigRect);
                Rect.recycle();
                break;
            }

            // Wrap mode 4 stacks visible children vertically against the parent size moved to the
            // origin: with paddingY 4 and children fitted at top 0 with heights 20 and 30, tops
            // land at 4 and 28 and the next child would start at 62. A second pass aligns each
            // child horizontally in a rect as wide as the whole stack.
            case 4:
            {
                w = this;
                int count = w.getChildCount();
                int currentY = w.paddingY;

                Rect bigRect = Rect.obtainCopy(w.bounds);
                Rect parOffset = Rect.obtainCopy(parent);
                int oldLeft = parOffset.left;
                parOffset.move(-oldLeft, -parOffset.top);

                index = 0;
                while (index < count)
                {
                    Widget sib = w.getChild(index);
                    if (sib.isHidden())
                    {
                        index++;
                        continue;
                    }
                    sib.fitTo(parOffset);
                    Rect cb = sib.bounds;
                    sib.move(0, currentY);
                    currentY = currentY + cb.getHeight() + w.paddingY;
                    if (index == 0 && bigRect.isEmpty())
                    {
                        bigRect.copyFrom(cb);
                    }
                    else
                    {
                        bigRect.union(cb);
                    }
                    index++;
                }
                Rect.recycle();
                w.bounds.copyFrom(bigRect);

                int wrapWidth = bigRect.getWidth();
                i = count;
                // This pass covers hidden children too, each aligned within its own top and
                // height.
                for (index = 0; index < i; index++)
                {
                    child = w.getChild(index);
                    Rect widgetBounds = child.getBounds();
                    int oldTop = widgetBounds.top;
                    int oldHeight = widgetBounds.getHeight();
                    Rect neutralRect = Rect.obtain();
                    neutralRect.set(widgetBounds.left, oldTop, wrapWidth, oldHeight);
                    alignChild(child, neutralRect);
                    Rect.recycle();
                }
                Rect.recycle();
                break;
            }

            // Modes 5, 6 and 7 are handled by resolveOverlaps, layoutWrapContent and layoutUnion.
            case 5:
            {
                w.resolveOverlaps(parentRect);
                break;
            }

            case 6:
            {
                w.layoutWrapContent(parentRect);
                break;
            }

            case 7:
            {
                w.layoutUnion(parentRect);
                break;
            }

            default:
                break;
            }

            w = this;
            int panelImage3 = w.image;
            if (panelImage3 != -1)
            {
                w = this;
                // Bit 0x100 grows the panel to at least the image height plus padding on both
                // sides and realigns the children in the new bounds; bit 0x200 does the same for
                // width. Example: image 40 high, paddingY 6, panel 30 high: bottom becomes top +
                // 52.
                if ((w.layout & 0x100) != 0)
                {
                    int heightImg = AssetCache.getHeightOf(panelImage3);
                    int yMargin = w.paddingY;
                    int yCombined = 2 * yMargin + heightImg;
                    int currentWidgetHeight = w.bounds.getHeight();
                    if (currentWidgetHeight < yCombined)
                    {
                        currentWidgetHeight = w.bounds.bottom;
                        i = w.bounds.top + yCombined;
                        w.bounds.bottom = Math.max(currentWidgetHeight, i);
                        w.alignChildren();
                    }
                }
                w = this;
                if ((w.layout & 0x200) != 0)
                {
                    int widthImg = AssetCache.getWidthOf(panelImage3);
                    int xMargin = w.paddingX;
                    int xCombined = 2 * xMargin + widthImg;
                    int widgetW = w.bounds.getWidth();
                    if (widgetW < xCombined)
                    {
                        widgetW = w.bounds.right;
                        i = w.bounds.left + xCombined;
                        w.bounds.right = Math.max(widgetW, i);
                        w.alignChildren();
                    }
                }
            }

            w = this;
            // Scrollable panels reserve room for the indicators: bounds move up by the top height
            // and grow by both heights, which updateViewport later takes back off and drawContent
            // offsets with its translation.
            if (w.isScrollable())
            {
                int top = -topIndicatorHeight;
                w.move(0, top);
                w.bounds.bottom += topIndicatorHeight + bottomIndicatorHeight;
            }

            w = this;
            int kids = w.children != null ? 1 : 0;
            if (kids != 0)
            {
                w = this;
                // findFirstWithFlags also tests this widget, so a scrollable panel matches itself
                // here; the loop then prefers the last scrollable direct child. Every other child
                // trims bigRect past itself, or in modes 6 and 7 only those overlapping the scroll
                // child, so the viewport becomes the panel area not taken by fixed siblings.
                Widget scrollChild = w.findFirstWithFlags(FLAG_SCROLLABLE);
                if (scrollChild != null)
                {
                    int count = w.getChildCount();
                    Rect bigRect = Rect.obtainCopy(w.bounds);
                    for (i = 0; i < count; i++)
                    {
                        Widget myChild = w.getChild(i);
                        if (myChild.isScrollable())
                        {
                            scrollChild = myChild;
                        }
                        else
                        {
                            if (wrapMode != 6 && wrapMode != 7)
                            {
                                w.extendRect(bigRect, myChild);
                            }
                            else
                            {
                                boolean inBoundsColumn = myChild.getBounds().intersects(scrollChild.getBounds());
                                if (inBoundsColumn)
                                {
                                    w.extendRect(bigRect, myChild);
                                }
                            }
                        }
                    }
                    scrollChild.updateViewport(bigRect);
                    Rect.recycle();
                }

                // Children that deferred anchoring with bit 0x10 are snapped to this panel's final
                // bounds now.
                w = this;
                i = w.getChildCount();
                index = 0;
                while (index < i)
                {
                    child = w.getChild(index);
                    child.anchorIfFlagged(w.bounds);
                    index++;
                }
            }

            break;
        default:
            break;
        }
        w = this;
        // Without bit 0x10 this widget anchors to the rect it was measured in.
        int af = w.anchorFlags;
        boolean anchored = (af & 0x10) != 0;
        if (anchored == false)
        {
            applyAnchor(parent);
        }
    }

    /**
     * Bits 1, 2, 4 and 8 each copy one edge (left, top, right, bottom) from the given rect, so
     * setting both 1 and 4 stretches the widget to that rect's width.
     */
    private void applyAnchor(Rect hit)
    {
        if ((this.anchorFlags & 1) != 0)
        {
            this.bounds.left = hit.left;
        }
        if ((this.anchorFlags & 2) != 0)
        {
            this.bounds.top = hit.top;
        }
        if ((this.anchorFlags & 4) != 0)
        {
            this.bounds.right = hit.right;
        }
        if ((this.anchorFlags & 8) != 0)
        {
            this.bounds.bottom = hit.bottom;
        }
    }

    /**
     * Sets only the right and bottom edges, leaving the top-left where fitTo put it; -1 leaves
     * bounds untouched.
     */
    private void fitToImage()
    {
        Widget w = this;
        int image = w.image;
        if (image != -1)
        {
            if (image >= 0)
            {
                int bw = AssetCache.getWidth(image);
                int bh = AssetCache.getHeight(image);
                bounds.right = bw;
                bounds.bottom = bh;
            }
            else
            {
                image = AssetCache.toUnsigned(image);
                int tableWidth = AssetCache.getTableWidth(image);
                int tableHeight = AssetCache.getTableHeight(image);
                bounds.right = tableWidth;
                bounds.bottom = tableHeight;
            }
        }
    }

    /**
     * Resets bounds to zero at the origin, measures, then applies fixed sizes and, except for
     * panels, which use padding as spacing inside measure, adds padding on both sides. Example:
     * text measured 50 by 12 with padding 4 and 2 ends 58 by 16.
     */
    private void fitTo(Rect rect)
    {
        this.bounds.set(0, 0, 0, 0);
        measure(rect);
        int fw = this.fixedWidth;
        if (fw > 0)
        {
            this.bounds.right = (this.bounds.left + this.fixedWidth);
        }
        int fh = this.fixedHeight;
        if (fh > 0)
        {
            this.bounds.bottom = (this.bounds.top + this.fixedHeight);
        }
        int lt = this.layoutType;
        if (lt != 4)
        {
            this.bounds.right = (this.bounds.right + 2 * this.paddingX);
            this.bounds.bottom = (this.bounds.bottom + 2 * this.paddingY);
        }
    }

    /**
     * Smallest height among visible children, using one line height for text children instead of
     * their wrapped height; returns 0 with no children and Integer.MAX_VALUE when every child is
     * hidden.
     */
    private int getMinChildHeight()
    {
        int minH = Integer.MAX_VALUE;
        int count = this.getChildCount();
        if (count == 0)
        {
            minH = 0;
        }
        int i = 0;
        while (i < count)
        {
            Widget w = this;
            int index = i;
            Widget child = w.children[index];
            if (child.isHidden() == false)
            {
                int h = child.bounds.getHeight();
                if (child.layoutType == 1)
                {
                    int font = child.font;
                    h = Font2.getLineHeight(font);
                }
                if (h < minH)
                {
                    minH = h;
                }
            }
            i++;
        }
        return minH;
    }

    /**
     * Counterpart to the end of measure: only widgets with bit 0x10 anchor here, to the rect their
     * parent passes.
     */
    private void anchorIfFlagged(Rect hit)
    {
        Widget w;
        w = this;
        boolean flagged = (w.anchorFlags & 0x10) != 0;
        if (flagged)
        {
            applyAnchor(hit);
        }
    }

    /**
     * Re-aligns every child, hidden ones included, within this widget's current bounds; measure
     * calls it after the panel grows to its image minimum.
     */
    private void alignChildren()
    {
        Widget w = this;
        int count = w.getChildCount();
        int i = 0;
        while (i < count)
        {
            w = this;
            int index = i;
            Widget[] arr = w.children;
            Widget child = arr[index];
            w = this;
            Rect br = w.bounds;
            alignChild(child, br);
            i++;
        }
    }

    /**
     * Places visible children in order within the parent rect, then settles overlaps with each
     * earlier visible sibling: vertically always, and for children that do not scroll also
     * sideways or by realigning, driven by bits read from that sibling's tint. Bounds stay equal
     * to the parent rect.
     */
    private void layoutWrapContent(Rect parent)
    {
        Widget w = this;
        w.bounds.copyFrom(parent);
        Rect original = Rect.obtainCopy(w.bounds);
        Rect anchor = Rect.obtain();

        int count = w.getChildCount();
        for (int i = 0; i < count; i++)
        {
            w = this;
            int index = i;
            Widget child = w.children[index];
            if (child.isHidden())
            {
                continue;
            }
            child.fitTo(original);
            alignChild(child, original);
            // anchor restarts from the full rect for each child and is narrowed past every earlier
            // sibling that triggers a realign.
            anchor.copyFrom(original);

            for (int j = 0; j < i; j++)
            {
                w = this;
                index = j;
                Widget prevChild = w.children[index];
                if (prevChild.isHidden())
                {
                    continue;
                }

                int prevAnchor = prevChild.tint;

                Rect cb = child.bounds;
                Rect ob = prevChild.bounds;

                // push the child below or above an earlier sibling it overlaps
                boolean intersects = cb.intersects(ob);
                if (intersects)
                {
                    // A child starting above the sibling moves up until its bottom meets the
                    // sibling's top, but never by more than cb.top: top 10, bottom 40, sibling top
                    // 30 gives max(-10, -10) = -10. Otherwise it moves down to the sibling's
                    // bottom.
                    if (cb.top < ob.top)
                    {
                        int d1 = -cb.top;
                        int d2 = ob.top - cb.bottom;
                        int deltaY = Math.max(d1, d2);
                        child.move(0, deltaY);
                    }
                    else
                    {
                        int deltaY = ob.bottom - cb.top;
                        child.move(0, deltaY);
                    }
                }

                // cb is the child's live bounds, so each intersects test sees the moves made just
                // before it.
                if (child.isScrollable() == false)
                {
                    boolean intersects2 = cb.intersects(ob);
                    if (intersects2)
                    {
                        // Bit 4 pushes the child to the right of the sibling, bit 8 to its left.
                        if ((prevAnchor & 4) != 0)
                        {
                            int deltaX = ob.right - cb.left;
                            child.move(deltaX, 0);
                        }
                        else if ((prevAnchor & 8) != 0)
                        {
                            int deltaX = ob.left - cb.right;
                            child.move(deltaX, 0);
                        }
                    }

                    boolean intersects3 = cb.intersects(ob);
                    if (intersects3)
                    {
                        // Bits 1 or 2 realign the child in the space left after trimming past the
                        // sibling.
                        boolean hasCentering = (prevAnchor & 3) != 0;
                        if (hasCentering)
                        {
                            extendRect(anchor, prevChild);
                            alignChild(child, anchor);
                        }
                    }
                }
            }
        }
        Rect.recycle();
        Rect.recycle();
    }

    /**
     * Runs the mode 6 placement, then resets bounds with setInvalid and rebuilds them as the union
     * of every child, hidden ones included.
     */
    private void layoutUnion(Rect rect)
    {
        layoutWrapContent(rect);
        int count = this.getChildCount();
        this.bounds.setInvalid();
        for (int i = 0; i < count; i++)
        {
            Widget w = this;
            int index = i;
            Widget[] arr = w.children;
            Widget child = arr[index];
            w = this;
            Rect childRect = child.bounds;
            w.bounds.union(childRect);
        }
    }

    /**
     * Fits visible children in this widget's own bounds when those already have a size, else in
     * the parent rect, inset by the negated padding; children are aligned only in the first case.
     * Bounds become the union of the children, seeded with the starting bounds when those are
     * non-empty.
     */
    private void resolveOverlaps(Rect rect)
    {
        Rect originalAnchor;
        Rect column;

        if (bounds.isEmpty())
        {
            originalAnchor = Rect.obtainCopy(rect);
        }
        else
        {
            originalAnchor = Rect.obtainCopy(bounds);
        }
        originalAnchor.inset(-paddingX, -paddingY, -paddingX, -paddingY);
        column = Rect.obtainCopy(bounds);

        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            Widget child = children[i];
            if (child.isHidden())
            {
                continue;
            }

            child.fitTo(originalAnchor);
            if (bounds.isEmpty() == false)
            {
                alignChild(child, originalAnchor);
            }

            Rect cb = child.bounds;
            if (column.isEmpty())
            {
                column.copyFrom(cb);
            }
            else
            {
                column.union(cb);
            }
        }

        bounds.copyFrom(column);
        Rect.recycle();
        Rect.recycle();
    }

    /**
     * Aligns children with index from start up to but excluding end in a rect at each child's
     * left, paddingY above its top, with the child's width and the row height, so each child sits
     * vertically in the row by its own align; hidden children in the range are aligned too.
     */
    private void placeRow(int rowHeight, int start, int end)
    {
        for (int i = start; i < end; i++)
        {
            Widget w = this;
            int index = i;
            Widget[] arr = w.children;
            Widget child = arr[index];
            Rect br = child.bounds;
            int y = paddingY;
            Rect neutralRect = Rect.obtain();
            neutralRect.set(br.left, br.top - y, br.getWidth(), rowHeight);
            alignChild(child, neutralRect);
            Rect.recycle();
        }
    }

    /**
     * Works on a copy moved to the origin: the rect places it with alignRect, fitWithin keeps it
     * inside the rect, and the child is moved by the difference, so its whole subtree follows.
     */
    private static void alignChild(Widget child, Rect rect)
    {
        Rect copy = Rect.obtainCopy(child.bounds);
        int dx = -copy.left;
        int dy = -copy.top;
        copy.move(dx, dy);

        Rect area = rect;
        int align = child.align;
        area.alignRect(copy, align);

        copy.fitWithin(rect);

        int moveX = copy.left - child.bounds.left;
        int moveY = copy.top - child.bounds.top;
        child.move(moveX, moveY);
        Rect.recycle();
    }

    /**
     * Cuts rect past a placed child on the side its alignment names, leaving a padding gap: a
     * top-aligned child with bottom 20 and paddingY 4 sets rect.top to 24. Only the first set bit
     * in the order 16, 32, 4, 8 applies; with none set the rect is unchanged.
     */
    private void extendRect(Rect rect, Widget child)
    {
        Rect cb = child.bounds;
        int ca = child.align;
        if ((ca & 16) != 0)
        {
            rect.top = cb.bottom + this.paddingY;
            return;
        }

        if ((ca & 32) != 0)
        {
            rect.bottom = cb.top - this.paddingY;
            return;
        }

        if ((ca & 4) != 0)
        {
            rect.left = cb.right + this.paddingX;
            return;
        }

        if ((ca & 8) != 0)
        {
            rect.right = cb.left - this.paddingX;
        }
    }

    /**
     * Top-level layout call: refreshes visibility first so measure skips hidden children, measures
     * inside the area inset by the negated padding, then for non-panels aligns bounds within area
     * and shifts children by the new top-left corner.
     */
    public final void arrange(Rect area, final ActionDispatcher act)
    {
        updateState(act);
        Rect parentCopy = Rect.obtainCopy(area);
        parentCopy.inset(( - paddingX), ( - paddingY), ( - paddingX), ( - paddingY));
        fitTo(parentCopy);
        Rect.recycle();
        if (layoutType != 4)
        {
            area.alignRect(bounds, align);
            int tx = bounds.left;
            int ty = bounds.top;
            moveChildren(tx, ty);
        }
    }

    /**
     * Sets flag 1 and FLAG_HIDDEN from the visible mask, and FLAG_FOCUSABLE only when the enable
     * mask passes and the widget is visible. Returns true if visibility changed here or anywhere
     * below; |= evaluates each child's call, so the whole subtree is updated even after a change
     * is found.
     */
    public final boolean updateState(ActionDispatcher act)
    {
        int i = 0;
        boolean changed = false;
        final boolean wasVisible = isVisible();
        final boolean visibleAction = act.checkAction(visibleMask);
        setFlag(1, visibleAction);
        setFlag(FLAG_HIDDEN, !visibleAction);

        changed |= (wasVisible != isVisible());
        final boolean enabled = act.checkAction(enableMask) && visibleAction;
        setFlag(FLAG_FOCUSABLE, enabled);
        final int count = getChildCount();
        while (i < count)
        {
            changed |= children[i].updateState(act);
            i++;
        }
        return changed;
    }

    /**
     * Depth-first search, parent before children, returning the first match or null.
     */
    public final Widget findByTag(int t)
    {
        if (tag == t)
        {
            return this;
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            Widget w = this;
            int index = i;
            Widget[] arr = w.children;
            Widget child = arr[index];
            child = child.findByTag(t);
            if (child != null)
            {
                return child;
            }
        }
        return null;
    }

    public final Widget findFirstWithFlags(int flag)
    {
        return findDescendant(-1, flag);
    }

    /**
     * A k of -1 matches any kind and a flag of -1 any flags; otherwise every bit of flag must be
     * set. This widget is tested before its children.
     */
    public final Widget findDescendant(int k, int flag)
    {
        boolean sameKind = false;
        boolean bit = false;

        if (k == -1)
        {
            sameKind = true;
        }
        else if (this.kind == k)
        {
            sameKind = true;
        }

        if (flag == - 1)
        {
            bit = true;
        }
        else if ((this.flags & flag) == flag)
        {
            bit = true;
        }

        if (sameKind && bit)
        {
            return this;
        }

        int n = this.getChildCount();
        int f = 0;
        while (f < n)
        {
            Widget found = children[f].findDescendant(k, flag);
            if (found != null)
            {
                return found;
            }
            f++;
        }
        return null;
    }

    /**
     * Same parent-first search as findByTag, matching layoutType.
     */
    public final Widget findByLayoutType(int type)
    {
        int l;
        l = this.layoutType;
        if (type == l)
        {
            return this;
        }
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            Widget w = this;
            int index = i;
            Widget[] arr = w.children;
            Widget child = arr[index];
            child = child.findByLayoutType(type);
            if (child != null)
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Same parent-first search as findByTag, matching the property row kind.
     */
    public final Widget findByKind(int k)
    {
        int l;
        l = this.kind;
        if (k == l)
        {
            return this;
        }
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            Widget w = this;
            int index = i;
            Widget[] arr = w.children;
            Widget child = arr[index];
            child = child.findByKind(k);
            if (child != null)
            {
                return child;
            }
        }
        return null;
    }

    /**
     * Acts only when the content is not wholly inside the viewport; moves the target by the
     * viewport height minus one row so a row stays in view: viewport 100 with rows of 20 moves 80.
     * setScrollTarget clamps the result.
     */
    public final void scrollPageUp()
    {
        boolean isS = isScrollable();
        boolean needAdj;
        boolean inside;
        if (isS == false)
        {
            return;
        }

        inside = this.viewport.contains(this.bounds);
        needAdj = (inside == false);
        if (needAdj)
        {
            int ny = this.scrollPos.y + (this.viewport.getHeight() - this.getMinChildHeight());
            this.setScrollTarget(this.scrollPos.x, ny);
        }
    }

    /**
     * Mirror of scrollPageUp, moving the target by the same amount in the negative direction,
     * toward the end of the content.
     */
    public final void scrollPageDown()
    {
        boolean isS = isScrollable();
        boolean needAdj;
        boolean inside;
        if (isS == false)
        {
            return;
        }

        inside = this.viewport.contains(this.bounds);
        needAdj = (inside == false);
        if (needAdj)
        {
            int ny = this.scrollPos.y - (this.viewport.getHeight() - this.getMinChildHeight());
            this.setScrollTarget(this.scrollPos.x, ny);
        }
    }

    /**
     * Called by the parent's measure with the panel area left after fixed siblings; the viewport
     * is created even for a childless widget, which then keeps a new Rect.
     */
    private void updateViewport(Rect rect)
    {
        Widget w = this;
        if (w.viewport == null)
        {
            w.viewport = new Rect();
        }

        if (children == null)
        {
            return;
        }

        w.viewport.copyFrom(rect);
        w = this;
        // For scrollables, the area is intersected with own bounds and trimmed by the indicator
        // heights that measure reserved.
        boolean sc = w.isScrollable();
        if (sc)
        {
            w = this;
            w.viewport.intersectWith(w.bounds);
            w = this;
            w.viewport.top = w.viewport.top + topIndicatorHeight;
            w = this;
            w.viewport.bottom = w.viewport.bottom - bottomIndicatorHeight;

            w = this;
            int count = w.getChildCount();
            int firstHeight = -1;
            boolean uniformHeight = true;

            // Rows count as uniform when every visible child's height, or line height for text, is
            // within 1 pixel of the first one's.
            for (int i = 0; i < count; i++)
            {
                w = this;
                int index = i;
                Widget[] arr = w.children;
                Widget child = arr[index];
                boolean hidden = child.isHidden();
                if (hidden)
                {
                    continue;
                }

                int h = child.bounds.getHeight();
                if (child.layoutType == 1)
                {
                    int font = child.font;
                    h = Font2.getLineHeight(font);
                }

                if (firstHeight < 0)
                {
                    firstHeight = h;
                }
                boolean diff = Math.abs(h - firstHeight) > 1;
                if (diff)
                {
                    uniformHeight = false;
                    break;
                }
            }

            // with rows of equal height, shrink the viewport to a whole number of rows
            if (uniformHeight)
            {
                // Example: view 100, paddingY 4, rows 20: pitch 24, (100 + 4) / 24 = 4 rows,
                // fitted 4 * 24 - 4 = 92; the 8 spare pixels move the widget down unless it is
                // top-aligned, or by 4 with centre bit 2.
                int viewHeight = w.viewport.getHeight();
                int pad = w.paddingY;
                int target = viewHeight + pad;
                int minChild = w.getMinChildHeight() + w.paddingY;
                if (minChild < target)
                {
                    int rowsVisible = target / minChild;
                    int fittedH = rowsVisible * minChild - w.paddingY;
                    int bh = w.bounds.getHeight();
                    if (fittedH < bh)
                    {
                        int yOffset = w.viewport.getHeight() - fittedH;
                        w.viewport.bottom = w.viewport.top + fittedH;
                        int align = w.align;
                        boolean alignTop = (align & 16) != 0;
                        if (!alignTop)
                        {
                            align = w.align;
                            boolean alignCenter = (align & 2) != 0;
                            if (alignCenter)
                            {
                                yOffset = yOffset >> 1;
                            }
                            w.move(0, yOffset);
                        }
                    }
                }
            }
        }
    }

    public final Rect getViewport()
    {
        return viewport;
    }

    public final int getAlign()
    {
        return align;
    }

    public final void setAlign(int a) {
        align = a;
    }

    public final int getKind() {
        return kind;
    }

    /**
     * Resetting scrollTicks restarts the marquee pause for the new text.
     */
    public final void setText(int t) {
        text = t;
        scrollTicks = 0;
    }

    /**
     * Hands the text to the first widget on each branch with expandMode bit 1, without descending
     * below it.
     */
    public final void setTextRecursive(int t)
    {
        int k;
        Widget w;
        if ((expandMode & 1) != 0)
        {
            setText(t);
            return;
        }

        k = 0;
        int count = getChildCount();
        while (k < count)
        {
            w = this;
            int index = k;
            Widget[] arr = w.children;
            Widget child = arr[index];
            child.setTextRecursive(t);
            k++;
        }
    }

    public final int getText()
    {
        return text;
    }

    /**
     * Resetting scrollTicks restarts the marquee pause as well.
     */
    public final void setImage(int imgId)
    {
        this.image = imgId;
        this.scrollTicks = 0;
    }

    /**
     * Hands the image to the first widget on each branch with expandMode bit 2, without descending
     * below it.
     */
    public final void setImageRecursive(int imgId)
    {
        if ((this.expandMode & 2) != 0)
        {
            this.setImage(imgId);
            return;
        }

        int k = 0;
        int count = this.getChildCount();
        while (k < count)
        {
            Widget w = this;
            int index = k;
            Widget[] arr = w.children;
            Widget child = arr[index];
            child.setImageRecursive(imgId);
            k++;
        }
    }

    public final int getImage() {
        return image;
    }

    public final Rect getBounds() {
        return bounds;
    }

    public final int getChildCount()
    {
        int len;
        if (children == null)
        {
            len = 0;
        }
        else
        {
            len = children.length;
        }
        return len;
    }

    public final Widget getChild(int i)
    {
        return children[i];
    }

    /**
     * Walks the parent's other children backward from this slot, wrapping past 0 to the end, and
     * returns the first with both FLAG_FOCUSABLE and FLAG_SELECTABLE set. Each sibling is tested
     * once: from slot 0 of 3 the order is 2, then 1. Returns this when none qualifies and null
     * without a parent.
     */
    public final Widget findPrevFocusable(int ignoredFocusType)
    {
        if (parent == null)
        {
            return null;
        }

        int cur = index - 1;
        while (cur != index)
        {
            if (cur < 0)
            {
                cur = parent.getChildCount() - 1;
                continue;
            }
            Widget cand = parent.children[cur--];

            int flags = cand.flags;
            boolean focusable = (flags & (FLAG_FOCUSABLE | FLAG_SELECTABLE)) == (FLAG_FOCUSABLE | FLAG_SELECTABLE);
            if (focusable)
            {
                return cand;
            }
        }
        return this;
    }

    /**
     * Same search walking forward, wrapping from the end back to slot 0.
     */
    public final Widget findNextFocusable(int ignoredFocusType)
    {
        if (parent == null)
        {
            return null;
        }

        int cur = index + 1;
        while (cur != index)
        {
            if (cur >= parent.getChildCount())
            {
                cur = 0;
                continue;
            }
            Widget cand = parent.children[cur++];

            int flags = cand.flags;
            boolean focusable = (flags & (FLAG_FOCUSABLE | FLAG_SELECTABLE)) == (FLAG_FOCUSABLE | FLAG_SELECTABLE);
            if (focusable)
            {
                return cand;
            }
        }
        return this;
    }

    /**
     * Like findPrevFocusable, but the candidate must also share this widget's left edge and have a
     * different top, so it sits in the same column on another row.
     */
    public final Widget findPrevInColumn(int ignoredFocusType)
    {
        if (parent == null)
        {
            return null;
        }

        int cur = index - 1;
        while (cur != index)
        {
            if (cur < 0)
            {
                cur = parent.getChildCount() - 1;
                continue;
            }
            Widget cand = parent.children[cur--];

            int flags = cand.flags;
            boolean focusable = (flags & (FLAG_FOCUSABLE | FLAG_SELECTABLE)) == (FLAG_FOCUSABLE | FLAG_SELECTABLE);
            if (focusable)
            {
                boolean otherRow = bounds.top != cand.bounds.top;
                boolean sameColumn = bounds.left == cand.bounds.left;
                if (otherRow && sameColumn)
                {
                    return cand;
                }
            }
        }
        return this;
    }

    /**
     * Forward counterpart of findPrevInColumn, with the same column and row test.
     */
    public final Widget findNextInColumn(int ignoredFocusType)
    {
        if (parent == null)
        {
            return null;
        }

        int cur = index + 1;
        while (cur != index)
        {
            if (cur >= parent.getChildCount())
            {
                cur = 0;
                continue;
            }
            Widget cand = parent.children[cur++];

            int flags = cand.flags;
            boolean focusable = (flags & (FLAG_FOCUSABLE | FLAG_SELECTABLE)) == (FLAG_FOCUSABLE | FLAG_SELECTABLE);
            if (focusable)
            {
                boolean otherRow = bounds.top != cand.bounds.top;
                boolean sameColumn = bounds.left == cand.bounds.left;
                if (otherRow && sameColumn)
                {
                    return cand;
                }
            }
        }
        return this;
    }

    /**
     * Acts only for a scrollable widget with no fling running, and only for its own direct child,
     * checked by comparing the slot at child.index.
     */
    public final void scrollToChild(Widget child)
    {
        Widget w;
        Rect area;
        Widget[] arr;

        if (isScrollable() == false || flingSpeed != 0)
        {
            return;
        }

        int maybeIndex = child.index;
        w = this;
        int childrenCount = w.getChildCount();

        if (maybeIndex >= childrenCount)
        {
            return;
        }

        int k = maybeIndex;
        arr = w.children;
        Widget cand = arr[k];
        if (cand != child)
        {
            return;
        }

        area = Rect.obtainCopy(child.bounds);

        // Unpinned: if the child, shifted by the current target, sticks out above or below the
        // viewport, the target becomes bounds.top minus the child's top, then clamped. Pinned: the
        // target centres the child in the viewport and is not clamped.
        if (isPinned() == false)
        {
            area.moveBy(scrollTarget);
            boolean outside = (area.top < viewport.top || area.bottom > viewport.bottom);
            if (outside)
            {
                setScrollTarget(0, bounds.top - child.bounds.top);
            }
        }
        else
        {
            int diff = viewport.getCenterY() - area.getCenterY();
            setScrollTarget(0, diff);
        }
        Rect.recycle();
        Rect.obtainCopy(viewport).move(0, -scrollPos.y);
        Rect.recycle();
    }

    /**
     * Returns the visible child whose bounds, shifted by scrollTarget, cover most of the viewport;
     * maxArea starts at Integer.MIN_VALUE so any visible child can be chosen. Null when not
     * scrollable or no child is visible.
     */
    public final Widget findLargestChild()
    {
        Widget largest = null;
        if (this.isScrollable() == false)
        {
            return null;
        }
        int count = this.getChildCount();
        Rect visiblePart = Rect.obtain();
        int maxArea = 0x80000000;
        for (int i = 0; i < count; i++)
        {
            Widget w = this;
            int index = i;
            Widget[] arr = w.children;
            Widget child = arr[index];
            boolean hidden = child.isHidden();
            if (hidden)
            {
                continue;
            }

            Rect rb = child.bounds;
            visiblePart.copyFrom(rb);
            visiblePart.moveBy(this.scrollTarget);
            visiblePart.intersectWith(this.viewport);
            int curArea = visiblePart.getWidth() * visiblePart.getHeight();
            if (curArea > maxArea)
            {
                largest = child;
                maxArea = curArea;
            }
        }
        Rect.recycle();
        return largest;
    }

    /**
     * For unpinned widgets with a viewport, y is clamped to [minScroll, 0], lower bound first.
     * When content is shorter than the viewport minScroll is positive and the second check wins:
     * viewport 100, content 60, no indicators gives 40, then 0. x is never clamped.
     */
    private void setScrollTarget(int x, int y)
    {
        this.scrollTarget.set(x, y);
        if (this.viewport != null)
        {
            boolean pinned = this.isPinned();
            if (pinned == false)
            {
                int localTop = this.viewport.getHeight();
                int contentH = this.bounds.getHeight();
                int minScroll = localTop - contentH + topIndicatorHeight + bottomIndicatorHeight;

                if (this.scrollTarget.y < minScroll)
                {
                    this.scrollTarget.y = minScroll;
                }

                if (this.scrollTarget.y > 0)
                {
                    this.scrollTarget.y = 0;
                }
            }
        }
    }

    /**
     * Returns 0 for non-scrollable widgets, whose scroll points may not exist.
     */
    public final int getScrollX()
    {
        boolean scrollable;
        scrollable = this.isScrollable();
        if (scrollable)
        {
            return this.scrollPos.x;
        }

        return 0;
    }

    /**
     * Returns 0 for non-scrollable widgets, whose scroll points may not exist.
     */
    public final int getScrollY()
    {
        boolean scrollable;
        scrollable = this.isScrollable();
        if (scrollable)
        {
            return this.scrollPos.y;
        }

        return 0;
    }

    public final Widget getParent() {
        return parent;
    }

    public final int getTint() {
        return tint;
    }

    public final void setActivateAction(int v) {
        activateAction = v;
        boolean hasAction = (v != 0);
        setFlag(0x10, hasAction);
    }

    public final int getActivateAction() {
        return activateAction;
    }

    public final int getIndex() {
        return index;
    }

    public final int getFocusAction() {
        return focusAction;
    }

    public final void setFocusAction(int v) {
        focusAction = v;
    }

    public final int getUnfocusAction() {
        return unfocusAction;
    }

    public final void setUnfocusAction(int v) {
        unfocusAction = v;
    }

    private void setFlag(int f, boolean on)
    {
        Widget w = this;
        int bit = f;

        if (on)
        {
            w.flags = w.flags | bit;
        }
        else
        {
            int mask = ~bit;
            w.flags = w.flags & mask;
        }
    }

    /**
     * Visible means neither FLAG_HIDDEN nor FLAG_DISABLED is set; flag 1 from updateState is not
     * consulted.
     */
    private boolean isVisible()
    {
        boolean result = (this.flags & (FLAG_HIDDEN | FLAG_DISABLED)) == 0;
        return result;
    }

    public final void setVisibleMask(int v) {
        this.visibleMask = v;
    }

    private boolean isHidden() {
        return (this.flags & FLAG_HIDDEN) != 0;
    }

    public final void setSelectable(boolean on) {
        this.setFlag(FLAG_SELECTABLE, on);
    }

    public final boolean isSelectable() {
        return (this.flags & FLAG_SELECTABLE) != 0;
    }

    public final boolean isBordered() {
        return (this.flags & 0x200) != 0;
    }

    /**
     * Sets childKind 3, so the parent's drawContent counts this child as a row without drawing a
     * fill or line for it.
     */
    public final void setSeparator(int v) {
        this.childKind = 3;
    }

    public final void setEnableMask(int v) {
        this.enableMask = v;
    }

    /**
     * Reads the bit updateState derives from the enable mask and visibility.
     */
    public final boolean isEnabled() {
        return (this.flags & FLAG_FOCUSABLE) != 0;
    }

    private boolean isScrollable() {
        return (this.flags & FLAG_SCROLLABLE) != 0;
    }

    private boolean isPinned() {
        return (this.flags & FLAG_PINNED) != 0;
    }

    public final int getTag() {
        return this.tag;
    }

    public final boolean hasTag() {
        return this.tag >= 0;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    public final int getPaddingX() {
        return paddingX;
    }

    public final int getPaddingY() {
        return paddingY;
    }
}
