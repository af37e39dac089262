/*
 * Base for overlays kept in a chain: each new widget links itself after its parent. run starts the
 * widget, calls tick about every 33 ms until tick returns true, then detaches it. paint draws the
 * widget at its own x and y.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

import game.util.GameUtil;

public abstract class Widget {
    public int x = 0;
    public int y = 0;
    public Widget parent = null;
    public Widget next = null;

    public Widget(Widget parent, int type) {
        if (parent != null) {
            this.parent = parent;
            // Replaces any widget already linked after the parent.
            this.parent.next = this;
        }
    }

    public abstract void start();

    public abstract boolean tick();

    public abstract void paintAt(Graphics graphics, int offsetX, int offsetY);

    public abstract void detach();

    public final void paint(Graphics graphics) {
        paintAt(graphics, x, y);
    }

    public final void run() {
        start();
        while (true) {
            long startTime = System.currentTimeMillis();
            if (tick())
                break;
            GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - startTime)));
        }
        detach();
    }
}
