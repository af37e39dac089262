/*
 * End-to-end tests of a new game, walking, the viewport and scripted events on the shipped maps,
 * run in a fixed name order. Each test starts a new game and returns to the title through the map
 * menu. Held keys move the leader ('6' right, '4' left, '8' down, '2' up, going by the tile
 * checks), and '5' confirms. Dialogue, choices and messages are checked by redrawing the expected
 * widget offscreen and comparing it with the screen, while game state is read from MapScene
 * fields, some of them through reflection.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.battle.MapScene;
import app.data.ResourceLoader;
import app.sprite.Npc;
import app.sprite.Role;
import game.item.SkillItem;
import game.script.ScriptCommand;
import game.ui.ChoiceList;
import game.ui.LabeledField;
import game.ui.TypingText;
import game.util.GameUtil;
import tools.ResourceGenerator;

/** New game, walking and the events of the shipped maps; each test starts and ends at the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    @BeforeClass
    public static void startGame() {
        start();
    }

    static boolean dialogue(String speaker, String text, int avatar) {
        // The avatar number selects the image /head_r<avatar>.png.
        return shows(new LabeledField(null, speaker, text, GameUtil.loadImage("/head_r" + avatar + ".png"), -1));
    }

    @Test
    public void test1NewGameLoadsThePartyAndMapOne() {
        MapScene s = newGame();
        // A new game starts with one member in the party out of a roster of two, on map 清水村 with
        // 10 entities, flag 0 set to 1, the leader at 6,3 and the view offset at 8,0.
        assertEquals(1, s.party.length);
        assertEquals("小白", s.party[0].name);
        assertEquals(1, s.party[0].level);
        assertEquals(2, ((Role[]) field(s, "roster")).length);
        assertEquals("火球术", ((SkillItem) s.party[0].getSkills().elementAt(0)).name);
        assertEquals("清水村", s.map.mapName);
        assertEquals(10, s.map.entities.length);
        assertNotNull(s.map.findEntity(10).image);
        assertEquals(1, s.getFlag(0));
        assertEquals("6,3", tile());
        assertEquals(8, s.map.offsetX);
        assertEquals(0, s.map.offsetY);
        // the wall tiles in their .pl palette's colour, the leader over its tile
        assertEquals(0x707070, pixel(50, 4));
        assertEquals(0x2040E0, pixel(96, 56));
        // a typed text of exactly one full page stays on screen once typed
        StringBuffer page = new StringBuffer("1");
        // Builds one full page of lines numbered from 1; for example, a 320-pixel screen with
        // 16-pixel lines gives 20 lines.
        for (int i = 1; i < GameCanvas.screenHeight / GameUtil.lineHeight; i++)
            page.append('\n').append(i + 1);
        TypingText typed = new TypingText(null, page.toString());
        // One onKey call per character finishes the typing.
        for (int i = 0; i < page.length(); i++)
            typed.onKey(0, 0);
        Image image = blank(0);
        typed.paint(image.getGraphics());
        boolean drawn = false;
        // A white pixel in the top row shows the first line is still drawn and has not scrolled
        // off.
        for (int p : pixels(image, 0, 0, GameCanvas.screenWidth, GameUtil.lineHeight))
            drawn |= (p & 0xFFFFFF) == 0xFFFFFF;
        assertTrue(drawn);
        toTitle();
    }

    @Test
    public void test2HeldKeysTurnThenWalkUntilBlockedWithTheViewFollowing() {
        MapScene s = newGame();
        // Moving right stops after one tile at 7,3, facing direction 0, with 村长 as the tip text.
        hold('6', 1000);
        assertEquals("7,3", tile());
        assertEquals(0, s.party[0].getDirection());
        assertEquals("村长", field(s, "tipText"));
        hold('8', 1000);
        assertEquals("7,5", tile());
        assertEquals(2, s.party[0].getDirection());
        // Moving down two tiles scrolls the view to 24,6, and moving back up returns offsetY to 0.
        assertEquals(24, s.map.offsetX);
        assertEquals(6, s.map.offsetY);
        hold('2', 1500);
        assertEquals("7,1", tile());
        assertEquals(0, s.map.offsetY);
        toTitle();
    }

    @Test
    public void test3AWandererStaysWithinItsRange() {
        MapScene s = newGame();
        // Entity 14 wanders around tile 12,10.
        Npc villager = s.map.findEntity(14);
        boolean moved = false;
        // Samples every 200 ms for 8 seconds. The villager must stay within 2 tiles of 12,10 on
        // each axis and must leave that tile at least once.
        for (int i = 0; i < 40; i++) {
            moved |= villager.getTileX() != 12 || villager.getTileY() != 10;
            assertTrue(Math.abs(villager.getTileX() - 12) <= 2 && Math.abs(villager.getTileY() - 10) <= 2);
            sleep(200);
        }
        assertTrue(moved);
        toTitle();
    }

    @Test
    public void test4TalkingRunsTheEventWithDialogueChoiceAndFlags() {
        MapScene s = newGame();
        hold('6', 1000);
        press('5');
        assertTrue(dialogue("村长", "年轻人, 你愿意帮助村子吗?", 1));
        press('5');
        // Confirms the first option of the answer choice, which sets flag 1.
        assertTrue(shows(new ChoiceList(null, "你的回答?", new String[] { "愿意", "不愿意" }, 4, 0, false)));
        press('5');
        assertTrue(dialogue("村长", "太好了! 后山有妖狐作乱.", 1));
        press('5');
        sleep(300);
        assertEquals(1, s.getFlag(1));
        // the second talk: an item check that fails, then a sub-event
        press('5');
        assertTrue(dialogue("村长", "村子就拜托你了.", -1));
        press('5');
        // The item check fails without 止血草, and the sub-event then turns 村长 to direction 1.
        assertTrue(showsMessage("你没有止血草"));
        press('5');
        assertTrue(dialogue("村长", "后山的妖狐就交给你了.", -1));
        assertEquals(1, s.map.findEntity(10).getDirection());
        press('5');
        // with the item, the check's other branch trades it for gold
        s.addItemToBag(ResourceLoader.getItem(1), 1);
        press('5', '5');
        assertTrue(showsMessage("谢谢! 给你50金钱"));
        assertEquals(50, s.gold);
        assertEquals(0, count(1));
        assertEquals(1, s.getFlag(4));
        press('5', '5');
        toTitle();
    }

    @Test
    public void test5DoorsTravelBetweenMapsThatKeepTheirState() {
        MapScene s = newGame();
        // Opens the chest below the start, which gives one of item 2.
        hold('8', 800);
        press('5');
        sleep(500);
        press('5');
        assertEquals(1, count(2));
        hold('2', 1200);
        assertEquals("6,1", tile());
        hold('6', 1500);
        // Walking right from 6,1 shows the door message, and confirming it moves to map 2 at 2,2.
        assertTrue(showsMessage("这里是后山"));
        press('5');
        assertEquals(2, s.map.mapId);
        assertEquals("2,2", tile());
        // the same wall tile in map 2's own palette, the map centred in the screen
        assertEquals(0x503020, pixel(12, 14));
        hold('6', 1000);
        assertEquals("5,2", tile());
        press('5');
        sleep(500);
        press('5');
        // The chest at 5,2 on map 2 brings item 1 to a count of 2 and hides entity 21.
        assertEquals(2, count(1));
        assertFalse(s.map.findEntity(21).visible);
        hold('4', 1000);
        hold('8', 1000);
        assertEquals(1, s.map.mapId);
        assertEquals("13,1", tile());
        // Back on map 1 at 13,1, entity 11 stays hidden.
        assertFalse(s.map.findEntity(11).visible);
        hold('6', 1000);
        hold('4', 1200);
        assertEquals(2, s.map.mapId);
        assertFalse(s.map.findEntity(21).visible);
        // Returning to map 2 finds entity 21 still hidden and no longer blocking, so each map
        // keeps its state.
        assertFalse(s.map.findEntity(21).blocking);
        toTitle();
    }

    @Test
    public void test6EventsChangeThePartyEntitiesAndView() throws IOException {
        MapScene s = newGame();
        hold('4', 800);
        press('5');
        assertTrue(dialogue("阿青", "我也一起去吧!", -1));
        press('5');
        // 阿青 joins, bringing the party to two, and her map entity 13 is hidden.
        assertTrue(showsMessage("阿青加入了队伍"));
        assertEquals(2, s.party.length);
        assertFalse(s.map.findEntity(13).visible);
        press('5');
        // the guard's tour moves the view to the villagers and back onto the leader
        hold('6', 1000);
        hold('8', 1000);
        hold('6', 1200);
        assertEquals("11,5", tile());
        press('5', '5');
        assertTrue(showsMessage("那边有村民"));
        // The guard's event scrolls the view to 144,91.
        assertEquals(144, s.map.offsetX);
        assertEquals(91, s.map.offsetY);
        press('5');
        sleep(300);
        // After confirming, the view returns to 88,6 around the leader, and entity 18 ends at tile
        // row 4 facing direction 1.
        assertEquals(88, s.map.offsetX);
        assertEquals(6, s.map.offsetY);
        assertEquals(1, s.map.findEntity(18).getDirection());
        assertEquals(4, s.map.findEntity(18).getTileY());
        // shown again under an image name after being hidden, an entity gets that image
        byte[] show = ResourceGenerator.entity(13, ResourceGenerator.VISIBLE | ResourceGenerator.BLOCKING, -1, -1, 4, 2, "qing");
        ScriptCommand.readCommand(new DataInputStream(new ByteArrayInputStream(show)), null).execute(0);
        assertEquals("qing", s.map.findEntity(13).imageName);
        assertNotNull(s.map.findEntity(13).image);
        toTitle();
    }

    @Test
    public void test7TheStrangerQuitsToTheTitle() {
        MapScene s = newGame();
        hold('4', 800);
        hold('8', 800);
        hold('4', 800);
        assertEquals("3,5", tile());
        // Choosing the second option with '8' leaves the game running.
        press('5', '8', '5');
        assertFalse(s.exitRequested);
        // Taking the default first option ends the game and shows the title menu.
        press('5', '5');
        sleep(500);
        assertTrue(s.exitRequested);
        assertTrue(TitleTest.titleShows("开始游戏"));
    }
}
