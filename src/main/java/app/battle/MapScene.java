/*
 * Runs the field map: it loads a stage, places the party leader, handles keys each frame and owns
 * the gold, bag, flags, per-map records and party that a save carries. The constructor,
 * setEntryPoint or loadSaveData sets the entry. The party must be set up by initParty or
 * loadSaveData before start, because loadStage moves party[0]. tick handles the main menu, talking
 * to the tile ahead and held-key walking. movePlayer moves one 16-pixel tile in 4-pixel frames,
 * then checks range triggers that start a BattleScene or a map script through runEvent. Serialized
 * map state is kept in records so that revisited maps come back as they were left.
 */
package app.battle;

import app.data.ResourceLoader;
import app.data.SaveData;
import app.sprite.Npc;
import app.sprite.Role;
import game.GameCanvas;
import game.data.TileMap;
import game.item.ItemStack;
import game.item.SkillItem;
import game.script.ScriptCommand;
import game.ui.ChoiceList;
import game.ui.Panel;
import game.ui.TextViewer;
import game.ui.TimedMessage;
import game.ui.TwoColumnList;
import game.ui.Widget;
import game.util.GameUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores each new scene in the static instance field, and the equip branch of tick
 * adds old equipment back through that field.
 */
public final class MapScene extends Widget {
   /**
    * roster holds every role, and party is the subset ResourceLoader.partyMembers returns from it.
    * party[0] is the leader that keys move and the camera follows.
    */
   private Role[] roster = null;
   public Role[] party = null;
   /**
    * Game flags are 256 bytes that getFlag reads as unsigned 0..255. createSaveData passes the
    * array itself, so saves see later changes.
    */
   private byte[] flags = new byte[256];
   /**
    * Holds one serialized map per visited map. Byte 0 of each array is the map id, read unsigned.
    * A lookup takes the entry nearest the end.
    */
   private byte[][] records = null;
   /**
    * Holds 100 slots, where null is an empty slot. addItemToBag keeps each stack between 1 and 99,
    * and removeItemFromBag clears a slot that reaches 0.
    */
   private ItemStack[] bag = new ItemStack[100];
   public TileMap map = null;
   private int stageId = -1;
   /**
    * With 0, loadStage places the leader at startX/startY in tiles. With 1, it uses the position
    * of the entity with id entryId.
    */
   private int entryMode = 0;
   private int entryId = -1;
   /**
    * These are tile coordinates, shifted left by 4 into pixels (one tile is 16 pixels).
    */
   private int startX = 0;
   private int startY = 0;
   /**
    * paintAt draws sprites from the last index to the first, and overlays from first to last, on
    * top of the map and the tip box.
    */
   private Vector sprites = new Vector();
   private Vector overlays = new Vector();
   /**
    * This is the upper bound that addGold and applyItemChange pass with a lower bound of 0.
    */
   private static int maxGold = 99999;
   public int gold = 0;
   public static MapScene instance = null;
   /**
    * Holds the name of a visible entity next to the leader, which movePlayer sets after each step.
    * tipWidth caches its pixel width for the box in paintAt.
    */
   private String tipText = null;
   private int tipWidth = 0;
   private Image avatarImage;
   /**
    * Once true, tick returns true without reading keys.
    */
   public boolean exitRequested = false;
   /**
    * tick chooses the action by comparing the selected text with these literals, so a label has to
    * match its branch exactly.
    */
   private static String[] mainMenuLabels = new String[]{"人物", "物品", "存档", "返回主菜单"};
   private static String[] itemActionLabels = new String[]{"使用", "查看", "返回"};

   public MapScene(int mapId, int x, int y) {
      super(null, 1);
      this.setEntryPoint(mapId, x, y);
      instance = this;
   }

   /**
    * Sets entry mode 0. The new position takes effect at the next loadStage, which start and
    * runEvent call.
    */
   public final void setEntryPoint(int mapId, int x, int y) {
      this.entryMode = 0;
      this.stageId = mapId;
      this.startX = x;
      this.startY = y;
   }

   /**
    * Sets entry mode 1, which places the leader on the entity with id entryIndex when the stage
    * loads.
    */
   public final void setEntryById(int mapId, int entryIndex) {
      this.entryMode = 1;
      this.stageId = mapId;
      this.entryId = entryIndex;
   }

   public final void detach() {
   }

   /**
    * loadStage uses party[0], so initParty or loadSaveData must have run first.
    */
   public final void start() {
      this.loadStage();
      this.avatarImage = GameUtil.loadImage("/me.png");
   }

   // Stores the current map's state, replacing any earlier record of the same map.
   public final void storeRecord() {
      // On the first load map is null, so nothing is stored. Example: records hold maps 3 and 7,
      // and map 7 is stored again; the loop from the end finds index 1 and swaps in the new array,
      // with no growth.
      if (this.map != null) {
         byte[] data = this.map.serialize();
         if (data != null) {
            int mapId = GameUtil.toUnsigned(data[0]);
            if (this.records != null) {
               for (int i = this.records.length - 1; i >= 0; i--) {
                  if (GameUtil.toUnsigned(this.records[i][0]) == mapId) {
                     this.records[i] = data;
                     return;
                  }
               }
            }

            if (this.records == null) {
               this.records = new byte[1][];
               this.records[0] = data;
            } else {
               // A new map id grows the array by one: the old entries are copied and the new
               // record is put last.
               byte[][] grown = new byte[this.records.length + 1][];

               for (int i = 0; i < this.records.length; i++) {
                  grown[i] = this.records[i];
               }

               grown[grown.length - 1] = data;
               this.records = grown;
            }
         }
      }
   }

   private void loadStage() {
      GameUtil.clearArea(GameCanvas.graphics, GameCanvas.instance, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      ResourceLoader.musicPaused = false;
      this.tipText = null;
      // The outgoing map's state is recorded before this.map is replaced, so it can be restored
      // when the player comes back.
      this.storeRecord();
      boolean firstLoad = this.map == null;
      this.map = new TileMap(this.stageId);
      this.map.load();
      this.map.loadTileImages();
      // A map that has never been visited has no record, so null is passed to deserialize.
      byte[] record = this.getRecord(this.stageId);
      this.map.deserialize(record);
      this.map.wakeEntities();
      // Entering from another map resets the leader's facing to direction 2, which is key 8's
      // direction; the first load keeps the facing of the new or saved party.
      if (!firstLoad) {
         this.party[0].setDirection(2);
      }
      if (this.entryMode == 0) {
         // Tile to pixel: tile (3, 5) puts the leader at pixel (48, 80).
         this.party[0].pixelX = this.startX << 4;
         this.party[0].pixelY = this.startY << 4;
      } else {
         Role entry;
         if ((entry = this.map.findEntity(this.entryId)) != null) {
            this.party[0].pixelX = entry.pixelX;
            this.party[0].pixelY = entry.pixelY;
         } else {
            // If no entity has entryId, the leader is placed at the map origin.
            this.party[0].pixelX = 0;
            this.party[0].pixelY = 0;
         }
      }

      // Makes the camera follow the leader before the first centring.
      ResourceLoader.viewMode = 1;
      ResourceLoader.viewTarget = this.party[0];
      this.map.centerOn(this.party[0]);
      if (this.map != null && this.map.entities != null) {
         Npc[] entities = this.map.entities;

         for (int i = 0; i < entities.length; i++) {
            Npc npc;
            // Entities of kind 2 (battle triggers) with bit 2 of the top flag byte set are made
            // visible, non-solid and penetrating on every load. An example is flags 0x04000000.
            if ((npc = entities[i]) != null && npc.blocking && npc.kind == 2) {
               if ((npc.flags >> 24 & 4) != 0) {
                  npc.penetrates = true;
                  npc.solid = false;
                  npc.visible = true;
               }
            }
         }
      }

      // Keys are cleared around each entry event so that a press from before the load does not
      // reach a script. Event -2 runs without painting each frame. The scene is then painted once,
      // and event -1 runs with repainting.
      GameCanvas.clearKeys();
      this.runEvent(-2, false);
      GameUtil.paintWidget(GameCanvas.graphics, instance, GameCanvas.instance, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GameCanvas.clearKeys();
      this.runEvent(-1, true);
      GameCanvas.clearKeys();
   }

   /**
    * Returns true only when an exit was asked for. Each other call handles one frame and returns
    * false.
    */
   public final boolean tick() {
      if (this.exitRequested) {
         return true;
      } else {
         // The pressed key is taken before the held-key movement, and movePlayer can block for
         // several frames while walking.
         int pressed = GameCanvas.takePressedKey();
         // Holding keypad 2, 4, 6 or 8 moves or turns every tick.
         switch (GameCanvas.getHeldKey()) {
            case Canvas.KEY_NUM2:
               this.movePlayer(3);
               break;
            case Canvas.KEY_NUM4:
               this.movePlayer(1);
               break;
            case Canvas.KEY_NUM6:
               this.movePlayer(0);
               break;
            case Canvas.KEY_NUM8:
               this.movePlayer(2);
         }

         switch (pressed) {
            // Key code -21 opens the main menu. A result of 0 means an entry was chosen.
            case -21: {
               ChoiceList menu = new ChoiceList(this, mainMenuLabels, 4, 1, true);
               menu.run();
               if (menu.getResult() == 0) {
                  String choice = menu.getSelectedText();
                  if (choice.equals("人物")) {
                     ChoiceList partyMenu = this.buildPartyMenu();
                     partyMenu.run();
                     if (partyMenu.getResult() == 0) {
                        // buildPartyMenu lists names in party order, so the selected index is the
                        // party index.
                        Role member = this.party[partyMenu.getSelectedIndex()];
                        new TextViewer(0, GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.centerY, member.describe()).show();
                     }
                  } else if (choice.equals("物品")) {
                     TwoColumnList list = new TwoColumnList(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                     Vector items = new Vector();

                     // items keeps the same order as the list rows, so list.getSelectedIndex()
                     // picks the matching ItemStack.
                     for (int i = 0; i < this.bag.length; i++) {
                        if (this.bag[i] != null) {
                           items.addElement(this.bag[i]);
                           list.addItem(this.bag[i].item.name, "" + this.bag[i].count);
                        }
                     }

                     if (list.getItemCount() == 0) {
                        new TimedMessage(this, "背包为空!", 2000L).run();
                     } else {
                        // The bag screen runs its own frame loop. It leaves tick only on key -22
                        // or after a successful use, and both paths repaint the map and return
                        // false.
                        while (true) {
                           long frameStart = System.currentTimeMillis();
                           switch (GameCanvas.takePressedKey()) {
                              case -22:
                                 this.map.updateEntities();
                                 this.paintAt(GameCanvas.graphics, 0, 0);
                                 GameCanvas.instance.repaintNow();
                                 return false;
                              // Keypad 2 moves the selection up and keypad 8 moves it down.
                              case Canvas.KEY_NUM2:
                                 list.selectPrevious();
                                 break;
                              case Canvas.KEY_NUM5: {
                                 ItemStack stack = (ItemStack)items.elementAt(list.getSelectedIndex());
                                 boolean useSuccessful = false;
                                 if (stack != null) {
                                    ChoiceList actionMenu = new ChoiceList(this, itemActionLabels, 4, 1, true);
                                    actionMenu.run();
                                    if (actionMenu.getResult() == 0) {
                                       if (actionMenu.getSelectedText().equals("使用")) {
                                          ChoiceList partyMenu = this.buildPartyMenu();
                                          partyMenu.run();
                                          if (partyMenu.getResult() == 0) {
                                             Role target = this.party[partyMenu.getSelectedIndex()];
                                             // equipment can only be worn by the role it belongs to
                                             if (stack.item.type != 6 || stack.item.roleSpriteId == target.spriteId) {
                                                SkillItem item = stack.item;
                                                if (target != null) {
                                                   switch (item.type) {
                                                      case 1:
                                                         // Recovery is capped at the maximum. Example: hp 90
                                                         // of 100 with an item worth 30 gives 120, which is
                                                         // set back to 100.
                                                         target.currentHp += item.hpOrAttack;
                                                         target.currentMp += item.mpOrDefense;
                                                         if (target.currentHp > target.maxHp) {
                                                            target.currentHp = target.maxHp;
                                                         }

                                                         if (target.currentMp > target.maxMp) {
                                                            target.currentMp = target.maxMp;
                                                         }
                                                         break;
                                                      case 6:
                                                         // take off the current equipment and put it back into the bag
                                                         if (target.weapon != null) {
                                                            target.attack -= target.weapon.hpOrAttack;
                                                            target.defense -= target.weapon.mpOrDefense;
                                                            instance.addItemToBag(target.weapon, 1);
                                                         }

                                                         // The new item's bonuses are added and it becomes
                                                         // the worn weapon. The old one was returned to the
                                                         // bag above.
                                                         target.attack += item.hpOrAttack;
                                                         target.defense += item.mpOrDefense;
                                                         target.weapon = item;
                                                         break;
                                                      default:
                                                         break;
                                                   }
                                                }

                                                // One unit is removed for every use, so equipping
                                                // takes the item out of the bag.
                                                this.removeItemFromBag(stack.item, 1);
                                                new TimedMessage(this, "使用成功", 2000L).run();
                                                useSuccessful = true;
                                             } else {
                                                new TimedMessage(this, "无法装备", 2000L).run();
                                             }
                                          }
                                       } else if (actionMenu.getSelectedText().equals("查看")) {
                                          SkillItem item = stack.item;
                                          StringBuffer text = new StringBuffer();
                                          text.append(item.name);
                                          if (item.type == 1) {
                                             if (item.hpOrAttack > 0) {
                                                text.append(", 回复生命" + item.hpOrAttack);
                                             }

                                             if (item.mpOrDefense > 0) {
                                                text.append(", 回复法力" + item.mpOrDefense);
                                             }
                                          } else if (item.type == 6) {
                                             if (item.hpOrAttack > 0) {
                                                text.append(", 攻击力" + item.hpOrAttack);
                                             }

                                             if (item.mpOrDefense > 0) {
                                                text.append(", 防御力" + item.mpOrDefense);
                                             }
                                          }

                                          new TimedMessage(this, text.toString(), -1L).run();
                                       }
                                    }
                                 }

                                 // A cancel, a failed equip or the view action stays in the bag
                                 // screen instead of returning.
                                 if (!useSuccessful) {
                                    break;
                                 }

                                 this.map.updateEntities();
                                 this.paintAt(GameCanvas.graphics, 0, 0);
                                 GameCanvas.instance.repaintNow();
                                 return false;
                              }
                              case Canvas.KEY_NUM8:
                                 list.selectNext();
                                 break;
                              default:
                                 break;
                           }

                           list.paint(GameCanvas.graphics, list.originX, list.originY);
                           GameCanvas.instance.repaintNow();
                           // Targets about 33 ms per frame, with at least 5 ms of sleep. Example:
                           // a 40 ms frame still sleeps 5 ms, and a 10 ms frame sleeps 23 ms.
                           GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
                        }
                     }
                  } else if (choice.equals("存档")) {
                     ResourceLoader.saveGame(this);
                     new TimedMessage(this, "存档成功!", 2000L).run();
                  } else if (choice.equals("返回主菜单")) {
                     this.exitRequested = true;
                  }
               }
               break;
            }
            case Canvas.KEY_NUM5: {
               // Keypad 5 talks to the entity on the tile the leader faces. Only blocking entities
               // with trigger 1 run their script.
               int[] nextTile = this.party[0].getNextTile();
               Npc npc;
               if ((npc = this.map.findEntityAt(nextTile[0], nextTile[1], true)) != null
                  && npc.blocking
                  && npc.trigger == 1) {
                  this.runEvent(npc.spriteId, true);
               }
               break;
            }
            default:
               break;
         }

         // Every path that reaches here ends the frame by updating entities, painting and flushing
         // to the screen.
         this.map.updateEntities();
         this.paintAt(GameCanvas.graphics, 0, 0);
         GameCanvas.instance.repaintNow();
         return false;
      }
   }

   /**
    * Names are listed in party order so that the selected index maps back into party.
    */
   private ChoiceList buildPartyMenu() {
      String[] names = new String[this.party.length];

      for (int i = 0; i < names.length; i++) {
         names[i] = this.party[i].name;
      }

      return new ChoiceList(this, names, 4, 1, true);
   }

   // Walks tile by tile while the key for the facing direction stays held; otherwise only turns.
   private void movePlayer(int direction) {
      Role player = this.party[0];
      int facing = player.getDirection();
      // A step starts only when the player already faces that way and map.canMoveAhead(player)
      // returns true. Otherwise the player only turns.
      if (facing == direction && this.map.canMoveAhead(player)) {
         // One tile is 16 pixels, moved 4 per frame, so a step takes four frames.
         int remaining = 16;

         while (true) {
            long frameStart = System.currentTimeMillis();
            player.move(direction, 4);
            remaining -= 4;
            this.map.updateView();
            this.map.updateEntities();
            this.paintAt(GameCanvas.graphics, 0, 0);
            GameCanvas.instance.repaintNow();
            if (remaining <= 0) {
               // show the name of a visible entity next to the player
               updateTip: {
                  if (this.map != null) {
                     // Scans the 3x3 tiles around the leader, its own tile included, column by
                     // column. The first visible entity found becomes the tip, and if none is
                     // found the tip is cleared.
                     for (int dx = -1; dx < 2; dx++) {
                        for (int dy = -1; dy < 2; dy++) {
                           Role nearby;
                           if ((nearby = this.map.findEntityAt(this.party[0].getTileX() + dx, this.party[0].getTileY() + dy, false)) != null
                              && nearby.visible) {
                              this.tipText = nearby.name;
                              this.tipWidth = GameUtil.font.stringWidth(this.tipText);
                              break updateTip;
                           }
                        }
                     }

                     this.tipText = null;
                  }
               }

               boolean triggered;
               checkRange: {
                  Npc[] entities;
                  if ((entities = this.map.entities) != null) {
                     Role leader = this.party[0];

                     // Entities are scanned from the last index, and only the first in range
                     // fires. A range is given in tiles per side. Example: an entity at x 32 and a
                     // leader at x 80 are 48 pixels apart, which passes on that side when
                     // rangeLeft is 3 (3 << 4 = 48). The vertical test works the same way with
                     // rangeUp and rangeDown.
                     for (int i = entities.length - 1; i >= 0; i--) {
                        Npc npc;
                        if ((npc = entities[i]) != null && npc.blocking
                           && npc.trigger == 2
                           && (
                              npc.pixelX <= leader.pixelX && Math.abs(npc.pixelX - leader.pixelX) <= npc.rangeLeft << 4
                                 || npc.pixelX >= leader.pixelX && Math.abs(npc.pixelX - leader.pixelX) <= npc.rangeRight << 4
                           )
                           && (
                              npc.pixelY <= leader.pixelY && Math.abs(npc.pixelY - leader.pixelY) <= npc.rangeUp << 4
                                 || npc.pixelY >= leader.pixelY && Math.abs(npc.pixelY - leader.pixelY) <= npc.rangeDown << 4
                           )) {
                           if (npc != null && npc.blocking) {
                              // A visible, non-solid battle entity starts a fight. Its params
                              // choose the monsters, flag bits 8..15 give the background id, bits
                              // 16..23 give the second battle value, and bit 24 gives the boolean.
                              if (npc.kind == 2 && npc.visible && !npc.solid) {
                                 Role[] monsters;
                                 if ((monsters = ResourceLoader.loadMonsters(npc.params)) != null) {
                                    int bgId = npc.flags >> 8 & 0xff;
                                    int battleParamB = npc.flags >> 16 & 0xff;
                                    BattleScene battle = new BattleScene(monsters, bgId, battleParamB, (npc.flags >> 24 & 1) != 0, npc.isInteractive());
                                    battle.run();
                                    // After the fight the entity is hidden and made solid, so it
                                    // cannot start again.
                                    npc.visible = false;
                                    npc.blocking = true;
                                    npc.penetrates = true;
                                    npc.solid = true;
                                    // When the battle is not ongoing and the entity is not
                                    // interactive, the scene asks to exit, and the next tick
                                    // returns true.
                                    if (!battle.isOngoing() && !npc.isInteractive()) {
                                       this.exitRequested = true;
                                    }
                                 }
                              } else if (npc.kind == 1) {
                                 this.runEvent(npc.spriteId, true);
                              }
                           }

                           // A range match counts as triggered even when neither branch acted,
                           // which skips the check of the leader's own tile.
                           triggered = true;
                           break checkRange;
                        }
                     }
                  }

                  triggered = false;
               }

               // If no range trigger fired, a blocking trigger-2 entity on the leader's own tile
               // runs its script.
               if (!triggered) {
                  Npc npc;
                  if ((npc = this.map.findEntityAt(this.party[0].getTileX(), this.party[0].getTileY(), true)) != null
                     && npc.blocking
                     && npc.trigger == 2) {
                     this.runEvent(npc.spriteId, true);
                  }
               }

               // Walking goes on while the same key is held and canMoveAhead stays true. Code 4 (no
               // direction) or a false canMoveAhead stops it. Another direction only turns the
               // player.
               int held = Role.keyToDirection(GameCanvas.getHeldKey());
               if (held == 4 || held == facing && !this.map.canMoveAhead(player)) {
                  return;
               }

               if (held != facing) {
                  player.setDirection(held);
                  return;
               }

               // Starts the next tile of continuous walking.
               remaining = 16;
            }

            GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
         }
      }

      // Reached only when no step was started: the player faces the other way or is blocked ahead.
      player.setDirection(direction);
   }

   public final void paintAt(Graphics g, int x, int y) {
      if (this.map != null) {
         this.map.paint(g);
      }

      if (this.tipText != null && this.tipText.trim().length() != 0) {
         // The box has 3 pixels of padding on each side, and the text is drawn at that offset.
         int boxWidth = this.tipWidth + 6;
         int boxHeight = GameUtil.fontHeight + 6;
         // The box is centred across the screen, one twentieth of the way down. Example: with a
         // screen width of 240 and a 40-pixel tip, the box is 46 wide and starts at x = 120 - 23 =
         // 97, if centerX is half the width.
         int boxX = GameCanvas.centerX - boxWidth / 2;
         int boxY = GameCanvas.screenHeight / 20;
         g.setColor(6376761);
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         Panel.drawBorder(g, Panel.defaultBorderColors, boxX, boxY, boxWidth, boxHeight);
         g.setColor(16776960);
         g.drawString(this.tipText, boxX + 3, boxY + 3, Graphics.TOP | Graphics.LEFT);
      }

      for (int i = this.sprites.size() - 1; i >= 0; i--) {
         Role sprite = (Role)this.sprites.elementAt(i);
         sprite.draw(g, sprite.pixelX, sprite.pixelY);
      }

      for (int i = 0; i < this.overlays.size(); i++) {
         Panel overlay = (Panel)this.overlays.elementAt(i);
         overlay.paint(g);
      }

      if (this.avatarImage != null) {
         // The avatar is drawn in the bottom-left corner with a 2-pixel margin.
         g.drawImage(this.avatarImage, 2, GameCanvas.screenHeight - this.avatarImage.getHeight() - 2, 0);
      }
   }

   // Runs a map script to completion; reloads the stage when the script changed the map.
   private boolean runEvent(int eventId, boolean redraw) {
      ScriptCommand script;
      // When there is no chunk for eventId, or it is already done, nothing runs and false is
      // returned.
      if ((script = this.map.loadChunk(eventId, this)) != null && !script.isDone()) {
         ScriptCommand.currentEventId = eventId;
         boolean ran;
         if (script == null) {
            ran = false;
         } else {
            // The tip box is hidden while a script runs.
            this.tipText = null;

            while (!script.isDone()) {
               long frameStart = System.currentTimeMillis();
               // Each frame passes the key pressed in that frame, if any, to the script.
               script.execute(GameCanvas.takePressedKey());
               // When redraw is false the script still steps, but the map is neither painted nor
               // updated.
               if (redraw) {
                  this.paintAt(GameCanvas.graphics, 0, 0);
                  this.map.updateEntities();
                  this.map.updateView();
               }

               GameCanvas.instance.repaintNow();
               GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }

            ran = true;
         }

         // When stageId no longer matches the loaded map, for example after setEntryPoint or
         // setEntryById, the stage is reloaded, and that reload runs the new map's entry events.
         if (this.map.mapId != this.stageId) {
            this.loadStage();
         }

         return ran;
      } else {
         return false;
      }
   }

   public final SaveData createSaveData() {
      SaveData data = new SaveData();
      // loadSaveData must read these same fields back. The records, bag, flags and roster arrays
      // are shared, not copied.
      data.gold = this.gold;
      // Needs a loaded map and a party, so it can only be used after start.
      data.mapId = this.map.mapId;
      data.mapName = this.map.mapName;
      data.tileX = this.party[0].getTileX();
      data.tileY = this.party[0].getTileY();
      data.direction = this.party[0].getDirection();
      data.chapterTitle = GameUtil.getChapterTitle();
      data.mapRecords = this.records;
      data.inventory = this.bag;
      data.flags = this.flags;
      data.roster = this.roster;
      return data;
   }

   public final void addGold(int amount) {
      // Adds or subtracts gold within 0 and maxGold.
      this.gold = GameUtil.addClamped(this.gold, amount, maxGold, 0);
   }

   /**
    * Returns the latest record for mapId, or null when there is none or records is null.
    */
   public final byte[] getRecord(int mapId) {
      if (this.records == null) {
         return null;
      } else {
         for (int i = this.records.length - 1; i >= 0; i--) {
            if (GameUtil.toUnsigned(this.records[i][0]) == mapId) {
               return this.records[i];
            }
         }

         return null;
      }
   }

   private void refreshParty() {
      if (this.party != null) {
         for (int i = 0; i < this.party.length; i++) {
            // Reloads each member's image after the party has been rebuilt.
            this.party[i].loadImage();
         }
      }
   }

   public final Role findMemberById(int spriteId) {
      return findById(this.roster, spriteId);
   }

   /**
    * Searches from the end. It returns null for a null array or no match, and expects every entry
    * to be non-null.
    */
   public static Role findById(Role[] roles, int spriteId) {
      if (roles == null) {
         return null;
      } else {
         for (int i = roles.length - 1; i >= 0; i--) {
            Role role;
            if ((role = roles[i]).spriteId == spriteId) {
               return role;
            }
         }

         return null;
      }
   }

   // Checks whether the change is possible by applying and undoing it; returns 0 or an error code.
   public final int changeItemCount(int itemId, int delta) {
      // An id of -1 passes unchecked, matching applyItemChange, where -1 stands for gold.
      if (itemId == -1) {
         return 0;
      } else if (ResourceLoader.getItem(itemId) == null) {
         return -1;
      } else {
         // Example: with 98 of the item, a delta of 1 adds, undoes and returns 0, while a delta of
         // 2 returns -2 and the bag is left as it was.
         if (delta > 0) {
            int result;
            if ((result = this.addItemById(itemId, delta)) == 0) {
               this.removeItemById(itemId, delta);
               return 0;
            }

            return result;
         } else {
            if (delta < 0) {
               int result;
               if ((result = this.removeItemById(itemId, -delta)) == 0) {
                  this.addItemById(itemId, -delta);
                  return 0;
               }

               return result;
            }

            return 0;
         }
      }
   }

   /**
    * Mode 0 adds or removes amount, or changes gold for id -1. Mode 1 sets a stack to exactly
    * amount, where 0 removes it.
    */
   public final void applyItemChange(int itemId, int mode, int amount) {
      switch (mode) {
         case 0:
            if (itemId == -1) {
               this.gold = GameUtil.addClamped(this.gold, amount, maxGold, 0);
               return;
            } else if (amount > 0) {
               this.addItemById(itemId, amount);
               return;
            } else {
               if (amount < 0) {
                  this.removeItemById(itemId, -amount);
               }

               return;
            }
         case 1:
            SkillItem item;
            if (amount >= 0 && (item = ResourceLoader.getItem(itemId)) != null) {
               int freeSlot = -1;

               // freeSlot ends as the last empty slot before a match or the end. A matching stack
               // found later is still used.
               for (int i = 0; i < this.bag.length; i++) {
                  if (this.bag[i] == null) {
                     freeSlot = i;
                  } else if (this.bag[i].item == item) {
                     if (amount == 0) {
                        this.bag[i] = null;
                        return;
                     }

                     this.bag[i].count = amount;
                     return;
                  }
               }

               // If the item is not in the bag, a new stack is created only for a positive amount
               // and when there is a free slot.
               if (freeSlot != -1 && amount > 0) {
                  ItemStack stack = new ItemStack(item, amount);
                  this.bag[freeSlot] = stack;
               }
            }

            return;
         default:
            break;
      }
   }

   /**
    * The party is rebuilt from the roster, so its order follows the roster and not the order of
    * joining.
    */
   public final void joinParty(Role role) {
      if (role != null && !role.isInParty()) {
         role.setInParty(true);
         role.loadImage();
         this.party = ResourceLoader.partyMembers(this.roster);
      }
   }

   public final void leaveParty(Role role) {
      if (role != null && role.isInParty()) {
         role.setInParty(false);
         role.unloadImage();
         this.party = ResourceLoader.partyMembers(this.roster);
      }
   }

   /**
    * Turns the negative codes from the bag methods into messages. Any other code is returned as
    * its number.
    */
   public static final String getErrorMessage(int code) {
      switch (code) {
         case -4:
            return "数量出错";
         case -3:
            return "背包已满";
         case -2:
            return "数量过多";
         case -1:
            return "物品为空";
         default:
            return "" + code;
      }
   }

   private int addItemById(int itemId, int amount) {
      SkillItem item;
      return (item = ResourceLoader.getItem(itemId)) == null ? -1 : this.addItemToBag(item, amount);
   }

   /**
    * Returns 0 when added, -4 for a negative amount, -2 for more than 99 in one call or in the
    * stack, -1 for a null item and -3 for a full bag. Example: 95 in the stack plus 5 gives -2,
    * and nothing changes.
    */
   public final int addItemToBag(SkillItem item, int amount) {
      if (amount == 0) {
         return 0;
      } else if (amount < 0) {
         return -4;
      } else if (amount > 99) {
         return -2;
      } else if (item == null) {
         return -1;
      } else {
         int freeSlot = -1;

         for (int i = 0; i < this.bag.length; i++) {
            if (this.bag[i] == null) {
               freeSlot = i;
            } else if (this.bag[i].item == item) {
               // The loop continues past empty slots, so an existing stack anywhere in the bag is
               // found before a new slot is used.
               if (this.bag[i].count + amount > 99) {
                  return -2;
               }

               this.bag[i].count += amount;
               return 0;
            }
         }

         // A new stack goes into the highest-index empty slot, because freeSlot is overwritten on
         // each empty slot the loop passes.
         if (freeSlot == -1) {
            return -3;
         } else {
            ItemStack stack = new ItemStack(item, amount);
            this.bag[freeSlot] = stack;
            return 0;
         }
      }
   }

   private int removeItemById(int itemId, int amount) {
      return this.removeItemFromBag(ResourceLoader.getItem(itemId), amount);
   }

   /**
    * Works on the first matching stack. A shortfall returns -2 and changes nothing, and a stack
    * that reaches 0 frees its slot.
    */
   private int removeItemFromBag(SkillItem item, int amount) {
      if (amount == 0) {
         return 0;
      } else if (amount < 0) {
         return -4;
      } else if (item == null) {
         return -1;
      } else {
         for (int i = 0; i < this.bag.length; i++) {
            if (this.bag[i] != null && this.bag[i].item == item) {
               if (this.bag[i].count < amount) {
                  return -2;
               }

               this.bag[i].count -= amount;
               if (this.bag[i].count == 0) {
                  this.bag[i] = null;
               }

               return 0;
            }
         }

         // The item is not in the bag.
         return -1;
      }
   }

   public final void initParty() {
      // Used to set up a new game: every role is loaded, levelled and split into the party.
      this.roster = ResourceLoader.loadRoles();
      ResourceLoader.applyLevelMap(this.roster);
      this.party = ResourceLoader.partyMembers(this.roster);
      this.refreshParty();
   }

   /**
    * This only sets the entry and takes over the saved arrays. start or a later loadStage places
    * the party on the map.
    */
   public final void loadSaveData(SaveData data) {
      this.gold = data.gold;
      this.stageId = data.mapId;
      this.startX = data.tileX;
      this.startY = data.tileY;
      this.entryMode = 0;
      this.records = data.mapRecords;
      this.bag = data.inventory;
      this.flags = data.flags;
      this.roster = data.roster;
      ResourceLoader.applyLevelMap(this.roster);
      this.party = ResourceLoader.partyMembers(this.roster);
      this.refreshParty();

      // The saved facing is applied to every member, not only the leader.
      for (int i = 0; i < this.party.length; i++) {
         this.party[i].setDirection(data.direction);
      }
   }

   public final int getFlag(int index) {
      // Returns the flag as 0..255, and 0 for any index outside 0..255.
      if (index >= 0 && index <= 255) {
         return GameUtil.toUnsigned(this.flags[index]);
      } else {
         return 0;
      }
   }

   public final void setFlag(int index, byte value) {
      if (index >= 0 && index < this.flags.length) {
         this.flags[index] = GameUtil.toByte(value);
      }
   }

   public final void adjustFlag(int index, byte delta) {
      if (index >= 0 && index < this.flags.length) {
         // Signed addition clamped to the byte range. Example: 120 plus 10 is held at 127.
         this.flags[index] = (byte)GameUtil.addClamped(this.flags[index], delta, 127, -128);
      }
   }
}
