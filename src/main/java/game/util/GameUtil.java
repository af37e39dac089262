/*
 * Shared helpers for the game: integer arithmetic (random, clamping, stepwise approach), reading
 * resources and images, keeping one saved record per RecordStore, wrapping and drawing text,
 * drawing numbers from a glyph strip, bars, scroll bars and clip handling. Text measurement uses
 * the static font, and line spacing uses lineHeight; the wrapping and box-drawing methods both
 * depend on these fields. An image can be given a replacement palette spliced into its PNG PLTE
 * chunk, so one PNG can be shown in several colour schemes. The loaders return null when a
 * resource is missing.
 */
package game.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.battle.MapScene;
import app.data.ResourceLoader;
import game.GameCanvas;
import game.ui.Panel;
import game.ui.Widget;

/**
 * 通用工具: 字体, 文字, 图片, 资源, 存档记录, 数值
 */
public final class GameUtil {

	/**
	 * lineHeight starts equal to fontHeight; box drawing spaces lines by lineHeight, while widths
	 * are measured with font.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int fontHeight = font.getHeight();
	public static int lineHeight = fontHeight;

	private static Random rand = new Random();

	/* ===== 数值 ===== */

	/** 0..n-1, 负数n时为 -(|n|-1)..0 */
	public static int random(int n) {
		// The remainder keeps the sign of nextInt(), so abs gives 0..|n|-1, and the sign of n is
		// then restored; for example, n = -3 yields -2..0. n must not be 0, because % 0 throws
		// ArithmeticException.
		int r = Math.abs(rand.nextInt() % n);
		return n < 0 ? -r : r;
	}

	/** 限制在 min..max 之间; max小于min时取min */
	public static int clamp(int value, int max, int min) {
		// The parameters are value, max, min in that order: clamp(150, 100, 0) gives 100 and
		// clamp(-5, 100, 0) gives 0.
		return Math.max(min, Math.min(max, value));
	}

	public static int addClamped(int value, int delta, int max, int min) {
		return clamp(value + delta, max, min);
	}

	/** 向目标移动至多step, 不越过目标 */
	public static int approach(int value, int target, int step) {
		// The result never passes the target: from 3 toward 5 with step 4 the result is 5, and a
		// value already at the target stays there.
		return value < target ? Math.min(value + step, target) : Math.max(value - step, target);
	}

	/** 缓动: 每次走剩余距离的四分之一, 至少一像素 */
	public static int[] approachPoint(int x, int y, int targetX, int targetY) {
		// Each axis closes a quarter of its remaining gap with a minimum of 1, so x going from 0
		// to 10 passes through 2, 4, 5, 6, 7 and then steps by single pixels to 10.
		return new int[] { approach(x, targetX, Math.max(1, Math.abs(targetX - x) / 4)),
				approach(y, targetY, Math.max(1, Math.abs(targetY - y) / 4)) };
	}

	public static int indexOf(short[] values, int value) {
		if (values != null)
			for (int i = 0; i < values.length; i++)
				if (values[i] == value)
					return i;
		// Returns the first matching index, or -1 for a null array or no match.
		return -1;
	}

	public static byte toByte(int value) {
		return (byte) value;
	}

	public static short toUnsigned(int value) {
		// Keeps only the low eight bits, giving 0..255; for example, -1 becomes 255.
		return (short) (value & 0xff);
	}

	public static void sleep(long millis) {
		try {
			// An interrupt is swallowed, so the call just returns early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** 当前地图名, 随存档保存 */
	public static String getChapterTitle() {
		// Requires MapScene.instance and its map to be set, or this throws NullPointerException.
		return MapScene.instance.map.mapName;
	}

	/* ===== 资源 ===== */

	public static void closeQuietly(Object stream) {
		try {
			// Any other object, including null, is ignored, and failures while closing are
			// swallowed.
			if (stream instanceof InputStream)
				((InputStream) stream).close();
			else if (stream instanceof OutputStream)
				((OutputStream) stream).close();
		} catch (IOException e) {
		}
	}

	/** 读取整个资源文件, 不存在时返回null */
	public static byte[] readResource(String path) {
		// The lookup goes through String.class, so the path must be absolute with a leading '/'.
		InputStream is = "".getClass().getResourceAsStream(path);
		if (is == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int n;
			// Reading stops at the first read that returns 0 or -1.
			while ((n = is.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(is);
		}
	}

	/** 图片不存在时返回null */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static Image loadImage(String pngPath, String palettePath) {
		return loadImage(readResource(pngPath), readResource(palettePath));
	}

	/**
	 * 把调色板(每色三个字节 R, G, B)放进PNG的PLTE块后创建图片
	 */
	public static Image loadImage(byte[] png, byte[] palette) {
		if (png == null)
			return null;
		// Walks the PNG chunks after the 8-byte signature. Each chunk is a 4-byte length, a 4-byte
		// type, the data and a 4-byte CRC, so the next chunk starts at pos + 12 + length. With a
		// null palette or no PLTE chunk the PNG is decoded unchanged.
		for (int pos = 8; palette != null && pos + 8 <= png.length; pos += 12 + readInt(png, pos)) {
			int length = readInt(png, pos);
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				// The size swaps the old data length for the palette's length; for example, an old
				// 6-byte PLTE and a 9-byte palette make the output 3 bytes longer.
				byte[] out = new byte[png.length - length + palette.length];
				// Copies everything up to and including the PLTE type bytes; the length field is
				// then overwritten.
				System.arraycopy(png, 0, out, 0, pos + 8);
				writeInt(out, pos, palette.length);
				System.arraycopy(palette, 0, out, pos + 8, palette.length);
				// The PNG CRC covers the chunk type plus its new data, hence palette.length + 4
				// bytes starting at the type.
				writeInt(out, pos + 8 + palette.length, crc(out, pos + 4, palette.length + 4));
				// The bytes after the old chunk's CRC are shifted to follow the new CRC.
				System.arraycopy(png, pos + 12 + length, out, pos + 12 + palette.length, png.length - pos - 12 - length);
				png = out;
				break;
			}
		}
		try {
			return Image.createImage(png, 0, png.length);
		} catch (Exception e) {
			return null;
		}
	}

	private static int readInt(byte[] data, int pos) {
		// Assembles a big-endian unsigned 32-bit value; writeInt is its inverse.
		return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
	}

	private static void writeInt(byte[] data, int pos, int value) {
		for (int i = 0; i < 4; i++)
			data[pos + i] = (byte) (value >> (24 - 8 * i));
	}

	/** PNG块的CRC-32 */
	private static int crc(byte[] data, int offset, int length) {
		// Reflected CRC-32 with polynomial 0xEDB88320. The register starts at all ones and is
		// complemented at the end. The mask -(c & 1) is all ones only when the low bit is set, so
		// the polynomial is XORed in only then.
		int c = -1;
		for (int i = offset; i < offset + length; i++) {
			c ^= data[i] & 0xff;
			for (int k = 0; k < 8; k++)
				c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
		}
		return ~c;
	}

	/** 以name为名的RecordStore只存一条记录 */
	public static void saveRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			// Creates the store if it is missing. The first record in a new store gets ID 1, so
			// later saves overwrite record 1. Failures are printed, not thrown.
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	/** 没有记录时返回null */
	public static byte[] loadRecord(String name) {
		RecordStore store = null;
		try {
			// A missing store is not created, and a missing store or record throws, which yields
			// null.
			store = RecordStore.openRecordStore(name, false);
			return store.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/* ===== 文字 ===== */

	public static int textWidth(String text) {
		return font.stringWidth(text);
	}

	/** 按换行符和宽度折行 */
	public static String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		// The loop runs one index past the end, so the last segment is flushed the same way as one
		// ended by '\n'.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				int lineStart = start;
				for (int j = start + 1; j < i; j++) {
					// Measures from lineStart through j inclusive; when that is too wide, the line
					// ends just before j. Each line keeps at least one character, so a character
					// wider than width sits on its own line.
					if (font.substringWidth(text, lineStart, j - lineStart + 1) > width) {
						lines.addElement(text.substring(lineStart, j));
						lineStart = j;
					}
				}
				// The '\n' itself is excluded. Empty text gives one empty line, and a trailing
				// '\n' adds an empty last line.
				lines.addElement(text.substring(lineStart, i));
				start = i + 1;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static int lineCount(String text, int width) {
		return wrapText(text, font, width).length;
	}

	/** 带描边的单行文字 */
	public static void drawText(Graphics g, int outlineColor, int color, String text, int x, int y, int anchor) {
		g.setColor(outlineColor);
		// The four one-pixel offsets form the outline, and the centre copy goes on top; afterwards
		// the Graphics colour stays set to color.
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * 在方框(x, top, width, height)内画折行后的文字, 第一行位于textTop; 只画完整落在框内的行.
	 * 返回剩下的文字是否都已在框内
	 */
	public static boolean drawText(Graphics g, String text, int color, int textTop, int x, int top, int width, int height) {
		String[] lines = wrapText(text, font, width);
		g.setColor(color);
		for (int i = 0; i < lines.length; i++) {
			// With lineHeight 16, top 0, height 48 and textTop -16, four lines land at -16, 0, 16
			// and 32.
			int lineY = textTop + i * lineHeight;
			// Lines that are only partly inside the box are skipped, not clipped; in the example
			// the line at -16 is not drawn.
			if (lineY >= top && lineY + lineHeight <= top + height)
				g.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
		}
		// True when the last line's bottom is within the box; in the example -16 + 4 * 16 = 48 <=
		// 48, so it returns true.
		return textTop + lines.length * lineHeight <= top + height;
	}

	/** 用数字条图片(13个字: 0-9, '/', ...)画数字 */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int anchor) {
		drawGlyphs(g, digits, String.valueOf(value), x, y, anchor);
	}

	public static void drawSeparator(Graphics g, Image digits, int x, int y, int anchor) {
		drawGlyphs(g, digits, "/", x, y, anchor);
	}

	private static void drawGlyphs(Graphics g, Image strip, String glyphs, int x, int y, int anchor) {
		// Every cell in the strip has the same width, ResourceLoader.digitWidth, and the cells sit
		// side by side from x = 0.
		int width = ResourceLoader.digitWidth;
		// RIGHT and HCENTER move x back by the full or half text width, and BOTTOM moves y up by
		// the strip height; any other anchor treats x and y as the top-left corner.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= glyphs.length() * width;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= glyphs.length() * width / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= strip.getHeight();
		for (int i = 0; i < glyphs.length(); i++) {
			char c = glyphs.charAt(i);
			// '/' maps to cell 10 and the digits to cells 0..9.
			int index = c == '/' ? 10 : c - '0';
			g.drawRegion(strip, index * width, 0, width, strip.getHeight(), 0, x + i * width, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/* ===== 图形 ===== */

	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	/** 以Sprite变换(0原样, 2镜像等)画整张图片 */
	public static void drawTransformed(Graphics g, Image image, int transform, int x, int y, int anchor) {
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/** 每种颜色画一行, 长度为width的percent% */
	public static void drawBar(Graphics g, int width, int x, int y, int percent, int[] colors) {
		// The percent is clamped to 0..100 first; for example, width 40 and percent 55 give a fill
		// of 22 pixels.
		int fill = width * clamp(percent, 100, 0) / 100;
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			// Each colour fills one 1-pixel row, so the bar is colors.length pixels tall.
			g.fillRect(x, y + i, fill, 1);
		}
	}

	/** 6像素宽的滚动条, total行中从first起显示visible行 */
	public static void drawScrollBar(Graphics g, int total, int first, int visible, int x, int y, int height) {
		g.setColor(Panel.defaultBorderColors[0]);
		g.fillRect(x, y, 6, height);
		// The thumb is at least 4 pixels tall. With height 60, total 10 and visible 5 it is 30
		// pixels tall. total must be above 0.
		int barHeight = Math.max(4, height * visible / total);
		g.setColor(Panel.defaultTextColor);
		// The offset scales first against the last possible start, so first 5 of total 10 with
		// visible 5 puts the thumb at the bottom.
		g.fillRect(x + 1, y + (height - barHeight) * first / Math.max(1, total - visible), 4, barHeight);
	}

	public static int[] saveClip(Graphics g) {
		return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
	}

	public static void restoreClip(Graphics g, int[] clip) {
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/** 场景载入前清屏 */
	public static void clearArea(Graphics g, GameCanvas canvas, int x, int y, int width, int height) {
		// The area is filled black and repaintNow is called, so the blank shows before loading
		// goes on.
		GameCanvas.fillRect(g, 0x000000, x, y, width, height);
		canvas.repaintNow();
	}

	/** 画出控件并显示到屏幕 */
	public static void paintWidget(Graphics g, Widget widget, GameCanvas canvas, int x, int y, int width, int height) {
		int[] clip = saveClip(g);
		// The clip keeps the widget's drawing inside its box, and restoring the saved clip leaves
		// later drawing unaffected.
		g.setClip(x, y, width, height);
		widget.paint(g);
		restoreClip(g, clip);
		canvas.repaintNow();
	}
}
