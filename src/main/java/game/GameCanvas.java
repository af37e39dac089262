/*
 * Provides the full-screen canvas that owns a fixed-height off-screen image. Other code draws each
 * frame into it through the static graphics field, and repaintNow copies it to the display. Key
 * events store mapped key codes in static fields. Screens read them once through takePressedKey,
 * or keep reading them through getHeldKey. The run thread plays the splash screen, then the title
 * screen, then ends the MIDlet. hideNotify sets paused; paint then shows a blank screen with a
 * resume message until a nonzero key press.
 */
package game;

import app.battle.SplashScreen;

import app.battle.TitleScreen;

import game.util.GameUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏Canvas类
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance = null;

	/** 屏幕相关常数 */
	public static int screenWidth  = 0;
	public static int screenHeight = 0;
	public static int centerX      = 0;
	public static int centerY      = 0;
	private static int phoneWidth  = 0;
	private static int phoneHeight = 0;

	/** 画布图像 */
	private static Image buffer = null;

	/** 画布Graphics */
	public static Graphics graphics = null;

	/** 保存当前按键的值 */
	private static int pressedKey = 0;

	/** 保存当前持续按住的键的值 */
	private static int heldKey = 0;

	/** 标志没有退出的时候是否是暂停状态 */
	private static boolean paused = false;

	/**
	 * 构造方法
	 */
	public GameCanvas() {
		super();

		// 设置当前游戏为全屏
		setFullScreenMode(true);

		// 获取屏幕宽度
		screenWidth  = getWidth();
		// 屏幕高度使用固定值
		screenHeight = 149;
		centerX      = screenWidth>> 1;
		// With the fixed height this is 149 >> 1 = 74, whatever the device reports.
		centerY      = screenHeight>> 1;

		// 固定的设备分辨率
		phoneWidth   = 176;
		phoneHeight  = 208;

		// 创建图像buffer
		buffer = Image.createImage(screenWidth, screenHeight);
		// 获取画布Graphics对象
		graphics = buffer.getGraphics();
		graphics.setFont(GameUtil.font);
	}

	/**
	 * 暂停回调函数
	 */
	protected final void hideNotify() {
		paused = true;
	}

	/**
	 * 恢复回调函数
	 */
	protected final void showNotify() {
	}

	/**
	 * Canvas主线程
	 */
	public final void run() {
		(new SplashScreen()).run();
		(new TitleScreen()).run();
		// 结束应用程序
		GameMIDlet.instance.notifyDestroyed();
	}

	/**
	 * 填充整个屏幕
	 */
	public static void fillScreen(Graphics g, int col) {
		// Covers only the buffer-sized area, 149 pixels tall, not any extra device height below
		// it.
		fillRect(g, col, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * 填充区域
	 */
	public static void fillRect(Graphics g, int col, int x, int y, int w, int h) {
		g.setColor(col);
		g.fillRect(x, y, w, h);
	}

	/**
	 * 清屏
	 */
	public static void clearScreen(Graphics g) {
		fillScreen(g, 0x00);
	}

	/**
	 * 用于监控键盘按下事件，保存按下的键的值
	 */
	protected final void keyPressed(int key) {
		// 如果当前处于暂停状态，且键值不为0，退出暂停状态
		if (paused && key != 0x00) {
			// The key that ends the pause is consumed here and never stored, so it cannot also
			// trigger a screen action.
			paused = false;
			return;
		}

		// -21是左软键，-22是右软键
		if (key != -21 && key != -22) {
			// 方向键和确定键映射为数字键
			switch (getGameAction(key)) {
			case UP:
				// Direction and fire keys become keypad digit characters, so UP stores '2' (value
				// 50) just like pressing the 2 key; other keys keep their raw code.
				key = '2';
				break;
			case DOWN:
				key = '8';
				break;
			case LEFT:
				key = '4';
				break;
			case RIGHT:
				key = '6';
				break;
			case FIRE:
				key = '5';
				break;
			default:
				break;
			}

			heldKey   = key;
			pressedKey = key;
		} else {
			// 如果按下的是左软键或右软键，则单独处理
			pressedKey = key;
			heldKey    = key;
		}
	}

	/**
	 * 用于监控键盘释放事件，清除持续按住的键的值
	 */
	protected final void keyReleased(int key) {
		// Any release clears the held key, so with two keys down, releasing either one ends the
		// hold.
		heldKey = 0;
	}

	/**
	 * 获取最近按下的键的值
	 */
	public static int takePressedKey() {
		// One-shot read: the latest press is returned once, then 0 until another key is pressed.
		int key    = pressedKey;
		pressedKey = 0;
		return key;
	}

	/**
	 * 清除按键参数
	 */
	public static void clearKeys() {
		pressedKey = 0;
		heldKey = 0;
	}

	/**
	 * 获取持续按住的键的值
	 */
	public static int getHeldKey() {
		return heldKey;
	}

	/**
	 * 刷新屏幕
	 */
	public final void repaintNow() {
		repaint();
		// serviceRepaints waits until paint has run, so the current buffer is shown before the
		// caller draws the next frame into it.
		serviceRepaints();
	}

	/**
	 * 绘制屏幕，把画布图像画出来
	 */
	protected final void paint(Graphics g) {
		// 绘制Canvas内容
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);

		// 如果是暂停状态，显示暂停信息
		if (paused) {
			// Blacks out the frame that was just drawn, leaving only the message.
			fillScreen(g, 0x00);

			g.setColor(0xffffff);
			// Shifting up by half a line height centres the text vertically on centerY.
			g.drawString("按\"确定键\"取消暂停", centerX, centerY - GameUtil.lineHeight / 2,
					Graphics.HCENTER | Graphics.TOP);
		}
	}
}
