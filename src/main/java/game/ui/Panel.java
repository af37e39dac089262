/*
 * Base for modal boxes: it holds the box size, colors and a result code, and draws the background
 * and a layered border with optional corner images. tick feeds one consumed key and the held key
 * to the subclass's onKey, paints, and repaints the canvas; its return value ends the Widget run
 * loop. detach redraws everything beneath the box to erase it, then unlinks it from the widget
 * chain and clears keys.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameCanvas;
import game.util.GameUtil;

public abstract class Panel extends Widget {
    public static Image cornerImage = null;
    public int width = 0;
    public int height = 0;
    /**
     * Stays 1 unless a subclass changes it, so a box closed without setting it reports 1.
     */
    protected int result = 1;
    public static int defaultTextColor = 0xFFFDB0;
    public static int defaultFillColor = 0x4D190B;
    public int textColor = defaultTextColor;
    public int fillColor = defaultFillColor;
    /**
     * One color per border ring, drawn from the outside in; three colors give the 3 px frame that
     * subclasses inset their content by.
     */
    public static final int[] defaultBorderColors = {0x342017, 0x342017, 0xE9A937};
    public int[] borderColors = defaultBorderColors;

    public Panel(Widget parent) {
        super(parent, 5);
    }

    public abstract boolean onKey(int pressedKey, int heldKey);

    protected final void drawFrame(Graphics graphics) {
        drawBorder(graphics, borderColors, x, y, width, height);
    }

    public static void drawBorder(Graphics graphics, int[] colors, int x, int y, int width,
            int height) {
        if (colors != null)
            for (int i = 0; i < colors.length; i++) {
                graphics.setColor(colors[i]);
                // Ring i is inset i px on every side; width and height both shrink by 2i.
                graphics.drawRect(x + i, y + i, width - i * 2 - 1, height - 2 * (i + 1) + 1);
            }

        if (cornerImage == null)
            return;

        // The same corner image is rotated 90° per corner, clockwise starting from the top-left.
        GameUtil.drawRegion(
                graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        GameUtil.drawRegion(
                graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                Sprite.TRANS_ROT90, x + width, y, Graphics.TOP | Graphics.RIGHT);
        GameUtil.drawRegion(
                graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                Sprite.TRANS_ROT180, x + width, y + height - 1,
                Graphics.BOTTOM | Graphics.RIGHT);
        GameUtil.drawRegion(
                graphics, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                Sprite.TRANS_ROT270, x, y + height - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    protected final void fillBackground(Graphics graphics) {
        graphics.setColor(fillColor);
        // width - 1 by height - 1 matches the pixel extent of the outer drawRect ring.
        graphics.fillRect(x, y, width - 1, height - 1);
    }

    public final boolean tick() {
        // The pressed key is taken, so each press reaches only one tick.
        boolean done = onKey(GameCanvas.takePressedKey(), GameCanvas.getHeldKey());
        paint(GameCanvas.graphics);
        GameCanvas.instance.repaintNow();
        return done;
    }

    public void start() {}

    public final void detach() {
        Graphics graphics = GameCanvas.graphics;

        // Repaint the widgets beneath this one, starting from the root of the chain
        Widget root = parent;
        // Climbs to the root, then repaints down the next links up to the widget just before this
        // one, so this box is drawn over by what lies beneath it.
        while (root != null && root.parent != null)
            root = root.parent;

        Widget cur = root;
        if (cur != null)
            while (true) {
                cur.paint(graphics);
                if (cur.next == this)
                    break;
                cur = cur.next;
            }

        GameCanvas.instance.repaintNow();

        // Splices parent and next together so the chain stays connected without this widget.
        if (parent != null)
            parent.next = next;
        if (next != null)
            next.parent = parent;
        parent = null;
        next = null;
        // Clears keys so the key that closed this box is not seen by the next widget.
        GameCanvas.clearKeys();
    }

    public final int getResult() {
        return result;
    }
}
