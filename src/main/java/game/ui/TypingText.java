/*
 * Types text onto a full-screen black panel one character per tick, page by page. onKey, called
 * each tick by the Panel loop, advances charIndex and lineIndex without waiting for keys. Once
 * every line is typed, it returns true on any key press. paintAt draws the page that holds the
 * current line, with that line cut off at charIndex.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import game.util.GameUtil;

public final class TypingText extends Panel {
    private String[] lines = null;
    private int lineIndex = 0;
    private int charIndex = 0;
    private int linesPerPage = 0;

    public TypingText(Widget parent, String text) {
        super(parent);
        this.y = 0;
        this.x = 0;
        this.width = GameCanvas.screenWidth;
        this.height = GameCanvas.screenHeight;
        // Lines per screen page; the text is wrapped to the full width with no margin.
        linesPerPage = height / GameUtil.lineHeight;
        if (text != null)
            lines = GameUtil.wrapText(text, GameUtil.font, width);
    }

    public final boolean onKey(int pressedKey, int heldKey) {
        if (lines == null) {
            // With no text, the panel closes at once.
            return true;
        }

        if (lineIndex >= lines.length) {
            // Once typing is done, any key press closes the text.
            return pressedKey != 0;
        }

        // Example for the line "abc": ticks show "a", then "ab"; then charIndex reaches 3, so the
        // line counts as done and is drawn whole while the next line starts from 0.
        charIndex++;

        if (charIndex >= lines[lineIndex].length()) {
            lineIndex++;
            charIndex = 0;
        }
        return false;
    }

    public final void paintAt(
            Graphics graphics, int offsetX,
            int offsetY) {

        if (lines == null) {
            return;
        }

        GameCanvas.fillRect(graphics, 0, offsetX, offsetY, this.width, this.height);
        graphics.setColor(0xFFFFFF);

        // First line of the page that holds the line being typed, or the last line once done
        int currentLineIndex = Math.min(lineIndex, lines.length - 1) / linesPerPage * linesPerPage;
        int offset = 0;

        while (offset < linesPerPage) {
            if (currentLineIndex >= lines.length) {
                return;
            }

            if (currentLineIndex == lineIndex) {
                graphics.drawString(lines[currentLineIndex].substring(0, charIndex), offsetX,
                        offsetY, Graphics.TOP | Graphics.LEFT);
                return;
            }

            graphics.drawString(lines[currentLineIndex], offsetX, offsetY,
                    Graphics.TOP | Graphics.LEFT);
            offset++;
            offsetY += GameUtil.lineHeight;
            currentLineIndex++;
        }
    }
}
