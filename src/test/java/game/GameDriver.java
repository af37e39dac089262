package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import app.battle.MapScene;
import game.item.ItemStack;
import game.ui.Panel;
import game.ui.TimedMessage;
import game.ui.TwoColumnList;
import game.util.GameUtil;

/**
 * Starts the built suite in MicroEmulator's headless host (one game a JVM), sends keys through the
 * canvas and reads what the game holds and shows.
 */
public class GameDriver {
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;

    public static void start() {
        if (GameCanvas.instance != null)
            return;
        Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "target/game.jad",
                "game.GameMIDlet" });
        for (int i = 0; i < 100 && GameCanvas.instance == null; i++)
            sleep(50);
        sleep(500);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** presses and releases each key, giving the game a few frames after each */
    public static void press(int... keys) {
        for (int key : keys) {
            GameCanvas.instance.keyPressed(key);
            GameCanvas.instance.keyReleased(key);
            sleep(200);
        }
    }

    public static void hold(int key, long millis) {
        GameCanvas.instance.keyPressed(key);
        sleep(millis);
        GameCanvas.instance.keyReleased(key);
        sleep(300);
    }

    /** a screen-sized image in one colour, drawn with the game's font */
    public static Image blank(int color) {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g = image.getGraphics();
        g.setFont(GameUtil.font);
        GameCanvas.fillScreen(g, color);
        return image;
    }

    public static int[] pixels(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    public static int pixel(int x, int y) {
        return pixels(screen(), x, y, 1, 1)[0] & 0xFFFFFF;
    }

    public static Image screen() {
        try {
            Field field = GameCanvas.class.getDeclaredField("buffer");
            field.setAccessible(true);
            return (Image) field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** waits up to six seconds for the screen region to look as the expected image does there */
    public static boolean shows(Image expected, int x, int y, int w, int h) {
        int[] want = pixels(expected, x, y, w, h);
        for (int i = 0; i < 120; i++) {
            if (java.util.Arrays.equals(want, pixels(screen(), x, y, w, h)))
                return true;
            sleep(50);
        }
        return false;
    }

    /** a box of the game's own drawing, compared inside its frame */
    public static boolean shows(Panel panel) {
        Image expected = blank(0);
        panel.paint(expected.getGraphics());
        return shows(expected, panel.x + 3, panel.y + 3, panel.width - 6, panel.height - 6);
    }

    /** a two-column list across the screen from top, rows given as name, value, name, value ... */
    public static boolean showsList(int top, int height, String... cells) {
        TwoColumnList list = new TwoColumnList(0, top, GameCanvas.screenWidth, height);
        for (int i = 0; i < cells.length; i += 2)
            list.addItem(cells[i], cells[i + 1]);
        Image expected = blank(0);
        list.paint(expected.getGraphics(), 0, top);
        return shows(expected, 3, top + 3, GameCanvas.screenWidth - 6, cells.length / 2 * GameUtil.lineHeight);
    }

    public static boolean showsMessage(String text) {
        return shows(new TimedMessage(null, text, -1L));
    }

    /**
     * the row of a text viewer (the screen's width, from top down) that shows the line, waiting up
     * to three seconds for one; -1 for none
     */
    public static int rowShowing(String text, int top, int height) {
        Image expected = blank(Panel.defaultFillColor);
        Graphics g = expected.getGraphics();
        Panel.drawBorder(g, Panel.defaultBorderColors, 0, top, GameCanvas.screenWidth, height);
        g.setColor(0xFFFFFF);
        int w = GameUtil.font.stringWidth(text);
        for (int row = 0; (row + 1) * GameUtil.lineHeight <= height; row++)
            g.drawString(text, 3, top + row * GameUtil.lineHeight + 3, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 30; i++, sleep(100))
            for (int row = 0; (row + 1) * GameUtil.lineHeight <= height; row++) {
                int y = top + row * GameUtil.lineHeight + 3;
                if (java.util.Arrays.equals(pixels(expected, 3, y, w, GameUtil.fontHeight),
                        pixels(screen(), 3, y, w, GameUtil.fontHeight)))
                    return row;
            }
        return -1;
    }

    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static MapScene scene() {
        return MapScene.instance;
    }

    /** 开始游戏 from the title, through the typed greeting, onto the map */
    public static MapScene newGame() {
        MapScene before = MapScene.instance;
        press('5');
        for (int i = 0; i < 100 && (MapScene.instance == before || MapScene.instance.map == null); i++)
            sleep(50);
        sleep(2000);
        press('5');
        sleep(300);
        return MapScene.instance;
    }

    /** the map menu's 返回主菜单 */
    public static void toTitle() {
        press(LEFT_SOFT, '8', '8', '8', '5');
        sleep(500);
    }

    public static String tile() {
        return MapScene.instance.party[0].getTileX() + "," + MapScene.instance.party[0].getTileY();
    }

    public static int count(int itemId) {
        ItemStack[] bag = (ItemStack[]) field(MapScene.instance, "bag");
        for (int i = 0; i < bag.length; i++)
            if (bag[i] != null && bag[i].item.id == itemId)
                return bag[i].count;
        return 0;
    }
}
