/*
 * End-to-end battle tests run in a fixed name order against the running game, and each one starts
 * a new game and leaves at the title. Helpers locate monster slots, the red target pointer and the
 * HP gauge from screen pixels at fixed offsets, and they drive the command menu with '8' to step
 * and '5' to confirm. Encounters and event battles are told apart by the background pixel at (5,
 * 5).
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.battle.MapScene;
import app.sprite.Role;
import game.data.Tileset;
import game.ui.ChoiceList;

/** Battles from the map and from events; each test starts and ends at the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final String[] COMMANDS = { "攻击", "仙术", "逃跑" };

    @BeforeClass
    public static void startGame() {
        start();
    }

    /** the party stands in the battle's right-hand slots only while a battle runs */
    static boolean inBattle() {
        // During a battle the leader is placed level with monster slot 0, so a matching pixelY
        // means a battle is on screen.
        return scene().party[0].pixelY == monsterY(0);
    }

    static int monsterY(int slot) {
        // Slot rows sit 29 pixels apart and rise from a quarter of the screen height above the
        // bottom; on a 320-pixel screen, slot 0 is at y 238 and slot 1 at y 209.
        return GameCanvas.screenHeight - GameCanvas.screenHeight / 4 - 29 * (slot + 1) + 27;
    }

    /** the target pointer beside a monster slot */
    static boolean pointerOn(int slot) {
        // Polls for up to 2 seconds (40 tries of 50 ms) for a pure red pixel.
        for (int i = 0; i < 40; i++) {
            if (pixel(GameCanvas.screenWidth / 4 + 14, monsterY(slot) - 16) == 0xFF0000)
                return true;
            sleep(50);
        }
        return false;
    }

    /** the width of the targeted monster's HP gauge fill */
    static int gauge(int slot) {
        // The fill colour is read back from an image filled with it, so it has gone through the
        // same image conversion as the screen pixels it is compared with.
        int fill = pixels(blank(16723742), 0, 0, 1, 1)[0] & 0xFFFFFF;
        int x = GameCanvas.screenWidth / 4 - 19, y = monsterY(slot) - 4, w = 0;
        // Counts matching pixels rightward from the gauge's left edge until the colour changes.
        while (pixel(x + w, y) == fill)
            w++;
        return w;
    }

    static boolean menuShows(int selected) {
        // Rebuilds the command menu with the entry at selected highlighted and compares it with
        // the screen.
        ChoiceList menu = new ChoiceList(null, COMMANDS, 4, 0, false);
        for (int i = 0; i < selected; i++)
            menu.selectNext();
        return shows(menu);
    }

    /** a command from the menu that opens on the party member's turn */
    static void command(int index) {
        assertTrue(menuShows(0));
        for (int i = 0; i < index; i++)
            press('8');
        press('5');
    }

    static void attack() {
        command(0);
        // Either slot may hold the pointer, for example after the monster in slot 0 has fallen.
        assertTrue(pointerOn(0) || pointerOn(1));
        press('5');
    }

    /** from the start: left to 阿青, down to the monk, who offers 山贼 and 妖狐 (0) or 魔王 (1) */
    static void fightTheMonk(int choice) {
        hold('4', 800);
        hold('8', 800);
        press('5', '5');
        for (int i = 0; i < choice; i++)
            press('8');
        press('5');
        sleep(500);
        assertTrue(inBattle());
        // This background colour is the event battle's, unlike 0x205020 for an encounter.
        assertEquals(0x502020, pixel(5, 5));
    }

    @Test
    public void test1AnEncounterFightsTheMonstersThenGivesBackTheMap() {
        MapScene s = newGame();
        hold('2', 1200);
        hold('4', 1500);
        assertTrue(inBattle());
        // Walking into the field started an encounter rather than an event battle.
        assertEquals(0x205020, pixel(5, 5));
        command(2);
        // The first escape attempt is expected to fail, and the battle goes on.
        assertTrue(showsMessage("逃跑失败"));
        assertTrue(inBattle());
        attack();
        attack();
        assertTrue(showsMessage("经验值增加 20"));
        assertTrue(showsMessage("金钱增加 10"));
        assertTrue(showsMessage("怪物掉落:止血草"));
        sleep(2500);
        assertFalse(inBattle());
        // After the battle, the map comes back with its tileset and entity images reloaded, entity
        // 15 still hidden, and the gold and item drops applied.
        assertEquals("2,1", tile());
        assertEquals(0, s.map.offsetX);
        assertNotNull(((Tileset[]) field(s.map, "tilesets"))[0].image);
        assertNotNull(s.map.findEntity(10).image);
        assertFalse(s.map.findEntity(15).visible);
        assertEquals(10, s.gold);
        assertEquals(1, count(1));
        // Walking back over the same ground does not start a second battle.
        hold('6', 300);
        hold('4', 1000);
        assertEquals("1,1", tile());
        assertFalse(inBattle());
        toTitle();
    }

    @Test
    public void test2AnEventBattleIsWonWithAttacksAndRewarded() {
        MapScene s = newGame();
        // a member that fell to exactly 0 HP comes back to the map with 1
        s.joinParty(((Role[]) field(s, "roster"))[1]);
        s.party[1].currentHp = 0;
        fightTheMonk(0);
        command(0);
        assertTrue(pointerOn(0));
        // '8' moves the pointer to slot 1, and RIGHT_SOFT backs out to the command menu.
        press('8');
        assertTrue(pointerOn(1));
        press(RIGHT_SOFT);
        command(0);
        assertTrue(pointerOn(0));
        assertEquals(38, gauge(0));
        press('5');
        boolean digits = false;
        // Polls for up to about a second for yellow damage digits above slot 0.
        for (int i = 0; i < 40 && !digits; i++, sleep(25))
            for (int x = 20; x < 70 && !digits; x++)
                digits = pixel(x, monsterY(0) - 20) == 0xFFFF00 || pixel(x, monsterY(0) - 10) == 0xFFFF00;
        assertTrue(digits);
        command(0);
        assertTrue(pointerOn(0));
        // One attack shrank the gauge from 38 to 16 pixels, and the monster hit back.
        assertEquals(16, gauge(0));
        assertTrue(s.party[0].currentHp < s.party[0].maxHp);
        press('5');
        attack();
        attack();
        assertTrue(showsMessage("经验值增加 30"));
        assertTrue(showsMessage("小白升至了2级"));
        assertTrue(showsMessage("小白学会了 冰锥术"));
        assertTrue(showsMessage("金钱增加 12"));
        assertTrue(showsMessage("怪物掉落:止血草"));
        assertTrue(showsMessage("你赢了!"));
        assertEquals(2, s.party[0].level);
        assertEquals(2, s.party[0].getSkills().size());
        assertEquals(12, s.gold);
        assertEquals(1, count(1));
        // The member who started at 0 HP is back at 1 HP.
        assertEquals(1, s.party[1].currentHp);
        press('5');
        toTitle();
    }

    @Test
    public void test3SkillsCostMagicOnceATargetIsChosenAndEscapeWorksByChance() {
        MapScene s = newGame();
        fightTheMonk(0);
        command(1);
        // The skill list covers the middle half of the screen height, showing the skill and its MP
        // cost.
        assertTrue(showsList(GameCanvas.centerY / 2, GameCanvas.centerY, "火球术", "5"));
        s.party[0].currentMp = 2;
        press('5');
        // With 2 MP the 5-MP skill is refused.
        assertTrue(showsMessage("魔法不足!"));
        press('5');
        s.party[0].currentMp = 30;
        press('5');
        assertTrue(pointerOn(0));
        press(RIGHT_SOFT);
        // Cancelling the target left MP unchanged, so the cost is paid only once a target is
        // chosen.
        assertEquals(30, s.party[0].currentMp);
        // The menu reopens with its second entry highlighted.
        assertTrue(menuShows(1));
        press('5', '5');
        assertTrue(pointerOn(0));
        press('5');
        sleep(1500);
        // Confirming the target took the cost: 30 - 5 = 25.
        assertEquals(25, s.party[0].currentMp);
        command(0);
        assertTrue(pointerOn(0));
        assertEquals(3, gauge(0));
        press(RIGHT_SOFT);
        boolean escaped = false;
        // Escape succeeds by chance, so it is retried up to 30 times.
        for (int i = 0; i < 30 && !escaped; i++) {
            command(2);
            escaped = showsMessage("逃跑成功");
        }
        assertTrue(escaped);
        assertTrue(showsMessage("你赢了!"));
        press('5');
        toTitle();
    }

    @Test
    public void test4LosingEndsTheGameAndReturnsToTheTitle() {
        MapScene s = newGame();
        // The monk's second choice starts the 魔王 battle, which one attack loses.
        fightTheMonk(1);
        attack();
        assertTrue(showsMessage("游戏结束!"));
        assertTrue(showsMessage("你被魔王打败了"));
        press('5');
        sleep(500);
        // Losing sets exitRequested and shows the title menu.
        assertTrue(s.exitRequested);
        assertTrue(TitleTest.titleShows("开始游戏"));
    }
}
