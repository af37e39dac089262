/*
 * Map NPC built from a level data stream: load decodes tile position, trigger ranges, a packed
 * flag byte and kind-specific extras, then records the loaded tile as the spawn point. Each tickAi
 * call lets a move-mode-1 NPC wander within moveRangeX/moveRangeY tiles of that spawn, two pixels
 * per call, checking walkability against MapScene.instance.map. toBytes writes a shorter state
 * record. isInteractive reads the flags field that load fills for kind 2.
 */
package app.sprite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.battle.MapScene;
import game.data.TileMap;
import game.util.GameUtil;

public final class Npc extends Role {
   public int moveMode = 0;
   public short moveRangeX = 0;
   public short moveRangeY = 0;
   /**
    * Tile coordinates taken once load has set the pixel position; wandering is limited relative to
    * them.
    */
   public int spawnX = 0;
   public int spawnY = 0;
   public int trigger = -1;
   public int rangeLeft = 0;
   public int rangeRight = 0;
   public int rangeUp = 0;
   public int rangeDown = 0;
   public int flags = 0;
   public int[] params = new int[3];
   public boolean penetrates = false;
   public boolean blocking = false;
   public boolean solid = false;
   private boolean extraFlag = false;
   /**
    * Pixels still to travel in the current one-tile step; zero or less means the NPC is idle and
    * may pick a new step.
    */
   private int stepPixelsLeft = 0;
   /**
    * Wall-clock time in milliseconds after which the next wandering decision may be made.
    */
   private long nextActionTime = 0L;

   public Npc() {
      super((byte)1);
   }

   // 随机游走：选定方向后每次移动 2 像素，直到走完一格
   public final void tickAi() {
      // Wandering runs only in move mode 1 with a nonzero range on at least one axis. While
      // stepPixelsLeft is positive the NPC keeps finishing its current step.
      if(moveMode == 1 && (this.moveRangeX != 0 || this.moveRangeY != 0)) {
         if(this.stepPixelsLeft > 0) {
            this.move(this.direction, 2);
            this.stepPixelsLeft -= 2;
         } else if(this.stepPixelsLeft <= 0) {
            if(this.nextActionTime < System.currentTimeMillis()) {
               // The next decision time is set before the step is tried, so a refused step still
               // waits a full interval.
               this.nextActionTime = System.currentTimeMillis() + 3000L + GameUtil.random(-2000);
               // The new direction is kept even if the step below is refused, so a blocked NPC
               // just turns in place.
               this.setDirection(GameUtil.random(4));
               int[] next;
               TileMap map;
               // Both checks use the tile ahead. Example: spawn (5,5), moveRangeX 2, moveRangeY 0:
               // a step to (8,5) fails since 3 > 2, and any vertical step fails since 1 > 0, so a
               // zero range locks that axis.
               if((map = MapScene.instance.map).isWalkable((next = this.getNextTile())[0], next[1])) {
                  // 不能离开出生点的移动范围
                  if(Math.abs(next[0] - this.spawnX) > this.moveRangeX || Math.abs(next[1] - this.spawnY) > this.moveRangeY) {
                     return;
                  }

                  // 16 pixels is one tile. At 2 pixels per tick the step takes 8 ticks and ends
                  // with stepPixelsLeft at exactly 0.
                  this.stepPixelsLeft = 16;
                  return;
               }

            }
         }
      }
   }

   public final void load(DataInputStream stream) throws IOException {
      this.spriteId = stream.readShort();
      this.name = stream.readUTF();
      this.imageName = stream.readUTF();
      this.displayId = stream.readByte();
      // The tile byte is read as unsigned and shifted left by 4, which multiplies it by 16 pixels:
      // tile 200 becomes pixel 3200.
      this.pixelX = GameUtil.toUnsigned(stream.readByte()) << 4;
      this.pixelY = GameUtil.toUnsigned(stream.readByte()) << 4;
      this.trigger = stream.readByte();
      this.rangeLeft = stream.readByte();
      this.rangeRight = stream.readByte();
      this.rangeUp = stream.readByte();
      this.rangeDown = stream.readByte();
      // Bit 0 visible, bit 1 penetrates, bit 2 blocking, bit 3 skip direction, bit 4 simpleDraw,
      // bit 5 move mode, so moveMode can only be 0 or 1 after load.
      byte flagBits = stream.readByte();
      this.visible = (flagBits & 1) != 0;
      this.penetrates = (flagBits & 2) != 0;
      this.blocking = (flagBits & 4) != 0;
      boolean skipDirection = (flagBits & 8) != 0;
      this.simpleDraw = (flagBits & 16) != 0;
      this.moveMode = (flagBits & 32) >> 5;
      this.moveRangeX = stream.readByte();
      this.moveRangeY = stream.readByte();
      // Taken after pixelX and pixelY are set, so the spawn is the loaded tile.
      this.spawnX = this.getTileX();
      this.spawnY = this.getTileY();
      // This byte is read and discarded.
      stream.readByte();
      // The direction byte is always consumed; bit 3 only decides whether it is applied.
      if(skipDirection) {
         stream.readByte();
      } else {
         this.setDirection(stream.readByte());
      }

      this.kind = stream.readByte();
      // Kind 2 reads an extra flags byte and three params. It then forces trigger 2 and sets the
      // four ranges to 1, overriding the values read above.
      if(this.kind == 2) {
         this.flags = stream.readByte();
         this.params[0] = stream.readShort();
         this.params[1] = stream.readShort();
         this.params[2] = stream.readShort();
         this.trigger = 2;
         this.rangeDown = 1;
         this.rangeUp = 1;
         this.rangeLeft = 1;
         this.rangeRight = 1;
      } else if(this.kind == 3) {
         // Kind 3 discards two shorts, keeps one boolean, and forces simpleDraw on regardless of
         // bit 4.
         stream.readShort();
         stream.readShort();
         this.extraFlag = stream.readBoolean();
         this.simpleDraw = true;
      }

      System.out.println(this);
   }

   /**
    * Builds the line that load prints; the moving range is appended only for move mode 1.
    */
   public final String toString() {
      String text = "NPC(" + this.spriteId + ")[" + this.name + "], (" + this.getTileX() + "," + this.getTileY() + "), 有效:" + this.visible;
      text = text + ", 类型:" + this.kind;
      text = text + ", 图片" + this.imageName;
      text = text + ", 穿透:" + this.penetrates;
      text = text + ", 可见:" + this.visible;
      text = text + ", 触发:" + this.trigger;
      if(this.moveMode == 1) {
         text = text + ", 移动范围(" + this.moveRangeX + ":" + this.moveRangeY + ")";
      }

      return text;
   }

   /**
    * Writes tile X and Y as shorts, then the flag byte, direction, trigger, image name and display
    * id; returns null if writing throws.
    */
   public final byte[] toBytes() {
      DataOutputStream out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      out = new DataOutputStream(buffer);
      byte[] result = null;

      try {
         out.writeShort(this.getTileX());
         out.writeShort(this.getTileY());
         // This layout differs from load's: bit 2 visible, bit 1 penetrates, bit 0 blocking, so a
         // visible, blocking NPC writes 5.
         byte flagBits = (byte)((this.visible?1:0) << 2 | (this.penetrates?1:0) << 1 | (this.blocking?1:0));
         out.writeByte(flagBits);
         out.writeByte(this.direction);
         out.writeByte(this.trigger);
         out.writeUTF(this.imageName == null?"":this.imageName);
         out.writeByte(this.displayId);
         result = buffer.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         GameUtil.closeQuietly(buffer);
         GameUtil.closeQuietly(out);
      }

      return result;
   }

   /**
    * True when bit 1 of the top byte of flags is set, for example flags 0x02000000.
    */
   public final boolean isInteractive() {
      return (this.flags >> 24 & 2) != 0;
   }
}
