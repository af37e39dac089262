/*
 * Builds a tree of scripted game events from a binary stream and runs it one step at a time.
 * readCommand reads an opcode byte and then that opcode's operands into generic int slots, strings
 * and child arrays, recursing for nested commands and linking each one to its parent. The caller
 * invokes execute repeatedly with the latest key. Each call advances the command by one step,
 * using stepState for multi-step opcodes, and sets done to 1 when it finishes. Container opcodes
 * hand each call to runSequence or runChildren, which drive one child at a time. Every command
 * reads the shared static scene and MapScene.instance, and some opcodes end enclosing commands by
 * setting done on the root or on their ancestors.
 */
package game.script;

import app.sprite.Npc;
import app.sprite.Role;
import app.data.ResourceLoader;
import app.battle.BattleScene;
import app.battle.MapScene;

import game.GameCanvas;
import game.item.SkillItem;
import game.data.TileMap;
import game.ui.ChoiceList;
import game.ui.LabeledField;
import game.ui.TimedMessage;
import game.ui.TwoColumnList;
import game.ui.TypingText;
import game.util.GameUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 剧场脚本指令类,同时使用工厂模式.
 * 代表剧情脚本中的一条指令，采用树形结构存储，
 * 包含指令类型、参数以及可能的子命令序列。
 * 支持条件分支、对话、地图切换等多种游戏事件。
 */
public final class ScriptCommand {
	/**
	 * Set once by the constructor; selects both the operand layout in readCommand and the branch
	 * in execute.
	 */
	private int opcode = -1;
	/**
	 * Holds an int[] of item ids only for opcode 40; it stays null when the count is not positive,
	 * and showShop then returns at once.
	 */
	private Object itemIds = null;

	/**
	 * valueA to valueH are per-opcode operand slots whose meaning depends on opcode; opcodes 7, 31
	 * and 43 overwrite some of them during execution with derived results.
	 */
	private int valueA = -1;
	private int valueB = -1;
	private int valueC = -1;
	private int valueD = -1;
	private int valueE = -1;
	private int valueF = -1;
	private int valueG = -1;
	private int valueH = -1;
	/**
	 * Progress marker for multi-step opcodes; it is only ever increased or set forward, so
	 * one-time setup work runs once per command.
	 */
	private int stepState = 0;
	/**
	 * Nested commands run by the container opcodes; for opcode 2, this is replaced by the chosen
	 * option's own children.
	 */
	private ScriptCommand[] children = null;
	/**
	 * Index of the next child for runSequence; it only moves forward.
	 */
	private int childIndex = 0;
	/**
	 * text and text2 carry per-opcode strings such as dialog text, speaker name, prompt, option
	 * label, image name or message.
	 */
	private String text = null;
	private String text2 = null;
	// 值为 1 时表示指令已执行完毕
	private int done = 2;
	/**
	 * Set by readCommand and null for a top-level command; getRoot and opcode 28 walk it upward.
	 */
	private ScriptCommand parent = null;
	/**
	 * These are shared by every command, and execute reads scene throughout.
	 */
	public static int currentEventId = -1;
	public static MapScene scene = null;

	private static final String[] SHOP_OPTIONS = { "购买", "卖出", "离开" };

	/* ===== 构造函数 ===== */
	private ScriptCommand(int opcode) {
		this.opcode = opcode;
	}

	/* ===== 指令解析工厂方法 ===== */
	public static ScriptCommand readCommand(DataInputStream in, ScriptCommand parent) throws IOException {
		if (in == null) {
			return null;
		}
		// readByte is signed, so an opcode byte of 128 or above arrives negative and falls to the
		// default case.
		int opcode = in.readByte();
		ScriptCommand result = null;
		switch (opcode) {
			// Dialog line made of text, an unsigned speaker entity id and a flag byte. Bit 0 means
			// an explicit speaker name follows; otherwise the entity's name is used if the entity
			// exists on the current map. Bit 1 means a portrait number follows. For example, flags
			// 3 read both. MapScene.instance must already hold a map while parsing.
			case 1: {
				ScriptCommand cmd = new ScriptCommand(1);
				cmd.text = in.readUTF();
				cmd.valueF = GameUtil.toUnsigned(in.readByte());
				Role role = MapScene.instance.map.getEntity(cmd.valueF);
				cmd.valueE = in.readByte();
				if ((cmd.valueE & 1) != 0) {
					cmd.text2 = in.readUTF();
				} else if (role != null) {
					cmd.text2 = role.name;
				}
				if ((cmd.valueE & 2) != 0) {
					cmd.valueG = in.readByte();
				}
				result = cmd;
				break;
			}
			// Choice menu: a prompt and then alts options, each read as a full command.
			// executeDialog later uses each option's text as its label and the option's children
			// as its branch, which is the layout opcode 3 reads.
			case 2: {
				ScriptCommand cmd = new ScriptCommand(2);
				cmd.text = in.readUTF();
				int alts = in.readByte();
				ScriptCommand[] children = null;
				if (alts > 0) {
					children = new ScriptCommand[alts];
					for (int i = 0; i < alts; i++) {
						children[i] = readCommand(in, cmd);
					}
				}
				cmd.children = children;
				result = cmd;
				break;
			}
			case 3: {
				ScriptCommand cmd = new ScriptCommand(3);
				cmd.text = in.readUTF();
				int count = in.readShort();
				if (count > 0) {
					cmd.children = new ScriptCommand[count];
					for (int i = 0; i < count; i++) {
						cmd.children[i] = readCommand(in, cmd);
					}
				}
				result = cmd;
				break;
			}
			// Plain child lists with a short count. runChildren treats 19 as the branch for a true
			// condition and 20 as the branch for a false one.
			case 4:
			case 19:
			case 20: {
				ScriptCommand cmd = new ScriptCommand(opcode);
				cmd.children = readCommands(in, cmd);
				result = cmd;
				break;
			}
			case 6: {
				ScriptCommand cmd = new ScriptCommand(6);
				cmd.valueG = in.readByte();
				cmd.valueH = in.readByte();
				result = cmd;
				break;
			}
			// Camera pan. The high nibble of valueG is the movement style (1, 2 or 3 in execute),
			// and a speed byte is read only for style 2. The low nibble is the target kind: 1
			// reads tile coordinates into A and B, 2 reads an entity id into F and a follow flag
			// into H. For example, 0x21 reads the speed byte and then two shorts.
			case 7: {
				ScriptCommand cmd = new ScriptCommand(7);
				cmd.valueG = in.readByte();
				if ((cmd.valueG >> 4 & 0xF) == 2) {
					cmd.valueE = in.readByte();
				}
				switch (cmd.valueG & 0xF) {
					case 1:
						cmd.valueA = in.readShort();
						cmd.valueB = in.readShort();
						break;
					case 2:
						cmd.valueF = in.readShort();
						cmd.valueH = in.readByte();
						break;
				}
				result = cmd;
				break;
			}
			// Teleport to map A. When mode B is 0, tile coordinates follow in C and D; otherwise
			// an unsigned entity or entry id follows in E.
			case 9: {
				ScriptCommand cmd = new ScriptCommand(9);
				cmd.valueA = in.readShort();
				cmd.valueB = in.readByte();
				if (cmd.valueB == 0) {
					cmd.valueC = in.readShort();
					cmd.valueD = in.readShort();
				} else {
					cmd.valueE = GameUtil.toUnsigned(in.readByte());
				}
				result = cmd;
				break;
			}
			// Flag index G (unsigned), value H and operation A, where 1 means set and 2 means
			// adjust in execute.
			case 12: {
				ScriptCommand cmd = new ScriptCommand(12);
				cmd.valueG = GameUtil.toUnsigned(in.readByte());
				cmd.valueH = in.readByte();
				cmd.valueA = in.readByte();
				result = cmd;
				break;
			}
			// Entity update: id E, flag byte G, tile x F, tile y D, trigger H and move mode C. The
			// range A and B is read only when C is 1. The image name comes next.
			case 14: {
				ScriptCommand cmd = new ScriptCommand(14);
				cmd.valueE = in.readShort();
				cmd.valueG = in.readByte();
				cmd.valueF = in.readShort();
				cmd.valueD = in.readShort();
				cmd.valueH = in.readByte();
				cmd.valueC = in.readByte();
				if (cmd.valueC == 1) {
					cmd.valueA = in.readShort();
					cmd.valueB = in.readShort();
				}
				cmd.text = in.readUTF();
				// The trailing byte is shifted into bits 8 and up of valueG, above the flag byte
				// read earlier; execute reads only bits 0 to 2.
				cmd.valueG |= in.readByte() << 8;
				result = cmd;
				break;
			}
			case 15: {
				ScriptCommand cmd = new ScriptCommand(15);
				cmd.valueE = in.readShort();
				cmd.valueG = in.readByte();
				cmd.valueF = in.readShort();
				cmd.valueH = in.readByte();
				result = cmd;
				break;
			}
			// Condition block. G picks the source (0 reads a flag index into H, 1 reads a member
			// id into E). C is the comparison, A is the operand, and the children form the body.
			case 16: {
				ScriptCommand cmd = new ScriptCommand(16);
				cmd.valueG = in.readByte();
				switch (cmd.valueG) {
					case 0: {
						cmd.valueH = GameUtil.toUnsigned(in.readByte());
						break;
					}
					case 1:
						cmd.valueE = in.readShort();
						cmd.valueH = GameUtil.toUnsigned(in.readByte());
						break;
				}
				cmd.valueC = in.readByte();
				cmd.valueA = in.readShort();
				cmd.children = readCommands(in, cmd);
				result = cmd;
				break;
			}
			case 18: {
				ScriptCommand cmd = new ScriptCommand(18);
				int count = in.readShort();
				// Unlike readCommands, a count of 0 here gives an empty array, which runSequence
				// treats as already finished.
				if (count >= 0) {
					cmd.children = new ScriptCommand[count];
					for (int i = 0; i < count; i++) {
						cmd.children[i] = readCommand(in, cmd);
					}
				}
				result = cmd;
				break;
			}
			case 24:
				result = new ScriptCommand(24);
				break;
			case 25: {
				ScriptCommand cmd = new ScriptCommand(25);
				cmd.valueG = in.readByte();
				// This child count is an unsigned byte, so it ranges from 0 to 255.
				int count = GameUtil.toUnsigned(in.readByte());
				if (count > 0) {
					cmd.children = new ScriptCommand[count];
					for (int i = 0; i < count; i++) {
						cmd.children[i] = readCommand(in, cmd);
					}
				}
				result = cmd;
				break;
			}
			case 26:
				result = new ScriptCommand(26);
				result.text = in.readUTF();
				result.valueG = in.readByte();
				break;
			case 27:
				result = new ScriptCommand(27);
				result.children = readCommands(in, result);
				break;
			case 28:
				result = new ScriptCommand(28);
				break;
			// Battle: monster ids E, F and A, values G and D passed to BattleScene, bit flags in
			// C, and children holding the 19 and 20 outcome branches.
			case 31: {
				ScriptCommand cmd = new ScriptCommand(31);
				cmd.valueE = in.readShort();
				cmd.valueF = in.readShort();
				cmd.valueA = in.readShort();
				cmd.valueG = in.readByte();
				cmd.valueC = in.readByte();
				cmd.valueD = in.readByte();
				cmd.children = readCommands(in, cmd);
				result = cmd;
				break;
			}
			case 34:
				result = new ScriptCommand(34);
				result.valueG = in.readByte();
				result.valueH = in.readByte();
				break;
			case 35:
				result = new ScriptCommand(35);
				result.valueG = in.readByte();
				result.valueH = in.readByte();
				break;
			case 36: {
				ScriptCommand cmd = new ScriptCommand(36);
				cmd.valueE = in.readShort();
				cmd.valueG = in.readByte();
				cmd.valueF = in.readShort();
				result = cmd;
				break;
			}
			case 37:
				result = new ScriptCommand(37);
				result.valueG = in.readByte();
				break;
			case 38:
				result = new ScriptCommand(38);
				result.valueE = in.readShort();
				result.valueF = in.readShort();
				result.valueG = in.readByte();
				break;
			// Shop item ids; a count of zero or less leaves itemIds null.
			case 40: {
				ScriptCommand cmd = new ScriptCommand(40);
				int count = in.readShort();
				if (count > 0) {
					int[] ids = new int[count];
					for (int i = 0; i < count; i++) {
						ids[i] = in.readShort();
					}
					cmd.itemIds = ids;
				}
				result = cmd;
				break;
			}
			// Item count change for item E by F, followed by the 19 and 20 branches chosen on the
			// result.
			case 43:
				result = new ScriptCommand(43);
				result.valueE = in.readShort();
				result.valueF = in.readShort();
				result.children = readCommands(in, result);
				break;
			case 46:
				result = new ScriptCommand(46);
				break;
			case 62: {
				ScriptCommand cmd = new ScriptCommand(62);
				cmd.text = in.readUTF();
				cmd.text2 = in.readUTF();
				cmd.valueA = in.readByte();
				result = cmd;
				break;
			}
			default:
				return null;
		}
		// Each nested command receives its parent here, because the recursive calls above pass the
		// new command as parent.
		result.parent = parent;
		return result;
	}

	/* ===== 状态查询 ===== */
	public final boolean isDone() {
		return this.done == 1;
	}

	/* ===== 批量指令读取 ===== */
	private static ScriptCommand[] readCommands(DataInputStream dis, ScriptCommand parent) throws IOException {
		int count = dis.readShort();
		if (count <= 0) {
			return null;
		}
		ScriptCommand[] cmds = new ScriptCommand[count];
		for (int i = 0; i < count; i++) {
			cmds[i] = readCommand(dis, parent);
		}
		return cmds;
	}

	/* ===== 获取根指令 ===== */
	private ScriptCommand getRoot() {
		ScriptCommand current = this;
		while (current.parent != null) {
			current = current.parent;
		}
		return current;
	}

	/* ===== 指令执行入口 ===== */
	public final void execute(int key) {
		// Call once per tick with the current key; a finished command ignores further calls, and
		// the key is used only by being passed down to children.
		if (this.isDone()) return;
		switch (this.opcode) {
			case 1: {
				// The portrait file name is built from the number in valueG, and the command
				// finishes after the dialog's run call.
				Image avatar = GameUtil.loadImage("/head_r" + this.valueG + ".png");
				LabeledField dialog = new LabeledField(scene, this.text2, this.text, avatar, this.valueH);
				dialog.run();
				this.done = 1;
				break;
			}
			case 2:
				executeDialog(key);
				break;
			case 4:
			case 18:
			case 19:
			case 20: {
				if (this.runSequence(key)) {
					this.done = 1;
				}
				break;
			}
			case 6: {
				Role entity = MapScene.instance.map.getEntity(this.valueG);
				if (entity != null) {
					entity.setDirection(this.valueH);
				}
				this.done = 1;
				break;
			}
			case 7: {
				// First-call setup turns the target into a map pixel offset that centres it on
				// screen. For tile (10,5) with centerX 120 and centerY 160, the offset is
				// 160+8-120 = 48 and 80+8-160 = -72, which is then clamped to 0.
				if (this.stepState == 0) {
					TileMap map = MapScene.instance.map;
					if ((this.valueG & 0xF) == 2) {
						Role entity = map.getEntity(this.valueF);
						if (entity != null) {
							this.valueA = entity.pixelX + 8 - GameCanvas.centerX;
							this.valueB = entity.pixelY - 8 - GameCanvas.centerY;
						} else {
							this.valueA = map.offsetX;
							this.valueB = map.offsetY;
						}
					} else {
						this.valueA = (this.valueA << 4) + 8 - GameCanvas.centerX;
						this.valueB = (this.valueB << 4) + 8 - GameCanvas.centerY;
					}
					ResourceLoader.viewMode = 2;
					// Clamps so the view stays inside the map, whose pixel size is the column or
					// row count times 16.
					if (this.valueA < 0) {
						this.valueA = 0;
					} else if (this.valueA + GameCanvas.screenWidth > map.cols << 4) {
						this.valueA = (map.cols << 4) - GameCanvas.screenWidth;
					}
					if (this.valueB < 0) {
						this.valueB = 0;
					} else if (this.valueB + GameCanvas.screenHeight > map.rows << 4) {
						this.valueB = (map.rows << 4) - GameCanvas.screenHeight;
					}
					++this.stepState;
				}
				TileMap map = MapScene.instance.map;
				// Each call moves the offset one step in the chosen style. A style other than 1 to
				// 3 moves nothing, so the command ends only if the offset already matches.
				switch (this.valueG >> 4 & 0xF) {
					case 1: {
						int[] pos = GameUtil.approachPoint(map.offsetX, map.offsetY, this.valueA, this.valueB);
						map.offsetX = pos[0];
						map.offsetY = pos[1];
						break;
					}
					case 2: {
						if (this.valueA != map.offsetX) {
							map.offsetX = GameUtil.approach(map.offsetX, this.valueA, this.valueE);
						}
						if (this.valueB != map.offsetY) {
							map.offsetY = GameUtil.approach(map.offsetY, this.valueB, this.valueE);
						}
						break;
					}
					case 3:
						map.offsetX = this.valueA;
						map.offsetY = this.valueB;
						break;
				}
				if (map.offsetY == this.valueB && map.offsetX == this.valueA) {
					Role entity;
					// Once the pan ends on an entity target with follow flag 1, the view switches
					// to mode 1 with that entity as its target.
					if ((this.valueG & 0xF) == 2 && this.valueH == 1 && (entity = map.getEntity(this.valueF)) != null) {
						ResourceLoader.viewMode = 1;
						ResourceLoader.viewTarget = entity;
					}
					this.done = 1;
				}
				break;
			}
			case 9: {
				// On another map, only the entry point is stored and the whole script is ended
				// through its root. With valueA -1 or the current map id, the leader is moved in
				// place instead.
				if ((this.valueA != -1) && this.valueA != MapScene.instance.map.mapId) {
					if (this.valueB == 0) {
						MapScene.instance.setEntryPoint(this.valueA, this.valueC, this.valueD);
					} else {
						MapScene.instance.setEntryById(this.valueA, this.valueE);
					}
					this.getRoot().done = 1;
				} else if (this.valueB == 0) {
					// Tile coordinates become pixels by shifting left 4, which multiplies by 16.
					scene.party[0].pixelX = this.valueC << 4;
					scene.party[0].pixelY = this.valueD << 4;
				} else {
					TileMap map = MapScene.instance.map;
					// Entry mode puts the leader on that entity's tile; if no entity is found, the
					// leader stays put.
					Npc entity = map.findEntity(this.valueE);
					if (entity != null) {
						scene.party[0].pixelX = entity.getTileX() << 4;
						scene.party[0].pixelY = entity.getTileY() << 4;
					}
				}
				this.done = 1;
				break;
			}
			case 12:
				// Any operation other than 1 or 2 finishes without changing a flag.
				switch (this.valueA) {
					case 1:
						scene.setFlag(this.valueG, GameUtil.toByte(this.valueH));
						break;
					case 2:
						scene.adjustFlag(this.valueG, GameUtil.toByte(this.valueH));
						break;
				}
				this.done = 1;
				break;
			case 14: {
				// done is set first so the missing-entity path and the early break still finish
				// the command.
				this.done = 1;
				TileMap map = MapScene.instance.map;
				Npc entity = map.findEntity(this.valueE);
				if (entity != null) {
					// Bits 0, 1 and 2 of the flag byte give visibility, penetration and blocking.
					entity.visible = (this.valueG & 1) != 0;
					entity.penetrates = (this.valueG >> 1 & 1) != 0;
					entity.blocking = (this.valueG >> 2 & 1) != 0;
					if (this.text != null && !this.text.equals("")) {
						// The cached image is dropped only when the name actually changes, or when the
						// entity has no name. The visibility branch below then reloads it.
						String resource = entity.imageName;
						if (resource == null || !resource.equals(this.text)) {
							entity.image = null;
							entity.imageName = this.text;
						}
					}
					// A visible entity reloads its image if it was dropped; hiding it clears
					// imageName, so showing it again needs a name in text to get an image.
					if (entity.visible) {
						if (entity.image == null && entity.imageName != null) {
							entity.image = GameUtil.loadImage("/" + entity.imageName + ".png");
						}
					} else if (!entity.visible) {
						entity.imageName = null;
					}
					// -1 keeps the current coordinate; otherwise the spawn tile is moved along
					// with the position.
					if (this.valueF != -1) {
						entity.pixelX = this.valueF << 4;
						entity.spawnX = entity.pixelX / 16;
					}
					if (this.valueD != -1) {
						entity.pixelY = this.valueD << 4;
						entity.spawnY = entity.pixelY / 16;
					}
					// Trigger value 4 and move mode 2 both mean leave the existing setting; the
					// range is applied only for mode 1.
					if (this.valueH != 4) {
						entity.trigger = this.valueH;
					}
					if (this.valueC == 2) break;
					entity.moveMode = this.valueC;
					if (this.valueC == 1) {
						entity.moveRangeX = (short) this.valueA;
						entity.moveRangeY = (short) this.valueB;
					}
				}
				break;
			}
			case 15: {
				this.done = 1;
				Role entity = scene.findMemberById(this.valueE);
				if (entity == null) break;
				break;
			}
			case 16: {
				switch (this.stepState) {
					// The condition is evaluated once. When true, the body runs on later calls;
					// when false, the command ends. For example, with flag value 3, comparison 0
					// and operand 2, 3 > 2 holds. With source 1, the value is 0 once the member is
					// found.
					case 0: {
						int value = -1;
						switch (this.valueG) {
							case 0: {
								value = scene.getFlag(this.valueH);
								break;
							}
							case 1: {
								Role role = scene.findMemberById(this.valueE);
								if (role == null) {
									this.done = 1;
									return;
								}
								value = 0;
								break;
							}
						}
						boolean condition = false;
						// A comparison code other than 0 to 2 leaves the condition false, so the
						// body is skipped.
						switch (this.valueC) {
							case 0:
								condition = value > this.valueA;
								break;
							case 1:
								condition = value == this.valueA;
								break;
							case 2:
								condition = value < this.valueA;
								break;
						}
						if (condition) {
							this.stepState = 1;
						} else {
							this.done = 1;
						}
						// Returning here makes the body start on the next call rather than this
						// one.
						return;
					}
					case 1: {
						if (this.runSequence(key)) {
							this.done = 1;
						}
					}
				}
				break;
			}
			case 24: {
				this.getRoot().done = 1;
				this.done = 1;
				break;
			}
			case 26: {
				switch (this.valueG) {
					case 0:
						// Style 0 shows a timed message with duration -1, style 1 shows typing
						// text, and any other style shows nothing.
						new TimedMessage(scene, this.text, -1L).run();
						break;
					case 1:
						new TypingText(scene, this.text).run();
						break;
				}
				this.done = 1;
				break;
			}
			case 27: {
				if (this.runSequence(key)) {
					this.done = 1;
				}
				break;
			}
			case 28: {
				// This marks itself, its parent and its grandparent done, so it needs at least two
				// ancestors.
				this.done = 1;
				this.parent.done = 1;
				this.parent.parent.done = 1;
				break;
			}
			case 31: {
				if (this.stepState == 0) {
					// The first call runs the whole battle and then reuses valueA, which held the
					// third monster id, to store 1 when isOngoing returned true. Later calls run
					// the matching branch.
					Role[] monsters = ResourceLoader.loadMonsters(new int[] { this.valueE, this.valueF, this.valueA });
					if (monsters != null) {
						boolean canEscape = (this.valueC & 1) != 0;
						BattleScene battle = new BattleScene(monsters, this.valueG, this.valueD, canEscape, (this.valueC & 2) != 0);
						battle.run();
						this.valueA = battle.isOngoing() ? 1 : 0;
					} else {
						this.done = 1;
					}
					++this.stepState;
					break;
				}
				if (this.runChildren(this.valueA == 1, key)) {
					this.done = 1;
				}
				break;
			}
			case 34: {
				ResourceLoader.playMidi(this.valueG, this.valueH, 0);
				this.done = 1;
				break;
			}
			case 35: {
				// moveFollowers sets done itself.
				this.moveFollowers();
				break;
			}
			case 36: {
				scene.applyItemChange(this.valueE, this.valueG, this.valueF);
				this.done = 1;
				break;
			}
			case 37: {
				// The chunk is loaded once, becomes the only child, and runs over the following
				// calls.
				if (this.stepState == 0) {
					++this.stepState;
					ScriptCommand script = MapScene.instance.map.loadChunk(this.valueG, scene);
					if (script == null) {
						this.done = 1;
						break;
					}
					this.children = new ScriptCommand[] { script };
				}
				if (this.runSequence(key)) {
					this.done = 1;
				}
				break;
			}
			case 38: {
				// The target entity is taken from the shared currentEventId, not from this command.
				Npc entity = MapScene.instance.map.findEntity(currentEventId);
				if (entity == null) {
					this.done = 1;
				} else {
					// The first call hides the entity and returns; the next call grants the item
					// and shows the message.
					switch (this.stepState) {
						case 0:
						case 1:
							entity.visible = false;
							entity.image = null;
							this.stepState = 2;
							return;
						case 2:
							SkillItem item = ResourceLoader.getItem(this.valueE);
							scene.addItemToBag(item, this.valueF);
							StringBuffer buf = new StringBuffer();
							// Item id -1 means money. For example, valueF 50 gives the message
							// 得到金钱50.
							if (this.valueE == -1) {
								buf.append("得到金钱" + this.valueF);
							} else if (item == null) {
								buf.append("无");
							} else {
								buf.append("得到");
								buf.append(item.name);
								buf.append(this.valueF);
								buf.append("个");
							}
							// The reward message is shown for 3000 ms.
							TimedMessage tip = new TimedMessage(scene, buf.toString(), 3000L);
							tip.run();
							entity.blocking = false;
							this.done = 1;
					}
				}
				break;
			}
			case 40: {
				// The whole shop loop runs inside this single call and returns only when the shop
				// is left.
				this.done = 1;
				this.showShop();
				break;
			}
			case 43: {
				if (this.stepState == 0) {
					// The result of changeItemCount is stored in A; a result of 0 selects the 19
					// branch, and any other result selects the 20 branch.
					this.valueA = scene.changeItemCount(this.valueE, this.valueF);
					++this.stepState;
				}
				if (this.runChildren(this.valueA == 0, key)) {
					this.done = 1;
				}
				break;
			}
			case 46: {
				scene.exitRequested = true;
				this.done = 1;
				break;
			}
			case 62:
				this.done = 1;
				break;
			default:
				this.done = 1;
		}
	}

	/* ===== 条件子指令执行 ===== */
	private boolean runChildren(boolean condition, int key) {
		if (this.children == null || this.children.length != 2) {
			return true;
		}
		for (int i = 0; i < this.children.length; i++) {
			if (this.children[i].opcode == 19 && condition) {
				this.children[i].execute(key);
				return this.children[i].isDone();
			}
			if (this.children[i].opcode != 20 || condition) continue;
			this.children[i].execute(key);
			return this.children[i].isDone();
		}
		return true;
	}

	/* ===== 商店显示 ===== */
	private void showShop() {
		if (this.itemIds == null) {
			return;
		}
		int[] ids = (int[]) this.itemIds;
		TwoColumnList list = new TwoColumnList(0, GameUtil.fontHeight,
				GameCanvas.screenWidth, GameCanvas.screenHeight - GameUtil.fontHeight);
		Vector shopItems = new Vector();
		for (int i = 0; i < ids.length; i++) {
			SkillItem item = ResourceLoader.getItem(ids[i]);
			if (item == null) continue;
			shopItems.addElement(item);
			list.addItem(item.name, "" + item.price);
		}
		if (list.getItemCount() == 0) {
			return;
		}
		while (true) {
			long frameStart = System.currentTimeMillis();
			switch (GameCanvas.takePressedKey()) {
				// Key code -22 leaves the shop.
				case -22: {
					return;
				}
				case Canvas.KEY_NUM2: {
					list.selectPrevious();
					break;
				}
				case Canvas.KEY_NUM8: {
					list.selectNext();
					break;
				}
				case Canvas.KEY_NUM5: {
					ChoiceList menu = new ChoiceList(scene, new String[] { "购买", "返回" }, 4, 1, true);
					menu.run();
					// A purchase goes ahead only when the menu's result is 0 and the selected text
					// is 购买.
					if (menu.getResult() == 0 && menu.getSelectedText().equals("购买")) {
						SkillItem item = (SkillItem) shopItems.elementAt(list.getSelectedIndex());
						// Gold is checked first and deducted only after addItemToBag returns a
						// non-negative value; negative codes are shown through getErrorMessage.
						if (scene.gold < item.price) {
							new TimedMessage(scene, "金钱不足!", 2000L).run();
							break;
						}
						int err = scene.addItemToBag(item, 1);
						if (err < 0) {
							new TimedMessage(scene, MapScene.getErrorMessage(err), 2000L).run();
							break;
						}
						new TimedMessage(scene, "购买成功!", 2000L).run();
						scene.gold -= item.price;
					}
					break;
				}
			}
			GameCanvas.graphics.setColor(0xFF0000);
			GameCanvas.graphics.drawString("金钱:" + scene.gold, 0, 0, Graphics.TOP | Graphics.LEFT);
			list.paint(GameCanvas.graphics, list.originX, list.originY);
			GameCanvas.instance.repaintNow();
			// Keeps each frame near 33 ms with at least 5 ms of sleep. A 10 ms frame sleeps 23 ms,
			// and a 40 ms frame sleeps 5 ms.
			long elapsed = System.currentTimeMillis() - frameStart;
			GameUtil.sleep(Math.max(5L, 33L - elapsed));
		}
	}

	/* ===== 成员队伍变更 ===== */
	private void moveFollowers() {
		// Marks done first, so every return below still finishes the command.
		this.done = 1;
		Role actor = scene.findMemberById(this.valueG);
		if (actor == null) {
			return;
		}
		switch (this.valueH) {
			case 0:
				scene.joinParty(actor);
				break;
			case 1:
				scene.leaveParty(actor);
				break;
			// An action other than join (0) or leave (1) returns without regrouping the party.
			default:
				return;
		}
		// Every member after the leader is placed on the leader's tile and turned to face the same
		// way.
		for (int i = 1; i < scene.party.length; i++) {
			Role member = scene.party[i];
			member.pixelX = scene.party[0].getTileX() << 4;
			member.pixelY = scene.party[0].getTileY() << 4;
			member.setDirection(scene.party[0].getDirection());
		}
	}

	/* ===== 对话分支执行 ===== */
	private void executeDialog(int key) {
		// Step 0 shows the prompt with each option's text and replaces children with the picked
		// option's children. An out-of-range pick gives null, which runSequence treats as
		// finished. Step 1 then runs that branch.
		switch (this.stepState) {
			case 0: {
				if (this.children == null || this.children.length <= 0) {
					this.done = 1;
					break;
				}
				String[] items = new String[this.children.length];
				for (int i = 0; i < this.children.length; i++) {
					items[i] = this.children[i].text;
				}
				ChoiceList menu = new ChoiceList(scene, this.text, items, 4, 0, false);
				menu.run();
				int pick = menu.getSelectedIndex();
				if (this.children != null && this.children.length > 0) {
					this.children = pick >= 0 && pick < this.children.length
							? this.children[pick].children
							: null;
				}
				++this.stepState;
				break;
			}
			case 1: {
				if (this.runSequence(key)) {
					this.done = 1;
				}
			}
		}
	}

	/* ===== 子指令顺序执行 ===== */
	private boolean runSequence(int key) {
		// Runs one step of the current child and moves to the next child once it is done. It
		// returns true only after the last child finishes, so the next child starts on the
		// following call. For example, with three children, finishing the third raises the index
		// to 3 and returns true. A null child is skipped at the cost of one call.
		if (this.children == null || this.children.length == 0) {
			return true;
		}
		if (this.childIndex >= this.children.length) {
			return true;
		}
		ScriptCommand child = this.children[this.childIndex];
		if (child == null) {
			++this.childIndex;
			return false;
		}
		child.execute(key);
		if (child.isDone() && ++this.childIndex >= this.children.length) {
			return true;
		}
		return false;
	}
}
