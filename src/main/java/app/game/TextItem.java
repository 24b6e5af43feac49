/*
 * Draws and measures one menu widget, with its behaviour picked by layoutType. The types include
 * attribute rows with a label and a boxed value, settings rows with arrows, a text field with a
 * caret and an ellipsis, framed wrapped text, menu entry names, and several full-screen or
 * delegated panels. For the attribute row, measure sets the bounds and pre-truncates the label and
 * value lines into font handles kept in handle and the three cache fields. drawContent then reuses
 * those handles unless the row has focus or no handle was made. Most text passes through the
 * shared Font2 slots 180, 181 and 184, and each use fills the slot right before drawing or
 * measuring it. Layouts 1 and 4, and any type without a case here, end in Widget's own drawing or
 * measuring.
 */
package app.game;

import app.menu.ItemTable;
import app.text.Font2;
import core.ActionDispatcher;
import core.AssetCache;
import core.GameLoop;
import core.Rect;
import core.graphics.GraphicsContext;
import core.math.RandomUtil;
import ui.widget.Widget;

public final class TextItem extends Widget
{
    /**
     * Label of the attribute row (layout 8); measure copies it into slot 180 to measure and
     * truncate it.
     */
    private String label;
    /**
     * Value text. For layout 8 it is split into lines on a literal backslash followed by n, two
     * characters rather than a newline. Layouts 14 and 15 draw it as one string.
     */
    private String text2;
    /**
     * When true, the attribute value box is 40 pixels high instead of 15, which leaves room for
     * several lines.
     */
    private boolean expanded;
    /**
     * Font handles for the first three value lines of layout 8 that needed truncating. A value of
     * -1 means no handle, so that line is drawn from the raw text instead.
     */
    private int cacheLine0;
    private int cacheLine1;
    private int cacheLine2;
    /**
     * Widest the label may be. measure sets it for layout 8, and it is passed to drawTextSlot when
     * the full label is drawn.
     */
    private int maxWidth;
    /**
     * Widest a value line may be inside the 128-pixel value box; measure sets it for layout 8.
     */
    private int lineWidth;
    /**
     * Text ids for the settings rows (limit, stake, seats and blind speed), indexed by the
     * matching GameScreen index. An index past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] limitTexts = {231, 232, 233};
    private static final int[] stakeTexts = {235, 236, 237, 238, 239};
    private static final int[] seatTexts = {242, 396, 397, 398};
    public static final int[] blindSpeedTexts = {377, 401, 378};

    public TextItem()
    {
        // -1 marks each value line as not truncated, so drawContent falls back to rendering the
        // text itself until measure makes a handle.
        this.cacheLine0 = -1;
        this.cacheLine1 = -1;
        this.cacheLine2 = -1;
        this.maxWidth = 0;
        this.lineWidth = 0;
    }
    
    /**
     * Children created here are TextItems as well, so they use the same layout cases.
     */
    protected final Widget createChild()
    {
        return new TextItem();
    }

    /**
     * Looks for the two-character backslash-n sequence, the same separator the layout 8 loops
     * split on. A null value counts as a single line.
     */
    private boolean hasLineBreak()
    {
        return this.text2 != null && this.text2.indexOf("\\n") >= 0;
    }

    /**
     * Layouts 1 and 4, and types without a case, fall through to Widget's drawing after their own
     * steps. Every other case returns without calling Widget.
     */
    protected final void drawContent(final GraphicsContext graphics, int left, final int top,
                                     final boolean enabled, final boolean highlighted)
    {
        switch (this.layoutType)
        {
            case 1:
            {
                if (this.getKind() == 8 || this.getKind() == 10 || this.getKind() == 11)
                {
                    // Item kinds 8, 10 and 11 are indented by the horizontal padding before the
                    // base widget draws them.
                    left += this.paddingX;
                    GameScreen.getInstance2().canSkip();
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 20:
            {
                // These layouts draw no content of their own.
                return;
            }
            case 13:
            {
                GameScreen.getInstance2().drawPanel(graphics);
                return;
            }
            case 22:
            {
                final int textId = this.getText();
                // A negative id means no text is bound, so neither the frame nor the text is
                // drawn.
                if (textId < 0)
                {
                    return;
                }

                // Draw the item panel.
                final int frameImage = 108;
                final int panelHeight = AssetCache.getHeight(frameImage);
                final int height = this.bounds.getHeight();
                // The clip is the bounds grown by 2 pixels on every side, with its top placed
                // height + 2 above top, so the tiled frame cannot spill past the item.
                graphics.pushClip();
                final int clipX = this.bounds.left - 2;
                final int clipY = top - height - 2;
                final int clipW = this.bounds.getWidth() + 2 + 2;
                final int clipH = this.bounds.getHeight() + 2 + 2;
                graphics.setClip(clipX, clipY, clipW, clipH);

                // Tiles the frame down the clip in steps of the image's own height. For example, a
                // 44-pixel clip with a 20-pixel image draws at offsets 0, 20 and 40, and the clip
                // cuts the last tile.
                for (int i = clipY; i < clipY + clipH; i += panelHeight)
                {
                    drawFrame(graphics, frameImage, left, i, 17);
                }
                graphics.popClip();

                // The item's font is swapped in and the previous one restored, so later items keep
                // the context's font. textChars comes from the wrap done in measure, so measure
                // must run first.
                final int textFont = this.getFont();
                final int previousFont = graphics.getFont();
                graphics.setFont(textFont);
                graphics.drawTextLines(textId, this.textChars, left, top, this.getTint());
                graphics.setFont(previousFont);
                return;
            }
            case 4:
            {
                // Fills the bounds with the widget colour for child kind 3, and for child kind 1
                // only when the colour equals this one value. Widget's drawing still follows.
                if (this.childKind == 3 || (this.childKind == 1 && this.color == -3373056))
                {
                    final int previousColor = graphics.setColor(this.color);
                    graphics.fillRect(this.bounds.left, this.bounds.top, this.bounds.right - this.bounds.left, this.bounds.bottom - this.bounds.top);
                    graphics.setColor(previousColor);
                    break;
                }
                break;
            }
            case 8:
            {
                // Attribute
                final Widget focused = GameScreen.getInstance2().getFocusedItem();
                // Focus decides whether the label and values are re-rendered through drawTextSlot
                // or drawn from the truncated handles made in measure.
                boolean hasFocus = false;
                if (focused != null && focused.equals(this))
                {
                    hasFocus = true;
                }
                
                int lineY = 0;
                // Two pixels less than the font's line height, so stacked value lines sit slightly
                // closer together.
                final int lineHeight = Font2.getLineHeight(this.getFont()) - 2;
                // The width of W serves as the side margin for both the label and the value.
                final int charWidth = Font2.charWidth('W', this.getFont());
                final boolean multiple = this.hasLineBreak();
                int attributeLabelX = 0;
                int boxHeight = 0;
                if (this.expanded)
                {
                    boxHeight = 40;
                }
                else
                {
                    boxHeight = 15;
                }

                // Attribute box
                int previousColor = 0;
                // The row image is drawn first, then the value box is painted over its
                // bottom-right corner, 128 pixels wide and boxHeight high, matching the height
                // measure added.
                graphics.drawSpriteAt(this.getImage(), this.bounds.left, this.bounds.top);
                previousColor = graphics.getColor();
                graphics.setColor(-16766134);
                graphics.fillRect(this.bounds.right - 128, this.bounds.bottom - boxHeight, 128, boxHeight);
                graphics.setColor(previousColor);

                // Attribute label
                attributeLabelX = this.bounds.left + charWidth;
                lineY = this.bounds.top + (AssetCache.getHeight(this.getImage()) >> 1);
                // handle holds the label truncated in measure. Without one, or while focused, the
                // full label goes through slot 180, limited to maxWidth.
                if (hasFocus || this.handle <= -1)
                {
                    Font2.setText(180, this.label);
                    GameScreen.drawTextSlot(3, graphics, 180, this.getFont(), attributeLabelX, lineY, 6, this.maxWidth, true);
                }
                else
                {
                    graphics.drawText(this.handle, attributeLabelX, lineY, 6);
                }

                // Attribute value
                final int attributeValueX = this.bounds.right - 128 + charWidth;
                int end = 0;
                // Starts at the vertical middle of the value box, and with several lines the first
                // is lifted one line height. Example: bottom 100, expanded box 40 and line height
                // 12 give 80, so two lines sit at 68 and 80.
                int valueY = this.bounds.bottom - (boxHeight >> 1);
                if (multiple)
                {
                    valueY -= lineHeight;
                }
                int lineCount = 0;
                int textHandle = this.cacheLine0;
                // text2 must be non-null here. Each step skips the two separator characters: for
                // Ace, backslash, n, King, the first pass takes 0 to 3 (Ace), and the next starts
                // at 5 and, finding no separator, runs to the end (King).
                for (int i = 0; i < this.text2.length(); i = end + 2, ++lineCount)
                {
                    end = this.text2.indexOf("\\n", i);
                    if (end < 0)
                    {
                        end = this.text2.length();
                    }

                    // Lines after the third keep using the third line's cached handle.
                    if (lineCount == 1)
                    {
                        textHandle = this.cacheLine1;
                    }
                    else if (lineCount == 2)
                    {
                        textHandle = this.cacheLine2;
                    }
                    // Lines that fitted in measure have no handle (-1) and are re-rendered from
                    // the substring through slot 181; focus also forces this path.
                    if (hasFocus || textHandle <= -1)
                    {
                        Font2.setText(181, this.text2.substring(i, end));
                        GameScreen.drawTextSlot(3, graphics, 181, this.getFont(), attributeValueX, valueY, 6, this.lineWidth, true);
                    }
                    else
                    {
                        graphics.drawText(textHandle, attributeValueX, valueY, 6);
                    }
                    valueY += lineHeight;
                }

                return;
            }
            case 15:
            {
                final int valueColor = this.getTint();
                final int valueFont = this.getFont();
                final int valuePreviousFont = graphics.getFont();
                graphics.setFont(valueFont);
                // Centres the value vertically between the bottom of the widget the parent returns
                // for flags 47 and top. The shift applies after both subtractions: bottom 100, top
                // 140 and line height 20 give 100 + (20 >> 1) = 110.
                final Widget valueMoney = this.getParent().findFirstWithFlags(47);
                final int valueY = valueMoney.getBounds().bottom;
                final int adjustedTop = valueY + (top - valueY - Font2.getLineHeight(valueFont) >> 1);
                GameScreen.drawString(graphics, this.text2, left, adjustedTop, valueColor);
                graphics.setFont(valuePreviousFont);
                return;
            }
            case 23:
            {
                final int simpleFont = this.getFont();
                final int simplePreviousFont = graphics.getFont();
                graphics.setFont(simpleFont);
                graphics.drawText(this.getText(), left, top, 20);
                graphics.setFont(simplePreviousFont);
                return;
            }
            case 14:
            {
                final int tint = this.getTint();
                final int textFont = this.getFont();
                final int previousFont = graphics.getFont();
                graphics.setFont(textFont);
                GameScreen.drawString(graphics, this.text2, left, top, tint);
                graphics.setFont(previousFont);
                return;
            }
            case 12:
            {
                final ItemTable activeMenu = getActiveMenu();
                String string = "";
                // The row index comes from the parent's activate action through ActionDispatcher.
                // With no active menu the name is empty, but the slot is still drawn.
                final int index = ActionDispatcher.getActionParam(this.getParent().getActivateAction());
                if (activeMenu != null)
                {
                    string = activeMenu.getName(index);
                }
                Font2.setText(180, string);
                final int currentFont = this.getFont();
                final int previousFont = graphics.getFont();
                graphics.setFont(currentFont);
                graphics.drawText(180, left, top, 20);
                graphics.setFont(previousFont);
                // Entries whose flag is 1 or more get sprite 32, placed flush against the right
                // screen edge.
                if (activeMenu != null && activeMenu.getFlag(index) >= 1)
                {
                    graphics.drawSprite(32, GameScreen.getInstance2().getScreenWidth() - AssetCache.getWidth(32), top, 20);
                }
                return;
            }
            case 9:
            {
                GameScreen.getInstance2().drawItemView(graphics, this);
                return;
            }
            case 10:
            {
                GameScreen.getInstance2().drawItemPreview(graphics, this);
                return;
            }
            case 21:
            {
                // Clears the whole screen with one colour and restores the previous colour. It
                // then draws sprite 76 at the item's top-left with anchor 3.
                final int backColor = graphics.setColor(-16706784);
                graphics.fillRect(0, 0, GameScreen.getInstance2().getScreenWidth(), GameScreen.getInstance2().getScreenHeight());
                graphics.setColor(backColor);
                graphics.drawSprite(76, this.bounds.left, this.bounds.top, 3);
                return;
            }
            case 18:
            {
                OfferConfig.paintOverlay(graphics);
                return;
            }
            case 11:
            {
                final Rect area = this.getBounds();
                final int textId = this.getText();
                if (textId >= 0)
                {
                    final int tint = this.getTint();
                    final int textFont = this.getFont();
                    final int saved_font = graphics.getFont();
                    graphics.setFont(textFont);
                    
                    String string2 = Font2.getText(textId);
                    int textRight = 0;
                    int trimCount = 0;
                    int start = 0;
                    // select is the caret index into the shown text. It is shifted when leading
                    // characters are cut, so it still points at the same character.
                    int select = GameScreen.getInstance2().getCaretPosition();
                    start = select;
                    final int fieldImage = 16;
                    // Text may take the field image's width less 32 pixels.
                    final int availableWidth = AssetCache.getWidth(fieldImage) - 32;
                    
                    // Shorten the text with an ellipsis when it does not fit.
                    boolean selectionTooLong = false;
                    // Only text wider than the field is shortened. The shortened copy lives in
                    // slot 184, and selectionTooLong switches later width measurements to that
                    // slot.
                    if (Font2.textWidth(textId, textFont) > availableWidth)
                    {
                        selectionTooLong = true;
                        // Slot 184 first measures the three-dot ellipsis, then is overwritten with
                        // the full text.
                        Font2.setText(184, "...");
                        final int ellipsisWidth = Font2.textWidth(184, textFont);
                        Font2.setText(184, string2);
                        int start2 = 0;
                        if (start > 1)
                        {
                            start2 = start - 1;
                        }
                        // The head is the width before the caret; the tail is the width from one
                        // character before the caret to the end. trimLeft is set when the head
                        // overflows the field, or when the tail overflows and the head alone
                        // reaches maxWidth; trimRight is the mirror case. If both flags or neither
                        // are set, slot 184 keeps the uncut text.
                        final int headWidth = Font2.substringWidth(184, 0, start, textFont);
                        final int tailWidth = Font2.suffixWidth(184, start2, textFont);
                        final int maxWidth = availableWidth - ellipsisWidth;
                        final boolean headTooWide = headWidth >= availableWidth;
                        final boolean tailTooWide = tailWidth >= availableWidth;
                        final boolean trimLeft = headTooWide || (tailTooWide && headWidth >= maxWidth);
                        final boolean trimRight = tailTooWide || (headTooWide && tailWidth >= maxWidth);
                        int trimmedWidth = 0;
                        trimmedWidth = Font2.suffixWidth(184, 0, textFont);
                        // Cuts characters from the end. The loop measures a prefix of trimCount
                        // characters and then decrements, so the last prefix that fitted is
                        // trimCount + 1 long. Example: with 20 characters whose 15-character
                        // prefix is the first to fit, trimCount ends at 14 and 15 characters are
                        // kept before the ellipsis.
                        if (trimRight && !trimLeft)
                        {
                            trimCount = string2.length();
                            while (trimmedWidth > maxWidth)
                            {
                                trimmedWidth = Font2.substringWidth(184, 0, trimCount--, textFont);
                            }
                            Font2.setText(184, Font2.getText(184).substring(0, trimCount + 1) + "...");
                        }
                        else if (!trimRight && trimLeft)
                        {
                            // Cuts characters from the front. The loop measures the suffix
                            // starting at trimCount, then increments, until the measured suffix is
                            // no wider than maxWidth; the ellipsis then replaces the dropped head.
                            trimCount = 0;
                            while (trimmedWidth > maxWidth)
                            {
                                trimmedWidth = Font2.suffixWidth(184, trimCount++, textFont);
                            }
                            Font2.setText(184, "..." + Font2.getText(184).substring(trimCount));
                            // Keeps the caret on the same character by subtracting the characters
                            // removed and adding the three of the ellipsis. For example, a caret
                            // at 10 with 4 removed moves to 9.
                            select -= trimCount;
                            select += 3;
                        }
                        string2 = Font2.getText(184);
                    }
                    final boolean selectionVisible = GameScreen.getInstance2().isSelectionVisible();
                    final boolean showCaret = !GameScreen.getInstance2().isCursorHidden();
                    final String shown = string2;
                    final int fontHeight = Font2.getLineHeight(textFont);
                    // The caret top is the larger of two values: the area's vertically centred
                    // text top, raised by half the vertical padding, or top minus half the font
                    // height.
                    final int caretTop = Math.max(area.top + (area.getHeight() - fontHeight >> 1) - (this.paddingY >> 1), top - (fontHeight >> 1));
                    textRight = area.right - this.paddingX;
                    if (selectionTooLong)
                    {
                        // For shortened text, the right edge is where text of the slot-184 width
                        // would end if centred in the area. For example, left 0, area width 200
                        // and text width 150 give (200 + 150) >> 1 = 175.
                        textRight = area.left + (area.right - area.left + Font2.textWidth(184, textFont) >> 1);
                    }
                    int caretX = 0;
                    int caretWidth = 2;
                    if (shown != null && shown.length() > 0)
                    {
                        // The text is treated as right-aligned at textRight, so subtracting the
                        // width of the characters from the caret to the end gives the caret's x.
                        final int adjustLeft = textRight - Font2.substringWidth(selectionTooLong ? 184 : textId, select, shown.length() - select, graphics.getFont());
                        // With a visible selection, the caret block covers the character just
                        // before the caret and starts one pixel further left; at index 0 it is 2
                        // pixels wide. Without a selection the caret is a 2-pixel bar at the caret
                        // position, and empty text puts it at the area's left.
                        if (selectionVisible)
                        {
                            if (showCaret)
                            {
                                if (select > 0)
                                {
                                    caretWidth = Font2.charWidth(shown.charAt(select - 1), textFont);
                                }
                                else
                                {
                                    caretWidth = 2;
                                }
                                caretX = adjustLeft - caretWidth - 1;
                            }
                        }
                        else
                        {
                            caretX = adjustLeft;
                        }
                    }
                    else
                    {
                        caretX = area.left;
                    }
                    if (showCaret)
                    {
                        // The clip limits the caret block to its own column and to the field
                        // image's height below the parent's top padding. The block is filled
                        // before the string, so the text draws over it.
                        graphics.pushClip();
                        graphics.setClip(caretX, this.getParent().getBounds().top + this.getParent().getPaddingY(), caretWidth, AssetCache.getHeight(fieldImage));
                        graphics.setColor(8947848);
                        graphics.fillRect(caretX, caretTop, caretWidth, Math.min(fontHeight + this.paddingY, AssetCache.getHeight(fieldImage)));
                        graphics.popClip();
                    }
                    GameScreen.drawString(graphics, shown, left, top, tint);
                    graphics.setFont(saved_font);
                }
                return;
            }
            case 16:
            case 17:
            {
                // On settings rows, position picks which setting is shown. With fewer than 4
                // children in the parent, every position shifts up by one, so the first child
                // shows the limit row and position 0 never occurs.
                final int charWidth2 = Font2.charWidth('W', this.getFont());
                int position = this.getIndex();
                if (this.getParent() != null && this.getParent().getChildCount() < 4)
                {
                    ++position;
                }
                int value = -1;
                int labelId = -1;
                if (this.layoutType == 17)
                {
                    // Layout 17 always shows blind speed, whatever its position.
                    value = TextItem.blindSpeedTexts[GameScreen.getInstance2().getModeIndex()];
                    labelId = 380;
                }
                else if (position == 1)
                {
                    value = TextItem.limitTexts[GameScreen.getInstance2().getLimitIndex()];
                    labelId = 230;
                }
                else if (position == 2)
                {
                    value = TextItem.stakeTexts[GameScreen.getInstance2().getStakeIndex()];
                    labelId = 234;
                }
                else if (position == 3)
                {
                    value = TextItem.seatTexts[GameScreen.getInstance2().getSeatsIndex()];
                    labelId = 395;
                }
                else if (position == 0)
                {
                    labelId = 279;
                    // Row 0 shows a plain count rather than a text id.
                    value = GameScreen.getInstance2().getOpponentCount();
                }

                // Attribute box
                int previousColor = 0;
                graphics.drawSpriteAt(this.getImage(), this.bounds.left, this.bounds.top);
                previousColor = graphics.getColor();
                graphics.setColor(-16766134);
                // The same 128-by-15 value box that measure reserves by adding 15 to the image
                // height.
                graphics.fillRect(this.bounds.right - 128, this.bounds.bottom - 15, 128, 15);
                graphics.setColor(previousColor);

                // Attribute label
                final int labelX = this.bounds.left + charWidth2;
                final int labelY = this.bounds.top + (AssetCache.getHeight(this.getImage()) >> 1);
                GameScreen.drawTextSlot(5, graphics, labelId, this.getFont(), labelX, labelY, 6, AssetCache.getWidth(this.getImage()) - (charWidth2 << 1), true);
                final int boxLeft = this.bounds.right - 128;
                // The box's right side is clamped to the viewport width. The value is centred
                // between the box sides at bottom - 7, the middle of the 15-pixel box.
                final int boxRight = Math.min(GameScreen.getInstance2().getViewport().getWidth(), this.bounds.right);
                final int valueX = boxLeft + (boxRight - boxLeft >> 1);
                final int valueY = this.bounds.bottom - 7;
                if (position == 0)
                {
                    GameScreen.drawString(graphics, "" + value, valueX, valueY, 3);
                }
                else
                {
                    // Text ids are copied into slot 181 for drawing, while the opponent count is
                    // drawn directly as digits.
                    Font2.copyText(181, value);
                    graphics.drawText(181, valueX, valueY, 3);
                }
                // Rows using image 16 get arrow sprites 7 and 96, and other rows get 14 and 63.
                // Both positions come from the widths of 7 and 96, placed 2 pixels inside the box
                // edges.
                final boolean wholeImage = this.getImage() == 16;
                final int leftArrowX = boxLeft + 2 + (AssetCache.getWidth(7) >> 1);
                final int rightArrowX = boxRight - 2 - (AssetCache.getWidth(96) >> 1);
                graphics.drawSprite(wholeImage ? 7 : 14, leftArrowX, valueY, 3);
                graphics.drawSprite(wholeImage ? 96 : 63, rightArrowX, valueY, 3);
                return;
            }
        }
        super.drawContent(graphics, left, top, enabled, highlighted);
    }

    /**
     * Draws sprite 108 at (x, y) with anchor 17; case 22 calls it once per tile row.
     */
    private static void drawFrame(final GraphicsContext graphics, final int n, final int x, final int y, final int kind)
    {
        graphics.drawSprite(108, x, y, 17);
    }

    /**
     * Only layout 8 releases its three cached value-line handles and zeroes the widths before
     * Widget cleans up.
     */
    public final void destroy()
    {
        if (this.layoutType == 8)
        {
            Font2.release(this.cacheLine0);
            Font2.release(this.cacheLine1);
            Font2.release(this.cacheLine2);
            this.maxWidth = 0;
            this.lineWidth = 0;
        }
        super.destroy();
    }

    /**
     * The menu whose names layout 12 shows, or null when none is active.
     */
    private static ItemTable getActiveMenu()
    {
        return GameScreen.getInstance2().getActiveMenu();
    }

    /**
     * Sets the bounds for the item's layout type. Layouts 20, 5, 6 and 7 leave the bounds
     * untouched and skip Widget's measuring. Layout 8 rebuilds its truncated handles on every
     * pass, so measure must run again after bind or setValue for the cached lines to match the
     * text.
     */
    protected final void measure(final Rect out)
    {
        final int width = out.getWidth();
        switch (this.layoutType)
        {
            case 20:
            {
                return;
            }
            case 5:
            case 6:
            case 7:
            {
                return;
            }
            case 22:
            {
                if (this.text < 0)
                {
                    break;
                }
                // Wraps to fixedWidth when one is set, otherwise to the offered width, less
                // padding on both sides, and stores the breaks in textChars for drawContent.
                // Example: width 200 with paddingX 8 wraps at 184 and caps the width there.
                int maxWidth2 = width;
                if (this.fixedWidth > 0)
                {
                    maxWidth2 = this.fixedWidth;
                }
                this.textChars = Font2.wrapText(this.text, this.font, maxWidth2 - 2 * this.paddingX);
                this.bounds.right = Math.min(Font2.getWrappedWidth(this.text, this.textChars, this.font), maxWidth2 - 2 * this.paddingX);
                this.bounds.bottom = Font2.linesHeight(this.textChars, this.font);
                break;
            }
            case 13:
            {
                this.bounds.right = AssetCache.getWidth(this.getImage());
                this.bounds.bottom = AssetCache.getHeight(this.getImage());
                break;
            }
            case 21:
            {
                this.bounds.left = 0;
                this.bounds.top = 0;
                break;
            }
            case 9:
            {
                this.bounds.right = 0;
                this.bounds.bottom = 0;
                break;
            }
            case 10:
            {
                this.bounds.right = 0;
                this.bounds.bottom = 0;
                break;
            }
            case 18:
            {
                this.bounds.top = 0;
                this.bounds.left = 0;
                this.bounds.right = GameScreen.getInstance2().getScreenWidth();
                this.bounds.bottom = GameScreen.getInstance2().getScreenHeight();
                break;
            }
            case 11:
            {
                if (this.text < 0)
                {
                    break;
                }
                // The field's width is the text width, capped 16 pixels short of the offered
                // width.
                this.bounds.right = Math.min(Font2.textWidth(this.text, this.font), width - 16);
                this.bounds.bottom = Font2.linesHeight(this.textChars, this.font);
                break;
            }
            case 12:
            {
                final ItemTable activeMenu = getActiveMenu();
                String string = "";
                // Here the row index is the widget's own activate action shifted right by 10 bits.
                final int index = this.getActivateAction() >> 10;
                if (activeMenu != null)
                {
                    string = activeMenu.getName(index);
                }
                Font2.setText(180, string);
                // The name is placed in slot 180 and wrapped to the offered width, and its
                // measured width is capped to that width.
                Font2.wrapText(180, this.font, width);
                this.bounds.right = Math.min(Font2.textWidth(180, this.font), width);
                this.bounds.bottom = Font2.linesHeight(this.textChars, this.font);
                break;
            }
            case 23:
            {
                this.bounds.left = 0;
                this.bounds.right = width;
                this.bounds.bottom = Font2.linesHeight(this.textChars, this.font);
                break;
            }
            case 14:
            {
                if (this.text2 == null)
                {
                    break;
                }
                this.bounds.right = width;
                this.bounds.bottom = Font2.linesHeight(this.textChars, this.font);
                break;
            }
            case 15:
            {
                this.bounds.right = AssetCache.getWidth(75);
                this.bounds.bottom = AssetCache.getHeight(75);
                break;
            }
            case 16:
            case 17:
            {
                final int width2 = AssetCache.getWidth(this.getImage());
                // Adds 15 for the value box drawn below the row image.
                final int height = AssetCache.getHeight(this.getImage()) + 15;
                this.bounds.right = this.bounds.left + width2;
                this.bounds.bottom = height;
                break;
            }
            case 8:
            {
                int boxHeight = 0;
                if (this.expanded)
                {
                    boxHeight = 40;
                }
                else
                {
                    boxHeight = 15;
                }
                final int attributeBoxRight = AssetCache.getWidth(this.getImage());
                final int attributeBoxBottom = AssetCache.getHeight(this.getImage()) + boxHeight;
                this.bounds.right = attributeBoxRight;
                this.bounds.bottom = attributeBoxBottom;
                final int charWidth2 = Font2.charWidth('W', this.font);
                Font2.setText(180, this.label);
                int textLeft = this.bounds.left + charWidth2;
                // Label room runs from the left margin to the screen edge. When an image is set,
                // it is further capped by the image width less one margin on each side.
                this.maxWidth = GameScreen.getInstance2().getScreenWidth() - textLeft;
                if (this.getImage() >= 0)
                {
                    this.maxWidth = Math.min(this.maxWidth, AssetCache.getWidth(this.getImage()) - (charWidth2 << 1));
                }
                // A label that overflows is truncated; a result other than slot 180 replaces
                // handle, after the old handle is released.
                if (Font2.textWidth(180, this.getFont()) > this.maxWidth)
                {
                    final int truncated = Font2.truncate(180, this.maxWidth, this.font);
                    if (truncated != 180)
                    {
                        Font2.release(this.handle);
                        this.handle = truncated;
                    }
                }
                // Value lines start one margin inside the 128-pixel box at the row's right,
                // shifted by twice the padding. Their width is the smaller of the room to the
                // screen edge and the box less two margins, e.g. 128 - 2 * 8 = 112 for an 8-pixel
                // W.
                textLeft = this.bounds.right + (this.getPaddingX() << 1) - 128 + charWidth2;
                this.lineWidth = Math.min(GameScreen.getInstance2().getScreenWidth() - textLeft, 128 - (charWidth2 << 1));
                // the lines measured before, perhaps of another value, give way
                Font2.release(this.cacheLine0);
                Font2.release(this.cacheLine1);
                Font2.release(this.cacheLine2);
                this.cacheLine0 = this.cacheLine1 = this.cacheLine2 = -1;
                int end = 0;
                int lineCount = 0;
                // Splits text2 the same way drawContent does and truncates each line in slot 181
                // to lineWidth. Lines that fit leave their cache at -1. A truncated first line
                // goes to cacheLine0 and a truncated second line to cacheLine1, and each truncated
                // later line replaces cacheLine2, releasing the one before.
                for (int i = 0; i < this.text2.length(); i = end + 2, ++lineCount)
                {
                    end = this.text2.indexOf("\\n", i);
                    if (end < 0)
                    {
                        end = this.text2.length();
                    }
                    Font2.setText(181, this.text2.substring(i, end));
                    final int truncatedLine = Font2.truncate(181, this.lineWidth, this.font);
                    if (truncatedLine != 181)
                    {
                        if (lineCount == 0)
                        {
                            this.cacheLine0 = truncatedLine;
                        }
                        else if (lineCount == 1)
                        {
                            this.cacheLine1 = truncatedLine;
                        }
                        else
                        {
                            Font2.release(this.cacheLine2);
                            this.cacheLine2 = truncatedLine;
                        }
                    }
                }
                break;
            }
            default:
            {
                super.measure(out);
                break;
            }
        }
    }

    /**
     * Sets the attribute row's label, value and box size together; measure reads all three for
     * layout 8.
     */
    public final void bind(final String label, final String text2, final boolean expanded)
    {
        this.label = label;
        this.text2 = text2;
        this.expanded = expanded;
    }

    /**
     * Replaces only the value. Layout 8's cached truncated lines keep the old text until measure
     * runs again.
     */
    public final void setValue(final String text2)
    {
        this.text2 = text2;
    }

    public final String getValue()
    {
        return this.text2;
    }

    protected final void drawArrows(final GraphicsContext gc, final boolean first, final boolean last)
    {
        final int previous = gc.getColor();
        // Pulses the arrows' opacity while the colour stays white. The angle advances 30 steps per
        // frame and wraps at 1024, and the sine times 70, shifted right by 10, is added to a base
        // alpha of 185. The previous colour is restored after Widget draws the arrows.
        gc.setColor((185 + (RandomUtil.sin(30 * GameLoop.getInstance().getFrameCount() % 1024) * 70 >> 10) << 24) | 0xFFFFFF);
        super.drawArrows(gc, first, last);
        gc.setColor(previous);
    }
}
