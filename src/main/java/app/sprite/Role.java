/*
 * Shared base for map and battle characters, keeping a pixel position on a 16-pixel tile grid, a
 * facing direction with its matching sprite transform, combat stats and image data. The
 * constructor's type picks behavior: type 2 gets a skill list and two-frame animated drawing, and
 * load reads a different record layout for types 2 and 3. Stats grow through levelUp, which also
 * teaches skills listed in schedule. readInfo and serialize use the same field order, so changing
 * one requires changing the other.
 */
package app.sprite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.battle.MapScene;
import app.data.ResourceLoader;
import game.item.SkillItem;
import game.util.GameUtil;

public class Role {
   public short spriteId = -1;
   public byte type = -1;
   public int pixelX = 0;
   public int pixelY = 0;
   public int hitWidth = 16;
   public int hitHeight = 24;
   public String name = null;
   /**
    * Facing: 0 moves +x, 1 moves -x, 2 moves +y, 3 moves -y; the default 4 matches no case in move
    * or getNextTile.
    */
   protected int direction = 4;
   public boolean visible = true;
   public int level = -1;
   public int currentHp = 0;
   public int currentMp = 0;
   public int maxHp = 0;
   public int maxMp = 0;
   public int attack = 0;
   public int defense = 0;
   public String imageName = null;
   public Image image = null;
   public int displayId = -1;
   public boolean simpleDraw = true;
   private int hpGrowth = 0;
   private int mpGrowth = 0;
   private int attackGrowth = 0;
   private int defenseGrowth = 0;
   public int exp = 0;
   public int nextLevelExp = 0;
   public int gold = 0;
   public int dropRate = 0;
   public int dropItemId = 0;
   /**
    * Sprite transform used when drawing, kept in step with direction by setDirection.
    */
   public int transform = 0;
   public SkillItem weapon = null;
   public byte kind = 1;
   private boolean inParty = true;
   /**
    * Amount added to nextLevelExp on each level up.
    */
   private int expStep = 0;
   // 元素为 short[]{等级, 物品id}
   public Vector schedule = new Vector();
   /**
    * Created only for type 2; addSkill, serialize and the readInfo skill loop need it non-null.
    */
   private Vector skills = null;
   /**
    * Cycles 0..19 through advanceTick and selects the animation frame in draw.
    */
   private int tickCounter = 0;
   private int drawOffset = 0;

   /**
    * Type 2 starts with simpleDraw off and an empty skill list; every other type keeps simpleDraw
    * true and skills null.
    */
   public Role(byte type) {
      this.type = type;
      if(type == 2) {
         this.simpleDraw = false;
         this.skills = new Vector();
      }

   }

   /**
    * Values outside 0..3 are ignored. Direction 0 uses transform 2 (mirrored); every other
    * direction uses transform 0.
    */
   public final void setDirection(int direction) {
      if(direction >= 0 && direction <= 3) {
         this.direction = direction;
         if(this.direction == 0) {
            this.transform = Sprite.TRANS_MIRROR;
         } else {
            this.transform = Sprite.TRANS_NONE;
         }

      }
   }

   public final int getDirection() {
      return this.direction;
   }

   /**
    * Any direction outside 0..3 leaves the position unchanged.
    */
   public final void move(int direction, int distance) {
      switch(direction) {
         case 0:
            this.pixelX += distance;
            return;
         case 1:
            this.pixelX -= distance;
            return;
         case 2:
            this.pixelY += distance;
            return;
         case 3:
            this.pixelY -= distance;
         default:
      }
   }

   /**
    * Example: pixel (40,33) is tile (2,2); facing 0 gives (3,2). Facing 4 returns the current
    * tile.
    */
   public final int[] getNextTile() {
      int tileX = this.pixelX / 16;
      int tileY = this.pixelY / 16;
      switch(this.direction) {
         case 0:
            ++tileX;
            break;
         case 1:
            --tileX;
            break;
         case 2:
            ++tileY;
            break;
         case 3:
            --tileY;
      }

      return new int[]{tileX, tileY};
   }

   public final int getTileX() {
      return this.pixelX / 16;
   }

   public final int getTileY() {
      return this.pixelY / 16;
   }

   public void draw(Graphics graphics, int x, int y) {
      if(this.image != null) {
         if(this.simpleDraw) {
            GameUtil.drawTransformed(graphics, this.image, this.transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
         } else {
            // 两帧交替：图片左右各半
            this.drawOffset = this.tickCounter < 10?0:this.image.getWidth() / 2;
            // With a 64-pixel-wide image, ticks 0..9 draw columns 0..31 and ticks 10..19 draw
            // columns 32..63.
            GameUtil.drawRegion(graphics, this.image, this.drawOffset, 0, this.image.getWidth() / 2, this.image.getHeight(), this.transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
         }
      }

   }

   public final void unloadImage() {
      this.image = null;
   }

   public final void loadImage() {
      // For type 3 the image name is a number string, so short 12 loads /12.png.
      this.image = GameUtil.loadImage("/" + this.imageName + ".png");
   }

   /**
    * Reads the layout serialize writes; the one short fills both spriteId and displayId. Any
    * exception is printed and swallowed, and fields read before it keep their new values.
    */
   public final void readInfo(DataInputStream stream) {
      try {
         this.displayId = this.spriteId = stream.readShort();
         this.name = stream.readUTF();
         this.imageName = stream.readUTF();
         this.level = stream.readShort();
         this.inParty = stream.readBoolean();
         this.currentHp = stream.readShort();
         this.currentMp = stream.readShort();
         this.exp = stream.readInt();
         this.nextLevelExp = stream.readInt();
         this.maxHp = stream.readShort();
         this.maxMp = stream.readShort();
         this.attack = stream.readShort();
         this.defense = stream.readShort();
         this.weapon = ResourceLoader.getItem(stream.readShort());
         this.expStep = stream.readInt();
         this.hpGrowth = stream.readInt();
         this.mpGrowth = stream.readInt();
         this.attackGrowth = stream.readInt();
         this.defenseGrowth = stream.readInt();
         byte skillCount;
         // Skills go through addSkill, so duplicates and non-type-3 items are dropped; a zero or
         // negative count reads none.
         if((skillCount = stream.readByte()) > 0) {
            for(int i = 0; i < skillCount; ++i) {
               this.addSkill(ResourceLoader.getItem(stream.readShort()));
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Any exception, including one from a null name or a null skills list, is printed and null is
    * returned.
    */
   public final byte[] serialize() {
      DataOutputStream out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      out = new DataOutputStream(buffer);
      byte[] result = null;

      try {
         out.writeShort(this.spriteId);
         out.writeUTF(this.name);
         out.writeUTF(this.imageName == null?"":this.imageName);
         out.writeShort(this.level);
         out.writeBoolean(this.inParty);
         out.writeShort(this.currentHp);
         out.writeShort(this.currentMp);
         out.writeInt(this.exp);
         out.writeInt(this.nextLevelExp);
         out.writeShort(this.maxHp);
         out.writeShort(this.maxMp);
         out.writeShort(this.attack);
         out.writeShort(this.defense);
         out.writeShort(this.weapon == null?-1:this.weapon.id);
         out.writeInt(this.expStep);
         out.writeInt(this.hpGrowth);
         out.writeInt(this.mpGrowth);
         out.writeInt(this.attackGrowth);
         out.writeInt(this.defenseGrowth);
         if(this.skills.size() == 0) {
            out.writeByte(0);
         } else {
            out.writeByte(this.skills.size());

            for(int i = 0; i < this.skills.size(); ++i) {
               out.writeShort(((SkillItem)this.skills.elementAt(i)).id);
            }
         }

         result = buffer.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         GameUtil.closeQuietly(buffer);
         GameUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * Reads a type-specific record; types other than 2 and 3 read nothing. Unlike readInfo, type 2
    * reads its id as a byte and its growth values as shorts.
    */
   public void load(DataInputStream stream) throws IOException {
      switch(this.type) {
         case 2:
            this.displayId = this.spriteId = stream.readByte();
            this.name = stream.readUTF();
            this.imageName = stream.readUTF();
            this.maxHp = stream.readShort();
            this.maxMp = stream.readShort();
            this.attack = stream.readShort();
            this.defense = stream.readShort();
            this.hpGrowth = stream.readShort();
            this.mpGrowth = stream.readShort();
            this.attackGrowth = stream.readShort();
            this.defenseGrowth = stream.readShort();
            int targetLevel = stream.readByte();
            this.nextLevelExp = stream.readShort();
            this.expStep = stream.readShort();
            this.weapon = ResourceLoader.getItem(stream.readShort());
            // The weapon bonus is added once to base attack and defense, before any level ups.
            if(this.weapon != null) {
               this.attack += this.weapon.hpOrAttack;
               this.defense += this.weapon.mpOrDefense;
            }

            this.inParty = stream.readBoolean();
            this.currentHp = this.maxHp;
            this.currentMp = this.maxMp;

            // With the default level -1, target level 3 runs levelUp four times and ends at level
            // 3 with four growth increments; levelUp stops at 30.
            for(int lv = this.level; lv < targetLevel; ++lv) {
               this.levelUp();
            }

            this.setDirection(2);
            this.simpleDraw = false;
            break;
         case 3:
            this.displayId = this.spriteId = stream.readShort();
            this.name = stream.readUTF();
            // The image name is the decimal text of a short.
            this.imageName = "" + stream.readShort();
            this.dropItemId = stream.readShort();
            this.dropRate = stream.readByte();
            // HP is read as an int here, and current and max HP start equal.
            this.currentHp = this.maxHp = stream.readInt();
            this.attack = stream.readShort();
            this.defense = stream.readShort();
            this.exp = stream.readInt();
            this.gold = stream.readInt();
            this.simpleDraw = stream.readBoolean();
            this.setDirection(3);
      }

   }

   /**
    * Keeps one entry per item id; null items and items not of type 3 are ignored.
    */
   public final void addSkill(SkillItem item) {
      if(item != null && item.type == 3) {
         for(int i = 0; i < this.skills.size(); ++i) {
            SkillItem known = (SkillItem)this.skills.elementAt(i);
            if(known.id == item.id) {
               return;
            }
         }

         this.skills.addElement(item);
      }
   }

   public final boolean isInParty() {
      return this.inParty;
   }

   public final void setInParty(boolean inParty) {
      this.inParty = inParty;
   }

   /**
    * Maps keypad 2/4/6/8 to up/left/right/down in move's direction codes; any other key gives 4,
    * which setDirection ignores.
    */
   public static int keyToDirection(int keyCode) {
      switch(keyCode) {
         case Canvas.KEY_NUM2:
            return 3;
         case Canvas.KEY_NUM4:
            return 1;
         case Canvas.KEY_NUM6:
            return 0;
         case Canvas.KEY_NUM8:
            return 2;
         default:
            return 4;
      }
   }

   /**
    * Integer percent, truncated: 37 of 120 HP gives 3700/120 = 30. A maxHp of 0 throws
    * ArithmeticException.
    */
   public final int getHpPercent() {
      return this.currentHp * 100 / this.maxHp;
   }

   public final int getMpPercent() {
      return this.currentMp * 100 / this.maxMp;
   }

   // 升级并返回本级新学会的技能
   public final SkillItem levelUp() {
      // At level 30 or above nothing changes and null is returned.
      if(this.level >= 30) {
         return null;
      } else {
         ++this.level;
         this.maxHp += this.hpGrowth;
         this.maxMp += this.mpGrowth;
         this.attack += this.attackGrowth;
         this.defense += this.defenseGrowth;
         this.nextLevelExp += this.expStep;
         // Each level up fully restores HP and MP.
         this.currentHp = this.maxHp;
         this.currentMp = this.maxMp;
         if(this.schedule == null) {
            return null;
         } else {
            // Only the first entry whose level matches and whose item is type 3 is used; that item
            // is returned even if it was already known.
            for(int i = 0; i < this.schedule.size(); ++i) {
               short[] entry = (short[])this.schedule.elementAt(i);
               SkillItem item;
               if(this.level == entry[0] && (item = ResourceLoader.getItem(entry[1])) != null && item.type == 3) {
                  this.addSkill(item);
                  return item;
               }
            }

            return null;
         }
      }
   }

   public String toString() {
      return this.name + "(" + this.spriteId + "), 入队:" + this.inParty;
   }

   /**
    * Damage is at least 1: attack 10 against defense 15 gives 1, attack 20 against defense 8 gives
    * 12.
    */
   public final int calcDamage(Role target) {
      return Math.max(1, this.attack - target.defense);
   }

   /**
    * Wraps 19 back to 0, giving a 20-tick cycle with 10 ticks per frame in draw.
    */
   public final void advanceTick() {
      this.tickCounter = (this.tickCounter + 1) % 20;
   }

   public final String describe() {
      StringBuffer text = new StringBuffer();
      text.append(this.name + "\n");
      // Gold comes from the shared MapScene.instance total, not from this role's gold field.
      text.append("金钱:" + MapScene.instance.gold + "\n");
      text.append("等级:" + this.level + "\n");
      text.append("经验值:" + this.exp + "\n");
      text.append("下级经验:" + this.nextLevelExp + "\n");
      text.append("生命:" + this.currentHp + "/" + this.maxHp + "\n");
      text.append("仙术:" + this.currentMp + "/" + this.maxMp + "\n");
      text.append("攻击力:" + this.attack + "\n");
      text.append("防御力:" + this.defense + "\n");
      text.append("武器:" + (this.weapon == null?"无":this.weapon.name));
      return text.toString();
   }

   /**
    * Returns the same Vector the role holds, so callers' changes affect it; null for types other
    * than 2.
    */
   public final Vector getSkills() {
      return this.skills;
   }
}
