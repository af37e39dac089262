/*
 * Drives the running game through key presses from GameDriver and checks the map menu, the bag,
 * the shop, saving and continuing, by comparing what is drawn and reading the MapScene state.
 * Tests run in name order against one game that is started once, and each ends back at the title
 * so that the next can start a new game. The order matters further: the first test expects no save
 * to exist yet, and only the last writes one and reloads it.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.battle.MapScene;
import app.data.ResourceLoader;
import app.data.SaveData;
import app.sprite.Role;
import game.ui.ChoiceList;
import game.util.GameUtil;

/** The map menu, the bag, the shop, saving and continuing; one record store for the class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void test1ContinueWithoutASaveSaysSo() {
        // On the title, '6' moves one entry right to 继续游戏 and '5' picks it; with nothing saved yet
        // the game answers with a message.
        press('6', '5');
        assertTrue(showsMessage("无存档"));
        // '5' closes the message and '4' moves back to the first entry.
        press('5', '4');
        assertTrue(TitleTest.titleShows("开始游戏"));
    }

    @Test
    public void test2PartyShowsAMembersDetails() {
        newGame();
        press(LEFT_SOFT);
        assertTrue(shows(new ChoiceList(null, new String[] { "人物", "物品", "存档", "返回主菜单" }, 4, 1, true)));
        press('5');
        assertTrue(shows(new ChoiceList(null, new String[] { "小白" }, 4, 1, true)));
        press('5');
        // rowShowing counts text rows down from a quarter of the screen height to the centre: the
        // name is on row 0 and the level two rows below it.
        assertEquals(0, rowShowing("小白", GameCanvas.screenHeight / 4, GameCanvas.centerY));
        assertEquals(2, rowShowing("等级:1", GameCanvas.screenHeight / 4, GameCanvas.centerY));
        press('5');
        toTitle();
    }

    @Test
    public void test3TheBagUsesPotionsAndEquipmentAndShowsEffects() {
        MapScene s = newGame();
        // setting the count of an item the bag lacks to 0 adds nothing
        s.applyItemChange(1, 1, 0);
        press(LEFT_SOFT, '8', '5');
        assertTrue(showsMessage("背包为空!"));
        press('5');
        // Holding '8' walks the hero down from the start tile (6,3) until the chest at (6,6) stops
        // him, and '5' then opens it, which adds one 木剑.
        hold('8', 800);
        press('5');
        sleep(500);
        press('5');
        s.addItemToBag(ResourceLoader.getItem(1), 1);
        s.addItemToBag(ResourceLoader.getItem(5), 1);
        Role hero = s.party[0];
        // HP is lowered so that the potion has something to restore: 止血草's table values are 30 and
        // 10, so HP goes from 10 to 40 and MP ends at its maximum.
        hero.currentHp = 10;
        // new stacks take the last free slot: 布衣, 止血草, 木剑
        press(LEFT_SOFT, '8', '5');
        assertTrue(showsList(0, GameCanvas.screenHeight, "布衣", "1", "止血草", "1", "木剑", "1"));
        press('8', '5', '5', '5');
        assertTrue(showsMessage("使用成功"));
        assertEquals(40, hero.currentHp);
        assertEquals(hero.maxMp, hero.currentMp);
        assertEquals(0, count(1));
        press('5');
        press(LEFT_SOFT, '8', '5', '8', '5', '8', '5');
        assertTrue(showsMessage("木剑, 攻击力5, 防御力2"));
        press('5');
        int attack = hero.attack, defense = hero.defense;
        press('5', '5', '5');
        assertTrue(showsMessage("使用成功"));
        // The sword's table values 5 and 2 are added to the hero's attack and defense while it is
        // worn.
        assertEquals(attack + 5, hero.attack);
        assertEquals(defense + 2, hero.defense);
        assertEquals("木剑", hero.weapon.name);
        assertEquals(0, count(2));
        press('5');
        // Only 布衣 is left in the bag, and its table role is 2, the companion, so the hero is
        // refused.
        press(LEFT_SOFT, '8', '5', '5', '5', '5');
        assertTrue(showsMessage("无法装备"));
        press('5', RIGHT_SOFT);
        // a second sword replaces the first, which goes back into the bag
        s.addItemToBag(ResourceLoader.getItem(2), 1);
        press(LEFT_SOFT, '8', '5', '8', '5', '5', '5');
        assertTrue(showsMessage("使用成功"));
        // Attack stays at the old value plus 5, not plus 10, because the first sword comes off
        // when the second goes on; count(2) is 1 again for the returned sword.
        assertEquals(attack + 5, hero.attack);
        assertEquals(1, count(2));
        // a stack holds up to 99
        assertEquals(0, s.addItemToBag(ResourceLoader.getItem(1), 99));
        assertEquals(99, count(1));
        press('5');
        toTitle();
    }

    @Test
    public void test4TheShopChecksGoldAndBagBeforeSelling() {
        MapScene s = newGame();
        // From (6,3) the hero walks right until the elder at (8,3) stops him at (7,3), then down
        // until the merchant at (7,6) stops him at (7,5); pressing '5' twice talks to the merchant
        // and opens the shop.
        hold('6', 1000);
        hold('8', 1000);
        press('5', '5');
        assertTrue(showsList(GameUtil.fontHeight, GameCanvas.screenHeight - GameUtil.fontHeight, "止血草", "10",
                "木剑", "50", "布衣", "40"));
        press('5', '5');
        // A new game does not have the 10 gold a potion costs, so this purchase is refused.
        assertTrue(showsMessage("金钱不足!"));
        press('5');
        s.addGold(100);
        press('5', '5');
        assertTrue(showsMessage("购买成功!"));
        press('5');
        // 100 gold less the 10 the potion costs leaves 90.
        assertEquals(90, s.gold);
        assertEquals(1, count(1));
        // Setting the potion count to 99, the size of a full stack, makes the next purchase fail
        // on bag space and leaves the gold untouched.
        s.applyItemChange(1, 1, 99);
        press('5', '5');
        assertTrue(showsMessage("数量过多"));
        assertEquals(90, s.gold);
        press('5', RIGHT_SOFT);
        hold('2', 1000);
        // The walk up from (7,5) stops at row 1 because row 0 of map 1 is all wall.
        assertEquals("7,1", tile());
        toTitle();
    }

    @Test
    public void test5ASavedGameComesBackWhole() {
        MapScene s = newGame();
        // The walk left from (6,3) ends beside 阿青 at (3,3), and the three presses play her talk
        // and add her to the party.
        hold('4', 800);
        press('5', '5', '5');
        assertEquals(2, s.party.length);
        // The walk right ends at (7,3) beside the elder; four presses of '5' answer his choice
        // with 愿意, which sets flag 1.
        hold('6', 1000);
        assertEquals("7,3", tile());
        press('5', '5', '5', '5');
        assertEquals(1, s.getFlag(1));
        // levelUp takes the hero from level 1 to level 2; lm.dat gives role 1 skill 3 at level 1
        // and skill 4 at level 2, which is why two skills come back after loading.
        s.party[0].levelUp();
        s.addGold(77);
        // Up to row 1, then right until the door at (13,1) stops the hero; '5' takes him to map 2
        // at (2,2), the walk right ends at (5,2) next to the chest at (6,2), and '5' opens it for
        // two 止血草.
        hold('2', 800);
        hold('6', 1500);
        press('5');
        hold('6', 1000);
        press('5');
        sleep(500);
        press('5');
        assertEquals("5,2", tile());
        press(LEFT_SOFT, '8', '8', '5');
        assertTrue(showsMessage("存档成功!"));
        // the save reads back whole from a stream that gives one byte a read
        byte[] saved = GameUtil.loadRecord("nswd");
        Vector bytes = new Vector();
        for (int i = 0; i < saved.length; i++)
            bytes.addElement(new ByteArrayInputStream(saved, i, 1));
        // read(byte[]) on a SequenceInputStream returns bytes from only its current stream, here a
        // single byte, so a reader that treated a short read as a full one would not give back the
        // same bytes.
        assertArrayEquals(saved, SaveData.read(new DataInputStream(new SequenceInputStream(bytes.elements()))).toBytes());
        press('5');
        toTitle();

        // '6' and '5' pick 继续游戏, and the wait gives the saved map time to load before the scene is
        // read again.
        press('6', '5');
        sleep(1500);
        s = scene();
        assertEquals(2, s.map.mapId);
        assertEquals("5,2", tile());
        assertEquals(0, s.party[0].getDirection());
        assertEquals(77, s.gold);
        assertEquals(2, count(1));
        assertEquals(1, s.getFlag(1));
        assertEquals(2, s.party.length);
        assertEquals(2, s.party[0].level);
        assertEquals(2, s.party[0].getSkills().size());
        // 阿青's entry in the role table wears item 5, 布衣, from the start, so this checks that role
        // equipment survives the save.
        assertEquals("布衣", s.party[1].weapon.name);
        // Opened chests stay hidden after loading: here entity 21 on map 2.
        assertFalse(s.map.findEntity(21).visible);
        // Walking left and then down brings the hero against the door at (1,5), which leads back
        // to map 1, where the joined companion's entity 13 must stay hidden.
        hold('4', 1000);
        hold('8', 1000);
        assertEquals(1, s.map.mapId);
        assertFalse(s.map.findEntity(13).visible);
        toTitle();
        // With a save now in the record store, the title comes back with 继续游戏 selected.
        assertTrue(TitleTest.titleShows("继续游戏"));
    }
}
