/*
 * Shows a centered, word-wrapped message box that closes on any key press, on holding '0', or once
 * its timeout has passed since start. The constructor sizes the box from the text and the screen.
 * start must run before the tick loop so that shownAt is set.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import game.util.GameUtil;

public final class TimedMessage extends Panel {
    private String text = null;
    /**
     * -1 disables the timeout, leaving only keys to close the message.
     */
    private long timeoutMillis = -1L;
    private long shownAt = 0L;

    public TimedMessage(Widget parent, String message, long timeout) {
        super(parent);
        fillColor = 0x614D39;
        this.timeoutMillis = timeout;
        this.text = message;

        // The box is as wide as the text plus 12 px, capped at the screen width minus 30. Example:
        // a 240 px screen and 100 px of text give a 112 px box at x = 64.
        int boxWidth = GameCanvas.screenWidth - 30;
        int measuredWidth = GameUtil.textWidth(message) + 12;
        if (measuredWidth < boxWidth)
            boxWidth = measuredWidth;

        int maxLines = (GameCanvas.screenHeight - 30 - 6) / GameUtil.lineHeight;
        int lineCount = GameUtil.lineCount(message, boxWidth - 12);
        // The height is capped at the lines that fit in the screen height minus 36 px; lines
        // beyond that are clipped.
        int boxHeight = lineCount <= maxLines ? lineCount * GameUtil.lineHeight + 6
                : maxLines * GameUtil.lineHeight + 6;

        this.x = (GameCanvas.screenWidth - boxWidth) / 2;
        this.y = GameCanvas.screenHeight / 2 - boxHeight / 2;
        this.width = boxWidth;
        this.height = boxHeight;
    }

    public final void start() {
        super.start();
        shownAt = System.currentTimeMillis();
    }

    public final void paintAt(Graphics graphics, int offsetX, int offsetY) {
        int[] savedClip = GameUtil.saveClip(graphics);
        graphics.clipRect(x, y, width - 1, height - 1);
        fillBackground(graphics);
        drawFrame(graphics);
        // Text is inset 6 px horizontally and 3 px vertically; offsetX is x when called through
        // paint.
        GameUtil.drawText(
                graphics,
                text,
                textColor,
                y + 3,
                offsetX + 6,
                y + 3,
                width - 12,
                height - 6);
        GameUtil.restoreClip(graphics, savedClip);
    }

    public final boolean onKey(int pressedKey, int heldKey) {
        // Any key press, or holding '0', closes the message; otherwise it closes after the timeout
        if (pressedKey != 0 || heldKey == Canvas.KEY_NUM0)
            return true;
        return timeoutMillis != -1L && shownAt + timeoutMillis < System.currentTimeMillis();
    }
}
