/*
 * Builds a centered modal list box whose items are word-wrapped into lines, with an optional paged
 * caption area above the list, and lets the player move a highlight over whole items. The
 * constructor sizes and centers the box from the screen size and the wrapped line counts. onKey
 * moves the selection or pages the caption, and its true result ends the Panel tick loop.
 * clampScroll moves topIndex and topOffset so the selected item stays in view, and paintAt draws
 * the caption, the visible lines and a scroll bar placed with rowOffset. All scroll state is
 * counted in wrapped lines, not items.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.data.ResourceLoader;
import game.GameCanvas;
import game.util.GameUtil;

/**
 * A list of word-wrapped items with an optional caption area above it. The result is 0 when chosen
 * with '5' or -21. -22 ends the list with result 1 only when cancellable is set.
 */
public final class ChoiceList extends Panel {
    /**
     * Number of wrapped lines drawn per frame; the constructor replaces this starting value with
     * min(maxRows, totalItems) whenever items is non-null.
     */
    private int visibleRows = (GameCanvas.screenHeight - 30 - 6) / GameUtil.lineHeight;
    private static int headerColor = 0x59483E;
    private static int highlightColor = 0x2E1C10;
    /**
     * Color for every line of the selected item; all other lines use textColor.
     */
    private int selectedColor = defaultTextColor;
    private boolean cancellable = true;
    /**
     * One array of wrapped lines per original item, so one item can span several rows.
     */
    private String[][] items = null;
    /**
     * Total wrapped lines across all items; it is the scroll bar range, and at 0 paintAt draws
     * only the frame.
     */
    private int itemCount = 0;
    /**
     * Set when the lines exceed the available rows; this adds 10 px to the box width and turns on
     * the scroll bar.
     */
    private boolean scrolling = false;
    private int selectedIndex = 0;
    /**
     * The first visible row is line topOffset of item topIndex.
     */
    private int topIndex = 0;
    private int topOffset = 0;
    /**
     * Horizontal inset in px on each side of the text.
     */
    private int padding = 5;
    private String caption = null;
    /**
     * captionLines is the wrapped caption length and captionRows is how many lines fit in the
     * caption area; captionScroll is the first caption line shown and is kept a multiple of
     * captionRows.
     */
    private int captionLines = 0;
    private int captionScroll = 0;
    private int captionRows = 0;
    /**
     * Cycles 0..19 once per paint; animFrame / 5 gives the 0..3 px shift of the caption arrows.
     */
    private int animFrame = 0;

    /**
     * Delegates with no caption, so the box is then sized to its widest line.
     */
    public ChoiceList(Widget parent, String[] items, int type, int spacing, boolean cancellable) {
        this(parent, null, items, 4, spacing, cancellable);
    }

    public ChoiceList(Widget parent, String caption, String[] items, int type, int spacing,
            boolean cancellable) {
        super(parent);
        this.cancellable = cancellable;
        this.caption = caption;
        this.fillColor = 12741683;

        // With null items the box keeps zero size and itemCount stays 0, so paintAt draws only the
        // frame.
        if (items == null)
            return;

        // The list may use up to 4/5 of the screen height, and only 2/5 of that (8/25 of the
        // screen) when a caption takes space above it.
        int maxHeight = GameCanvas.screenHeight << 2;
        maxHeight /= 5;

        if (this.caption != null) {
            maxHeight <<= 1;
            maxHeight /= 5;
        }

        int maxItemWidth = 0;
        // The width cap is 4/5 of the screen; each item is wrapped to that cap minus the padding
        // on both sides.
        int maxWidth = GameCanvas.screenWidth << 2;
        maxWidth /= 5;

        this.items = new String[items.length][];

        int totalItems = 0;
        for (int i = 0; i < items.length; i++) {
            this.items[i] = GameUtil.wrapText(items[i], GameUtil.font, maxWidth - 2 * padding);
            totalItems += this.items[i].length;

            for (int j = 0; j < this.items[i].length; j++)
                maxItemWidth = Math.max(maxItemWidth, GameUtil.font.stringWidth(this.items[i][j]));
        }

        // Without a caption the box shrinks to the widest wrapped line plus padding; with a
        // caption it keeps the full cap, so the caption has room.
        if (this.caption == null)
            maxWidth = Math.min(maxWidth, maxItemWidth + 2 * padding);

        if (this.caption != null) {
            // The caption area is 12/25 of the screen height; the taller of the arrow and number
            // images is reserved at its bottom for the page indicator, and what remains gives
            // captionRows.
            this.captionLines = GameUtil.lineCount(this.caption, maxWidth + 6 - 2 * padding);
            int captionHeight = ((((GameCanvas.screenHeight << 2) * 3) / 25));
            captionHeight = captionHeight - Math.max(ResourceLoader.arrowImage.getHeight(),
                    ResourceLoader.numberImage.getHeight());
            this.captionRows = captionHeight / GameUtil.lineHeight;
        }

        this.itemCount = totalItems;
        int maxRows = maxHeight / GameUtil.lineHeight;

        // Example with lineHeight 16 on a 320 px tall screen and no caption: maxHeight 256 gives
        // maxRows 16. Four wrapped lines give a 64 px list, a box height of 70 and y = (320 - 70)
        // / 2 = 125.
        if (totalItems > maxRows) {
            maxHeight = maxRows * GameUtil.lineHeight;
            this.scrolling = true;
            maxWidth += 10;
        } else {
            maxHeight = totalItems * GameUtil.lineHeight;
            this.scrolling = false;
        }

        int captionOffset = 0;
        if (this.caption != null)
            captionOffset = ((GameCanvas.screenHeight << 2) * 3) / 25;
        maxHeight += captionOffset;

        // The extra 6 px hold the 3 px frame on each side, which matches the +3 insets used in
        // paintAt.
        this.width = maxWidth + 6;
        this.height = maxHeight + 6;
        this.x = (GameCanvas.screenWidth - this.width) / 2;
        this.y = (GameCanvas.screenHeight - this.height) / 2;
        this.visibleRows = Math.min(maxRows, totalItems);
    }

    public final boolean onKey(int pressedKey, int heldKey) {
        switch (pressedKey) {
            case Canvas.KEY_NUM2:
                selectPrevious();
                break;
            case Canvas.KEY_NUM8:
                selectNext();
                break;
            case Canvas.KEY_NUM4:
                // The caption has captionLines / captionRows + 1 pages, and this steps back one
                // page with wrap-around. Example: 7 lines and 3 rows give 3 pages, so from scroll
                // 0 the page becomes (0 - 1 + 3) % 3 = 2 and captionScroll becomes 6.
                if (this.captionLines > this.captionRows) {
                    captionScroll = ((captionScroll / captionRows - 1 + captionLines / captionRows
                            + 1) % (captionLines / captionRows + 1)) * captionRows;
                }
                break;
            case Canvas.KEY_NUM6:
                // The same page arithmetic, one page forward; from scroll 6 in that example it
                // wraps to (2 + 1 + 3) % 3 = 0.
                if (this.captionLines > this.captionRows) {
                    captionScroll = ((captionScroll / captionRows + 1 + captionLines / captionRows
                            + 1) % (captionLines / captionRows + 1)) * captionRows;
                }
                break;
            // Key code -22 ends the list with result 1 only when cancellable is set; otherwise it
            // is ignored.
            case -22:
                if (cancellable) {
                    result = 1;
                    return true;
                }
                break;
            // Confirming sets result 0, so getResult tells it apart from a cancel, and
            // getSelectedIndex gives the chosen item.
            case Canvas.KEY_NUM5:
            case -21:
                result = 0;
                return true;
        }
        return false;
    }

    // Scrolls the list so that every line of the selected item is visible
    private void clampScroll() {
        // A selection above the top, or a top item shown only from a later line, snaps the view to
        // the start of the selected item; this also covers wrapping from the last item to the
        // first.
        if (this.selectedIndex < this.topIndex
                || (this.selectedIndex == this.topIndex && this.topOffset != 0)) {
            this.topIndex = this.selectedIndex;
            this.topOffset = 0;
            return;
        }

        int row = this.topIndex;
        int offset = this.topOffset;
        // distance counts the lines from the current top line through the last line of the
        // selected item; it stays -1 for out-of-range state, which leaves the view unchanged.
        int distance = -1;
        if (row >= 0 && row < this.items.length && this.selectedIndex >= 0
                && this.selectedIndex < this.items.length && offset >= 0
                && offset < this.items[row].length) {
            distance = this.items[row].length - offset;
            for (int i = row + 1; i < this.selectedIndex; i++)
                distance += this.items[i].length;
            distance += this.items[this.selectedIndex].length;
        }

        if (distance <= this.visibleRows)
            return;

        // Walks backward from the selected item, filling visibleRows, so the selected item ends on
        // the bottom row. Example: with visibleRows 4 and item lengths [2, 3, 2], selecting item 2
        // uses 2 rows and leaves 2; item 1 has 3 lines, so topIndex becomes 1 and topOffset 1.
        int remaining = this.visibleRows;

        for (this.topIndex = this.selectedIndex + 1; remaining > 0; remaining -= this.items[this.topIndex].length) {
            this.topIndex--;
            if (remaining < this.items[this.topIndex].length) {
                // This item only partly fits, so its first lines are skipped; a selected item
                // longer than visibleRows shows only its last visibleRows lines.
                this.topOffset = this.items[this.topIndex].length - remaining;
                return;
            }
            this.topOffset = 0;
        }
    }

    public final void selectPrevious() {
        // Adding items.length before the modulo makes index 0 wrap to the last item instead of
        // going negative.
        this.selectedIndex = (this.selectedIndex - 1 + this.items.length) % this.items.length;
        clampScroll();
    }

    public final void selectNext() {
        this.selectedIndex = (this.selectedIndex + 1) % this.items.length;
        clampScroll();
    }

    // Number of wrapped lines before the given item
    private int rowOffset(int index) {
        // Returns 0 for null items or an out-of-range index; paintAt adds topOffset to this value
        // to get the absolute line at the top for the scroll bar.
        int result = 0;
        if (this.items == null || index < 0 || index >= this.items.length)
            return result;

        for (int i = 0; i < index; i++)
            result += this.items[i].length;

        return result;
    }

    public final String getSelectedText() {
        if (this.items == null || this.selectedIndex < 0
                || this.selectedIndex >= this.items.length)
            return null;

        // Joins the selected item's wrapped lines with no separator added between them; returns
        // null when there is no valid selection.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < this.items[this.selectedIndex].length; i++)
            text.append(this.items[this.selectedIndex][i]);

        return text.toString();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void paintAt(Graphics graphics, int offsetX, int offsetY) {
        this.animFrame = (this.animFrame + 1) % 20;

        int[] clip = GameUtil.saveClip(graphics);
        // Clipping to the box keeps the caption and lines from spilling outside it; the saved clip
        // is restored on both exits.
        graphics.clipRect(this.x, this.y, this.width, this.height);

        fillBackground(graphics);

        if (this.itemCount == 0) {
            drawFrame(graphics);
            GameUtil.restoreClip(graphics, clip);
            return;
        }

        // The highlight bar covers every wrapped line of the selected item.
        int selectedHeight = GameUtil.lineHeight * this.items[this.selectedIndex].length;
        int itemsX = this.x + this.padding;
        int itemsY = this.y + 3;
        int itemWidth = this.width - 2 * this.padding;

        if (this.caption != null) {
            graphics.setColor(defaultFillColor);
            // paint passes x as offsetX, so the caption backdrop lines up with the box.
            graphics.fillRect(offsetX, itemsY, this.width, ((GameCanvas.screenHeight << 2) * 3) / 25);
            // The caption text starts captionScroll lines above the area top and is clipped to
            // captionRows lines, so only the current page shows.
            GameUtil.drawText(graphics, this.caption, 0xFFFFFF,
                    itemsY - this.captionScroll * GameUtil.lineHeight, this.x + this.padding,
                    itemsY, itemWidth,
                    this.captionRows * GameUtil.lineHeight);
            // Item lines start 1 px below the caption area; the page indicator is bottom-aligned
            // to this boundary, inside the space reserved in the constructor.
            itemsY += ((GameCanvas.screenHeight << 2) * 3) / 25 + 1;
            if (this.captionLines > this.captionRows) {
                // Caption page indicator with animated arrows on both sides
                GameUtil.drawNumber(graphics, ResourceLoader.numberImage,
                        this.captionScroll / this.captionRows + 1,
                        offsetX + this.width / 2 - ResourceLoader.digitWidth / 2, itemsY - 1,
                        Graphics.BOTTOM | Graphics.RIGHT);

                // The indicator reads current page, separator, then total page count, centered on
                // the box.
                GameUtil.drawSeparator(graphics, ResourceLoader.numberImage, offsetX + this.width / 2,
                        itemsY - 1, Graphics.BOTTOM | Graphics.HCENTER);

                GameUtil.drawNumber(graphics, ResourceLoader.numberImage,
                        this.captionLines / this.captionRows + 1,
                        offsetX + this.width / 2 + ResourceLoader.digitWidth / 2, itemsY - 1,
                        Graphics.BOTTOM | Graphics.LEFT);

                // The arrows sit beyond the page numbers, offset by their digit count times
                // digitWidth.
                graphics.drawImage(
                        ResourceLoader.arrowImage, offsetX + this.width / 2
                                - ResourceLoader.digitWidth / 2
                                - (captionScroll / captionRows + 1 + "").length() * ResourceLoader.digitWidth
                                - 4 - this.animFrame / 5,
                        itemsY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                GameUtil.drawTransformed(
                        graphics, ResourceLoader.arrowImage, Sprite.TRANS_MIRROR, offsetX + this.width / 2
                                + ResourceLoader.digitWidth / 2
                                + (captionLines / captionRows + 1 + "").length()
                                        * ResourceLoader.digitWidth
                                + this.animFrame / 5,
                        itemsY - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Walks visibleRows lines from (topIndex, topOffset) and steps into the next item whenever
        // an item's lines run out.
        int startIndex = this.topIndex;
        int startOffset = this.topOffset;
        int listTop = itemsY;

        for (int i = 0; i < this.visibleRows; i++) {
            int itemIndex = startIndex;
            int itemOffset = startOffset;
            // The bar is filled only at the selected item's first line, before its text, so all of
            // its lines are drawn over one bar.
            if (itemIndex == this.selectedIndex && itemOffset == 0) {
                graphics.setColor(0x332115);
                graphics.fillRect(itemsX, itemsY, itemWidth - 1, selectedHeight);
            }

            if (itemIndex == this.selectedIndex)
                graphics.setColor(this.selectedColor);
            else
                graphics.setColor(textColor);

            // Lines are centered on the box regardless of padding.
            graphics.drawString(this.items[itemIndex][itemOffset], offsetX + this.width / 2,
                    itemsY, Graphics.TOP | Graphics.HCENTER);

            startOffset++;
            if (startOffset >= this.items[startIndex].length) {
                startOffset = 0;
                startIndex++;
            }
            itemsY += GameUtil.lineHeight;
        }

        if (this.scrolling) {
            // With offsetY equal to y, as paint passes it, the bar runs from the first list row to
            // 3 px above the box bottom, skipping the caption area.
            int scrollBarLength = this.height - 3 - listTop;
            GameUtil.drawScrollBar(graphics, itemCount, rowOffset(this.topIndex) + this.topOffset,
                    this.visibleRows, this.x + this.width - 6, listTop, scrollBarLength + offsetY);
        }

        drawFrame(graphics);
        GameUtil.restoreClip(graphics, clip);
    }
}
