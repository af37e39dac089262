/*
 * Runs the title menu as a widget: each tick takes one pressed key, moves or acts on the
 * selection, then repaints the whole screen and reports whether the player chose to quit. Keys 4
 * and 6 step the selection with wraparound. Key 5 dispatches on the selected label to start a new
 * map scene, resume one from the saved record, or open a full-screen text viewer. start loads the
 * title image and drops pending keys, so it should run before the first tick.
 */
package app.battle;

import app.data.ResourceLoader;
import app.data.SaveData;
import game.GameCanvas;
import game.GameMIDlet;
import game.util.GameUtil;
import game.ui.TextViewer;
import game.ui.TimedMessage;
import game.ui.Widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Title menu. Only the selected entry is drawn, and keypad 4 and 6 cycle through the list.
 */
public final class TitleScreen extends Widget {
   /**
    * Null while a new game runs and until start loads it; paintAt skips the image when it is null.
    */
   private Image titleImage = null;
   private int selectedIndex = 0;
   /**
    * Advanced once per paintAt call and cycling from 0 to 19, so the arrow blink speed follows the
    * repaint rate.
    */
   private int frameCounter = 0;
   private int itemSpacing = GameUtil.fontHeight + 2;
   /**
    * Vertical centre line of the menu entry and its arrows; with a screen height of 320 it is 256.
    */
   private int menuY = GameCanvas.screenHeight * 4 / 5;
   private static String aboutText;
   /**
    * tick compares the selected label against these same literals, so renaming an entry here also
    * needs the matching branch changed.
    */
   private static String[] menuItems = new String[]{"开始游戏", "继续游戏", "帮助", "关于", "退出游戏"};

   public TitleScreen() {
      super(null, 2);
   }

   public final boolean tick() {
      boolean quit = false;
      switch(GameCanvas.takePressedKey()) {
      case Canvas.KEY_NUM4:
         // Adding the length before the modulo keeps the index non-negative: from 0 with five
         // items, (0 - 1 + 5) % 5 = 4, the last entry.
         this.selectedIndex = (this.selectedIndex - 1 + menuItems.length) % menuItems.length;
         break;
      case Canvas.KEY_NUM5:
         String selected = menuItems[this.selectedIndex];
         if(selected.equals("开始游戏")) {
            // The title image is released before the scene runs and loaded again after run
            // returns.
            this.titleImage = null;
            MapScene scene = new MapScene(1, 6, 3);
            scene.initParty();
            scene.run();
            this.titleImage = GameUtil.loadImage("/title.png");
         } else if(selected.equals("继续游戏")) {
            SaveData saveData;
            // loadGame gives null both when no record exists and when it cannot be parsed, and
            // both cases show the same two-second message.
            if((saveData = ResourceLoader.loadGame()) == null) {
               new TimedMessage(null, "无存档", 2000L).run();
            } else {
               MapScene scene;
               (scene = new MapScene(1, 1, 1)).loadSaveData(saveData);
               scene.run();
            }
         } else if(selected.equals("帮助")) {
            (new TextViewer(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 
               "游戏简介\n当天界的神兽坠落三国，当神仙的宠物成为了战争的武器。山川位移，天下大乱。北斗星君带着弟子降临人间，拯救这混乱而荒唐的三国世界......\n\n操作说明\n手机导向键:\n上  上移\n下  下移\n左  左移\n右  右移\n中  确定\n\n数字键:\n2 上移\n8 下移\n4 左移\n6 右移\n5 确定\n左软键 系统菜单\n右软键 返回上一步\n")).show();
         } else if(selected.equals("退出游戏")) {
            // Only this entry makes tick return true.
            quit = true;
         } else if(selected.equals("关于")) {
            (new TextViewer(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, aboutText)).show();
         }
         break;
      case Canvas.KEY_NUM6:
         this.selectedIndex = (this.selectedIndex + 1 + menuItems.length) % menuItems.length;
      }

      // The repaint happens on every tick, even when no key was pressed, which also keeps the
      // arrows blinking.
      this.paintAt(GameCanvas.graphics, 0, 0);
      GameCanvas.instance.repaintNow();
      return quit;
   }

   public final void paintAt(Graphics g, int clipX, int clipY) {
      GameCanvas.fillScreen(g, 530496);
      if(this.titleImage != null) {
         g.drawImage(this.titleImage, GameCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
      }

      // The text top sits half an item spacing above menuY so the label straddles the arrows'
      // line; with menuY 256 and a spacing of 14 its top is at 249.
      GameUtil.drawText(g, 0, 16776960, menuItems[this.selectedIndex], GameCanvas.centerX, this.menuY - this.itemSpacing / 2, Graphics.TOP | Graphics.HCENTER);
      // arrows on both sides of the selected item blink outward every 10 frames
      this.frameCounter = (this.frameCounter + 1) % 20;
      if(this.frameCounter < 10) {
         GameUtil.drawTransformed(g, ResourceLoader.arrowImage, Sprite.TRANS_NONE, GameCanvas.centerX - 45, this.menuY, Graphics.HCENTER | Graphics.VCENTER);
         GameUtil.drawTransformed(g, ResourceLoader.arrowImage, Sprite.TRANS_MIRROR, GameCanvas.centerX + 45, this.menuY, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         GameUtil.drawTransformed(g, ResourceLoader.arrowImage, Sprite.TRANS_NONE, GameCanvas.centerX - 50, this.menuY, Graphics.HCENTER | Graphics.VCENTER);
         GameUtil.drawTransformed(g, ResourceLoader.arrowImage, Sprite.TRANS_MIRROR, GameCanvas.centerX + 50, this.menuY, Graphics.HCENTER | Graphics.VCENTER);
      }

      GameUtil.drawText(g, 0, 16777215, "", GameCanvas.centerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
   }

   public final void detach() {
   }

   public final void start() {
      this.titleImage = GameUtil.loadImage("/title.png");
      // Clearing keys stops a press left over from the previous screen from being taken as a menu
      // choice in the first tick.
      GameCanvas.clearKeys();
   }

   static {
      // Built once at class load, with the application descriptor's version appended, so
      // GameMIDlet.instance must already be set by then.
      String version = GameMIDlet.instance.getAppProperty("MIDlet-Version");
      aboutText = "糊涂三国-口袋传奇\n示例游戏工作室开发\n样例发行商发行\n客服座机：010-55550100\n客服手机：13800000000\n客服QQ：10000\n客服邮箱：support@studio.example\n版本号：" + version;
   }
}
