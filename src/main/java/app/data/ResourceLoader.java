/*
 * Loads the game's packed binary resources and plays background music through static methods and
 * shared static state. Roles come from one resource file in a single read. Items and monsters use
 * an index of id and byte-offset pairs followed by one data block, and a single record is parsed
 * from it on demand. Items parsed this way are kept in a cache sorted by id, and loadItemIndex
 * must run before getItem can parse items it has not seen. Saves go through SaveData, and playMidi
 * keeps at most one player open.
 */
package app.data;

import app.battle.MapScene;
import app.sprite.Role;
import game.item.SkillItem;
import game.util.GameUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ResourceLoader {
   public static int viewMode = 2;
   public static Role viewTarget = null;
   public static int currentMap = 0;
   public static boolean musicEnabled = false;
   public static boolean musicPaused = false;
   public static Image numberImage = null;
   public static int digitWidth = 0;
   public static Image bigNumberImage = null;
   public static Image arrowImage = null;
   /**
    * Items parsed so far, sorted by ascending id with no repeats; replaced by an array one element
    * larger for each new item.
    */
   private static SkillItem[] itemCache = null;
   /**
    * Parallel to itemOffsets: the record for itemIds[i] starts at itemOffsets[i] within itemData.
    */
   private static short[] itemIds = null;
   private static int[] itemOffsets = null;
   private static byte[] itemData = null;
   private static Player midiPlayer = null;
   /**
    * Id of the music last started; set to -1 after a negative id stops playback.
    */
   private static int currentMidiId = 0;
   /**
    * Filled only while loadMonsters runs and cleared before it returns.
    */
   private static short[] monsterIds = null;
   private static int[] monsterOffsets = null;
   private static byte[] monsterData = null;

   /**
    * Reads a signed count byte, then that many role records from the role resource. The labelled
    * block makes a missing resource or any exception, including a negative count, fall through to
    * return null. The finally block closes both streams either way.
    */
   public static Role[] loadRoles() {
      InputStream is = null;
      DataInputStream dis = null;

      Role[] roles;
      failed: {
         try {
            Role[] loaded;
            try {
               is = "".getClass().getResourceAsStream("/c.dat");
               if(is == null) {
                  break failed;
               }

               dis = new DataInputStream(is);
               loaded = readRoles(dis, dis.readByte());
            } catch (Exception e) {
               e.printStackTrace();
               break failed;
            }

            roles = loaded;
         } finally {
            GameUtil.closeQuietly(dis);
            GameUtil.closeQuietly(is);
         }

         return roles;
      }

      return null;
   }

   /**
    * Each level-map row holds a sprite id, a required level and an item id. For every role with
    * that sprite id, the pair [level, item id] is appended to its schedule, and the skill is
    * granted at once if the role has already reached that level. For example, a level-5 role
    * matching a row with level 3 and item 40 gets item 40 now.
    */
   public static void applyLevelMap(Role[] roles) {
      if(roles != null) {
         short[][] lvData;
         if((lvData = readLevelMap()) != null) {
            for(int i = 0; i < lvData.length; ++i) {
               for(int j = 0; j < roles.length; ++j) {
                  if(lvData[i][0] == roles[j].spriteId) {
                     short[] rule;
                     (rule = new short[2])[0] = lvData[i][1];
                     rule[1] = lvData[i][2];
                     roles[j].schedule.addElement(rule);
                     if(roles[j].level >= rule[0]) {
                        roles[j].addSkill(getItem(rule[1]));
                     }
                  }
               }
            }
         }
      }
   }

   private static Role[] readRoles(DataInputStream s, int cnt) throws IOException {
      Role[] table = new Role[cnt];

      for(int i = 0; i < cnt; ++i) {
         Role role = new Role((byte)2);
         role.load(s);
         // Freshly loaded roles start with full HP and MP.
         role.currentHp = role.maxHp;
         role.currentMp = role.maxMp;
         table[i] = role;
      }

      return table;
   }

   /**
    * Returns the roles for which isInParty is true, in their original order. Two passes size the
    * array exactly. The result is empty if none qualify and null for null input.
    */
   public static Role[] partyMembers(Role[] roles) {
      if(roles == null) {
         return null;
      } else {
         int cnt = 0;

         for(int i = 0; i < roles.length; ++i) {
            if(roles[i].isInParty()) {
               ++cnt;
            }
         }

         Role[] result = new Role[cnt];
         int j = 0;

         for(int k = 0; k < roles.length; ++k) {
            if(roles[k].isInParty()) {
               result[j] = roles[k];
               ++j;
               // Stops once every counted slot is filled, skipping the remaining roles.
               if(j >= cnt) {
                  break;
               }
            }
         }

         return result;
      }
   }

   /**
    * Checks the cache first. On a miss it finds the id in the item index, parses the record at
    * that offset and caches the result. Returns null when the id is not indexed or when parsing
    * fails, and a failed parse is not cached.
    */
   public static SkillItem getItem(int id) {
      SkillItem result = null;
      // the cache is kept sorted by id, so a binary search finds loaded items
      if(itemCache != null) {
         SkillItem[] cache = itemCache;
         int start = 0;
         int end = cache.length - 1;

         while(start <= end) {
            int mid = (start + end) / 2;
            if(cache[mid].id == id) {
               result = cache[mid];
               break;
            }

            if(cache[mid].id < id) {
               start = mid + 1;
            } else {
               end = mid - 1;
            }
         }
      }

      if(result == null) {
         int index;
         if((index = GameUtil.indexOf(itemIds, id)) < 0) {
            return null;
         }

         int offset = itemOffsets[index];
         // The stream runs from the record's offset to the end of the data block; readItem reads
         // only one record from it.
         ByteArrayInputStream bis = new ByteArrayInputStream(itemData, offset, itemData.length - offset);
         DataInputStream dis = new DataInputStream(bis);
         SkillItem it = readItem(dis);
         GameUtil.closeQuietly(bis);
         GameUtil.closeQuietly(dis);
         itemCache = insertItemSorted(itemCache, it);
         result = it;
      }

      return result;
   }

   private static SkillItem readItem(DataInputStream dis) {
      if(dis == null) {
         return null;
      } else {
         try {
            SkillItem item;
            (item = new SkillItem(dis.readByte())).load(dis);
            return item;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   /**
    * Parses the level-map resource: a short row count, then per row a signed byte sprite id, a
    * signed byte level and a short item id. Any read error returns null.
    */
   private static short[][] readLevelMap() {
      byte[] data;
      if((data = GameUtil.readResource("/lm.dat")) == null) {
         return null;
      } else {
         ByteArrayInputStream bis = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bis);
         short[][] table;

         try {
            short[][] rules = new short[dis.readShort()][3];

            for(int i = 0; i < rules.length; ++i) {
               rules[i][0] = dis.readByte();
               rules[i][1] = dis.readByte();
               rules[i][2] = dis.readShort();
            }

            table = rules;
         } catch (IOException e) {
            e.printStackTrace();
            return null;
         } finally {
            GameUtil.closeQuietly(bis);
            GameUtil.closeQuietly(dis);
         }

         return table;
      }
   }

   /**
    * Returns a new array one longer, with item placed before the first entry whose id is not
    * smaller. For example, ids [3, 7, 12] plus 9: entries 3 and 7 are copied, 9 goes to index 2,
    * and 12 shifts to index 3. A null item returns the table unchanged.
    */
   private static SkillItem[] insertItemSorted(SkillItem[] table, SkillItem item) {
      if(item == null) {
         return table;
      } else {
         SkillItem[] result = null;
         if(table == null) {
            result = new SkillItem[1];
            result[0] = item;
            return result;
         } else {
            result = new SkillItem[table.length + 1];
            int i = 0;

            while(i < table.length && table[i].id < item.id) {
               result[i] = table[i];
               ++i;
            }

            result[i] = item;
            ++i;

            for(; i < result.length; ++i) {
               result[i] = table[i - 1];
            }

            return result;
         }
      }
   }

   /**
    * Releases the player in stop, deallocate, close order; midiPlayer is set to null only if all
    * three succeed.
    */
   private static void stopMidi() {
      if(midiPlayer != null) {
         try {
            midiPlayer.stop();
            midiPlayer.deallocate();
            midiPlayer.close();
            midiPlayer = null;
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * A negative id or a non-positive volume stops playback, and only a negative id also resets
    * currentMidiId. Otherwise a player is created only when the id differs from the current one or
    * no player exists. Repeating a call for music that is already playing leaves it untouched,
    * ignoring the new loop count and volume. A missing file returns before currentMidiId changes.
    */
   public static void playMidi(int musicId, int loopCount, int volume) {
      InputStream is = null;

      try {
         if(musicId >= 0 && volume > 0) {
            if(musicId != currentMidiId || midiPlayer == null) {
               if(midiPlayer != null) {
                  stopMidi();
               }

               is = "".getClass().getResourceAsStream("/midi/" + musicId + ".mid");
               if(is == null) {
                  return;
               }

               midiPlayer = Manager.createPlayer(is, "audio/midi");
               midiPlayer.prefetch();
               midiPlayer.setLoopCount(loopCount);
               ((VolumeControl)midiPlayer.getControl("VolumeControl")).setLevel(volume);
               midiPlayer.start();
            }
         } else {
            stopMidi();
            if(musicId < 0) {
               currentMidiId = -1;
            }

            return;
         }

         // Also reached when the requested music was already playing.
         currentMidiId = musicId;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         GameUtil.closeQuietly(is);
      }

   }

   /**
    * Layout: an int entry count, then per entry a short id and an int offset, then an int data
    * length followed by the data bytes. A missing file or a count of zero or less returns without
    * touching the arrays.
    */
   public static void loadItemIndex() {
      InputStream is;
      if((is = "".getClass().getResourceAsStream("/i.dat")) == null) {
         return;
      }

      DataInputStream dis = new DataInputStream(is);

      try {
         int size;
         if((size = dis.readInt()) <= 0) {
            return;
         }

         itemIds = new short[size];
         itemOffsets = new int[size];

         for(int i = 0; i < size; ++i) {
            itemIds[i] = dis.readShort();
            itemOffsets[i] = dis.readInt();
         }

         itemData = new byte[dis.readInt()];
         dis.readFully(itemData);
      } catch (IOException e) {
         e.printStackTrace();
         return;
      } finally {
         GameUtil.closeQuietly(is);
         GameUtil.closeQuietly(dis);
      }

   }

   /**
    * Rereads the monster index on every call, in the item index layout but with a short count. It
    * then builds one role per requested id, in request order. An id repeated in ids yields two
    * monsters; unknown ids are skipped, and a record that fails to load is left out. Returns null
    * for null or empty input or when no monster was built.
    */
   public static Role[] loadMonsters(int[] ids) {
      if(ids != null && ids.length > 0) {
         InputStream is = null;
         DataInputStream dis = null;

         try {
            is = "".getClass().getResourceAsStream("/monster.dat");
            if(is != null) {
               dis = new DataInputStream(is);
               monsterIds = new short[dis.readShort()];
               monsterOffsets = new int[monsterIds.length];

               for(int i = 0; i < monsterIds.length; ++i) {
                  monsterIds[i] = dis.readShort();
                  monsterOffsets[i] = dis.readInt();
               }

               monsterData = new byte[dis.readInt()];
               dis.readFully(monsterData);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            GameUtil.closeQuietly(is);
            GameUtil.closeQuietly(dis);
         }

         Vector monsters = new Vector();

         for(int i = 0; i < ids.length; ++i) {
            // The null check covers a missing resource or a read that failed before the index
            // arrays were set.
            for(int j = 0; monsterIds != null && j < monsterIds.length; ++j) {
               if(monsterIds[j] == ids[i]) {
                  ByteArrayInputStream bis = new ByteArrayInputStream(monsterData, monsterOffsets[j], monsterData.length - monsterOffsets[j]);
                  DataInputStream dis1 = new DataInputStream(bis);
                  Role monster = new Role((byte)3);

                  try {
                     monster.load(dis1);
                     monsters.addElement(monster);
                  } catch (Exception e) {
                     e.printStackTrace();
                  } finally {
                     GameUtil.closeQuietly(bis);
                     GameUtil.closeQuietly(dis1);
                  }
               }
            }
         }

         // the monster index is only needed while building this batch
         monsterData = null;
         monsterIds = null;
         monsterOffsets = null;
         if(monsters.size() == 0) {
            return null;
         } else {
            Role[] result = new Role[monsters.size()];

            for(int i = 0; i < result.length; ++i) {
               result[i] = (Role)monsters.elementAt(i);
            }

            return result;
         }
      } else {
         return null;
      }
   }

   /**
    * The scene stores its record state first; its save snapshot is then serialized under the
    * record name nswd, the same name loadGame reads.
    */
   public static void saveGame(MapScene scene) {
      if(scene == null) {
         return;
      }

      scene.storeRecord();
      GameUtil.saveRecord("nswd", scene.createSaveData().toBytes());
   }

   /**
    * Returns null when no record exists or when SaveData.read fails.
    */
   public static SaveData loadGame() {
      SaveData data = null;
      byte[] bytes;
      if((bytes = GameUtil.loadRecord("nswd")) != null) {
         ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
         DataInputStream dis = new DataInputStream(bis);
         data = SaveData.read(dis);
         GameUtil.closeQuietly(bis);
         GameUtil.closeQuietly(dis);
      }

      return data;
   }
}
