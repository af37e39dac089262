package game.data;

import javax.microedition.lcdui.Image;

/**
 * 小图片类
 */
public final class Sprite {

	/** sprite属于的TileMap */
	public TileMap owner = null;

	/** 保存sprite的name */
	public String name = null;

	// 以下构成一个image
	public Image image   = null;
	public int width     = 0;
	public int height    = 0;
	public int offsetX   = 0;
	public int offsetY   = 0;
	public int transform = 0;

	/** 保存sprite的状态 */
	public int state = 0;

	/** 保存sprite的名字 */
	public String plainName = "";

	/** 属性数据，每3个byte一组 */
	public byte[] data = null;

	public int frameCount = 0;

	/**
	 * 构造方法
	 */
	public Sprite(TileMap owner) {
		this.owner = owner;
	}

	/**
	 * 查询属性数据，返回给定ind的数据对应的第三个byte
	 */
	public final byte findValue(int ind) {
		// 如果data的长度少于3，直接返回0
		if (data == null || data.length < 3) return 0;
		// Entries are three bytes: key, unused here, value. The first matching key wins; a missing
		// key also returns 0.
		for (int i = 0; i < data.length; i += 3) {
			if (data[i] == ind) {
				return data[i + 2];
			}
		}
		return 0;
	}

	/**
	 * toString
	 */
	public final String toString() {
		// A null name prints as "null".
		return (new StringBuffer()).append(name).append(", plname: ").append(
				plainName).append(", trans: ").append(transform).toString();
	}
}
