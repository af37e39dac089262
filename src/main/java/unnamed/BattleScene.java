/*
 * Runs one turn-based battle screen between the player's team on the left and up to three enemies
 * on the right, with three positions per side, and blocks inside its own frame loops for every
 * animation. onEnter saves the player's map state, loads images, places every fighter and plays
 * the entrance sequence. Each later call to update either settles a win, a loss or a flee attempt,
 * or opens the command menu and then lets enemyTurn queue the enemy choices before processActions
 * runs the speed-ordered queue. Actions reach performAttack (physical) or applySkill (spells)
 * through ActionSlot and the static bridge methods, and those share the floatTexts and effects
 * lists that tickAll advances and flushEffects drains. onExit restores the map, the music and the
 * player's position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends Screen {

	// ---- 动作栏常量 ----
	/** 动作栏高度 */
	private static final int ACTION_HEIGHT = 81;

	/** 血条渐变色 */
	private static final int[] BAR_COLORS = { 15834779, 16335426, 11142150, 11866385, 16198956, 10885915 };

	/** 内力条渐变色 */
	private static final int[] BAR_COLORS_ALT = { 9888234, 4902651, 221088, 879531, 3259634, 944797 };

	/** 单个队伍槽位宽度 */
	private static final int SLOT_WIDTH = (game.engine.width - 8) / 3;

	/** 左侧（玩家方）起始 X */
	private static final int LEFT_COL_X = game.engine.width * 8 / 10;

	/** 顶部状态栏高度 */
	private static final int STATUS_BAR_HEIGHT = 58;

	/** 第一排站位 Y */
	private static final int TOP_Y = 164;

	/** 站位行间距 */
	private static final int ROW_HEIGHT = (game.engine.height - TOP_Y - ACTION_HEIGHT) / 2;

	/** 我方 3 个斜线位置 */
	private static final int[][] LEFT_POS = {
		{ LEFT_COL_X,                    TOP_Y },
		{ LEFT_COL_X - game.engine.width / 10,   TOP_Y + ROW_HEIGHT },
		{ LEFT_COL_X,                    TOP_Y + ROW_HEIGHT * 2 }
	};

	/** 右侧（怪物方）起始 X */
	private static final int RIGHT_COL_X = game.engine.width * 2 / 10;

	/** 怪物 3 个斜线位置 */
	private static final int[][] RIGHT_POS = {
		{ RIGHT_COL_X,                       TOP_Y },
		{ RIGHT_COL_X + game.engine.width / 10,       TOP_Y + ROW_HEIGHT },
		{ RIGHT_COL_X,                       TOP_Y + ROW_HEIGHT * 2 }
	};

	/** 战斗中商店出售的物品 ID 列表 */
	private static final int[] EFFECT_IDS = {
		103, 105, 71, 72, 53, 59, 91, 92, 93, 76, 96, 73, 106
	};

	/** 旧场景位置（退出时恢复） */
	private int[] savedPos = new int[2];
	/**
	 * Together with savedPos, these hold the player's action, frame, mirroring and direction from
	 * when the battle started; onExit hands them back through setAnimation and setDirection.
	 */
	private int savedA    = 0;
	private int savedB    = 0;
	private boolean savedFlag = false;
	private int savedC = 2;

	/** 对手主人精灵 */
	private Sprite ownerPet = null;

	/** 怪物数组 */
	private Fighter[] enemies = null;

	/** 玩家精灵 */
	private Sprite ownerSprite = null;

	/** 我方队伍 */
	private Fighter[] allies = null;

	/** 本回合按速度排序的行动队列 */
	private ActionSlot[] actions = null;

	/** 所有精灵队列（我方+怪物+玩家+对手主人） */
	private Sprite[] sprites = null;

	/** 是否由外部传入我方队伍 */
	private boolean hasAllies = false;

	/** 选中箭头图片 */
	private Image arrowImg = null;

	/** 半透明遮罩图片 */
	private Image flashImg = null;

	/** 标记 502：战后 HP 最低的队员回满 HP */
	static final int FLAG_LOCK_BATTLE = 502;

	/** 异常状态图标 */
	private Image[] hitImages = null;

	/** 背景图索引 */
	private int bgIndex = 0;

	/** 战前背景音乐 */
	private int savedBg = 0;

	/** 战斗背景音乐 */
	private int battleId = 0;

	/** 是否可逃跑 */
	private boolean canFlee = true;

	/** 是否野生战斗 */
	private boolean wild = false;

	/** 战斗背景图 */
	private Image bgImg = null;

	/** 底部状态面板背景 */
	private Image panelImg = null;

	/** 属性克制标识 */
	private Image weakImg = null;

	/** 为真时只清屏，不绘制背景和面板 */
	private boolean drawOverlay = false;

	/** a_e0 受击动画集 */
	private AnimSet hitAnim = null;

	/** a_dead 死亡动画集 */
	private AnimSet deadAnim = null;

	/** a_dead 单次播放器 */
	private AnimPlayer deadPlayer = null;

	/** 是否逃跑中 */
	private boolean fleeing = false;

	/** 当前选中索引 */
	private int selected = -1;

	/** 战斗结果：1=胜利, 2=失败或进行中, 3=逃跑 */
	public int state = 2;

	/** 本回合命中次数 */
	private int turnCount = 0;

	/** 面板边框颜色 */
	private static final int borderColors[] = UiDraw.frameColors;

	/** 飘字列表 */
	private Vector floatTexts = new Vector();

	/** 特效列表 */
	private Vector effects = new Vector();

	/** 状态栏文字 */
	private String message = null;

	/** 本场捕捉到的神兽 */
	private Vector capturedList = null;

	/** 震动偏移 */
	private int shakeX = 0, shakeY = 0;

	/** 震动剩余帧数 */
	private int shakeTime = 0;

	/** 胜利奖励的金钱，0 时按怪物等级计算 */
	public short expGain = 0;

	/** 胜利物品列表 */
	private short[] itemIds = null;

	// ---- 状态 ----
	private int animTick = 0;

	/** 队员面板行间距 */
	private static final int PADDING = (73 - (Gfx.fontHeight + 2) - (BAR_COLORS.length + Res.digitImage.getHeight() + 4) * 2)
			/ 4;

	/** 目标箭头闪烁计时 */
	private int flashTick = 0;

	/** 神兽已满时的选项 */
	private static String[] menuItems;

	/** 战斗菜单命令 */
	public static final String[] COMMANDS;

	static {
		String[] battleCommands = { "下达指令", "物品", "捕捉", "逃跑" };
		// tryCapture dispatches on these exact strings with equals, so renaming an entry here
		// means renaming the matching check there.
		menuItems = new String[] { "详细资料", "与身上的神兽对比", "替换", "送去训兽场", "释放" };
		// handleCommand compares the chosen command text with these literals; "商店" opens the shop
		// and returns false, so it does not end the turn.
		COMMANDS = new String[] { "商店", "物品", "指令", "捕捉", "逃跑" };
	}

	/** 构造 */
	public BattleScene(Fighter[] enemies, String ownerPetName, int bgIndex, int battleId, boolean canFlee, boolean fleeFlag, Fighter[] allies, String ownerSpriteName, short[] itemIds, boolean wild) {
		super(3);
		this.enemies = enemies;
		this.bgIndex = bgIndex;
		// The music playing at construction is remembered so that onExit can switch back from the
		// battle track.
		this.savedBg = Res.currentMusic;
		this.battleId = battleId;
		this.canFlee = canFlee;
		this.wild = wild;
		this.allies = allies;
		// When no team is passed in, allies stays null here and placeAllies fills it from the
		// saved team during onEnter.
		this.hasAllies = allies != null;
		// Owner sprites are built only for non-empty names. A null ownerPet later selects the
		// enemy drop-in branch of runIntro and is required before capture is allowed.
		if (ownerPetName != null && !ownerPetName.equals("")) {
			ownerPet = new Sprite(ownerPetName);
		}
		if (ownerSpriteName != null && !ownerSpriteName.equals("")) {
			ownerSprite = new Sprite(ownerSpriteName);
		}
		this.itemIds = itemIds;
	}

	/** 进入 */
	public void onEnter() {
		super.onEnter();
		Gfx.fadeOut(game.engine.graphics, game.engine.screen);
		PetList pets = Main.data.petList;
		// The pet list is hidden and paused for the whole battle; onExit reloads it, then calls
		// init and start.
		Main.data.suspend();
		pets.hide();
		pets.pause();
		game.engine.beginLoading();
		game.engine.setProgress(10);

		// 保存旧场景
		PlayerData player = Main.data.player;
		// The player's position and pose are copied before anything in the battle changes them, so
		// onExit can put the player back exactly as found.
		savedPos[0] = player.x;
		savedPos[1] = player.y;
		savedC = player.getDirection();
		savedA = player.action;
		savedB = player.getFrame();
		savedFlag = player.isMirrored();

		// 加载 battle.pak
		PakFile battlePak = PakFile.open("/battle.pak");
		bgImg = Gfx.loadImage("/bg" + bgIndex + ".png");
		// A missing background for this index falls back to bg0.
		if (bgImg==null) bgImg=Gfx.loadImage("/bg0.png");
		hitAnim = AnimSet.load("a_e0");
		deadAnim = AnimSet.load("a_dead");
		// deadPlayer is one shared player, used by drawSprites to draw every dead fighter.
		deadPlayer = deadAnim.getPlayer(1, false);
		arrowImg = battlePak.getImage("/arrow1.png");
		panelImg = battlePak.getImage("/bg_battle.png");
		battlePak.getImage("/crit.png");
		flashImg = battlePak.getImage("/aphla.png");

		// 加载异常状态图标
		hitImages = new Image[9];
		// Nine status icons, indexed 0..8; drawSprites picks one after mapping a single status bit
		// to an index.
		for (int i = 0; i < hitImages.length; i++) {
			hitImages[i] = battlePak.getImage("zt_" + i + ".png");
		}
		weakImg = battlePak.getImage("weak.png");
		game.engine.setProgress(20);

		// 初始化位置
		placeAllies();
		placeEnemies();
		game.engine.setProgress(60);
		setupPositions();
		// There is one queue slot per fighter on either side, so each fighter holds at most one
		// pending action per round.
		actions = new ActionSlot[allies.length + enemies.length];
		// sortSprites needs the array that setupPositions just filled.
		sortSprites();
		game.engine.setProgress(80);

		// 战斗音乐
		Res.playMusic(battleId, -1, Res.volume);
		game.engine.setProgress(100);
		game.engine.endLoading();

		// fadeIn draws this screen, so every sprite must already be placed and sorted.
		Gfx.fadeIn(game.engine.graphics, game.engine.screen, this);

		// 进入战斗流程
		runIntro();
	}

	/** 把我方、怪物、玩家和对手主人放进精灵数组 */
	private void setupPositions() {
		// The slots are every ally, every enemy, the player sprite, and one more for the opposing
		// owner when present. Example: 3 allies, 2 enemies and an owner give 7 entries.
		int count = allies.length + enemies.length + 1 + (ownerPet != null ? 1 : 0);
		sprites = new Sprite[count];
		int index = 0;
		// 我方
		for (int i = 0; i < allies.length; i++) {
			sprites[index++] = allies[i];
		}
		// 怪物
		for (int i = 0; i < enemies.length; i++) {
			sprites[index++] = enemies[i];
		}
		// 玩家精灵
		sprites[index++] = ownerSprite;
		// 对手主人
		if (ownerPet != null) {
			// index has already moved past the player sprite, so the owner takes the last slot.
			sprites[index] = ownerPet;
		}
	}

	/** 开场特效动画 */
	private void runIntro() {
		setMessage("召唤!");

		// introSprite also marks the end of the wait loop below, but it is only added to effects
		// in the owner branch.
		Sprite introSprite = new Sprite("a_e3");
		introSprite.load();
		AnimSet introAnim = AnimSet.load("a_e4");

		// Without an opposing owner, each enemy gets a drop-in effect at its own spot and its real
		// animation loads afterwards. With an owner, both trainers get the effect and the enemies
		// enter later together with the allies.
		if (ownerPet == null) {
			// 怪物出场特效
			Sprite[] drops = new Sprite[enemies.length];
			for (int i = 0; i < drops.length; i++) {
				drops[i] = new Sprite(introAnim);
				drops[i].setAction(0, 0);
				drops[i].x = enemies[i].x;
				drops[i].y = enemies[i].y;
			}
			if (drops != null && drops.length != 0) {
				// Frame loop aiming at about 33 ms per frame and never sleeping less than 5 ms.
				while (!allSpritesDone(drops)) {
					long frameStart = System.currentTimeMillis();
					for (int i = 0; i < drops.length; i++) {
						if (drops[i] != null) {
							drops[i].update();
							// Below 15 fps a non-key frame is stepped a second time to catch up.
							// Key frames are never skipped this way.
							if (game.engine.screen.fps < 15 && !drops[i].isKeyFrame()) {
								drops[i].update();
							}
						}
					}
					tickAll();
					render(game.engine.graphics);
					for (int i = 0; i < drops.length; i++) {
						if (drops[i] != null) {
							drops[i].paint(game.engine.graphics, drops[i].x, drops[i].y);
						}
					}
					game.engine.screen.flush();
					long elapsed = System.currentTimeMillis() - frameStart;
					Gfx.sleep(Math.max(5L, 33L - elapsed));
				}
			}

			// 特效结束后加载怪物动画
			for (int i = 0; i < enemies.length; i++) {
				Fighter e = enemies[i];
				if (e != null && !e.isDead()) {
					// Enemies load their real animations only after the drop effect ends, so they
					// appear as it finishes; dead enemies are left unloaded.
					e.load();
					Res.cacheAnim(e.animSet);
					e.startAction(0, true);
				}
			}

			// 野生战斗：按动画尺寸从大到小重新排列怪物
			if (wild) {
				// A swap pass that moves larger animations toward index 0, the top slot. Example:
				// sizes 10, 30, 20 end as 30, 20, 10.
				for (int i = 1; i < enemies.length; i++) {
					for (int j = i; j < enemies.length; j++) {
						if (enemies[j].getAnim().getSize() > enemies[j - 1].getAnim().getSize()) {
							Fighter temp = enemies[j - 1];
							enemies[j - 1] = enemies[j];
							enemies[j] = temp;
						}
					}
				}
				// 重新分配坐标
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].x = RIGHT_POS[i][0];
					enemies[i].y = RIGHT_POS[i][1];
				}
				setupPositions();
				sortSprites();
			}

			redraw();
		} else {
			// 玩家和对手主人身上的出场特效
			ownerSprite.queueAction(1, -1);

			introSprite.setAction(0, 0);
			introSprite.x = ownerSprite.x;
			introSprite.y = ownerSprite.y - ownerSprite.height / 2;
			effects.addElement(introSprite);

			ownerPet.load();
			ownerPet.switchAction(0);
			// The owner stands one tenth of the screen width left of RIGHT_COL_X, the same spot
			// placeEnemies uses.
			ownerPet.x = RIGHT_COL_X - game.engine.width / 10;
			ownerPet.y = TOP_Y + ROW_HEIGHT;

			// A second sprite on the same AnimSet, so the two effects play independently.
			introSprite = new Sprite(introSprite.animSet);
			introSprite.setAction(0, 0);
			introSprite.x = ownerPet.x;
			introSprite.y = ownerPet.y - ownerPet.height / 2;
			effects.addElement(introSprite);
		}

		// 等待出场特效播完
		if (introSprite != null && (floatTexts.contains(introSprite) || effects.contains(introSprite))) {
			while (true) {
				long frameStart = System.currentTimeMillis();
				tickAll();
				redraw();
				if (!floatTexts.contains(introSprite) && !effects.contains(introSprite)) {
					break;
				}
				long elapsed = System.currentTimeMillis() - frameStart;
				Gfx.sleep(Math.max(5L, 33L - elapsed));
			}
		}

		// Both trainers play a one-shot action and then queue idle (0, -1). runSpriteQueue blocks
		// until both are finished and idle; allSpritesDone ignores a null ownerPet entry.
		ownerSprite.queueAction(2, 0);
		ownerSprite.queueAction(0, -1);
		if (ownerPet != null) {
			ownerPet.queueAction(1, 0);
			ownerPet.queueAction(0, -1);
		}
		runSpriteQueue(new Sprite[] { ownerSprite, ownerPet });

		// 我方（有对手主人时也包括怪物）的出场特效
		Fighter[] players = new Fighter[allies.length + (ownerPet == null ? 0 : enemies.length)];
		System.arraycopy(allies, 0, players, 0, allies.length);
		if (ownerPet != null) {
			System.arraycopy(enemies, 0, players, allies.length, enemies.length);
		}
		for (int i = 0; i < players.length; i++) {
			Fighter f = players[i];
			if (f != null) {
				// Dead fighters show the death animation instead of the entrance effect.
				if (f.isDead()) {
					f.animSet = deadAnim;
				} else {
					f.animSet = introAnim;
				}
				f.setAction(0, 0);
			}
		}
		// The Fighter[] is passed as Sprite[] through array covariance.
		runSpriteQueue((Sprite[]) players);

		// 切回自身动画
		for (int i = 0; i < players.length; i++) {
			Sprite s = players[i];
			if (s != null) {
				// Each fighter reloads its own animation, because the shared intro or death set
				// temporarily replaced animSet.
				s.load();
				Res.cacheAnim(s.animSet);
				s.startAction(0, true);
			}
		}

		redraw();

		// A short pause before the status text is cleared, so the last intro frame stays visible.
		Gfx.sleep(200L);
		setMessage(null);
	}

	/** 初始化我方队伍位置 */
	private void placeAllies() {
		// 玩家
		if (ownerSprite == null) {
			// By default the player sprite uses the map player's sprite name with "s" appended. It
			// is placed one tenth of the width to the right of the ally column.
			ownerSprite = new Sprite(Main.data.player.spriteName + "s");
		}
		ownerSprite.load();
		ownerSprite.setAction(0, -1);
		ownerSprite.x = LEFT_COL_X + game.engine.width / 10;
		ownerSprite.y = TOP_Y + ROW_HEIGHT;

		// 队伍
		if (allies == null) {
			// Allies come from the saved team when none were passed. LEFT_POS holds three
			// positions, one for each team index.
			allies = Main.data.getTeam();
		}

		for (int i = 0; i < allies.length; i++) {
			Fighter f = allies[i];
			f.x = LEFT_POS[i][0];
			f.y = LEFT_POS[i][1];
			// Allies are unmirrored and face direction 1. Status and statusTurns are cleared so no
			// effect carries over into the battle.
			f.mirrored = false;
			f.setDirection(1);
			f.statusTurns = 0;
			f.status = 0;
		}
	}

	/** 初始化怪物位置 */
	private void placeEnemies() {
		if (ownerPet != null) {
			// 对手主人站在怪物一侧
			ownerPet.x = RIGHT_COL_X - game.engine.width / 10 ;
			ownerPet.y = TOP_Y + ROW_HEIGHT;
		}
		for (int i = 0; i < enemies.length; i++) {
			Fighter f = enemies[i];
			// Enemies are mirrored and face direction 0. drawTargetArrow, performAttack and the
			// status icon placement all choose sides from these direction values.
			f.mirrored = true;
			f.x = RIGHT_POS[i][0];
			f.y = RIGHT_POS[i][1];
			f.setDirection(0);
		}
	}

	/** 退出 */
	public void onExit() {
		game.engine.beginLoading();
		game.engine.setProgress(10);

		// Cached battle resources are released before the map state is restored.
		Res.releaseAll();

		// 清除背景/怪物引用
		bgImg = null;
		enemies = null;

		deadAnim = null;
		hitAnim = null;

		game.engine.setProgress(30);

		// 恢复旧场景
		PlayerData player;
		(player = Main.data.player).load();
		player.x = savedPos[0];
		player.y = savedPos[1];
		player.setAnimation(savedA, savedB, -1, savedFlag, true);
		player.setDirection(savedC);
		if (Main.data.followers != null) {
			for (int i = 0; i < Main.data.followers.length; i++) {
				Main.data.followers[i].x = player.x;
				Main.data.followers[i].y = player.y;
			}
		}

		// 标记 502：HP 最低的队员回满 HP
		if (Main.data.player.hasFlag(FLAG_LOCK_BATTLE)) {
			Fighter f = allies[0];
			for (int i = 1; i < allies.length; i++) {
				if (allies[i].hp < f.hp) f = allies[i];
			}
			f.hp = f.maxHp;
		}
		// 标记 503：内力最低的队员回满内力
		if (Main.data.player.hasFlag(503)) {
			Fighter f = allies[0];
			for (int i = 1; i < allies.length; i++) {
				if (allies[i].mp < f.mp) f = allies[i];
			}
			f.mp = f.maxMp;
		}

		// resetState runs for every ally before the allies reference is dropped.
		for (int i = 0; i < allies.length; i++) {
			allies[i].resetState();
		}
		game.engine.setProgress(50);
		allies = null;

		// 恢复音乐和地图
		game.engine.setProgress(60);
		Res.playMusic(savedBg, -1, Res.volume);
		game.engine.setProgress(70);
		PetList pets = Main.data.petList;
		// The pet list is reloaded from saved data by its id, then init and start run in that
		// order.
		pets.load(Main.data.getData(pets.id));
		game.engine.setProgress(80);
		pets.init();
		game.engine.setProgress(90);
		pets.start();
		game.engine.setProgress(100);
		game.engine.endLoading();

		super.onExit();
	}

	/** 绘制 */
	public void paint(Graphics g, int x, int y) {
		// drawOverlay is set during a critical-hit effect. It clears the screen instead of drawing
		// the background and panels, so only sprites and effects show.
		if (drawOverlay) {
			game.engine.clearScreen(g);
		}
		if (!drawOverlay) {
			drawBackground(g);
			drawTopBar(g);
			drawStatPanel(g);
		}
		// 裁剪到状态栏与动作栏之间
		int[] prevClip = Gfx.saveClip(g);
		// Sprites are clipped to the band between the top bar and the action panel. On a
		// 320-pixel-high screen that band runs from y 58 to 239.
		g.clipRect(0, STATUS_BAR_HEIGHT, game.engine.width, game.engine.height - STATUS_BAR_HEIGHT - ACTION_HEIGHT);
		// 绘制所有战斗精灵
		drawSprites(g);
		// 恢复裁剪
		Gfx.restoreClip(g, prevClip);

		// 胜利时盖上遮罩
		if (state == 1) {
			// update sets state to 1 as victory begins, so from then on the tiled overlay image
			// covers the whole screen.
			Gfx.drawTiled(g, flashImg, 0, 0, game.engine.width, game.engine.height);
		}
	}

	/** 绘制战斗背景 */
	private void drawBackground(Graphics g) {
		if (bgImg != null) {
			// The background is cropped to the field band and offset by the shake values, so
			// screen shake moves the background drawn here.
			Gfx.drawRegion(g, bgImg, 0, 0, Math.min(bgImg.getWidth(), game.engine.width),
				Math.min(bgImg.getHeight(), game.engine.height - STATUS_BAR_HEIGHT - ACTION_HEIGHT),
				0, shakeX, shakeY + STATUS_BAR_HEIGHT, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** 绘制战斗精灵（我方+怪物+飘字+特效） */
	private void drawSprites(Graphics g) {
		// 先绘制精灵（死亡时用死亡动画）
		for (int i = 0; i < sprites.length; i++) {
			Sprite s = sprites[i];
			if (s != null) {
				// type 3 marks a Fighter. Dead fighters are drawn with the shared death player,
				// mirrored when they face direction 0.
				if (s.type == 3 && ((Fighter) s).isDead()) {
					deadPlayer.paint(g, s.x, s.y, s.getDirection() == 0);
				} else {
					s.paint(g, s.x, s.y);
				}
				// 异常状态图标
				if (s.type == 3) {
					Fighter f = (Fighter) s;
					if (f != null && f.status != 0 && !f.isDead()) {
						int idx;
						// Only single-bit status values have an icon. The icon index is the bit
						// position, except that 128, 256 and 512 map to 6, 7 and 8 because bit 64
						// has no icon. Any other value reaches default, and continue moves on to
						// the next sprite.
						switch (f.status) {
							case 1: idx = 0; break;
							case 2: idx = 1; break;
							case 4: idx = 2; break;
							case 8: idx = 3; break;
							case 16: idx = 4; break;
							case 32: idx = 5; break;
							case 128: idx = 6; break;
							case 256: idx = 7; break;
							case 512: idx = 8; break;
							default: continue;
						}
						Image img = hitImages[idx];
						if (img != null) {
							// The icon sits above the head: left-aligned at the body's left edge
							// for direction 1, and right-aligned at the right edge otherwise.
							if (f.getDirection() == 1) {
								g.drawImage(img, f.x - f.width / 2, f.y - f.height, Graphics.BOTTOM | Graphics.LEFT);
							} else {
								g.drawImage(img, f.x + f.width / 2, f.y - f.height, Graphics.BOTTOM | Graphics.RIGHT);
							}
						}
					}
				}
			}
		}
		// 飘字
		for (int i = 0; i < floatTexts.size(); i++) {
			Entity f = (Entity) floatTexts.elementAt(i);
			f.paint(g, f.x, f.y);
		}
		// 特效
		for (int i = 0; i < effects.size(); i++) {
			Entity s = (Entity) effects.elementAt(i);
			s.paint(g, s.x, s.y);
		}
	}

	/** 绘制底部状态面板 */
	private void drawStatPanel(Graphics g) {
		int barTop = game.engine.height - ACTION_HEIGHT;
		// animTick cycles 0..9, once per panel draw, and drives the selection blink.
		animTick = (animTick + 1) % 10;

		// 面板背景图
		Gfx.drawTiled(g, panelImg, 0, barTop, game.engine.width, ACTION_HEIGHT);

		// 面板边框
		UiDraw.drawFrame(g, borderColors, 0, barTop, game.engine.width, ACTION_HEIGHT);

		// 队伍
		int paddingY = 4;
		int x = 4;
		// There are always three slots of SLOT_WIDTH, and empty slots still advance x. Example: at
		// a width of 240, SLOT_WIDTH is 77 and the slots start at x 4, 81 and 158.
		for (int i = 0; i < 3; i++) {
			int statY = barTop + paddingY;

			if (i < allies.length) {
				Fighter f = allies[i];
				int y = statY + PADDING;
				// Names and numbers are centred at x + width/6, close to the slot centre because
				// SLOT_WIDTH is about a third of the width.
				int cx = x + game.engine.width / 6;
				Gfx.drawText(g, 0, 16777215, f.name, cx, y, Graphics.TOP | Graphics.HCENTER);

				// 血条
				y += Gfx.fontHeight + 2 + PADDING;
				// Bars use three quarters of the slot width, centred inside it.
				int barW = SLOT_WIDTH * 3 / 4;
				int barX = x + (SLOT_WIDTH - barW) / 2;
				Gfx.drawBar(g, barX, y, barW, 0, BAR_COLORS, f.hpPercent());

				// After each bar, y advances by BAR_COLORS.length + 2, the same allowance that
				// PADDING reserves for a bar.
				y += BAR_COLORS.length + 2;
				Gfx.drawSlash(g, Res.digitImage, cx, y, Graphics.TOP | Graphics.HCENTER);
				// The current value is right-aligned left of the slash, and the maximum is
				// left-aligned right of it.
				Gfx.drawNumber(g, Res.digitImage, f.getHp(), cx - Res.digitWidth / 2, y, Graphics.TOP | Graphics.RIGHT);
				Gfx.drawNumber(g, Res.digitImage, f.maxHp, cx + Res.digitWidth / 2, y, Graphics.TOP | Graphics.LEFT);

				// 内力条
				y += Res.digitImage.getHeight() + PADDING + 1;
				Gfx.drawBar(g, barX, y, barW, 0, BAR_COLORS_ALT, f.mpPercent());

				y += BAR_COLORS.length + 2;
				Gfx.drawSlash(g, Res.digitImage, cx, y, Graphics.TOP | Graphics.HCENTER);
				Gfx.drawNumber(g, Res.digitImage, f.getMp(), cx - Res.digitWidth / 2, y, Graphics.TOP | Graphics.RIGHT);
				Gfx.drawNumber(g, Res.digitImage, f.maxMp, cx + Res.digitWidth / 2, y, Graphics.TOP | Graphics.LEFT);
			}

			// 选中效果
			if (i == selected) {
				// Two nested rectangles, 73 and 75 pixels high, switch colour every 5 draws. 73 is
				// the same slot height that PADDING is computed from.
				g.setColor(animTick < 5 ? 16755968 : 16776871);
				g.drawRect(x+SLOT_WIDTH/16, barTop + paddingY, SLOT_WIDTH*15/16, 73);
				g.drawRect(x+SLOT_WIDTH/16-1, barTop + paddingY-1, SLOT_WIDTH*15/16+2, 75);
			}
			x += SLOT_WIDTH;
		}
	}

	/** 绘制战斗标题栏 */
	private void drawTopBar(Graphics g) {
		g.setColor(2954256);
		g.fillRect(0, 0, game.engine.width, STATUS_BAR_HEIGHT);

		UiDraw.drawFrame(g, borderColors, 0, 0, game.engine.width, STATUS_BAR_HEIGHT);

		// 状态栏文字
		Gfx.drawText(game.engine.graphics, 0, 16776960, message, game.engine.centerX, 29 - Gfx.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** 每回合调用，返回 true 表示战斗结束 */
	public boolean update() {
		// turnCount counts key-frame hits in the coming round and restarts at zero on each call.
		turnCount = 0;

		// 怪物全灭：胜利
		if (allDead(enemies)) {
			setMessage("战斗胜利!");

			// 胜利动作
			Sprite[] finisher;
			if (ownerPet != null) {
				finisher = new Sprite[] { ownerPet, ownerSprite };
				ownerPet.setAction(2, 0);
			} else {
				finisher = new Sprite[] { ownerSprite };
			}
			ownerSprite.setAction(5, 0);
			// This blocks until the victory poses finish. Setting state to 1 afterwards also turns
			// on the overlay in paint.
			runSpriteQueue(finisher);
			state = 1;

			// 每个队员获得的经验
			int[] gains = new int[allies.length];
			for (int i = 0; i < gains.length; i++) {
				Fighter a = allies[i];
				int levelSum;
				// Dead allies and allies at level 30 gain nothing.
				if (a != null && !a.isDead() && a.getLevel() != 30) {
					int avg = 0;
					for (int k = 0; k < enemies.length; k++) {
						Fighter e = enemies[k];
						// 比自己低 10 级及以上的怪物不给经验
						if (e != null && e.getLevel() + 10 > a.getLevel()) {
							int base = e.getExpReward();
							// 低 5 级以上的按级差折算
							if (a.getLevel() - 5 > e.getLevel()) {
								base -= (a.getLevel() - 5 - e.getLevel()) * base / 5;
							}
							avg += base;
						}
					}
					// The integer division comes before the multiplication by three, and a
					// negative total clamps to 0. Example: a total of 40 with three allies gives
					// 40 / 3 * 3 = 39.
					levelSum = Math.max(0, avg / allies.length * 3);
				} else {
					levelSum = 0;
				}
				gains[i] = levelSum;
			}

			int[] levelDone = new int[gains.length];
			int[] maxLevels = new int[allies.length];
			for (int i = 0; i < maxLevels.length; i++) {
				// Name widths are used to place each gain number just right of its centred name.
				maxLevels[i] = Gfx.font.stringWidth(allies[i].name);
			}
			int playerMaxLevel = Gfx.font.stringWidth(Main.data.player.name);
			int g2 = 0;

			// 金钱奖励，未指定时按怪物等级计算
			int expGain = Math.max(0, this.expGain);
			if (expGain == 0) {
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i] != null) {
						expGain += enemies[i].getLevel() << 1;
					}
				}
			}

			Graphics g = game.engine.graphics;
			int remaining = expGain;
			int step = Math.max(1, expGain / 10);
			int digitH = Math.max(Res.digitImage.getHeight(), Res.levelIcon.getHeight());
			int rowH = Math.max(Gfx.fontHeight, Fighter.expColors.length + digitH);

			int progressW = game.engine.width / 4;
			// Six rows and seven equal gaps fill the screen height.
			int lineGap = (game.engine.height - rowH * 6) / 7;

			// Pending key input is cleared before this loop starts reading keys.
			game.engine.clearKey();
			while (true) {
				long frameStart = System.currentTimeMillis();
				int key = game.engine.getKey();

				// 逐帧发放金钱
				if (remaining > 0) {
					// Math.min limits the last payment to what is left; after that, remaining is
					// no longer positive and payment stops.
					Main.data.money += Math.min(step, remaining);
					remaining -= step;
				}

				// 逐帧发放队员经验
				for (int i = 0; i < levelDone.length; i++) {
					int before = levelDone[i];
					// levelDone tracks how much of each gain has been paid so far, and only the
					// change since the last frame is added to exp.
					levelDone[i] = Gfx.approach(levelDone[i], gains[i]);
					allies[i].exp += levelDone[i] - before;
				}

				// 玩家经验
				int playerBefore = g2;
				// The player always receives 10 experience, paid out the same way.
				g2 = Gfx.approach(g2, 10);
				Main.data.player.exp += g2 - playerBefore;

				// 全部完成？
				boolean finished = true;
				for (int i = 0; i < levelDone.length; i++) {
					if (gains[i] != levelDone[i]) {
						finished = false;
						break;
					}
				}
				// Level-ups and the confirm check run only once every ally's gain has been fully
				// paid.
				if (finished) {
					// 队员升级
					for (int i = 0; i < allies.length; i++) {
						Fighter a = allies[i];
						if (a != null && a.getLevel() < 30 && a.exp >= a.expNext) {
							String n = a.name;
							// levelUp returns the stat gains: showLevelUp reads indexes 0..8, and
							// index 9 is the form id passed to showLearnSkill.
							int[] stats = a.levelUp();
							showLevelUp(a, stats);
							showLearnSkill(n, a, stats[9]);
						}
					}
					// 玩家升级
					if (Main.data.player.level < 30) {
						if (Main.data.player.exp >= Main.data.player.expNext) {
							PlayerData p = Main.data.player;
							if (p.level < 30) {
								// A player level-up zeroes exp and raises the threshold by 20
								// percent, for example from 100 to 120.
								p.exp = 0;
								p.level++;
								p.expNext = p.expNext * 12 / 10;
							}
						}
					}
					// 确认键：发放掉落和捕捉到的神兽后结束
					if (key == 53) {
						Item[] drops = dropItems();
						if (drops != null) {
							for (int i = 0; i < drops.length; i++) {
								if (drops[i] != null) {
									Main.data.addItem(drops[i], 1);
									new Toast("得到:" + drops[i].name).show();
								}
							}
						}
						if (capturedList != null) {
							for (int i = 0; i < capturedList.size(); i++) {
								tryCapture((Fighter) capturedList.elementAt(i));
							}
						}
						return true;
					}
				}

				// 绘制结算界面
				Gfx.drawTiled(g, flashImg, 0, 0, game.engine.width, game.engine.height);
				int textY = lineGap;
				Gfx.drawText(g, 0, 16777215, "钱:" + Main.data.money, game.engine.width / 3, textY, Graphics.TOP | Graphics.HCENTER);
				Gfx.drawText(g, 0, 16776960, "+" + expGain, game.engine.width * 2 / 3, textY, Graphics.TOP | Graphics.HCENTER);
				textY += rowH + lineGap;
				Gfx.drawText(g, 0, 16777215, "经验值:", game.engine.width / 3, textY, Graphics.TOP | Graphics.HCENTER);
				// 玩家
				textY += rowH + lineGap;
				Gfx.drawText(g, 0, 16711680, Main.data.player.name, game.engine.width / 3, textY + rowH / 2 - Gfx.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
				Gfx.drawSignedNumber(g, Res.digitImage, 10, game.engine.width / 3 + playerMaxLevel / 2 + 2, textY + rowH / 2, Graphics.VCENTER | Graphics.LEFT, true);
				// 等级
				g.drawImage(Res.levelIcon, game.engine.width * 3 / 4, textY + digitH, Graphics.BOTTOM | Graphics.RIGHT);
				Gfx.drawNumber(g, Res.digitImage, Main.data.player.level, game.engine.width * 3 / 4, textY + digitH, Graphics.BOTTOM | Graphics.LEFT);
				// 经验条
				int progX = game.engine.width * 3 / 4 - progressW / 2;
				// The bar shows exp within the current level as a percentage; for example, 30 of
				// 120 gives 25.
				Gfx.drawBar(g, progX, textY + digitH, progressW, 0, Fighter.expColors, Main.data.player.exp % Main.data.player.expNext * 100 / Main.data.player.expNext);

				// 队员
				textY += rowH + lineGap;
				for (int i = 0; i < allies.length; i++) {
					if (allies[i] != null && !allies[i].isDead() && allies[i].getLevel() < 30) {
						Gfx.drawText(g, 0, 16777215, allies[i].name, game.engine.width / 3, textY + rowH / 2 - Gfx.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
						Gfx.drawSignedNumber(g, Res.digitImage, gains[i], game.engine.width / 3 + maxLevels[i] / 2 + 2, textY + rowH / 2, Graphics.VCENTER | Graphics.LEFT, true);
						g.drawImage(Res.levelIcon, game.engine.width * 3 / 4, textY + digitH, Graphics.BOTTOM | Graphics.RIGHT);
						Gfx.drawNumber(g, Res.digitImage, allies[i].getLevel(), game.engine.width * 3 / 4, textY + digitH, Graphics.BOTTOM | Graphics.LEFT);
						int progX2 = game.engine.width * 3 / 4 - progressW / 2;
						Gfx.drawBar(g, progX2, textY + digitH, progressW, 0, Fighter.expColors, allies[i].exp % allies[i].expNext * 100 / allies[i].expNext);
					}
					// The row position advances even for skipped allies, so each ally keeps a
					// fixed line.
					textY += rowH + lineGap;
				}

				game.engine.screen.flush();
				long elapsed = System.currentTimeMillis() - frameStart;
				Gfx.sleep(Math.max(5L, 33L - elapsed));
			}
		} else if (allDead(allies)) {
			return onDefeat();
		} else if (fleeing) {
			fleeing = false;
			// The flee chance is 50 minus 5 for every 100 levels by which the team's
			// Fighter.totalLevel exceeds the enemies'. A difference of 10 gives 10 * 5 / 100 = 0,
			// leaving 50. The flee succeeds when Gfx.dice(100) is at most the chance.
			int maxLv = Fighter.totalLevel(enemies);
			int chance = 50 - (Fighter.totalLevel(allies) - maxLv) * 5 / 100;
			if (Gfx.dice(100) <= chance) {
				state = 3;
				new Toast("逃跑成功", 2000L).show();
				return true;
			}
			// A failed flee falls through, so the enemies still act and the round is played.
			new Toast("逃跑失败", 2000L).show();
		}

		// 下达指令并执行本回合
		enemyTurn();
		return false;
	}

	/** 升级：逐行展示属性变化，并提示习得的技能 */
	private static void showLevelUp(Fighter f, int[] stats) {
		Graphics g = game.engine.graphics;
		// The panel is five lines tall, holding ten fields at two per line.
		int panelH = Math.max(Gfx.fontHeight + 2, Res.damageDigits.getHeight()) * 5 + 8;
		int panelW = game.engine.width;
		int panelX = (game.engine.width - panelW) / 2;
		int panelY = (game.engine.height - panelH) / 2;
		int shown = -1;
		// shown starts at -1 and rises once per 500 ms frame, revealing one more field's gain each
		// time. The loop draws 11 frames, or ends after the next draw when 5 is pressed.
		while (shown < 10) {
			// 确认键直接显示全部
			if (game.engine.getKey() == 53) {
				shown = 10;
			}
			g.setColor(2455690);
			g.fillRect(panelX, panelY, panelW, panelH);
			g.setColor(16776960);
			int lineH = Math.max(Res.damageDigits.getHeight(), Gfx.fontHeight + 2);
			int value = 0;
			int lineY = panelY + 4 + lineH / 2;
			for (int row = 0; row < 10; row++) {
				String label;
				switch (row) {
					case 0:
						label = f.name;
						break;
					case 1:
						label = "等级";
						value = f.getLevel();
						break;
					case 2:
						label = "生命";
						value = f.maxHp;
						break;
					case 3:
						label = "内力";
						value = f.maxMp;
						break;
					case 4:
						label = "攻击";
						value = f.attack;
						break;
					case 5:
						label = "防御";
						value = f.defense;
						break;
					case 6:
						label = "敏捷";
						value = f.agility;
						break;
					case 7:
						label = "智慧";
						value = f.wisdom;
						break;
					case 8:
						label = "成长";
						value = f.getGrowth();
						break;
					case 9:
						label = "亲密";
						value = f.getIntimacy() / 100;
						break;
					default:
						continue;
				}
				// Even rows go in the left column and odd rows in the right; lineY moves down
				// after each odd row.
				int textX = row % 2 == 0 ? panelX + 4 + 2 : panelX + panelW / 2;
				Gfx.drawText(g, 0, 16776960, label, textX, lineY - Gfx.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
				int numX = textX + (Gfx.font.stringWidth(label) + 1);
				if (row != 0) {
					// Revealed rows show the new value, an arrow and the gain. Other rows show the
					// value minus the gain, which is the value before the level-up. Level (row 1)
					// always gains 1, and rows 2..9 read stats[0..7].
					if (row <= shown) {
						// 新值 + 箭头 + 增量
						Gfx.drawNumber(g, Res.digitImage, value, numX, lineY, Graphics.VCENTER | Graphics.LEFT);
						int arrowX = numX + ((value + "").length() * Res.digitWidth + 1);
						Gfx.drawTransformed(g, Res.arrowImage, 5, arrowX, lineY, Graphics.VCENTER | Graphics.LEFT);
						int gainX = arrowX + Res.arrowImage.getHeight();
						Gfx.drawSignedNumber(g, Res.damageDigits, row == 1 ? 1 : stats[row - 2], gainX, lineY, Graphics.VCENTER | Graphics.LEFT, true);
					} else {
						// 升级前的值
						Gfx.drawNumber(g, Res.digitImage, value - (row == 1 ? 1 : stats[row - 2]), numX, lineY, Graphics.VCENTER | Graphics.LEFT);
					}
				}
				if (row % 2 != 0) {
					lineY += lineH;
				}
			}
			UiDraw.drawBox(g, UiDraw.frameColors, panelX, panelY, panelW, panelH);
			game.engine.screen.flush();
			shown++;
			Gfx.sleep(500L);
		}
		Item learned;
		// stats[8] is looked up as a skill. When one is found, a toast names it inside colour
		// markup.
		if ((learned = Res.getSkill(stats[8])) != null) {
			new Toast(f.name + "习得" + "#0000ff" + learned.name + "#!").show();
		}
	}

	/** 打开指令菜单，再让怪物选择行动，最后执行本回合 */
	private void enemyTurn() {
		selected = -1;
		// The player's command menu runs modally first; the enemies choose only after it closes.
		BattleMenu bar = new BattleMenu(this);
		bar.showModal();
		// 怪物行动
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && !enemies[i].isDead()) {
				Fighter enemy = enemies[i];
				if (enemy != null) {
					setMessage(enemy.name + "(" + Item.elementName(enemy.info.element) + ")");
					SkillItem skill = enemy.chooseSkill();
					Fighter[] targets;
					// 单体攻击我方时 70% 几率打等级最低的
					if (skill.targetSide == 1 && Gfx.random(100) < 70 && skill.targetMode == 1) {
						targets = new Fighter[] { pickWeakest(allies) };
					} else {
						targets = pickRandom(skill.targetSide == 1 ? allies : enemies, skill.targetMode == 1 ? 1 : allies.length);
					}
					// addAction inserts by speed, so enemy and ally actions share a single
					// ordering.
					addAction(new ActionSlot(this, enemy, skill, targets));
					flushEffects();
					setMessage(null);
				}
			}
		}
		processActions();
	}

	/** 震动计时器 */
	private void tickShake() {
		// Each tick flips the sign of the offset, so the background jitters between plus and minus
		// shakeX. The offset clears when the count reaches zero.
		if (shakeTime <= 0)
			return;
		shakeTime--;
		if (shakeTime <= 0) {
			shakeX = shakeY = 0;
		} else {
			shakeX = -shakeX;
			shakeY = -shakeY;
		}
	}

	/** 按顺序执行行动队列，先结算异常状态 */
	private void processActions() {
		selected = -1;
		for (int i = 0; i < actions.length; i++) {
			ActionSlot action = actions[i];
			if (action != null) {
				// 为真时本回合不执行指令
				boolean duplicated = false;
				Fighter f = action.actor;
				// Status effects resolve at the start of the actor's slot, and each resolution
				// uses up one turn of the status.
				if (f != null && !f.isDead() && f.status != 0 && f.statusTurns > 0) {
					f.statusTurns--;
					int delta = 0;
					switch (f.status) {
						// Status 2 costs 10% of max HP and status 16 costs 10% of max MP; with
						// maxHp 250, the HP loss is 25. Status 8 skips the action. Status 32 uses
						// skill 2001, in place, on a random living unit from a side picked by a
						// coin flip, and also skips the action.
						case 2:
							delta = -f.maxHp / 10;
							f.changeHp(delta);
							break;
						case 8:
							duplicated = true;
							break;
						case 16:
							delta = -f.maxMp / 10;
							f.changeMp(delta);
							break;
						case 32: {
							// 随机攻击一个单位
							Fighter t = pickRandomAlive(Gfx.random(100) > 50 ? allies : enemies);
							if (f != null && t != null) {
								performAttack(f, t, Res.getSkill(2001), true);
							}
							duplicated = true;
							break;
						}
						default:
							break;
					}
					// Only the HP or MP drain produces a float number, and flushEffects waits for
					// it before the round continues.
					if (delta != 0) {
						floatTexts.addElement(floatImage(delta, Res.damageDigits, f.x, f.y));
						flushEffects();
					}
					if (f.isDead()) {
						playAnim(deadAnim.getPlayer(0, f.getDirection() == 0), 0, f.x, f.y);
					}
					// The status clears once its turns run out.
					if (f.statusTurns <= 0) {
						f.status = 0;
					}
				}
				if (!duplicated) {
					action.execute();
				}
				// Each handled slot is emptied, and the loop stops as soon as either side is wiped
				// out.
				actions[i] = null;
				// 检查战斗结束
				if (allDead(enemies) || allDead(allies)) {
					return;
				}
			}
		}
	}

	/** 阻塞直到所有飘字和特效播完 */
	private void flushEffects() {
		// Returns at once when nothing is playing. Otherwise it steps and redraws at about 33 ms
		// per frame until both lists are empty.
		if (floatTexts.isEmpty() && effects.isEmpty())
			return;
		while (true) {
			long frameStart = System.currentTimeMillis();
			tickAll();
			redraw();
			if (floatTexts.isEmpty() && effects.isEmpty()) {
				return;
			}
			long elapsed = System.currentTimeMillis() - frameStart;
			Gfx.sleep(Math.max(5L, 33L - elapsed));
		}
	}

	/** 找下一个存活队员 */
	private int nextAlive(int index) {
		// The search starts after index, so passing -1 starts at 0. It returns -1 when no later
		// ally is alive.
		if (++index < 0) index = 0;
		for (; index < allies.length; index++) {
			if (!allies[index].isDead()) {
				return index;
			}
		}
		return -1;
	}

	/** 创建数字飘字 */
	private static FloatText floatImage(int number, Image numImg, int x, int y) {
		FloatText f = new FloatText(number, numImg);
		f.x = x;
		f.y = y;
		// The text rises 42 pixels at 3 per update, which is about 14 updates, or fewer when
		// tickAll doubles the updates.
		f.endY = f.y - 42;
		f.speed = -3; // 向上飘出
		return f;
	}

	/** 创建数值说明飘字 */
	private static FloatText itemFloat(int id, int x, int y, int color) {
		// The colour argument is not read. The text comes from Item.valueText and is drawn in red
		// by textFloat.
		return textFloat(Item.valueText(id), x, y);
	}

	/** 创建红色文字飘字 */
	private static FloatText textFloat(String text, int x, int y) {
		// A null text returns null instead of a FloatText.
		if (text == null) return null;
		FloatText f = new FloatText(text, 16711680);
		f.x = x;
		f.y = y;
		f.endY = f.y - 42;
		f.speed = -3;
		return f;
	}

	/** 弹出物品选择框，返回选中的物品 */
	private static Item rollItem(int id) {
		// ItemSource is given the category id chosen by handleCommand: 1 for items that are used,
		// 2 for capture items. A null selection means cancel.
		ItemSource src = new ItemSource(id);
		Menu dlg = new Menu(src, game.engine.width / 8, game.engine.height / 8, game.engine.width * 3 / 4, game.engine.height * 3 / 4);
		dlg.showModal();
		return src.getSelected();
	}

	/** 目标选择（2/8 键切换，5 键确定，右软键取消） */
	private Fighter[] selectTargets(Fighter[] group, boolean includeDead, int maxCount, Item action) {
		if (group == null) return null;
		// The cursor starts on the first selectable member, counting from index 0.
		int index = pickIndex(group, -1, includeDead);
		if (index == -1) return null;

		// pickFrom expands the cursor to up to maxCount consecutive selectable members, wrapping
		// around the end of the group.
		Fighter[] selected = pickFrom(group, index, maxCount, includeDead);
		while (true) {
			long frameStart = System.currentTimeMillis();
			int key = game.engine.getKey();
			switch (key) {
				case -7: // 返回
					return null;
				case 50: { // 上一个
					if (group == null) {
						index = -1;
					} else {
						int actual = group.length;
						// The up key searches backward with wrap-around for a selectable member;
						// if none qualifies, the cursor stays where it was.
						int temp = (index - 1 + actual) % actual;
						for (int offset = 0; offset < actual; offset++) {
							Fighter f = group[temp];
							if (f != null && (includeDead || !f.isDead())) {
								index = temp;
								break;
							}
							temp = (temp - 1 + actual) % actual;
						}
					}
					selected = pickFrom(group, index, maxCount, includeDead);
					break;
				}
				case 53: // 确定
					return selected;
				case 56: // 下一个
					// The down key reuses pickIndex, which searches forward.
					index = pickIndex(group, index, includeDead);
					selected = pickFrom(group, index, maxCount, includeDead);
					break;
				default:
					break;
			}
			tickAll();
			render(game.engine.graphics);
			if (selected != null) {
				for (int i = 0; i < selected.length; i++) {
					if (selected[i] != null) {
						drawTargetArrow(game.engine.graphics, action, selected[i]);
					}
				}
				// With a single target, the status bar shows its name and element.
				if (selected.length == 1 && selected[0] != null) {
					setMessage(selected[0].name + "[ " + Item.elementName(selected[0].info.element) + " ]");
				}
			}
			game.engine.screen.flush();
			long elapsed = System.currentTimeMillis() - frameStart;
			Gfx.sleep(Math.max(5L, 33L - elapsed));
		}
	}

	/** 从起始位置取指定数量目标 */
	private static Fighter[] pickFrom(Fighter[] group, int index, int maxCount, boolean includeDead) {
		if (group == null || maxCount <= 0) return null;
		Vector cache = new Vector();
		int count = 0;
		int temp = index;
		// Each slot is visited once, starting at index and wrapping around. Example: a group of 3,
		// index 2, maxCount 2 and everyone alive give members 2 and 0.
		for (int i = 0; i < group.length; i++) {
			Fighter f = group[temp];
			if (f != null && (!f.isDead() || includeDead)) {
				cache.addElement(f);
				count++;
				if (count == maxCount) break;
			}
			temp = (temp + 1) % group.length;
		}
		if (cache.size() == 0) return null;
		Fighter[] result = new Fighter[cache.size()];
		cache.copyInto(result);
		return result;
	}

	/** 绘制目标箭头（有属性克制时与克制标识交替闪烁）和血条 */
	private void drawTargetArrow(Graphics g, Item action, Fighter f) {
		if (arrowImg == null || f == null) return;
		boolean useFlash = false;
		// Only skills (type 3) get the element hint, and only when the skill is strong or weak
		// against the target.
		if (action != null && action.type == 3) {
			useFlash = Item.isStrongAgainst(((SkillItem) action).element, f.info.element) || Item.isWeakAgainst(((SkillItem) action).element, f.info.element);
		}
		// In each 20-frame cycle, the element mark shows in frames 0..9 and the arrow in frames
		// 10..19.
		flashTick = (flashTick + 1) % 20;
		int y = f.y - f.height / 2;
		// Direction 0 places the marker right of the body. Direction 1 places it left of the body,
		// with the arrow image drawn transformed.
		switch (f.getDirection()) {
			case 0: {
				int x = f.x + f.width / 2;
				if (!useFlash || flashTick >= 10) {
					// 箭头
					g.drawImage(arrowImg, x, y, Graphics.VCENTER | Graphics.LEFT);
				} else {
					// 克制标识
					drawHitMark(g, action, f, x, y, Graphics.VCENTER | Graphics.LEFT);
				}
				break;
			}
			case 1: {
				int x = f.x - f.width / 2;
				if (!useFlash || flashTick >= 10) {
					Gfx.drawTransformed(g, arrowImg, 2, x, y, Graphics.VCENTER | Graphics.RIGHT);
				} else {
					drawHitMark(g, action, f, x, y, Graphics.VCENTER | Graphics.RIGHT);
				}
				break;
			}
			default:
				break;
		}
		// 血条
		if (f.type == 3) {
			int x = f.x - 20;
			int y2 = f.y - 7;
			int w = 39;
			int h = 6;
			g.setColor(13245467);
			// The HP fill is 40 * percent / 100 - 2 pixels wide; at 50% that is 18 pixels inside
			// the 39x6 outline.
			g.fillRect(x + 1, y2 + 1, 40 * f.hpPercent() / 100 - 2, 5);
			g.setColor(0);
			g.drawRect(x, y2, w, h);
		}
	}

	/** 绘制属性克制标识：左半为克制，右半为被克制 */
	private void drawHitMark(Graphics g, Item action, Fighter f, int cx, int cy, int anchor) {
		if (weakImg == null || action == null || action.type != 3 || f == null) return;
		// The left half of weakImg marks "strong against" and the right half "weak against".
		// Strong is checked first.
		if (Item.isStrongAgainst(((SkillItem) action).element, f.info.element)) {
			Gfx.drawRegion(g, weakImg, 0, 0, weakImg.getWidth() / 2, weakImg.getHeight(), 0, cx, cy, anchor);
		} else if (Item.isWeakAgainst(((SkillItem) action).element, f.info.element)) {
			Gfx.drawRegion(g, weakImg, weakImg.getWidth() / 2, 0, weakImg.getWidth() / 2, weakImg.getHeight(), 0, cx, cy, anchor);
		}
	}

	/** 随机挑一个存活成员 */
	private static Fighter pickRandomAlive(Fighter[] group) {
		Vector alive = aliveVector(group);
		if (alive == null || alive.size() == 0) return null;
		// Returns null when the group is null, empty or has nobody alive.
		return (Fighter) alive.elementAt(Gfx.random(alive.size()));
	}

	/** 等级最低的存活成员 */
	private static Fighter pickWeakest(Fighter[] group) {
		if (group == null) return null;
		Fighter result = null;
		for (int i = 0; i < group.length; i++) {
			if (group[i] != null && !group[i].isDead()) {
				// Ties keep the earlier member. The result is null when nobody is alive.
				if (result == null) result = group[i];
				if (group[i].getLevel() < result.getLevel()) result = group[i];
			}
		}
		return result;
	}

	/** 随机取定量成员 */
	private static Fighter[] pickRandom(Fighter[] group, int count) {
		Vector g = aliveVector(group);
		if (g == null || g.size() == 0) return null;
		// Asking for at least as many as are alive returns all of them, in aliveVector's reverse
		// index order. Otherwise picks are drawn without repeats, because each pick is removed
		// from the vector.
		if (count >= g.size()) {
			Fighter[] all = new Fighter[g.size()];
			for (int i = 0; i < all.length; i++) {
				all[i] = (Fighter) g.elementAt(i);
			}
			return all;
		}
		Fighter[] result = new Fighter[count];
		for (int i = 0; i < result.length; i++) {
			int x = Gfx.random(g.size());
			result[i] = (Fighter) g.elementAt(x);
			g.removeElementAt(x);
		}
		return result;
	}

	/** 返回所有存活成员的 Vector */
	private static Vector aliveVector(Fighter[] group) {
		if (group == null || group.length == 0) return null;
		Vector alive = new Vector();
		// The vector is built from the end backwards, so the results are in reverse index order. A
		// null or empty group gives null; a group with nobody alive gives an empty vector.
		for (int i = group.length - 1; i >= 0; i--) {
			if (group[i] != null && !group[i].isDead()) {
				alive.addElement(group[i]);
			}
		}
		return alive;
	}

	/** 从 index 之后找下一个可选目标 */
	private static int pickIndex(Fighter[] group, int index, boolean includeDead) {
		if (group == null) return -1;
		// Probing starts at index + 1 and wraps around. When no member is selectable, the loop
		// ends back at the first probed slot and returns that index.
		int temp = (index + 1) % group.length;
		for (int i = 0; i < group.length; i++) {
			Fighter f = group[temp];
			if (f != null && (includeDead || !f.isDead())) {
				return temp;
			}
			temp = (temp + 1) % group.length;
		}
		return temp;
	}

	/** 检查是否全部单位阵亡 */
	private static boolean allDead(Fighter[] group) {
		// Null groups and null slots count as dead, which is how captured enemies, set to null,
		// drop out of the battle.
		if (group == null) return true;
		for (int i = 0; i < group.length; i++) {
			if (group[i] != null && !group[i].isDead()) {
				return false;
			}
		}
		return true;
	}

	/** 战败处理 */
	private boolean onDefeat() {
		// state 2 marks the defeat. After the player's defeat pose, changeHp(1) is applied to
		// every ally.
		state = 2;
		setMessage("战斗失败!");

		// 玩家战败动作
		ownerSprite.setAction(6, 0);
		runSprite(ownerSprite);

		for (int i = 0; i < allies.length; i++) {
			allies[i].changeHp(1);
		}
		return true;
	}

	/**
	 * 新旧形象交替显示后提示
	 * @param name 宠物名称
	 * @param f 宠物
	 * @param skillId 新形象编号，小于 0 时不显示
	 */
	private static void showLearnSkill(String name, Fighter f, int skillId) {
		// Returns silently when the form id is negative or any resource is missing.
		if (skillId < 0) return;
		PetForm skill = Res.getPetForm(skillId);
		if (skill == null) return;
		AnimSet set = AnimSet.load(skill.animName);
		if (set == null) return;
		AnimPlayer anim = set.getPlayer(0, false);
		if (anim == null) return;

		Graphics g = game.engine.graphics;
		AnimPlayer owner = f.getAnim();

		// 屏幕居中的 100x100 区域
		int px = (game.engine.width - 100) / 2;
		int py = (game.engine.height - 100) / 2;

		// 读取背景
		Image bg = Gfx.loadImage("/bg_pets.png");

		// 交替显示，间隔逐渐缩短
		int frames = 10;
		// Eleven rounds alternate the old and new appearance, each shown for i * 50 ms, falling
		// from 500 ms to 0, so the flicker speeds up.
		for (int i = frames; i >= 0; i--) {
			// 背景
			if (bg != null) {
				// The background fills the 100x100 box as two halves: the image right-anchored at
				// the centre, and a mirrored copy left-anchored there.
				g.drawImage(bg, px + 50, py, Graphics.TOP | Graphics.RIGHT);
				Gfx.drawTransformed(g, bg, 2, px + 50, py, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(9727058);
				g.fillRect(px, py, 100, 100);
			}
			owner.paint(g, px + 50, py + 50 + f.height / 2);
			game.engine.screen.flush();
			Gfx.sleep((long) (i * 50));
			if (bg != null) {
				g.drawImage(bg, px + 50, py, Graphics.TOP | Graphics.RIGHT);
				Gfx.drawTransformed(g, bg, 2, px + 50, py, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(9727058);
				g.fillRect(px, py, 100, 100);
			}
			anim.paint(g, px + 50, py + 50 + skill.height / 2);
			game.engine.screen.flush();
			Gfx.sleep((long) (i * 50));
		}
		// 停在新形象
		if (bg != null) {
			g.drawImage(bg, px + 50, py, Graphics.TOP | Graphics.RIGHT);
			Gfx.drawTransformed(g, bg, 2, px + 50, py, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(9727058);
			g.fillRect(px, py, 100, 100);
		}
		anim.paint(g, px + 50, py + 50 + skill.height / 2);
		game.engine.screen.flush();
		Gfx.sleep(2000L);

		// The toast text uses "#" colour markup around the pet and form names.
		new Toast("#00cc00" + name + "#" + "智慧" + "#00cc00" + skill.name + "#" + "了" + "!").show();
	}

	/** 获取掉落物品 */
	private Item[] dropItems() {
		// There is one entry per id; an id with no item yields null, and update skips nulls.
		if (itemIds == null) return null;
		Item[] items = new Item[itemIds.length];
		for (int i = 0; i < itemIds.length; i++) {
			items[i] = Res.getItem(itemIds[i]);
		}
		return items;
	}

	/** 单体攻击（冲上前攻击，再退回原位） */
	private void performAttack(Fighter attacker, Fighter target, SkillItem skill, boolean inPlace) {
		if (attacker == null || skill == null || target == null) return;
		// When the target has already died, an attack by an ally is dropped; any other attacker
		// switches to a random living ally.
		if (target.isDead()) {
			if (isDeadTarget(attacker)) {
				setMessage("目标死亡,放弃攻击");
				return;
			}
			target = pickRandomAlive(allies);
		}

		// 消耗内力
		attacker.changeMp(-skill.mpCost);
		boolean crit = attacker.rollCritical();
		if (crit) {
			// 暴击特效
			drawOverlay = true;
			AnimSet critEffect = AnimSet.load("a_e1");
			if (critEffect != null) {
				playAnim(critEffect.getPlayer(0, false), 0, attacker.x, attacker.y - attacker.height / 2);
			}
			drawOverlay = false;
			redraw();
		}

		// 记录位置
		int ox = attacker.x, oy = attacker.y;

		// 移动到目标身前
		if (!inPlace) {
			// The run action 4 is used only when the attacker's animation set has it.
			if (attacker.animSet.getPlayer(4, attacker.mirrored) != null) {
				attacker.switchAction(4);
			}
			int tx, ty;
			// The attacker stops 50 pixels in front of the target on its facing side and moves
			// there through Gfx.approach. Only the background and sprites are drawn while it
			// moves.
			if (attacker.getDirection() == 0) {
				tx = target.x - 50;
				ty = target.y;
			} else {
				tx = target.x + 50;
				ty = target.y;
			}
			Graphics g = game.engine.graphics;
			while (attacker.x != tx || attacker.y != ty) {
				long frameStart = System.currentTimeMillis();
				tickAll();
				attacker.x = Gfx.approach(attacker.x, tx);
				attacker.y = Gfx.approach(attacker.y, ty);
				drawBackground(g);
				drawSprites(g);
				game.engine.screen.flush();
				long elapsed = System.currentTimeMillis() - frameStart;
				Gfx.sleep(Math.max(5L, 33L - elapsed));
			}
			// Sprites are re-sorted so draw order matches the attacker's new y.
			sortSprites();
			render(game.engine.graphics);
			game.engine.screen.flush();
		}

		// 攻击动作
		attacker.setAnimation(1, 0, 0, attacker.mirrored, true);
		boolean hit = true;

		if (attacker != null && target != null && !target.isDead()) {
			Graphics g = game.engine.graphics;
			int skip = -1;
			// 伤害按命中帧数平分
			int c = attacker.getAnim() == null ? 1 : attacker.getAnim().getHitCount();
			while (!attacker.isFinished()) {
				long frameStart = System.currentTimeMillis();
				tickAll();
				tickShake();

				if (attacker.isKeyFrame() && skip != attacker.getFrame() && hit) {
					turnCount++;
					// 目标受击
					target.setAction(3, 0);
					target.queueAction(0, -1);
					skip = attacker.getFrame();
					Sprite hitFx = new Sprite(hitAnim);
					hitFx.setAction(0, 0);
					hitFx.x = target.x;
					hitFx.y = target.y - target.height / 2;
					effects.addElement(hitFx);
					int damage;
					FloatText ft;
					// A non-negative result lowers HP. A negative one is turned into text through
					// Item.valueText and leaves HP unchanged.
					if ((damage = skill.apply(attacker, target, crit) / c) >= 0) {
						target.changeHp(-damage);
						hit = true;
						ft = floatImage(-damage, Res.damageDigits, target.x, target.y);
					} else {
						ft = captureFloat(damage, target.x, target.y, attacker.getDirection());
					}
					floatTexts.addElement(ft);
					// 暴击震动
					if (crit) {
						shakeX = 5;
						shakeY = 0;
						shakeTime = 5;
					}
				}

				render(g);
				game.engine.screen.flush();
				long elapsed = System.currentTimeMillis() - frameStart;
				Gfx.sleep(Math.max(5L, 33L - elapsed));
			}
			// The shake is reset when the animation ends, so no offset remains.
			shakeTime = 0;
			shakeX = 0;
			shakeY = 0;

			// 动画没有命中帧时在结束后结算
			if (skip == -1) {
				if (hit) {
					int damage;
					FloatText ft;
					if ((damage = skill.apply(attacker, target, crit)) >= 0) {
						target.changeHp(-damage);
						ft = floatImage(-damage, Res.damageDigits, target.x, target.y);
					} else {
						ft = captureFloat(damage, target.x, target.y, attacker.getDirection());
					}
					floatTexts.addElement(ft);
				} else {
					floatTexts.addElement(textFloat("失误", target.x, target.y));
				}
			}
			// 目标死亡
			if (target.isDead()) {
				playAnimSet(deadAnim, 0, target.getDirection() == 0, 0, target.x, target.y);
			}
		}

		// 退回原位
		if (!inPlace) {
			// The attacker snaps back to its saved spot. A dead attacker keeps its current action.
			attacker.x = ox;
			attacker.y = oy;
			sortSprites();
		}
		if (!attacker.isDead()) {
			attacker.switchAction(0);
		}

		redraw();
		flushEffects();

		setMessage(null);
		drawOverlay = false;
	}

	/** 负数结果的文字飘字 */
	private static FloatText captureFloat(int damage, int x, int y, int direction) {
		return textFloat(Item.valueText(damage), x, y);
	}

	/** 法术技能：在目标身上播放技能动画并结算 */
	private void applySkill(Fighter attacker, SkillItem skill, Fighter[] targets) {
		if (attacker == null || skill == null || targets == null || skill.type != 3) return;
		// 过滤死亡
		for (int i = 0; i < targets.length; i++) {
			// Dead targets are set to null in the caller's array, so every later loop skips them.
			if (targets[i] != null && targets[i].isDead()) targets[i] = null;
		}
		AnimPlayer skillAnim = null;
		// The spell animation is named after the skill id. Without one, damage is applied in a
		// single pass after the loop.
		AnimSet set = AnimSet.load("a_m" + skill.id);
		if (set != null) {
			skillAnim = set.getPlayer(0, attacker.getDirection() == 0);
			skillAnim.start(0);
		}

		Graphics g = game.engine.graphics;
		int index = -1;
		int i2 = skillAnim == null ? 1 : skillAnim.getHitCount();
		while (skillAnim != null && !skillAnim.isFinished()) {
			long frameStart = System.currentTimeMillis();
			tickAll();
			skillAnim.update();
			// 帧率低时多走一帧
			if (game.engine.screen.fps < 15 && !skillAnim.isKeyFrame()) {
				skillAnim.update();
			}
			// On each new key frame, every living target takes the apply result divided by the hit
			// count; 60 with 2 hit frames gives 30 twice.
			if (skillAnim.isKeyFrame() && index != skillAnim.getFrame()) {
				turnCount++;
				for (int i = 0; i < targets.length; i++) {
					Fighter target = targets[i];
					if (target == null || target.isDead()) continue;
					target.setAction(3, 0);
					target.queueAction(0, -1);
					index = skillAnim.getFrame();
					Sprite fx = new Sprite(hitAnim);
					fx.setAnimation(0, 0, 0, target.getDirection() == 0);
					fx.x = target.x;
					fx.y = target.y - target.height / 2;
					effects.addElement(fx);
					int damage = skill.apply(attacker, target, false) / i2;
					target.changeHp(-damage);
					if (damage != 0) {
						floatTexts.addElement(floatImage(-damage, Res.damageDigits, target.x, target.y));
					}
				}
			}
			// The field is cleared, then sprites and effects are drawn, plus one copy of the spell
			// animation at each remaining target.
			game.engine.clearScreen(g);
			tickShake();
			drawSprites(g);
			if (skillAnim != null) {
				for (int i = 0; i < targets.length; i++) {
					if (targets[i] != null) {
						skillAnim.paint(g, targets[i].x, targets[i].y);
					}
				}
			}
			game.engine.screen.flush();
			long elapsed = System.currentTimeMillis() - frameStart;
			Gfx.sleep(Math.max(5L, 33L - elapsed));
		}
		// 没有动画或命中帧时直接结算
		if (index == -1) {
			for (int i = 0; i < targets.length; i++) {
				Fighter fighter = targets[i];
				if (fighter == null || fighter.isDead()) continue;
				int damage = skill.apply(attacker, fighter, false);
				fighter.changeHp(-damage);
				if (damage != 0) {
					floatTexts.addElement(floatImage(-damage, Res.damageDigits, fighter.x, fighter.y));
				}
			}
		}
		flushEffects();
		// 异常状态判定（非野生战斗需判定两次）
		short[] effects = new short[targets.length];
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] == null || targets[i].isDead()) continue;
			// In a battle that is not wild, a first successful roll is replaced by a second roll,
			// so the status must succeed twice. A target that gets a status shakes for 10 frames
			// through animateSlide.
			effects[i] = skill.rollStatus();
			if (effects[i] != 0) {
				if (!wild) {
					effects[i] = skill.rollStatus();
					if (effects[i] == 0) continue;
				}
				targets[i].shakeFrames = 10;
			}
		}
		animateSlide(targets);
		// 附加异常状态
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != 0) {
				if (targets[i] == null || targets[i].isDead()) continue;
				// The status is applied after the shake, so its icon appears once the shake ends.
				targets[i].addStatus(effects[i], skill.statusTurns);
			}
		}
		for (int i = 0; i < targets.length; i++) {
			Fighter fighter = targets[i];
			if (fighter == null) continue;
			if (fighter.isDead()) {
				playAnim(deadAnim.getPlayer(0, fighter.getDirection() == 0), 0, fighter.x, fighter.y);
			}
		}
	}

	/** 播放动画集的第一个动画 */
	private void playAnimSet(AnimSet anim, int dummy, boolean mirrored, int unused, int x, int y) {
		if (anim == null) return;
		playAnim(anim.getPlayer(0, mirrored), 0, x, y);
	}

	/** 阻塞播放一段动画 */
	private void playAnim(AnimPlayer anim, int dummy, int x, int y) {
		// A negative start frame returns at once. Otherwise the field is redrawn, with the
		// animation at (x, y), until it finishes.
		if (anim == null || dummy < 0) return;
		anim.start(dummy);
		while (!anim.isFinished()) {
			long frameStart = System.currentTimeMillis();
			anim.update();
			// 帧率低时多走一帧
			if (game.engine.screen.fps < 15 && !anim.isKeyFrame()) {
				anim.update();
			}
			render(game.engine.graphics);
			anim.paint(game.engine.graphics, x, y);
			game.engine.screen.flush();
			long elapsed = System.currentTimeMillis() - frameStart;
			Gfx.sleep(Math.max(5L, 33L - elapsed));
		}
	}

	/** 等待单个精灵的动作完成 */
	private void runSprite(Sprite s) {
		if (s == null) return;
		runSpriteQueue(new Sprite[] { s });
	}

	/** 阻塞等待一组精灵的动作完成 */
	private void runSpriteQueue(Sprite[] queue) {
		if (queue == null || queue.length == 0) return;
		// This loop uses a fixed 20 ms sleep per frame, unlike the 33 ms loops elsewhere.
		while (!allSpritesDone(queue)) {
			tickAll();
			redraw();
			Gfx.sleep(20L);
		}
	}

	/** 所有精灵动作完成 */
	private static boolean allSpritesDone(Sprite[] queue) {
		if (queue == null || queue.length == 0) return true;
		for (int i = queue.length - 1; i >= 0; i--) {
			if (queue[i] != null) {
				// A sprite is done only when its action is finished and it is idle; null entries
				// are ignored.
				if (queue[i].isFinished() && queue[i].isIdle())
					continue;
				return false;
			}
		}
		return true;
	}

	/** 推进精灵、飘字和特效一帧 */
	private void tickAll() {
		// 精灵
		for (int i = 0; i < sprites.length; i++) {
			Sprite s = sprites[i];
			if (s != null) {
				s.update();
				if (game.engine.screen.fps < 15 && !s.isKeyFrame()) {
					s.update();
				}
			}
		}
		// 飘字
		Vector completed = new Vector();
		for (int i = 0; i < floatTexts.size(); i++) {
			FloatText f = (FloatText) floatTexts.elementAt(i);
			f.update();
			if (game.engine.screen.fps < 15) {
				f.update();
			}
			if (f.isDone()) {
				completed.addElement(f);
			}
		}
		for (int i = 0; i < completed.size(); i++) {
			floatTexts.removeElement(completed.elementAt(i));
		}
		// 特效
		pruneEffects();
	}

	/** 推进特效一帧并移除已播完的 */
	private void pruneEffects() {
		Vector completed = new Vector();
		for (int i = 0; i < effects.size(); i++) {
			Sprite s = (Sprite) effects.elementAt(i);
			s.update();
			if (game.engine.screen.fps < 15 && !s.isKeyFrame()) {
				s.update();
			}
			if (s.isFinished()) {
				completed.addElement(s);
			}
		}
		for (int i = 0; i < completed.size(); i++) {
			effects.removeElement(completed.elementAt(i));
		}
	}

	/** 是否我方队员 */
	private boolean isDeadTarget(Fighter f) {
		// True when the fighter is one of the allies. performAttack and castSkill use this to give
		// up instead of picking a new target.
		return Gfx.contains(allies, f);
	}

	/** 把捕捉到的神兽加入队伍，满员时让玩家选择去处 */
	private void tryCapture(Fighter pet) {
		if (pet == null) return;
		// Intimacy is set to 6000 before the pet is added.
		pet.setIntimacy(6000);
		// An addPet result of 0 is success. Any other code is shown through Main.errorMessage, and
		// -11 (carried pets full) opens the choice menu.
		int r = Main.data.addPet(pet);
		if (r == 0) {
			new Toast("捕捉" + pet.name + "成功" + "!").show();
			return;
		}
		new Toast(Main.errorMessage(r)).show();
		// 身上的神兽已满
		if (r == -11) {
			new Toast("身上的神兽已满,\n用#00cc00" + pet.name + "#" + "替换身上的神兽,\n还是放入训兽场?").show();
			Choice actionList = new Choice(menuItems, false);
			actionList.open();
			while (true) {
				long frameStart = System.currentTimeMillis();
				int key = game.engine.getKey();
				switch (key) {
					// Details and compare return to the menu. Replace, store and release close it
					// and return, but a cancelled replace or a failed store stays in the menu.
					// Release adds the pet nowhere.
					case 53: {
						String action = actionList.getSelected();
						if (action.equals("详细资料")) {
							Fighter f = pet;
							if (f != null) {
								CompareInfo panel = new CompareInfo(f);
								Menu dlg = new Menu(panel);
								dlg.bgColor = 9727058;
								dlg.showModal();
							}
							break;
						}
						if (action.equals("与身上的神兽对比")) {
							showCompare(pet);
							break;
						}
						if (action.equals("替换")) {
							if (!showSwapMenu(pet)) {
								break; // 取消
							}
						} else if (action.equals("送去训兽场")) {
							Fighter f = pet;
							int code = Main.data.storePet(f);
							if (code == 0) {
								new Toast(f.name + "已存入训兽场").show();
							} else {
								new Toast(Main.errorMessage(code)).show();
								break;
							}
						} else if (!action.equals("释放")) {
							break;
						}
						actionList.close();
						return;
					}
					default:
						actionList.handleKey(key, key);
						break;
				}
				actionList.paint(game.engine.graphics);
				game.engine.screen.flush();
				long elapsed = System.currentTimeMillis() - frameStart;
				Gfx.sleep(Math.max(5L, 33L - elapsed));
			}
		}
	}

	/** 对比窗口：选择身上的神兽后显示对比 */
	private static void showCompare(Fighter pet) {
		PetPicker menu = new PetPicker(Main.data.pets);
		Menu dlg = new Menu(menu);
		dlg.background = Gfx.loadImage("/bg_menu.png");
		// This runs its own loop with onEnter and onExit instead of showModal, so 5 can open
		// comparisons repeatedly until back (-7) is pressed.
		dlg.onEnter();
		while (true) {
			long frameStart = System.currentTimeMillis();
			int key = game.engine.getKey();
			switch (key) {
				case -7: // 返回
					dlg.onExit();
					return;
				case 53: { // 确定
					Fighter compare = menu.getSelected();
					if (compare != null) {
						InfoPanel cmp = new InfoPanel("对比", compare.compareWith(pet));
						Menu dlg2 = new Menu(cmp);
						dlg2.showModal();
					}
					break;
				}
				default:
					dlg.handleKey(key, key);
					break;
			}
			dlg.render(game.engine.graphics);
			game.engine.screen.flush();
			long elapsed = System.currentTimeMillis() - frameStart;
			Gfx.sleep(Math.max(5L, 33L - elapsed));
		}
	}

	/** 替换身上的神兽，成功替换返回 true */
	private boolean showSwapMenu(Fighter pet) {
		PetPicker menu = new PetPicker(Main.data.pets);
		Menu listMenu = new Menu(menu);
		listMenu.onEnter();
		while (true) {
			long frameStart = System.currentTimeMillis();
			int key = game.engine.getKey();
			switch (key) {
				case -7: // 返回
					listMenu.onExit();
					return false;
				case 53: { // 确定
					Fighter selected = menu.getSelected();
					boolean done = false;
					if (selected != null && pet != null) {
						// A nested choice offers to replace the chosen pet, compare with it, or go
						// back.
						Choice action = new Choice(new String[] { "替换" + selected.name, "对比", "返回" }, true);
						action.open();
						boolean cc = false;
						while (!cc) {
							long t = System.currentTimeMillis();
							int key2 = game.engine.getKey();
							switch (key2) {
								case -7:
									cc = true;
									break;
								case 53: {
									String act = action.getSelected();
									if (act.equals("返回")) {
										cc = true;
									} else if (act.equals("对比")) {
										InfoPanel cmp = new InfoPanel("对比", selected.compareWith(pet));
										Menu dlgC = new Menu(cmp);
										dlgC.showModal();
									} else {
										// 用新神兽替换选中的神兽
										int slot = Main.data.indexOfPet(selected);
										Main.data.pets[slot] = pet;
										int hasSlot = Main.data.countTeam();
										if (hasSlot >= 3) {
											pet.inTeam = false;
										} else {
											pet.inTeam = true;
										}
										cc = true;
										done = true;
									}
									break;
								}
								default:
									action.handleKey(key2, key2);
									break;
							}
							if (cc) break;
							action.paint(game.engine.graphics);
							game.engine.screen.flush();
							long elapsed = System.currentTimeMillis() - t;
							Gfx.sleep(Math.max(5L, 33L - elapsed));
						}
						action.close();
					}
					if (done) {
						listMenu.onExit();
						return true;
					}
					break;
				}
				default:
					listMenu.handleKey(key, key);
					break;
			}
			listMenu.render(game.engine.graphics);
			game.engine.screen.flush();
			long elapsed = System.currentTimeMillis() - frameStart;
			Gfx.sleep(Math.max(5L, 33L - elapsed));
		}
	}

	/** 加入行动队列（按速度从快到慢） */
	private void addAction(ActionSlot ca) {
		if (ca == null || ca.actor == null) return;
		// An empty slot takes the action and a slot with the same actor is overwritten. A faster
		// actor is inserted before the first slower one, shifting later entries right and dropping
		// the last slot. Equal speeds keep arrival order.
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] == null) {
				actions[i] = ca;
				return;
			}
			if (actions[i].actor == ca.actor) {
				actions[i] = ca;
				return;
			}
			Fighter fighter = ca.actor;
			if (fighter.getSpeed() > actions[i].actor.getSpeed()) {
				// 插入排序
				for (int j = actions.length - 1; j > i; j--) {
					actions[j] = actions[j - 1];
				}
				actions[i] = ca;
				return;
			}
		}
	}

	/** 设置状态栏文字 */
	private void setMessage(String txt) {
		message = txt;
		if (txt != null) {
			Gfx.font.stringWidth(message);
		}
	}

	/** 让中了异常状态的目标左右抖动，直到抖动结束 */
	private void animateSlide(Fighter[] group) {
		if (group == null) return;
		// Every 50 ms, fighters whose updateShake still returns false are moved 2 pixels left or
		// right of their saved x, alternating sides. When all report true, their saved x is
		// restored.
		int[] oldX = new int[group.length];
		for (int i = 0; i < oldX.length; i++) {
			if (group[i] != null) {
				oldX[i] = group[i].x;
			}
		}
		boolean done = false;
		int dir = 0;

		while (!done) {
			dir = dir == 0 ? 1 : 0;
			done = true;
			for (int i = 0; i < group.length; i++) {
				Fighter f = group[i];
				if (f != null && !f.updateShake()) {
					done = false;
					f.x = oldX[i] + ((dir != 0) ? -2 : 2);
				}
			}
			redraw();
			Gfx.sleep(50L);
		}
		for (int i = 0; i < group.length; i++) {
			if (group[i] != null) {
				group[i].x = oldX[i];
			}
		}
	}

	/** 排列精灵按 Y 坐标（从上到下） */
	private void sortSprites() {
		if (sprites == null || sprites.length <= 1) return;
		// A bubble sort by y, ascending, with null slots sinking to the end. Lower sprites are
		// drawn later and overlap the ones above them.
		for (int i = 1; i < sprites.length; i++) {
			for (int j = sprites.length - 1; j >= i; j--) {
				if (sprites[j] == null) continue;
				if (sprites[j - 1] == null || sprites[j].y < sprites[j - 1].y) {
					Sprite temp = sprites[j - 1];
					sprites[j - 1] = sprites[j];
					sprites[j] = temp;
				}
			}
		}
	}

	/**
	 * The static bridges below expose private members to other classes in the package, with the
	 * scene passed explicitly.
	 */
	static void drawStatPanel(BattleScene scene, Graphics g) {
		scene.drawStatPanel(g);
	}

	static void addAction(BattleScene scene, ActionSlot slot) {
		scene.addAction(slot);
	}

	static Fighter[] getEnemies(BattleScene scene) {
		return scene.enemies;
	}

	static Fighter[] getAllies(BattleScene scene) {
		return scene.allies;
	}

	static Fighter[] selectTargets(BattleScene scene, Fighter[] group, boolean includeDead, int maxCount, Item action) {
		return scene.selectTargets(group, includeDead, maxCount, action);
	}

	static void setMessage(BattleScene scene, String txt) {
		scene.setMessage(txt);
	}

	static boolean isDeadTarget(BattleScene scene, Fighter f) {
		return scene.isDeadTarget(f);
	}

	static Sprite getOwnerSprite(BattleScene scene) {
		return scene.ownerSprite;
	}

	static void runSprite(BattleScene scene, Sprite s) {
		scene.runSprite(s);
	}

	static boolean hasAllies(BattleScene scene) {
		return scene.hasAllies;
	}

	/** 施放技能：物理技能走单体攻击，其余在原地施法 */
	static void castSkill(BattleScene scene, Fighter caster, Fighter[] targets, SkillItem skill) {
		if (caster == null || targets == null || targets.length == 0 || skill == null) return;
		scene.setMessage(skill.name + "(" + Item.elementName(skill.element) + ")");
		// attackType 1 goes through performAttack on the first target only.
		if (skill.attackType == 1) {
			scene.performAttack(caster, targets[0], skill, false);
			return;
		}
		// 目标都已死亡时重新选择
		if (allDead(targets)) {
			if (scene.isDeadTarget(caster)) {
				scene.setMessage("目标死亡,放弃攻击");
				return;
			}
			if (skill.targetSide == 1 && Gfx.random(100) < 70 && skill.targetMode == 1) {
				targets = new Fighter[] { pickWeakest(scene.allies) };
			} else {
				targets = pickRandom(skill.targetSide == 1 ? scene.allies : scene.enemies, skill.targetMode == 1 ? 1 : scene.allies.length);
			}
		}
		caster.changeMp(-skill.mpCost);
		int ox = caster.x;
		int oy = caster.y;
		// 有施法动作时用施法动作
		if (caster.animSet != null && caster.animSet.getPlayer(2, false) != null) {
			caster.setAction(2, 0);
		} else {
			caster.setAction(1, 0);
		}
		scene.runSprite((Sprite) caster);
		scene.applySkill(caster, skill, targets);
		scene.redraw();
		// The position is restored and the sprites re-sorted after the spell.
		caster.x = ox;
		caster.y = oy;
		caster.switchAction(0);
		scene.sortSprites();
		scene.redraw();
		scene.setMessage(null);
	}

	static String clearMessage(BattleScene scene, String txt) {
		// Clears the status text whatever txt is, and always returns null.
		scene.message = null;
		return null;
	}

	static void tickAll(BattleScene scene) {
		scene.tickAll();
	}

	/** 处理战斗菜单命令，返回 true 表示本回合指令下达完毕 */
	static boolean handleCommand(BattleScene scene, String command) {
		if (command != null) {
			if (command.equals("指令")) {
				// Walks the living allies in order, opening a command panel for each one.
				scene.selected = scene.nextAlive(-1);
				while (true) {
					Fighter f = scene.allies[scene.selected];
					scene.setMessage(f.name);
					CommandPanel panel = new CommandPanel(scene, f);
					int w = game.engine.panelWidth;
					int h = game.engine.height - STATUS_BAR_HEIGHT - ACTION_HEIGHT;
					int x = (game.engine.width - w) / 2;
					UiDraw dlg = new Menu(panel, x, STATUS_BAR_HEIGHT, w, h);
					dlg.showModal();
					// A panel result of 1 steps back to the previous ally.
					if (dlg.getResult() == 1) {
						// 返回上一个队员：撤销该队员已下达的行动
						for (int i = 0; i < scene.actions.length && scene.actions[i] != null; i++) {
							if (f == scene.actions[i].actor) {
								scene.actions[i] = null;
								for (int j = i; j < scene.actions.length - 1; j++) {
									scene.actions[j] = scene.actions[j + 1];
								}
								break;
							}
						}
						// Steps back to the previous living ally. If there is none, false is
						// returned, meaning the orders are not complete.
						int prev = scene.selected - 1;
						if (prev >= scene.allies.length - 1) {
							prev = scene.allies.length - 1;
						}
						while (prev >= 0 && scene.allies[prev].isDead()) {
							prev--;
						}
						scene.selected = prev;
						if (scene.selected == -1) {
							return false;
						}
						continue;
					}
					scene.setMessage(null);
					// Once past the last living ally, every order has been given and true is
					// returned.
					scene.selected = scene.nextAlive(scene.selected);
					if (scene.selected == -1) {
						return true;
					}
				}
			}
			if (command.equals("逃跑")) {
				// An allowed flee only sets the flag; the next call to update resolves it.
				if (scene.canFlee) {
					scene.fleeing = true;
					return true;
				}
				new Toast("无法逃跑", 2000L).show();
			} else {
				if (command.equals("物品")) {
					Item item;
					if ((item = rollItem(1)) == null) {
						return false;
					}
					Fighter[] targets;
					// Scope 2 targets all allies, any other scope one ally. item.targetsDead
					// decides whether fallen allies can be selected.
					if ((targets = scene.selectTargets(scene.allies, item.targetsDead(), ((UsableItem) item).scope == 2 ? scene.allies.length : 1, null)) == null) {
						return false;
					}
					// The item is removed once targets are confirmed, before any animation plays.
					Main.data.removeItem(item, 1);
					Sprite owner = scene.ownerSprite;
					UsableItem usable = (UsableItem) item;
					if (owner != null && targets != null && targets.length != 0 && usable != null) {
						scene.setMessage(usable.name);
						owner.setAction(4, 0);
						scene.runSprite(owner);
						// 物品特效
						AnimSet set = AnimSet.load("a_e5");
						AnimPlayer anim = null;
						if (set != null) {
							(anim = set.getPlayer(0, false)).start(0);
						}
						while (anim != null && !anim.isFinished()) {
							long frameStart = System.currentTimeMillis();
							scene.tickAll();
							anim.update();
							if (game.engine.screen.fps < 15 && !anim.isKeyFrame()) {
								anim.update();
							}
							Graphics g = game.engine.graphics;
							scene.render(g);
							for (int i = 0; i < targets.length; i++) {
								if (targets[i] != null) {
									anim.paint(g, targets[i].x, targets[i].y - targets[i].height / 2);
								}
							}
							game.engine.screen.flush();
							long elapsed = System.currentTimeMillis() - frameStart;
							Gfx.sleep(Math.max(5L, 33L - elapsed));
						}
						scene.redraw();
						for (int i = 0; i < targets.length; i++) {
							Fighter t;
							if ((t = targets[i]) != null) {
								int value;
								FloatText ft;
								// Non-negative results are shown as numbers, negative ones as text
								// from Item.valueText.
								if ((value = usable.apply(null, t)) >= 0) {
									ft = floatImage(value, Res.damageDigits, t.x, t.y);
								} else {
									ft = itemFloat(value, t.x, t.y, t.getDirection());
								}
								scene.floatTexts.addElement(ft);
							}
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i] != null && !targets[i].isDead()) {
								targets[i].queueAction(0, -1);
							}
						}
						scene.flushEffects();
						scene.redraw();
						owner.switchAction(0);
						scene.redraw();
						scene.setMessage(owner.name);
					}
					// Whether using an item ends this ally's turn depends on the item's
					// consumesTurn.
					return ((UsableItem) item).consumesTurn;
				}
				if (command.equals("捕捉")) {
					// Capture requires a wild battle with no opposing owner.
					if (scene.ownerPet != null) {
						new Toast("无法捕捉有主人的神兽!").show();
						return false;
					}
					if (!scene.wild) {
						new Toast("怪物处于极度兴奋状态,无法捕捉!").show();
						return false;
					}
					Item item;
					if ((item = rollItem(2)) == null) {
						return false;
					}
					Fighter[] targets;
					if ((targets = scene.selectTargets(scene.enemies, false, 1, null)) == null) {
						return false;
					}
					Main.data.removeItem(item, 1);
					Sprite owner = scene.ownerSprite;
					Fighter target = targets[0];
					CaptureItem ball = (CaptureItem) item;
					if (owner != null && target != null && ball != null) {
						scene.setMessage(ball.name);
						// The catch is rolled before the throw animation plays.
						int result = target.tryCatch(ball);
						owner.setAction(4, 0);
						scene.runSprite(owner);
						scene.playAnimSet(AnimSet.load("a_e6"), 0, false, 0, target.x, target.y);
						FloatText ft;
						if (result >= 0) {
							ft = floatImage(result, Res.damageDigits, target.x, target.y);
						} else {
							ft = itemFloat(result, target.x, target.y, target.getDirection());
						}
						scene.floatTexts.addElement(ft);
						scene.flushEffects();
						scene.redraw();
						owner.switchAction(0);
						scene.redraw();
						// 捕捉成功：移出战斗，战后加入队伍
						if (result == -14) {
							target.resetState();
							if (scene.capturedList == null) {
								scene.capturedList = new Vector();
							}
							scene.capturedList.addElement(target);
							for (int i = 0; i < scene.enemies.length; i++) {
								if (scene.enemies[i] != null && scene.enemies[i] == target) {
									scene.enemies[i] = null;
									break;
								}
							}
						}
						scene.setMessage(owner.name);
					}
					// Every completed throw uses the turn, whether the catch succeeded or not.
					return true;
				}
				if (command.equals("待机")) {
					return true;
				}
				if (command.equals("商店")) {
					// The shop sells the fixed EFFECT_IDS list, and the command then falls through
					// to return false.
					Shop shop = new Shop(EFFECT_IDS);
					Menu dlg = new Menu(shop);
					dlg.showModal();
				}
			}
		}
		return false;
	}

	static void drawBackground(BattleScene scene, Graphics g) {
		scene.drawBackground(g);
	}

	static void drawSprites(BattleScene scene, Graphics g) {
		scene.drawSprites(g);
	}

	static void drawTopBar(BattleScene scene, Graphics g) {
		scene.drawTopBar(g);
	}

}
