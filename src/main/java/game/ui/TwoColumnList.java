/*
 * Keeps a scrollable list of rows, each holding a left and a right string stored in two parallel
 * vectors, and draws it in a bordered box. addItem appends to both vectors together.
 * selectPrevious and selectNext wrap the selection and call ensureVisible to move topIndex. paint
 * draws the visible rows with the selection highlighted, a scroll bar when rows overflow, and a
 * back image. It is not a Widget: the caller supplies the position and drives both painting and
 * key handling.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCanvas;
import game.util.GameUtil;

public final class TwoColumnList {
    /**
     * Parallel to rightItems: index i of both forms row i, and paint draws nothing when their
     * sizes differ.
     */
    private Vector leftItems = null;
    private Vector rightItems = null;
    /**
     * Index of the item on the first visible row.
     */
    private int topIndex = 0;
    private int selectedIndex = 0;
    public int originX = 0;
    public int originY = 0;
    private int width = 0;
    private int height = 0;
    private Image backImage = null;

    public TwoColumnList(int originX, int originY, int width, int height) {
        this.originX = 0;
        this.originY = originY;
        this.width = width;
        this.height = height;
        leftItems = new Vector();
        rightItems = new Vector();
        backImage = GameUtil.loadImage("/back.png");
    }

    public final void selectPrevious() {
        int count = leftItems.size();

        if (count > 0) {
            // Adding count before the modulo wraps from 0 to the last item; an empty list leaves
            // the selection unchanged.
            selectedIndex = (selectedIndex - 1 + count) % count;
            ensureVisible();
        }
    }

    public final void selectNext() {
        int count = leftItems.size();
        if (count > 0) {
            selectedIndex = (selectedIndex + 1) % count;
            ensureVisible();
        }
    }

    private void ensureVisible() {
        // Example: height 100 and lineHeight 16 give visibleRows 5. With topIndex 0, selecting
        // item 5 sets topIndex 1, so the selection lands on the bottom row; wrapping to item 9 of
        // 10 sets topIndex 5.
        int visibleRows = height / GameUtil.lineHeight - 1;

        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
            return;
        }

        if (selectedIndex >= topIndex + visibleRows - 1) {
            topIndex = selectedIndex - visibleRows + 1;
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        int count = leftItems.size();

        if (count == 0 || count != rightItems.size()) {
            return;
        }

        // Rows that fit inside the 3 px border at the top and bottom; if none fit, nothing is
        // drawn.
        int rows = (height - 6) / GameUtil.lineHeight;
        if (rows == 0) {
            return;
        }

        GameCanvas.fillRect(graphics, Panel.defaultFillColor, x, y, width, height);
        Panel.drawBorder(graphics, Panel.defaultBorderColors, x, y, width, height);

        boolean scrolling = rows < leftItems.size();

        for (int row = 0; row < rows; row++) {
            int rowX = x + 3;
            int rowY = y + row * GameUtil.lineHeight + 3;
            int index = topIndex + row;
            if (index < 0 || index >= leftItems.size()) {
                continue;
            }

            // The selected row gets a full-width bar and black text; all other rows use white.
            if (index == selectedIndex) {
                graphics.setColor(0xFFECCC);
                graphics.fillRect(rowX, rowY, width - 6, GameUtil.lineHeight);
                graphics.setColor(0x000000);
            } else {
                graphics.setColor(0xFFFFFF);
            }

            String leftValue = null;
            if (index >= 0 && index < leftItems.size()) {
                Object value = leftItems.elementAt(index);
                leftValue = (value != null) ? (String) value : null;
            }

            String rightValue = null;
            if (index >= 0 && index < rightItems.size()) {
                Object value = rightItems.elementAt(index);
                rightValue = (value != null) ? (String) value : null;
            }

            // A row with both values puts the left one at the left edge and the right one at the
            // right edge, keeping 6 px clear for the scroll bar when scrolling. A single value is
            // centered at x + 3 + width / 2, and null elements are allowed.
            if (leftValue != null) {
                if (rightValue != null) {
                    graphics.drawString(leftValue, rowX, rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(leftValue, rowX + width / 2, rowY,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }

            if (rightValue != null) {
                if (leftValue == null) {
                    graphics.drawString(rightValue, rowX + width / 2, rowY,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(rightValue, x + width - (scrolling ? 6 : 0) - 3, rowY,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        if (scrolling) {
            // The scroll bar shows topIndex out of all items, with rows items visible.
            GameUtil.drawScrollBar(graphics, leftItems.size(), topIndex, rows, x + width - 6, y, height);
        }

        // The image is anchored at the outer bottom-right corner.
        graphics.drawImage(backImage, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Appends to both vectors on every call so they stay the same length.
     */
    public final void addItem(String left, String right) {
        leftItems.addElement(left);
        rightItems.addElement(right);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int getItemCount() {
        return leftItems.size();
    }
}
