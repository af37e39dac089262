package app.data;

import app.sprite.Role;
import game.item.ItemStack;
import game.item.SkillItem;
import game.util.GameUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Save snapshot. The write order in toBytes must match the read order field for field.
 */
public final class SaveData {
   public int saveVersion;
   public int level;
   public int gold;
   public int difficulty;
   public String playerName;
   public String chapterTitle;
   public int stepCount;
   public byte[][] tileLayers;
   public byte[] extraData;
   public Role[] party;
   public ItemStack[] inventory;

   public SaveData() {
      // Arrays start as null. toBytes needs tileLayers, inventory, extraData and party all set;
      // otherwise the write throws and it returns null.
      this.saveVersion = this.level = this.gold = 0;
      this.difficulty = 2;
      this.playerName = this.chapterTitle = "";
      this.stepCount = 0;
      this.party = null;
      this.tileLayers = (byte[][])null;
      this.inventory = null;
   }

   public static SaveData read(DataInputStream dis) {
      SaveData data = new SaveData();

      try {
         data.saveVersion = dis.readInt();
         data.playerName = dis.readUTF();
         data.chapterTitle = dis.readUTF();
         data.level = dis.readInt();
         data.gold = dis.readInt();
         data.difficulty = dis.readByte();
         data.stepCount = dis.readInt();
         int i;
         // The layer count is read as unsigned, giving 0 to 255.
         data.tileLayers = new byte[(i = GameUtil.toUnsigned(dis.readByte()))][];

         for(i = 0; i < data.tileLayers.length; ++i) {
            int len = dis.readInt();
            data.tileLayers[i] = new byte[len];
            dis.readFully(data.tileLayers[i]);
         }

         data.inventory = new ItemStack[GameUtil.toUnsigned(dis.readByte())];

         for(i = 0; i < data.inventory.length; ++i) {
            // The count and id are read even when the slot is discarded, so the fields that follow
            // stay aligned. An unknown item or a count of 0 leaves the slot null.
            if(dis.readBoolean()) {
               int count = GameUtil.toUnsigned(dis.readByte());
               SkillItem item;
               if((item = ResourceLoader.getItem(dis.readShort())) != null && count > 0) {
                  data.inventory[i] = new ItemStack(item, count);
               }
            }
         }

         // Signed short on both sides, matching writeExtra.
         i = dis.readShort();
         System.out.println("read size == " + i);
         data.extraData = new byte[i];

         for(i = 0; i < data.extraData.length; ++i) {
            data.extraData[i] = dis.readByte();
         }

         // Read last. A party count of 0 or less leaves party null.
         data.readParty(dis);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }

      return data;
   }

   public final byte[] toBytes() {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      byte[] bytes;
      try {
         dos.writeInt(this.saveVersion);
         dos.writeUTF(this.playerName);
         dos.writeUTF(this.chapterTitle);
         dos.writeInt(this.level);
         dos.writeInt(this.gold);
         dos.writeByte(this.difficulty);
         dos.writeInt(this.stepCount);
         this.writeTileLayers(dos);
         this.writeInventory(dos);
         this.writeExtra(dos);
         this.writeParty(dos);
         bytes = bos.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         GameUtil.closeQuietly(bos);
         GameUtil.closeQuietly(dos);
      }

      return bytes;
   }

   private void readParty(DataInputStream dis) throws IOException {
      byte size;
      if((size = dis.readByte()) > 0) {
         this.party = new Role[size];

         for(int i = 0; i < size; ++i) {
            this.party[i] = new Role((byte)2);
            this.party[i].readInfo(dis);
         }
      }

   }

   private void writeParty(DataOutputStream dos) throws IOException {
      dos.writeByte(this.party.length);

      for(int i = 0; i < this.party.length; ++i) {
         // Each member's serialize output must be exactly what readInfo consumes.
         dos.write(this.party[i].serialize());
      }

   }

   private void writeExtra(DataOutputStream dos) throws IOException {
      dos.writeShort(this.extraData.length);

      for(int i = 0; i < this.extraData.length; ++i) {
         dos.writeByte(this.extraData[i]);
      }

   }

   private void writeTileLayers(DataOutputStream dos) throws IOException {
      // Read back as unsigned, so up to 255 layers round-trip.
      dos.writeByte(GameUtil.toByte(this.tileLayers.length));

      for(int i = 0; i < this.tileLayers.length; ++i) {
         dos.writeInt(this.tileLayers[i].length);
         dos.write(this.tileLayers[i]);
      }

   }

   private void writeInventory(DataOutputStream dos) throws IOException {
      dos.writeByte(GameUtil.toByte(this.inventory.length));

      for(int i = 0; i < this.inventory.length; ++i) {
         ItemStack slot = this.inventory[i];
         if(this.inventory[i] == null) {
            dos.writeBoolean(false);
         } else {
            dos.writeBoolean(true);
            // Read back as unsigned 0 to 255. A count of 0 comes back as an empty slot.
            dos.writeByte(GameUtil.toByte(slot.count));
            dos.writeShort(slot.item.id);
         }
      }

   }
}
