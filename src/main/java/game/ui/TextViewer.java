/*
 * Runs its own blocking loop that shows word-wrapped text in a bordered box and scrolls it one
 * line at a time. Each frame, show takes one consumed key, updates scrollLine, and redraws the
 * box, the visible lines, a scroll bar and a back image. It returns on '5' or key code -22 and
 * paces frames to about 33 ms.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCanvas;
import game.util.GameUtil;

public final class TextViewer {
    private int originX = 0;
    private int originY = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Index of the first wrapped line shown.
     */
    private int scrollLine = 0;
    private String[] lines = null;
    private int textColor = 0xFFFFFF;
    private Image backImage = null;

    public TextViewer(int originX, int originY, int width, int height, String text) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.backImage = GameUtil.loadImage("/back.png");

        if (text != null)
            lines = GameUtil.wrapText(text, GameUtil.font, this.width - 6);
    }

    public final void show() {
        while (true) {
            long startTime = System.currentTimeMillis();
            int keyCode = GameCanvas.takePressedKey();
            int pageSize = 0;

            switch (keyCode) {
                // -22 or '5' closes the viewer
                case Canvas.KEY_NUM5:
                case -22:
                    return;
                case Canvas.KEY_NUM2:
                    if (scrollLine > 0)
                        scrollLine--;
                    break;
                case Canvas.KEY_NUM8:
                    if (lines != null) {
                        // Scrolls down only while lines remain below the page. Example: height 100
                        // with lineHeight 16 shows 6 lines, so with 10 lines scrollLine stops at
                        // 4, because 6 + 4 is not below 10.
                        pageSize = height / GameUtil.lineHeight + scrollLine;
                        if (pageSize < lines.length)
                            scrollLine++;
                    }
                    break;
                default:
                    break;
            }

            Graphics graphics = GameCanvas.graphics;

            if (lines != null) {
                GameCanvas.fillRect(graphics, Panel.defaultFillColor, originX, originY, width, height);
                Panel.drawBorder(graphics, Panel.defaultBorderColors, originX, originY, width, height);

                // Page size is height / lineHeight; when no line fits, only the frame is drawn.
                pageSize = height / GameUtil.lineHeight;
                if (pageSize != 0) {
                    boolean scrolling = false;
                    if (pageSize < lines.length) {
                        scrolling = true;
                    }

                    for (int i = 0; i < pageSize; i++) {
                        int index = i + scrollLine;
                        if (index >= lines.length)
                            break;
                        int currentHeight = originY + i * GameUtil.lineHeight + 3;
                        graphics.setColor(textColor);
                        graphics.drawString(lines[index], originX + 3, currentHeight, Graphics.TOP | Graphics.LEFT);
                    }

                    if (scrolling)
                        GameUtil.drawScrollBar(
                                graphics, lines.length, scrollLine, pageSize, originX + width - 6, originY,
                                height);

                    // The back image sits inside the bottom-right corner of the box.
                    graphics.drawImage(backImage, originX + width - backImage.getWidth(),
                            originY + height - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }

            GameCanvas.instance.repaintNow();
            // Sleeps for what is left of a 33 ms frame, at least 5 ms: a 10 ms frame sleeps 23 ms,
            // a 40 ms frame 5 ms.
            GameUtil
                    .sleep(Math.max(5L, 33L - (System.currentTimeMillis() - startTime)));
        }
    }
}
