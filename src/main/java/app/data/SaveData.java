/*
 * Holds one save snapshot and converts it to and from bytes with the standard data streams. The
 * layout is the map id, the map name and chapter title as UTF strings, tile x and y, a direction
 * byte and gold, then map records, inventory, flags and roster in that order. read must mirror
 * toBytes field by field, so a change to one needs the same change in the other. Both conversions
 * catch every exception and return null rather than a partial result.
 */
package app.data;

import app.sprite.Role;
import game.item.ItemStack;
import game.item.SkillItem;
import game.util.GameUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {
   public int mapId;
   public int tileX;
   public int tileY;
   public int direction;
   public String mapName;
   public String chapterTitle;
   public int gold;
   /**
    * Each record is written as an int length followed by its bytes.
    */
   public byte[][] mapRecords;
   public byte[] flags;
   public Role[] roster;
   /**
    * Slots may be null; an empty slot is written as a false flag.
    */
   public ItemStack[] inventory;

   public SaveData() {
      // Arrays start as null. toBytes needs mapRecords, inventory, flags and roster all set;
      // otherwise the write throws and it returns null.
      this.mapId = this.tileX = this.tileY = 0;
      this.direction = 2;
      this.mapName = this.chapterTitle = "";
      this.gold = 0;
      this.roster = null;
      this.mapRecords = null;
      this.inventory = null;
   }

   /**
    * Parses in toBytes order. Item ids are resolved through ResourceLoader.getItem, so the item
    * index should be loaded before calling this.
    */
   public static SaveData read(DataInputStream dis) {
      SaveData data = new SaveData();

      try {
         data.mapId = dis.readInt();
         data.mapName = dis.readUTF();
         data.chapterTitle = dis.readUTF();
         data.tileX = dis.readInt();
         data.tileY = dis.readInt();
         data.direction = dis.readByte();
         data.gold = dis.readInt();
         int i;
         // The record count is read as unsigned, giving 0 to 255.
         data.mapRecords = new byte[(i = GameUtil.toUnsigned(dis.readByte()))][];

         for(i = 0; i < data.mapRecords.length; ++i) {
            int len = dis.readInt();
            data.mapRecords[i] = new byte[len];
            dis.readFully(data.mapRecords[i]);
         }

         // The inventory slot count is read unsigned, like the record count.
         data.inventory = new ItemStack[GameUtil.toUnsigned(dis.readByte())];

         for(i = 0; i < data.inventory.length; ++i) {
            if(dis.readBoolean()) {
               int count = GameUtil.toUnsigned(dis.readByte());
               SkillItem item;
               // A slot stays null if its id is not found by getItem or its count is 0, so the
               // slot count is kept while the contents may shrink.
               if((item = ResourceLoader.getItem(dis.readShort())) != null && count > 0) {
                  data.inventory[i] = new ItemStack(item, count);
               }
            }
         }

         // Signed short on both sides, matching writeFlags.
         i = dis.readShort();
         System.out.println("read size == " + i);
         data.flags = new byte[i];

         for(i = 0; i < data.flags.length; ++i) {
            data.flags[i] = dis.readByte();
         }

         // Read last. A roster count of 0 or less leaves roster null.
         data.readRoster(dis);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }

      return data;
   }

   /**
    * Serializes into an in-memory buffer, which is returned only if every writer completes.
    */
   public final byte[] toBytes() {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      byte[] bytes;
      try {
         dos.writeInt(this.mapId);
         dos.writeUTF(this.mapName);
         dos.writeUTF(this.chapterTitle);
         dos.writeInt(this.tileX);
         dos.writeInt(this.tileY);
         dos.writeByte(this.direction);
         dos.writeInt(this.gold);
         this.writeMapRecords(dos);
         this.writeInventory(dos);
         this.writeFlags(dos);
         this.writeRoster(dos);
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

   private void readRoster(DataInputStream dis) throws IOException {
      byte size;
      if((size = dis.readByte()) > 0) {
         this.roster = new Role[size];

         for(int i = 0; i < size; ++i) {
            this.roster[i] = new Role((byte)2);
            this.roster[i].readInfo(dis);
         }
      }

   }

   private void writeRoster(DataOutputStream dos) throws IOException {
      // Each member writes its own serialized bytes, and readRoster reads them back with readInfo,
      // so those two Role methods must agree on the format.
      dos.writeByte(this.roster.length);

      for(int i = 0; i < this.roster.length; ++i) {
         dos.write(this.roster[i].serialize());
      }

   }

   private void writeFlags(DataOutputStream dos) throws IOException {
      dos.writeShort(this.flags.length);

      for(int i = 0; i < this.flags.length; ++i) {
         dos.writeByte(this.flags[i]);
      }

   }

   private void writeMapRecords(DataOutputStream dos) throws IOException {
      // Read back as unsigned, so up to 255 records round-trip.
      dos.writeByte(GameUtil.toByte(this.mapRecords.length));

      for(int i = 0; i < this.mapRecords.length; ++i) {
         dos.writeInt(this.mapRecords[i].length);
         dos.write(this.mapRecords[i]);
      }

   }

   private void writeInventory(DataOutputStream dos) throws IOException {
      // The slot count is written as one byte and read back unsigned, as for the map records.
      dos.writeByte(GameUtil.toByte(this.inventory.length));

      for(int i = 0; i < this.inventory.length; ++i) {
         ItemStack slot = this.inventory[i];
         if(this.inventory[i] == null) {
            dos.writeBoolean(false);
         } else {
            // A present slot is written as true, a one-byte count and the short item id, the order
            // read expects.
            dos.writeBoolean(true);
            dos.writeByte(GameUtil.toByte(slot.count));
            dos.writeShort(slot.item.id);
         }
      }

   }
}
