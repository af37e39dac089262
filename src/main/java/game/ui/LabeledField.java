/*
 * Shows a value string in a full-width box at the bottom of the screen, three text lines tall,
 * with an optional icon at a bottom corner and an optional label tab above the box. paintAt draws
 * the text at the current scroll position and records whether it all fit. onKey uses that record
 * either to scroll one line per key press or to close the field. Bit 4 of flags mirrors the icon
 * to the left and moves the label to the right; bit 8 keeps the text at the left edge despite the
 * icon.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameCanvas;
import game.util.GameUtil;

public final class LabeledField extends Panel {
    /**
     * Number of visible text lines; it sets both the box height and its y.
     */
    private static int rowCount = 3;
    private String label = null;
    private Image icon = null;
    private int flags = 0;
    private int textTop = 0;
    /**
     * textTop is the y the text is drawn from; targetTop is where the next tick moves it.
     */
    private int targetTop = 0;
    private int labelWidth = 0;
    private String value = null;
    /**
     * The result of the last drawText call, which onKey reads to decide whether a key closes the
     * field.
     */
    private boolean valueFits = false;

    public LabeledField(Widget parent, String label, String value, Image icon, int flags) {
        super(parent);

        if (label != null) {
            this.label = label;
            this.labelWidth = GameUtil.font.stringWidth(label);
        }
        this.value = value;
        this.icon = icon;
        this.flags = flags;

        y = GameCanvas.screenHeight - 6 - GameUtil.lineHeight * rowCount;
        // The scrolled top of the text starts 3 px below the box top.
        this.targetTop = y + 3;
        textTop = this.targetTop;
        width = GameCanvas.screenWidth;
        height = GameUtil.lineHeight * rowCount + 6;
    }

    public final boolean onKey(int pressedKey, int heldKey) {
        // A pending scroll is applied on the next tick and that tick's key is ignored, so each
        // press moves the text one line before another press is taken.
        if (targetTop != textTop) {
            textTop = targetTop;
            return false;
        }

        // A key press, or holding '0', scrolls the text on or closes the field once it all fits
        if (pressedKey != 0 || heldKey == Canvas.KEY_NUM0) {
            if (valueFits)
                return true;
            // Moves the text up one line; valueFits reflects the new position only after the next
            // paint.
            targetTop = textTop - GameUtil.lineHeight;
        }
        return false;
    }

    public final void paintAt(Graphics graphics, int offsetX, int offsetY) {
        int[] clip = GameUtil.saveClip(graphics);
        graphics.clipRect(x, y, width, height);

        fillBackground(graphics);
        int textX = x + 3;
        // Without bit 8 the text starts after the icon's width; the text width is reduced by the
        // icon width in both cases.
        if ((flags & 8) == 0)
            textX = x + 3 + (this.icon == null ? 0 : this.icon.getWidth());
        valueFits = GameUtil.drawText(graphics, value, 0xFFFFFF, this.textTop, textX, y + 3,
                width - 6 - (this.icon == null ? 0 : this.icon.getWidth()),
                height - 6);

        drawFrame(graphics);
        GameUtil.restoreClip(graphics, clip);

        // The icon and label are drawn after the clip is restored, so they may extend past the
        // box; the label sits lineHeight + 2 px above it.
        if (icon != null) {
            if ((flags & 4) != 0) {
                GameUtil.drawTransformed(graphics, this.icon, Sprite.TRANS_MIRROR, x, y + height - 3,
                        Graphics.BOTTOM | Graphics.LEFT);
            } else {
                graphics.drawImage(
                        this.icon, x + width, y + height - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        if (label != null) {
            if ((flags & 4) != 0) {
                drawLabel(graphics, x + width - labelWidth - 4, y - GameUtil.lineHeight - 2);
                return;
            }

            drawLabel(graphics, x, y - GameUtil.lineHeight - 2);
        }
    }

    private void drawLabel(Graphics graphics, int offsetX, int offsetY) {
        // The tab adds 2 px of padding on each side of the label text.
        int labelWidthWithPadding = labelWidth + 4;
        int labelHeightWithPadding = GameUtil.lineHeight + 2;

        graphics.setColor(0x614D39);
        graphics.fillRect(offsetX, offsetY, labelWidthWithPadding, labelHeightWithPadding);

        graphics.setColor(borderColors[0]);
        graphics.drawRect(offsetX, offsetY, labelWidthWithPadding, labelHeightWithPadding);

        graphics.setColor(textColor);
        graphics.drawString(label, offsetX + 2, offsetY + 1, Graphics.TOP | Graphics.LEFT);
    }
}
