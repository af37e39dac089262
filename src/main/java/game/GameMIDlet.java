/*
 * On first start, creates the single GameCanvas, shows it and starts its thread; later starts only
 * call showNotify, and pauseApp forwards to hideNotify.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主MIDlet类
 */
public class GameMIDlet extends MIDlet {

	public static GameMIDlet instance = null;

	private static Display display = null;
	
	public GameMIDlet() {
		instance = this;
		display  = Display.getDisplay(this);
	}
	
	protected void destroyApp(boolean unconditional) {}
	protected void pauseApp() { if(GameCanvas.instance != null) GameCanvas.instance.hideNotify(); }
	protected void startApp() {
		if(GameCanvas.instance == null) {
			// 创建游戏Canvas，启动游戏主线程
			GameCanvas.instance = new GameCanvas();
			display.setCurrent(GameCanvas.instance);
			(new Thread(GameCanvas.instance)).start();
		} else {
			GameCanvas.instance.showNotify();
		}
	}
}
