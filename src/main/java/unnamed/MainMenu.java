/*
 * Title screen that shows one menu entry at a time inside a box that grows to fit the label, with
 * swaying arrows on each side. init loads the artwork, preselects the continue entry when a save
 * exists, then plays a blocking opening animation followed by a band that widens to full screen
 * while fading to white. update is called repeatedly: while the logo offset or the box width is
 * still moving it only repaints and returns false, otherwise it reads one key, moves the selection
 * or opens the chosen screen, repaints, and returns true only for the exit entry. Title images are
 * dropped before a game starts or loads and reloaded when it returns.
 */
package unnamed;

import game.Game;
import game.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenu extends Screen
{
	/**
	 * Built once when the class loads, so the version text is read from the MIDlet properties a
	 * single time.
	 */
	private static String aboutText = new StringBuffer().append("糊涂三国-口袋传奇\n示例工作室开发\n样例传媒发行\n客服座机：000-00000000\n客服手机：00000000000\n客服QQ：10000\n客服邮箱：support@studio.example\n版本号：").append(((MIDlet)GameMIDlet.midlet).getAppProperty("MIDlet-Version")).toString();
	private String version = "null";
	private Image titleImage = null;
	/**
	 * Set to minus the logo height by init and stepped toward zero by update, which takes no keys
	 * until it reaches zero.
	 */
	private int logoOffset = 0;
	private Image logoImage = null;
	private int selected = 0;
	/**
	 * Pixel width of the selected label; currentWidth grows from 0 toward it after each selection
	 * change.
	 */
	private int targetWidth = 0;
	private int currentWidth = 0;
	/**
	 * Cycles 0 to 19, so arrowTick / 5 moves each arrow by 0 to 3 pixels.
	 */
	private int arrowTick = 0;
	/**
	 * Four fifths of the screen height, for example 320 gives 256.
	 */
	private int menuY = (Game.height << 2) / 5;
	private static String[] menuItems = {"新的游戏", "继续游戏", "系统设置", "游戏帮助", "关于游戏", "退出游戏"};

	public MainMenu() { super(2); }

	public final void paint(Graphics g, int x, int y)
	{
		Game.clear(g, 16777215);
		Gfx.drawImage(g, titleImage, Game.centerX, Game.centerY, 3);
		Graphics g1 = g;
		// The label width plus four arrow widths, two on each side, centred on the screen.
		int boxWidth = currentWidth + (Res.arrow.getWidth() << 2);
		int x1 = Game.centerX - boxWidth / 2;
		Toast.fillBox(g1, x1 - Res.panelLeft.getWidth(), menuY - Res.panelLeft.getHeight(), boxWidth + Res.panelLeft.getWidth() + Res.panelRight.getWidth(), Gfx.lineHeight + (Res.panelLeft.getHeight() << 1), 15916477);
		// the label and arrows are only drawn once the box has finished growing
		if (currentWidth == targetWidth)
		{
			g1.setColor(0);
			g1.drawString(menuItems[selected], Game.centerX, menuY, 17);
			// The left arrow shifts left and the right arrow shifts right by the same step, so
			// they sway apart and back.
			arrowTick = (arrowTick + 1) % 20;
			Gfx.drawImage(g1, Res.arrow, x1 + Res.arrow.getWidth() - 2 - arrowTick / 5, menuY + Gfx.lineHeight / 2, 6);
			Gfx.drawFrame(g1, Res.arrow, 2, x1 + 2 + boxWidth - (Res.arrow.getWidth() << 1) + arrowTick / 5, menuY + Gfx.lineHeight / 2, 6);
		}
		Gfx.drawText(g, 0x1D0709, 0xFFFFFF, "© 2009 示例工作室", Game.centerX, Game.height, 33);
		Gfx.drawText(g, 0, 0xFF0000, version, 0, 0, 20);
	}

	public final void init()
	{
		super.init();
		Assets.load("/ref.dat");
		titleImage = Gfx.loadImage("/title.png");
		logoImage = Gfx.loadImage("/titleLogo.png");
		if (logoImage != null)
		{
			logoOffset = -logoImage.getHeight();
		}

		version = ((MIDlet)GameMIDlet.midlet).getAppProperty("MIDlet-Version");
		Res.load(1, -1, Res.mainPage);
		// Measured for the initial selection so that the box grows to it during the first updates.
		targetWidth = Gfx.font.stringWidth(menuItems[selected]);

		SaveData sd;
		// Only the menu selection changes here; the save is read again when the continue entry is
		// chosen.
		if ((sd = Res.loadSave()) != null)
		{
			for (int i = 0; i < menuItems.length; i++)
			{
				if (menuItems[i].equals("继续游戏"))
				{
					selected = i;
					break;
				}
			}
		}

		AnimSet anims;
		AnimPlayer player;
		// If the animation set or its player cannot be created, the intro is skipped and the menu
		// appears directly.
		if ((anims = AnimSet.load("a_open")) != null
				&& (player = anims.createPlayer(0, false)) != null)
		{
			player.setFrame(0);
			Graphics graphics = Game.screenGraphics;
			int height = player.getFrame().height();

			int bandHeight = 60;
			int bandColor = 0;
			Image image = anims.getSprite("cg8").toImage();

			while (!player.isFinished())
			{
				Game.clear(graphics, 0);
				// Stretches a 10 by 60 strip of the cg8 sprite across the full width as a 60-pixel
				// band centred vertically.
				Gfx.drawRegion(graphics, image, 0, 0, 10, 60, 0, Game.centerY - 30 -1, Game.width, 60, 0);
				player.draw(graphics, Game.centerX, Game.centerY + (height / 2));
				player.update();
				Game.canvas.flush();
				Gfx.sleep(30L);
			}

			// Resets the band to black, since the widening loop starts from black at 60 pixels
			// high.
			graphics.setColor(0);
			graphics.fillRect(0, Game.centerY - 30, Game.width, 60);
			Game.canvas.flush();

			// widen the band to full screen while fading it to white
			while (bandHeight != Game.height)
			{
				bandColor = Gfx.lerpColor(bandColor, 0xFFFFFF);
				bandHeight = Gfx.approach(bandHeight, Game.height);
				graphics.setColor(bandColor);
				graphics.fillRect(0, Game.centerY - (bandHeight / 2), Game.width, bandHeight);
				Game.canvas.flush();
				Gfx.sleep(30L);
			}
		}

	}

	public final boolean update()
	{
		// The logo slide and the box growth each hold back key input, returning false on every
		// frame until they settle.
		if (logoOffset != 0)
		{
			logoOffset = Gfx.approach(logoOffset, 0);
			paint(Game.screenGraphics, 0, 0);
			Game.canvas.flush();
			return false;
		}

		if (currentWidth != targetWidth)
		{
			currentWidth = Gfx.approach(currentWidth, targetWidth);
			paint(Game.screenGraphics, 0, 0);
			Game.canvas.flush();
			return false;
		}

		boolean exit = false;
		// -6 or keypad 5 activates the entry; keypads 4 and 6 step the selection with wraparound.
		switch (Game.pollKey())
		{
			case -6:
			case 53:
				String s;
				if ((s = menuItems[selected]).equals("新的游戏"))
				{
					// Images are released while the game runs and reloaded once Main.show returns.
					releaseResources();
					final Main main1;
					(main1 = new Main(1, 26, 25)).start();
					main1.show();
					loadResources();
				}
				else if (s.equals("继续游戏"))
				{
					SaveData sd1;
					// With no save, a two-second toast is shown and the menu stays as it is.
					if((sd1 = Res.loadSave()) == null)
					{
						new Toast("没有存档", 2000L).show();
					}
					else
					{
						releaseResources();
						final Main main1;
						(main1 = new Main(1, 1, 1)).load(sd1);
						main1.show();
						loadResources();
					}
				}
				else if (s.equals("退出游戏"))
				{
					exit = true;
				}
				else if(s.equals("关于游戏"))
				{
					TextPage tp1 = new TextPage("关于", aboutText);
					Menu menu1 = new Menu(tp1, 0, 0, Game.width, Game.height);
					menu1.show();
				}
				else if(s.equals("游戏帮助"))
				{
					String td = Gfx.readText("/help.dat");
					TextPage tp1 = new TextPage("帮助", td);
					Menu menu1 = new Menu(tp1, 0, 0, Game.width, Game.height);
					menu1.show();
				}
				else if(s.equals("系统设置"))
				{
					Settings.show();
				}
				break;
			case 52:
				// Adding the length before the modulo keeps the index non-negative: from 0 it
				// gives 5.
				selected = (selected - 1 + menuItems.length) % menuItems.length;
				targetWidth = Gfx.font.stringWidth(menuItems[selected]);
				// Restarting the width at zero makes the box regrow and hides the label and arrows
				// until it has finished.
				currentWidth = 0;
				break;
			case 54:
				selected = (selected + 1 + menuItems.length) % menuItems.length;
				targetWidth = Gfx.font.stringWidth(menuItems[selected]);
				currentWidth = 0;
				break;

			default:
				break;
		}

		paint(Game.screenGraphics, 0, 0);
		Game.canvas.flush();
		return exit;
	}

	/**
	 * Reloads the images and page resources freed for a game, but not ref.dat or the save, and the
	 * intro is not replayed.
	 */
	private void loadResources()
	{
		titleImage = Gfx.loadImage("/title.png");
		logoImage = Gfx.loadImage("/titleLogo.png");
		Res.load(1, -1, Res.mainPage);
	}

	private void releaseResources()
	{
		titleImage = null;
		logoImage = null;
	}
}
