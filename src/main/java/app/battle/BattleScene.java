/*
 * Runs a turn-based battle between the map party and a group of monsters, drawn as one full-screen
 * widget. start() must come first. It stores the map record, releases the map images, places the
 * party on the right slots and the monsters on the left, and builds a cyclic turn order. After
 * that, each tick() either ends the battle (victory rewards, defeat or a successful escape) or
 * lets the next living actor act through advanceTurn(). Player turns run their own blocking input
 * loops for the command menu, the skill list and target choice, repainting about every 33 ms.
 * Strikes block while the shake animation and the bouncing damage numbers play out. detach() puts
 * the party back on the map and reloads it.
 */
package app.battle;

import app.data.ResourceLoader;
import app.sprite.NumberLabel;
import app.sprite.Role;
import game.GameCanvas;
import game.data.TileMap;
import game.item.SkillItem;
import game.ui.ChoiceList;
import game.ui.Panel;
import game.ui.TimedMessage;
import game.ui.TwoColumnList;
import game.ui.Widget;
import game.util.GameUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Turn-based battle drawn as one widget. The party array is MapScene.instance.party, placed in
 * the right-hand slots. The monsters array is the roles given to the constructor, placed in the
 * left-hand slots. Both arrays must hold non-null roles.
 */
public final class BattleScene extends Widget {
	/**
	 * Leader's map pixel position before the battle, x then y; detach() puts every member back
	 * there.
	 */
	private int[] savedPos;
	/**
	 * Leader's facing before the battle, restored to every member by detach().
	 */
	private int savedDirection;

	private Role[] monsters;
	private Role[] party;

	/**
	 * Loaded in start(); while it is null drawTargetPointer draws nothing.
	 */
	private Image pointerImage;

	private int bgId;
	private boolean canEscape;

	private Image background;

	private boolean paused;
	/**
	 * Set by the escape command during a player turn and consumed by the next tick(), which rolls
	 * for the escape.
	 */
	private boolean escapeRequested;
	/**
	 * Stays true except after a defeat; a victory sets it true again.
	 */
	private boolean ongoing;
	private int actionCount;
	private static int[] panelColors;
	/**
	 * Damage numbers that bounce until they settle; updateEffects() removes settled ones and
	 * waitEffects() blocks until the vector is empty.
	 */
	private Vector damageTexts;
	/**
	 * Drawn above the damage numbers, and waitEffects() also waits for this vector to be empty.
	 */
	private Vector pendingEffects;
	/**
	 * Every party member followed by every monster, filled once in start().
	 */
	private Vector turnOrder;
	/**
	 * Slot in turnOrder where the next search for a living actor begins.
	 */
	private int turnIndex;
	/**
	 * turnOrder slot of the party member whose command turn is running, or -1. Party members come
	 * first in turnOrder, so the slot equals the party index that paintAt() uses to highlight a
	 * panel cell.
	 */
	private int selectedIndex;
	/**
	 * Three colors per bar. The array length is also used as the bar's height step in paintAt()
	 * and in the rowPadding layout.
	 */
	private static int[] hpColors = { 16691892, 16726587, 11012104 };
	private static int[] mpColors = { 4248575, 219805, 219805 };
	private static int panelHeight;
	private static int counter;
	private static int cellWidth;
	private static int cellGap;
	private static int rowPadding;
	/**
	 * Three x,y slots indexed by party position in start(); leftSlotPositions does the same for
	 * monsters, so neither side can exceed three roles.
	 */
	private static int[][] rightSlotPositions;
	private static int[][] leftSlotPositions;
	private static String[] commandLabels;

	/**
	 * Only roles, bgId and canEscape are kept. The party array stays null until start() runs, so
	 * start() must come before painting, ticking or updating effects.
	 */
	public BattleScene(Role[] roles, int bgId, int eid, boolean canEscape, boolean flag) {
		super(null, 3);
		this.savedPos = new int[2];
		this.savedDirection = 2;
		this.monsters = null;
		this.party = null;
		this.pointerImage = null;
		this.bgId = 0;
		this.canEscape = true;
		this.background = null;
		this.paused = false;
		this.escapeRequested = false;
		this.ongoing = true;
		this.actionCount = 0;
		this.damageTexts = new Vector();
		this.pendingEffects = new Vector();
		this.turnOrder = new Vector();
		this.turnIndex = 0;
		this.selectedIndex = -1;

		this.monsters = roles;
		this.bgId = bgId;
		this.canEscape = canEscape;
	}

	/**
	 * Must run once before painting or ticking; it also fills turnOrder, so calling it twice would
	 * list every actor twice.
	 */
	public final void start() {
		GameUtil.clearArea(GameCanvas.graphics, GameCanvas.instance, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		final TileMap map = MapScene.instance.map;
		// The record is stored before the map images are released so that detach() can rebuild the
		// map from it.
		MapScene.instance.storeRecord();
		map.releaseTileImages();
		if (map.entities != null) {
			for (int i = map.entities.length - 1; i >= 0; --i) {
				map.entities[i].unloadImage();
			}
		}
		// The leader's position is saved before the loop below moves every member onto a battle
		// slot and overwrites it.
		this.savedPos[0] = MapScene.instance.party[0].pixelX;
		this.savedPos[1] = MapScene.instance.party[0].pixelY;
		this.savedDirection = MapScene.instance.party[0].getDirection();
		this.party = MapScene.instance.party;
		for (int j = 0; j < this.party.length; ++j) {
			final Role member = this.party[j];
			member.pixelX = BattleScene.rightSlotPositions[j][0];
			member.pixelY = BattleScene.rightSlotPositions[j][1];
			member.setDirection(1);
		}
		for (int k = 0; k < this.monsters.length; ++k) {
			final Role role = this.monsters[k];
			// share an already loaded sprite sheet with an earlier role of the same image
			for (int l = 0; l < k; ++l) {
				// The scan goes on after a match, so the last earlier role with the same image
				// name and a loaded image is the one shared.
				if (this.monsters[l].imageName.equals(role.imageName) && this.monsters[l].image != null) {
					role.image = this.monsters[l].image;
				}
			}
			// Only a role that found no sheet to share loads its own.
			if (role.image == null) {
				role.loadImage();
			}
			role.pixelX = BattleScene.leftSlotPositions[k][0];
			role.pixelY = BattleScene.leftSlotPositions[k][1];
			role.setDirection(3);
			role.kind = 2;
		}
		// Turn order is every party member followed by every monster. advanceTurn() walks
		// this vector cyclically.
		for (int i = 0; i < this.party.length; ++i) {
			this.turnOrder.addElement(this.party[i]);
		}
		for (int j = 0; j < this.monsters.length; ++j) {
			this.turnOrder.addElement(this.monsters[j]);
		}
		// A background that fails to load falls back to /b0.png.
		this.background = GameUtil.loadImage("/b" + this.bgId + ".png");
		if (this.background == null) {
			this.background = GameUtil.loadImage("/b0.png");
		}
		System.out.println("bgId == " + this.bgId);

		this.pointerImage = GameUtil.loadImage("/pointer.png");

		// Paints the first frame at once, before any tick.
		GameUtil.paintWidget(GameCanvas.graphics, this, GameCanvas.instance, 0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
	}

	/**
	 * Undoes start(). Afterwards party and monsters are null, so the scene must not be painted,
	 * ticked or updated again.
	 */
	public final void detach() {
		GameUtil.clearArea(GameCanvas.graphics, GameCanvas.instance, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		background = null;

		// The party array is MapScene.instance.party, so this loop restores the map party
		// itself.
		for (int i = 0; i < party.length; ++i) {
			final Role member = MapScene.instance.party[i];
			// Every member is stacked on the leader's saved spot and facing, not on separate
			// positions.
			member.pixelX = savedPos[0];
			member.pixelY = savedPos[1];
			member.setDirection(savedDirection);
			// A fallen member, at 0 HP or below, is raised to 1.
			if (member.currentHp <= 0) {
				member.currentHp = 1;
			}
		}

		party = null;
		monsters = null;

		final TileMap map = MapScene.instance.map;
		// Gives back the record stored by storeRecord() in start(), the view on the leader and the
		// tile and entity images released there.
		map.deserialize(MapScene.instance.getRecord(map.mapId));
		map.centerOn(MapScene.instance.party[0]);
		map.loadTileImages();
		map.wakeEntities();
	}

	/**
	 * Draws everything from the screen origin, whatever x and y are. The order is the background,
	 * the status panel, the living monsters, the living party, then the damage numbers and
	 * effects, so later items overlap earlier ones.
	 */
	public final void paintAt(final Graphics g, final int x, final int y) {
		GameCanvas.clearScreen(g);
		if (this.background != null) {
			// The height is clipped so the background never runs under the bottom panel.
			GameUtil.drawRegion(g, this.background, 0, 0,
					Math.min(this.background.getWidth(), GameCanvas.screenWidth),
					Math.min(this.background.getHeight(), GameCanvas.screenHeight - BattleScene.panelHeight), 0, 0,
					0, Graphics.TOP | Graphics.LEFT);
		}
		final int panelTop = GameCanvas.screenHeight - BattleScene.panelHeight;
		g.setColor(12741683);
		g.fillRect(0, panelTop, GameCanvas.screenWidth, BattleScene.panelHeight);
		// With a screen width of 240, cellWidth 75 and cellGap 3, selectedIndex 1 highlights a
		// strip starting at x 78, one gap before that cell's content.
		if (this.selectedIndex != -1) {
			final int selX = (BattleScene.cellWidth + BattleScene.cellGap) * this.selectedIndex;
			g.setColor(51, 33, 21);
			g.fillRect(selX, panelTop, BattleScene.cellWidth + BattleScene.cellGap, BattleScene.panelHeight);
		}
		Panel.drawBorder(g, BattleScene.panelColors, 0, panelTop, GameCanvas.screenWidth, BattleScene.panelHeight);
		// Cells start at cellGap and step by cellWidth + cellGap, giving x 3, 81 and 159 for a
		// width of 240.
		int offsetX = BattleScene.cellGap;
		for (int slot = 0; slot < this.party.length; ++slot, offsetX += BattleScene.cellWidth
				+ BattleScene.cellGap) {
			int rowY = panelTop + BattleScene.rowPadding;
			if (slot < this.party.length) {
				final Role role = this.party[slot];
				final int centerX = offsetX + BattleScene.cellWidth / 2;
				GameUtil.drawText(g, 0, 16777215, role.name, centerX, rowY, Graphics.TOP | Graphics.HCENTER);
				rowY += GameUtil.lineHeight + BattleScene.rowPadding;
				// The bar is inset one pixel and is three pixels narrower than the cell. The MP
				// bar below it sits one bar height plus rowPadding lower.
				GameUtil.drawBar(g, BattleScene.cellWidth - 3, offsetX + 1, rowY, role.getHpPercent(),
						BattleScene.hpColors);
				rowY += BattleScene.hpColors.length + BattleScene.rowPadding;
				GameUtil.drawBar(g, BattleScene.cellWidth - 3, offsetX + 1, rowY, role.getMpPercent(),
						BattleScene.mpColors);
			}
		}
		// Monsters are drawn from the last slot to the first. Slot 0 is the lowest on screen, so
		// lower slots overlap the ones above them.
		for (int i = 0; i < this.monsters.length; ++i) {
			final int index = this.monsters.length - 1 - i;
			if (this.monsters[index].currentHp > 0) {
				this.monsters[index].draw(g, this.monsters[index].pixelX, this.monsters[index].pixelY);
			}
		}
		// Party sprites come after the monsters, so they cover any monster they overlap.
		for (int i = 0; i < this.party.length; ++i) {
			if (this.party[i].currentHp > 0) {
				this.party[i].draw(g, this.party[i].pixelX, this.party[i].pixelY);
			}
		}
		for (int i = 0; i < this.damageTexts.size(); ++i) {
			final Role textAnim = (Role) this.damageTexts.elementAt(i);
			textAnim.draw(g, textAnim.pixelX, textAnim.pixelY);
		}
		for (int i = 0; i < this.pendingEffects.size(); ++i) {
			final Role effect = (Role) this.pendingEffects.elementAt(i);
			effect.draw(g, effect.pixelX, effect.pixelY);
		}
	}

	/**
	 * Returns true when the battle should end: the monsters are all down, the party is all
	 * down, or an escape succeeds. Otherwise exactly one actor acts.
	 */
	public final boolean tick() {
		// Victory is checked before defeat, so if both sides are down at once the party still wins
		// and gets the rewards.
		this.actionCount = 0;
		boolean shouldDetach = false;
		if (allDefeated(this.monsters)) {
			this.ongoing = true;
			int memberIndex = 0;
			int expReward;
			// The reward is the monsters' average exp if any party member is below level 30, or if
			// there are no members at all.
			while (true) {
				final Role member;
				// With levels 30 and 12, index 0 moves on, index 1 is under 30, and the average is
				// paid. With levels 30 and 30 the last-member check gives 0.
				if (memberIndex >= this.party.length || (member = this.party[memberIndex]).level < 30) {
					int totalExp = 0;
					for (int i = 0; i < this.monsters.length; ++i) {
						totalExp += this.monsters[i].exp;
					}
					// Integer average, so exp values 30 and 45 give 37. This divides by
					// monsters.length, so monsters must not be empty.
					expReward = Math.max(0, totalExp / this.monsters.length);
					break;
				}
				// no experience once the whole group has reached level 30
				if (memberIndex == this.party.length - 1 && member.level >= 30) {
					expReward = 0;
					break;
				}
				++memberIndex;
			}
			new TimedMessage(this, "经验值增加 " + expReward, 2000L).run();
			for (int i = 0; i < this.party.length; ++i) {
				final Role member = this.party[i];
				// Only living members under level 30 gain exp; fallen members get nothing from
				// this battle.
				if (member.level < 30 && member.currentHp > 0) {
					member.exp += expReward;
					// One reward can raise several levels. The threshold is read before levelUp()
					// changes it, so exp 150 against a threshold of 100 leaves 50 after one level.
					while (member.exp >= member.nextLevelExp) {
						final int levelUpExp = member.nextLevelExp;
						final SkillItem learnedSkill = member.levelUp();
						member.exp -= levelUpExp;
						new TimedMessage(this, member.name + "升至了" + member.level + "级", 2000L).run();
						if (learnedSkill != null) {
							new TimedMessage(this, member.name + "学会了 " + learnedSkill.name, 2000L).run();
						}
					}
				}
			}
			final int goldReward = this.averageGold();
			new TimedMessage(this, "金钱增加 " + goldReward, 2000L).run();
			MapScene.instance.addGold(goldReward);
			final SkillItem[] drops = this.rollDrops();
			if (drops != null) {
				for (int i = 0; i < drops.length; ++i) {
					final SkillItem drop = drops[i];
					new TimedMessage(this, "怪物掉落:" + drop.name, 2000L).run();
					// A negative return code is turned into a message through
					// MapScene.getErrorMessage.
					final int errorCode = MapScene.instance.addItemToBag(drop, 1);
					if (errorCode < 0) {
						new TimedMessage(this, MapScene.getErrorMessage(errorCode), 2000L).run();
					}
				}
			}
			shouldDetach = true;
		} else if (allDefeated(this.party)) {
			// Defeat also sets MapScene.exitRequested and makes isOngoing() return false.
			new TimedMessage(this, "游戏结束!", 2000L).run();
			MapScene.instance.exitRequested = true;
			this.ongoing = false;
			shouldDetach = true;
		} else if (this.escapeRequested) {
			this.escapeRequested = false;
			// Escape succeeds only when the battle allows it and GameUtil.random(100) returns at
			// most 30. On failure the same tick goes on to the next actor's turn.
			if (this.canEscape && GameUtil.random(100) <= 30) {
				new TimedMessage(this, "逃跑成功", 2000L).run();
				shouldDetach = true;
			} else {
				new TimedMessage(this, "逃跑失败", 2000L).run();
			}
		}
		if (shouldDetach) {
			return true;
		}
		// Exactly one actor acts on any tick that does not end the battle.
		this.advanceTurn();
		return false;
	}

	/**
	 * Scans turnOrder cyclically from turnIndex and lets the first living actor act, then moves
	 * turnIndex to the slot after it. For example, with two members and two monsters, turnIndex 3
	 * and monster 3 fallen, the scan wraps to slot 0. If no actor is alive, nothing happens and
	 * turnIndex stays.
	 */
	private void advanceTurn() {
		for (int offset = 0; offset < this.turnOrder.size(); ++offset) {
			final int slot = (this.turnIndex + offset) % this.turnOrder.size();
			final Role actor = (Role) this.turnOrder.elementAt(slot);
			if (actor.currentHp <= 0) {
				continue;
			}
			// Type 2 opens the command menu. Type 3 attacks a random living party member. Any
			// other type spends its turn doing nothing.
			switch (actor.type) {
			case 2: {
				this.selectedIndex = slot;
				this.playerTurn(actor);
				break;
			}
			case 3: {
				this.selectedIndex = -1;
				final Role[] group = this.party;
				Vector aliveTargets;
				// tick() only calls advanceTurn() while some party member is alive, so this list
				// has at least one target here.
				if (group != null && group.length != 0) {
					final Vector candidates = new Vector();
					for (int k = group.length - 1; k >= 0; --k) {
						if (group[k] != null && group[k].currentHp > 0) {
							candidates.addElement(group[k]);
						}
					}
					aliveTargets = candidates;
				} else {
					aliveTargets = null;
				}
				// attack a random living member of the other side
				this.enemyStrike(actor, aliveTargets != null && aliveTargets.size() != 0
						? (Role) aliveTargets.elementAt(GameUtil.random(aliveTargets.size())) : null);
				break;
			}
			default:
				break;
			}
			this.turnIndex = (slot + 1) % this.turnOrder.size();
			break;
		}
	}

	/**
	 * Returns at once when nothing is animating, and so skips a repaint. Otherwise it steps and
	 * repaints until both vectors are empty.
	 */
	private void waitEffects() {
		if (this.damageTexts.isEmpty() && this.pendingEffects.isEmpty()) {
			return;
		}
		while (true) {
			final long frameStart = System.currentTimeMillis();
			this.updateEffects();
			this.refreshScreen();
			if (this.damageTexts.isEmpty() && this.pendingEffects.isEmpty()) {
				break;
			}
			// Sleeps for the rest of a 33 ms frame but at least 5 ms, so a frame that took 40 ms
			// still sleeps 5.
			GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
		}
	}

	/**
	 * Loops until the actor's turn is spent: an attack or skill that lands, an escape request, or
	 * the wait command. NUM2 and NUM8 move the cursor and NUM5 confirms, and backing out of target
	 * choice returns to this menu.
	 */
	private void playerTurn(final Role actor) {
		final ChoiceList commands = new ChoiceList(this, BattleScene.commandLabels, 4, 0, false);
		// Clears keys pressed before the turn so they do not choose a command right away.
		GameCanvas.clearKeys();
		while (true) {
			final long frameStart = System.currentTimeMillis();
			final int key = GameCanvas.takePressedKey();
			boolean done = false;
			switch (key) {
			case Canvas.KEY_NUM2: {
				commands.selectPrevious();
				break;
			}
			case Canvas.KEY_NUM8: {
				commands.selectNext();
				break;
			}
			case Canvas.KEY_NUM5: {
				if (commands == null) {
					done = true;
					break;
				}
				final String choice;
				if ((choice = commands.getSelectedText()) == null) {
					done = true;
					break;
				}
				if (choice.equals("攻击")) {
					final Role[] targets;
					final Role target;
					if ((targets = this.selectTargets(this.monsters, false, 1)) != null && (target = targets[0]) != null) {
						// Damage comes from actor.calcDamage against the chosen monster.
						this.playerStrike(actor, target, actor.calcDamage(target));
						done = true;
					}
				} else if (choice.equals("逃跑")) {
					// Only the flag is set here; tick() rolls the escape on its next call.
					this.escapeRequested = true;
					done = true;
				} else if (choice.equals("仙术")) {
					SkillItem skill = null;
					if (actor != null) {
						final Vector skillsVector;
						if ((skillsVector = actor.getSkills()) != null && skillsVector.size() != 0) {
							final TwoColumnList skillList = new TwoColumnList(0, GameCanvas.centerY / 2,
									GameCanvas.screenWidth, GameCanvas.centerY);
							for (int i = 0; i < skillsVector.size(); ++i) {
								final SkillItem templateSkill = (SkillItem) skillsVector.elementAt(i);
								skillList.addItem(templateSkill.name, "" + templateSkill.mpCost);
							}
							boolean skillDone = false;
							while (true) {
								final long listFrameStart = System.currentTimeMillis();
								switch (GameCanvas.takePressedKey()) {
								case -22: {
									skillDone = true;
									break;
								}
								case Canvas.KEY_NUM2: {
									skillList.selectPrevious();
									break;
								}
								case Canvas.KEY_NUM8: {
									skillList.selectNext();
									break;
								}
								case Canvas.KEY_NUM5: {
									final SkillItem chosenSkill;
									// The list index is used on a fresh getSkills() call, so the
									// vector must keep the order the list was built from.
									if ((chosenSkill = (SkillItem) actor.getSkills().elementAt(skillList.getSelectedIndex())).mpCost > actor.currentMp) {
										new TimedMessage(this, "魔法不足!", 2000L).run();
										break;
									}
									skill = chosenSkill;
									skillDone = true;
									break;
								}
								default:
									break;
								}
								if (skillDone) {
									break;
								}
								skillList.paint(GameCanvas.graphics, skillList.originX, skillList.originY);
								GameCanvas.instance.repaintNow();
								GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - listFrameStart)));
							}
						}
					}
					if (skill != null) {
						final Role[] spellTargets;
						if ((spellTargets = this.selectTargets(this.monsters, false, 1)) != null) {
							// MP is taken only after a target is confirmed, so cancelling target
							// choice costs nothing. Damage is calcDamage plus power, so 20 plus 15
							// gives 35.
							actor.currentMp -= skill.mpCost;
							this.playerStrike(actor, spellTargets[0],
									actor.calcDamage(spellTargets[0]) + skill.power);
							done = true;
						}
					}
				} else if (choice.equals("待机")) {
					done = true;
				}
				break;
			}
			default:
				break;
			}
			if (done) {
				break;
			}
			// Each idle frame advances effects, repaints the scene and then draws the menu on top.
			this.updateEffects();
			this.paint(GameCanvas.graphics);
			commands.paint(GameCanvas.graphics);
			GameCanvas.instance.repaintNow();
			GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
		}
		return;
	}

	/**
	 * Returns a one-element array holding the living role under the cursor when NUM5 is pressed,
	 * or null on key code -22. NUM2 moves to the next living role and NUM8 to the previous one,
	 * both wrapping.
	 */
	private Role[] selectTargets(final Role[] group, final boolean allowDead, final int count) {
		if (group == null) {
			return null;
		}
		// A start index of -1 makes the search begin at index 0.
		int currentIndex = findNextAlive(group, -1, false);
		if (currentIndex == -1) {
			return null;
		}
		Role[] targets = pickTargets(group, currentIndex, 1, false);
		while (true) {
			final long frameStart = System.currentTimeMillis();
			final int key = GameCanvas.takePressedKey();
			boolean done = false;
			switch (key) {
			case Canvas.KEY_NUM5: {
				done = true;
				break;
			}
			case -22: {
				return null;
			}
			case Canvas.KEY_NUM2: {
				currentIndex = findNextAlive(group, currentIndex, false);
				targets = pickTargets(group, currentIndex, 1, false);
				break;
			}
			case Canvas.KEY_NUM8: {
				int previousAlive = -1;
				// Walks backward from the slot before the cursor, wrapping: with three roles and
				// the cursor at 0 it tries 2, 1 and then 0.
				if (group != null) {
					for (int prevCandidate = (currentIndex - 1 + group.length) % group.length, loopCounter = 0; loopCounter < group.length; ++loopCounter, prevCandidate = (prevCandidate
							- 1 + group.length) % group.length) {
						final Role candidate = group[prevCandidate];
						if (candidate != null && candidate.currentHp > 0) {
							previousAlive = prevCandidate;
							break;
						}
					}
					if (previousAlive < 0) {
						previousAlive = currentIndex;
					}
				}
				currentIndex = previousAlive;
				targets = pickTargets(group, currentIndex, 1, false);
				break;
			}
			default:
				break;
			}
			if (done) {
				return targets;
			}
			this.updateEffects();
			this.paint(GameCanvas.graphics);
			// The pointer is drawn over the freshly painted scene each frame.
			if (targets != null) {
				for (int j = 0; j < targets.length; ++j) {
					this.drawTargetPointer(GameCanvas.graphics, targets[j]);
				}
			}
			GameCanvas.instance.repaintNow();
			GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
		}
	}

	/**
	 * Collects up to count roles from startIndex onward, wrapping and skipping fallen ones unless
	 * allowDead, or returns null if none qualify. With count 1, start 2 fallen and role 0 alive,
	 * the result is role 0.
	 */
	private static Role[] pickTargets(final Role[] group, final int startIndex, final int count, final boolean allowDead) {
		if (group == null || count <= 0) {
			return null;
		}
		final Vector targetVec = new Vector();
		int found = 0;
		int current = startIndex;
		for (int scanned = 0; scanned < group.length; ++scanned) {
			final Role candidate = group[current];
			if (candidate.currentHp > 0 || allowDead) {
				targetVec.addElement(candidate);
				if (++found == count) {
					break;
				}
			}
			current = (current + 1) % group.length;
		}
		if (targetVec.size() == 0) {
			return null;
		}
		final Role[] coll = new Role[targetVec.size()];
		for (int k = 0; k < coll.length; ++k) {
			coll[k] = (Role) targetVec.elementAt(k);
		}
		return coll;
	}

	/**
	 * Scans forward from the slot after startIndex, wrapping once round the array, for the first
	 * non-null role with HP above 0.
	 */
	private static int findNextAlive(final Role[] list, final int startIndex, final boolean allowWrap) {
		if (list == null) {
			return -1;
		}
		final int searchStart = (startIndex + 1) % list.length;
		int idx = searchStart;
		for (int loop = 0; loop < list.length; ++loop) {
			final Role candidate = list[idx];
			if (candidate != null && candidate.currentHp > 0) {
				return idx;
			}
			idx = (idx + 1) % list.length;
		}
		return idx;
	}

	/**
	 * A null group counts as defeated, and so does an empty one, since the loop finds no living
	 * role.
	 */
	private static boolean allDefeated(final Role[] group) {
		if (group == null) {
			return true;
		}
		for (int i = 0; i < group.length; ++i) {
			if (group[i].currentHp > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each monster adds at most one item. The result is null rather than an empty array when
	 * nothing drops, and tick() checks for that.
	 */
	private SkillItem[] rollDrops() {
		final Vector collected = new Vector();
		for (int i = 0; i < monsters.length; ++i) {
			final Role actor = monsters[i];
			// An item needs two passes of random(100) <= dropRate, and it is fetched only after the
			// first pass.
			if (GameUtil.random(100) <= actor.dropRate) {
				final SkillItem candidate;
				if ((candidate = ResourceLoader.getItem(actor.dropItemId)) != null
						&& GameUtil.random(100) <= actor.dropRate) {
					collected.addElement(candidate);
				}
			}
		}
		if (collected.size() == 0) {
			return null;
		}
		final SkillItem[] coll = new SkillItem[collected.size()];
		for (int k = 0; k < coll.length; ++k) {
			coll[k] = (SkillItem) collected.elementAt(k);
		}
		return coll;
	}

	/**
	 * Integer average of gold over monsters, used as the gold reward. Divides by monsters.length.
	 */
	private int averageGold() {
		int sum = 0;
		for (int i = 0; i < monsters.length; ++i) {
			sum += monsters[i].gold;
		}
		// Gold 10 and 25 give 17; Math.max keeps a negative sum from giving a negative reward.
		return Math.max(0, sum / this.monsters.length);
	}

	/**
	 * The actor steps 16 px left and pauses 400 ms, then the target shakes for five 100 ms frames.
	 * Both return to place before HP falls, and the method blocks until the damage number settles.
	 * HP may go below zero, and other code treats 0 or below as fallen.
	 */
	private void playerStrike(final Role actor, final Role target, final int damage) {
		if (actor == null) {
			return;
		}
		actor.pixelX -= 16;
		this.refreshScreen();
		GameUtil.sleep(400L);
		// The shake is relative to this saved x, so the target ends exactly where it began.
		final int homeX = target.pixelX;
		for (int i = 0; i < 5; ++i) {
			// i from 0 to 4 gives offsets -4, +4, -4, +4, -4 around homeX.
			target.pixelX = 4 * (i % 2 == 0 ? -1 : 1) + homeX;
			this.refreshScreen();
			GameUtil.sleep(100L);
		}
		target.pixelX = homeX;
		actor.pixelX += 16;
		this.refreshScreen();
		// HP falls only after the animation, so the panel bars show the old value during the
		// shake.
		target.currentHp -= damage;
		final NumberLabel damageText = createDamageText(damage, 16776960, target.pixelX, target.pixelY, 0);
		this.damageTexts.addElement(damageText);
		this.waitEffects();
	}

	/**
	 * Draws this widget into the canvas graphics and forces an immediate repaint; each animation
	 * step uses it.
	 */
	private void refreshScreen() {
		this.paint(GameCanvas.graphics);
		GameCanvas.instance.repaintNow();
	}

	/**
	 * Mirrors playerStrike() with the actor stepping 16 px right. Damage is computed here with
	 * calcDamage, and the number drifts the other way.
	 */
	private void enemyStrike(final Role actor, final Role target) {
		if (actor == null) {
			return;
		}
		actor.pixelX += 16;
		this.refreshScreen();
		GameUtil.sleep(400L);
		final int homeX = target.pixelX;
		for (int i = 0; i < 5; ++i) {
			target.pixelX = 4 * (i % 2 == 0 ? -1 : 1) + homeX;
			this.refreshScreen();
			GameUtil.sleep(100L);
		}
		target.pixelX = homeX;
		actor.pixelX -= 16;
		this.refreshScreen();
		final int damage = actor.calcDamage(target);
		target.currentHp -= damage;
		final NumberLabel damageText = createDamageText(damage, 16776960, target.pixelX, target.pixelY, 1);
		this.damageTexts.addElement(damageText);
		this.waitEffects();
	}

	/**
	 * restY is the rest line y, speedY the vertical speed (starting at -8, upward), gravity is
	 * added to it each frame, and driftX is the sideways drift.
	 */
	private static NumberLabel createDamageText(final int damage, final int color, final int x, final int y,
			final int direction) {
		final NumberLabel fx = new NumberLabel(damage, color);
		fx.pixelX = x;
		fx.pixelY = y;
		fx.restY = y;
		fx.speedY = -8;
		fx.gravity = 1;
		// Direction 1, used by enemyStrike(), drifts right; any other value, such as the 0 from
		// playerStrike(), drifts left.
		if (direction == 1) {
			fx.driftX = 1;
		} else {
			fx.driftX = -1;
		}
		return fx;
	}

	private void updateEffects() {
		for (int i = 0; i < this.party.length; ++i) {
			this.party[i].advanceTick();
		}
		for (int i = 0; i < this.monsters.length; ++i) {
			this.monsters[i].advanceTick();
		}
		final Vector completed = new Vector();
		for (int i = 0; i < this.damageTexts.size(); ++i) {
			final NumberLabel textAnim = (NumberLabel) this.damageTexts.elementAt(i);
			// fall towards the rest line and bounce with half the speed until it settles
			if (textAnim.pixelY != textAnim.restY || textAnim.speedY != 0) {
				textAnim.speedY += textAnim.gravity;
				textAnim.pixelX += textAnim.driftX;
				textAnim.pixelY += textAnim.speedY;
				if (textAnim.pixelY >= textAnim.restY) {
					textAnim.speedY = -Math.abs(textAnim.speedY / 2);
					textAnim.pixelY = textAnim.restY;
				}
			}
			if (textAnim.speedY == 0 && textAnim.restY == textAnim.pixelY) {
				completed.addElement(textAnim);
			}
		}
		for (int j = 0; j < completed.size(); ++j) {
			this.damageTexts.removeElement(completed.elementAt(0));
		}
	}

	/**
	 * Party roles (type 2) get a mirrored pointer off the top-left of their pixel point, offset by
	 * half hitWidth and hitHeight. Monsters (type 3) get a plain pointer off the top-right.
	 */
	private void drawTargetPointer(final Graphics g, final Role target) {
		if (this.pointerImage == null || target == null) {
			return;
		}
		switch (target.type) {
		case 2: {
			final int px = target.pixelX - target.hitWidth / 2;
			final int py = target.pixelY - target.hitHeight / 2;
			GameUtil.drawTransformed(g, this.pointerImage, Sprite.TRANS_MIRROR, px, py, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		}
		case 3: {
			final int px = target.pixelX + target.hitWidth / 2;
			final int py = target.pixelY - target.hitHeight / 2;
			g.drawImage(this.pointerImage, px, py, Graphics.BOTTOM | Graphics.LEFT);
			break;
		}
		default:
			break;
		}
		if (target.type == 3) {
			// A monster at 50% HP gets 50 * 40 / 100 - 2 = 18 px of fill inside a 39 by 6 outline.
			final int barX = target.pixelX - 20;
			final int barY = target.pixelY - 7;
			g.setColor(16723742);
			g.fillRect(barX + 1, barY + 1, target.getHpPercent() * 40 / 100 - 2, 5);
			g.setColor(0);
			g.drawRect(barX, barY, 39, 6);
		}
	}

	/**
	 * False only after a defeat.
	 */
	public final boolean isOngoing() {
		return this.ongoing;
	}

	static {
		// Layout is computed once when the class loads, from the GameCanvas screen size, so that
		// size must be set before BattleScene is first used.
		BattleScene.panelHeight = GameCanvas.screenHeight / 4;
		BattleScene.counter = 0;
		// With a screen width of 240, each cell is 75 wide and the leftover 15 px split four ways
		// gives a gap of 3.
		BattleScene.cellWidth = GameCanvas.screenWidth / 3 - 5;
		BattleScene.cellGap = (GameCanvas.screenWidth - BattleScene.cellWidth * 3) / 4;
		// With a panel height of 80 and a line height of 16, the padding is (80 - 16 - 6 - 2) / 4
		// = 14.
		BattleScene.rowPadding = (BattleScene.panelHeight - GameUtil.lineHeight - (BattleScene.hpColors.length << 1)
				- 2) / 4;
		BattleScene.panelColors = Panel.defaultBorderColors;
		// Slot k sits 29 px higher than slot k-1. A 320 px screen with an 80 px panel gives y 238,
		// 209 and 180, at three quarters of the width for the party and one quarter for the
		// monsters.
		BattleScene.rightSlotPositions = new int[][] {
				{ GameCanvas.screenWidth * 3 / 4,
						GameCanvas.screenHeight - BattleScene.panelHeight - 29 + 12 + 15 },
				{ GameCanvas.screenWidth * 3 / 4,
						GameCanvas.screenHeight - BattleScene.panelHeight - 58 + 12 + 15 },
				{ GameCanvas.screenWidth * 3 / 4,
						GameCanvas.screenHeight - BattleScene.panelHeight - 87 + 12 + 15 } };
		BattleScene.leftSlotPositions = new int[][] {
				{ GameCanvas.screenWidth / 4,
						GameCanvas.screenHeight - BattleScene.panelHeight - 29 + 12 + 15 },
				{ GameCanvas.screenWidth / 4,
						GameCanvas.screenHeight - BattleScene.panelHeight - 58 + 12 + 15 },
				{ GameCanvas.screenWidth / 4,
						GameCanvas.screenHeight - BattleScene.panelHeight - 87 + 12 + 15 } };
		// playerTurn() compares the chosen text against these same strings.
		BattleScene.commandLabels = new String[] { "攻击", "仙术", "逃跑" };
	}
}
