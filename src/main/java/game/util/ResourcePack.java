/*
 * Reads map files by name from the /map/ resource folder and builds images from them without
 * palette replacement.
 */
package game.util;

import javax.microedition.lcdui.Image;

/**
 * 地图资源包: 按文件名读取地图目录下的文件
 */
public final class ResourcePack {

	public final byte[] readFile(String name) {
		return GameUtil.readResource("/map/" + name);
	}

	public final Image loadImage(String name) {
		return GameUtil.loadImage(readFile(name), null);
	}
}
