/*
 * Role subtype created with type 5 that draws an integer value as colored text anchored at its
 * bottom center.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

// 显示数值的精灵
public final class NumberLabel extends Role {
   private int value = 0;
   private Image icon = null;
   public int driftX = 0;
   private int animFrame = 0;
   public int speedY = 0;
   public int gravity = 0;
   public int restY = 0;
   private String label = null;
   private int color = 0;

   public NumberLabel(int value, int color) {
      super((byte)5);
      this.value = value;
      this.color = color;
   }

   public final void draw(Graphics graphics, int x, int y) {
      // Only type 5 draws; types 4, 7 and any other draw nothing, so changing type hides the
      // label.
      switch (this.type) {
         case 4:
            return;
         case 5:
            GameUtil.drawText(graphics, 0, this.color, this.value + "", x, y, Graphics.BOTTOM | Graphics.HCENTER);
            return;
         case 7:
            break;
         default:
            break;
      }
   }

}
