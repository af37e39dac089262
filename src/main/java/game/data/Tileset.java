/*
 * Holds one tile image and its layout for a TileMap, plus a palette byte table of three-byte
 * records that offsetFor searches.
 */
package game.data;

import javax.microedition.lcdui.Image;

/**
 * 图集类: 一个tile图片及其属性
 */
public final class Tileset {

	/** 图集属于的TileMap */
	public TileMap owner = null;

	/** 图集的PNG文件名 */
	public String name = null;

	// 以下构成一个image
	public Image image   = null;
	public int tileWidth  = 0;
	public int tileHeight = 0;
	public int offsetX   = 0;
	public int offsetY   = 0;
	public int transform = 0;

	/** 未使用 */
	public int state = 0;

	/** 调色板文件名 */
	public String paletteName = "";

	/** 属性数据，每3个byte一组 */
	public byte[] palette = null;

	public int tileCount = 0;

	/** 每行的tile数 */
	public int columns = 0;

	/** 旋转方式/转换方式 */
	public int flags = 0;

	/** 在地图全局tile编号中的起始编号 */
	public int firstId = 0;

	/**
	 * 构造方法
	 */
	public Tileset(TileMap owner) {
		this.owner = owner;
	}

	/**
	 * 查询属性数据，返回给定ind的数据对应的第三个byte
	 */
	public final byte offsetFor(int ind) {
		// 如果data的长度少于3，直接返回0
		if (palette == null || palette.length < 3) return 0;
		// The first byte of each record is matched and its third byte returned; for example
		// palette {5,0,9} with ind 5 gives 9. Bytes are signed, so an ind above 127 never matches.
		for (int i = 0; i < palette.length; i += 3) {
			if (palette[i] == ind) {
				return palette[i + 2];
			}
		}
		// No matching record gives 0, the same as an absent table.
		return 0;
	}

	/**
	 * toString
	 */
	public final String toString() {
		return (new StringBuffer()).append(name).append(", plname: ").append(
				paletteName).append(", trans: ").append(transform).toString();
	}
}
