/*
 * Starts the game once and checks the title screen: the shared resources loaded at start, the five
 * entries cycling under '4' and '6', the help and about screens, the pause screen and the exit.
 * Tests run in name order, and each begins on whatever entry the previous one left selected.
 * Reordering or inserting a test therefore changes which entry a press reaches, and the exit has
 * to stay last.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.data.ResourceLoader;
import game.ui.Panel;
import game.util.GameUtil;

/** The start, the title menu and its entries; one game for the class, the exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    /**
     * The help screen's first line; whether it is on screen tells whether the text has scrolled.
     */
    static final String HELP_FIRST_LINE = "游戏简介";

    @BeforeClass
    public static void startGame() {
        start();
    }

    /** the selected title entry between its two arrows */
    static boolean titleShows(String entry) {
        // The selected entry sits at four fifths of the screen height. It is compared inside a box
        // 76 pixels wide centred on the screen and two font heights tall, so the arrows at 45
        // pixels either side fall outside the comparison.
        int menuY = GameCanvas.screenHeight * 4 / 5;
        Image expected = blank(530496);
        // Anchor 17 is MIDP's Graphics.HCENTER | TOP, so the text is centred on centerX with its
        // top half a line above menuY.
        GameUtil.drawText(expected.getGraphics(), 0, 16776960, entry, GameCanvas.centerX,
                menuY - (GameUtil.fontHeight + 2) / 2, 17);
        return shows(expected, GameCanvas.centerX - 38, menuY - GameUtil.fontHeight, 76, GameUtil.fontHeight * 2);
    }

    static boolean arrowsShow() {
        int y = GameCanvas.screenHeight * 4 / 5;
        // The arrows are polled up to 40 times, 25 ms apart, about a second in all, and both must
        // be yellow in the same poll.
        for (int i = 0; i < 40; i++) {
            int left = pixel(GameCanvas.centerX - 45, y);
            int right = pixel(GameCanvas.centerX + 45, y);
            if (left == 0xFFFF00 && right == 0xFFFF00)
                return true;
            sleep(25);
        }
        return false;
    }

    @Test
    public void test1StartLoadsTheSharedImagesAndItemsAndShowsTheTitle() {
        assertNotNull(Panel.cornerImage);
        assertEquals(10, ResourceLoader.digitWidth);
        assertNotNull(ResourceLoader.bigNumberImage);
        assertEquals("止血草", ResourceLoader.getItem(1).name);
        assertTrue(titleShows("开始游戏"));
        assertTrue(arrowsShow());
    }

    @Test
    public void test2LeftAndRightCycleTheEntriesBothWaysAndWrap() {
        String[] entries = { "开始游戏", "继续游戏", "帮助", "关于", "退出游戏" };
        // Five presses of '6' from 开始游戏 visit the other four entries and then, when i % 5 is 0,
        // wrap to the first; the entry name serves as the failure message.
        for (int i = 1; i <= entries.length; i++) {
            press('6');
            assertTrue(entries[i % entries.length], titleShows(entries[i % entries.length]));
        }
        // '4' from the first entry wraps to the last.
        press('4');
        assertTrue(titleShows("退出游戏"));
        press('6');
        assertTrue(titleShows("开始游戏"));
    }

    @Test
    public void test3HelpScrollsAndClosesBackToTheTitle() {
        // From 开始游戏, two steps right reach 帮助.
        press('6', '6', '5');
        assertEquals(0, rowShowing(HELP_FIRST_LINE, 0, GameCanvas.screenHeight));
        press('8');
        // One press of '8' scrolls the first line off screen, where rowShowing gives -1.
        assertEquals(-1, rowShowing(HELP_FIRST_LINE, 0, GameCanvas.screenHeight));
        press('2');
        assertEquals(0, rowShowing(HELP_FIRST_LINE, 0, GameCanvas.screenHeight));
        press(RIGHT_SOFT);
        assertTrue(titleShows("帮助"));
        // '5' opens the help again and a second '5' closes it, leaving the same entry selected.
        press('5', '5');
        assertTrue(titleShows("帮助"));
    }

    @Test
    public void test4AboutShowsTheVersionFromTheDescriptor() {
        press('6', '5');
        // The version appears below at least one other row.
        assertTrue(rowShowing("版本号：1.0.0", 0, GameCanvas.screenHeight) > 0);
        press('5');
        assertTrue(titleShows("关于"));
    }

    @Test
    public void test5PauseShowsTheMessageAndTheNextKeyOnlyResumes() {
        // Pausing replaces the screen with black and one white centred line; painting into an
        // off-screen image lets the whole frame be compared pixel by pixel.
        GameMIDlet.instance.pauseApp();
        Image shown = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.instance.paint(shown.getGraphics());
        Image expected = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Graphics g = expected.getGraphics();
        GameCanvas.fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        g.drawString("按\"确定键\"取消暂停", GameCanvas.centerX,
                GameCanvas.centerY - GameUtil.lineHeight / 2, 17);
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        assertArrayEquals(pixels(expected, 0, 0, w, h), pixels(shown, 0, 0, w, h));

        // The first key after the pause only resumes: the selection stays on 关于 and the frame no
        // longer matches the pause screen; the second '6' then moves on.
        press('6');
        assertTrue(titleShows("关于"));
        GameCanvas.instance.paint(shown.getGraphics());
        assertFalse(Arrays.equals(pixels(expected, 0, 0, w, h), pixels(shown, 0, 0, w, h)));
        press('6');
        assertTrue(titleShows("退出游戏"));
    }

    @Test
    public void test6ExitEndsTheMidlet() {
        press('5');
        sleep(500);
        // After 退出游戏 is chosen, the emulator no longer holds this MIDlet as the current one.
        assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
