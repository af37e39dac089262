/*
 * Loads one map from the binary resource /map/<id>.m, draws it, answers walkability queries and
 * saves or restores entity state. load caches the raw bytes and parses a header, tileset records,
 * two-byte cells per layer, a one-bit-per-cell block mask and the entity list; loadChunk later
 * re-reads the same bytes to pull out one script chunk. load must run before loadTileImages,
 * because tilesets only exist after parsing, and images must be loaded before paint draws anything
 * but black. paint draws layer 0 under the scroll offset, then draws entities row by row with the
 * party leader last.
 */
package game.data;

import app.battle.MapScene;
import app.data.ResourceLoader;
import app.sprite.Npc;
import app.sprite.Role;
import game.GameCanvas;
import game.util.GameUtil;
import game.util.ResourcePack;
import game.script.ScriptCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Map state keyed by mapId; sizes are in 16-pixel tiles and offsets in pixels.
 */
public final class TileMap {
	/**
	 * Number of layers stored in cells; paint only reads layer 0.
	 */
	private int layerCount;
	/**
	 * Rows and cols are read as unsigned bytes, so each is 0..255.
	 */
	public int rows;
	public int cols;

	/** 缓存的地图文件数据 */
	private byte[] rawData;

	/**
	 * Pixel scroll of the view's top-left corner, set by centerOn.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Centering margin used when the map is smaller than the screen, e.g. screenWidth 240 and cols
	 * 10 give (240-160)/2 = 40.
	 */
	private int marginX;
	private int marginY;
	/** 地图上的实体 */
	public Npc[] entities;
	/** 按从上到下, 从左到右的顺序排列, 每格两个字节(图集序号, 图集内tile序号) */
	private byte[] cells;
	/** 阻挡信息, 每格一位 */
	private byte[] blockMask;

	public int mapId;
	/** 地图显示名 */
	public String mapName;
	/** 当前地图所有的tileset 0~255 (tile图集, 存储关联的信息) */
	private Tileset[] tilesets;

	/**
	 * Only stores the id; no data is read until load.
	 */
	public TileMap(int id) {
		entities = null;
		mapId = -1;
		mapName = null;
		layerCount = 1;
		rows = 0;
		cols = 0;
		offsetX = offsetY = 0;
		cells = null;
		tilesets = null;
		rawData = null;
		blockMask = null;
		marginX = marginY = 0;
		this.mapId = id;
	}

	/** 把地图绘制至画面上 */
	public final void paint(Graphics g) {
		// Cleared to black so empty cells and any centering margin show black.
		g.setColor(0x0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// 只绘制第0层
		final int i = 0;
		// First visible tile, e.g. offsetX 40 gives column 2 with 8 pixels hidden.
		int firstCol = offsetX / 16;
		int firstRow = offsetY / 16;
		// 多绘制一个高度一个宽度, 用于支持地图偏移
		int lastCol = Math.min(firstCol + (GameCanvas.screenWidth / 16 + 1), cols);
		int lastRow = Math.min(firstRow + (GameCanvas.screenHeight / 16 + 1), rows);
		// 当前图层的基准索引
		int layerIdx = (i * rows * cols) << 1;
		for (int y = firstRow; y < lastRow; y++) {
			// tile以左下角为锚点绘制, 所以加一格高度
			int screenY = (y * 16) - offsetY + 16 + marginY;
			for (int x = firstCol; x < lastCol; x++) {
				if (y < 0 || y >= rows || x < 0 || x >= cols)
					continue;
				// Each cell holds two bytes: the tileset index, then the tile number inside that
				// tileset.
				int offset = layerIdx + ((y * cols + x) << 1);
				int idx = GameUtil.toUnsigned(cells[offset]);
				// 只要存在tile就绘制
				if (idx == 0xff || idx >= tilesets.length)
					continue;
				// 超出高度不渲染
				if (screenY - tilesets[idx].tileHeight >= GameCanvas.screenHeight)
					continue;
				byte num = cells[offset + 1];
				// 当前tile有图片
				if (tilesets[idx].image != null) {
					// The drawn tile id is the stored number plus whatever the tileset's offsetFor
					// returns for it.
					byte tileId = (byte) (num + tilesets[idx].offsetFor(num));
					int screenX = (x * 16) - offsetX + marginX;
					// 合并起始列
					int startX = x;
					// 记住起始图集
					int tileSet = idx;
					int tileNum = tileId;
					// 共有多少个tile连续
					int tileCount = 1;
					// 行号
					int tileRow = tileId / tilesets[tileSet].columns;
					// 当地图最后一列时不进入合并tile渲染的逻辑; 合并了的列不再单独绘制
					while (x + 1 < cols) {
						int nextOff = layerIdx + ((y * cols + startX + tileCount) << 1);
						if (nextOff >= cells.length)
							break;
						int nextIdx = GameUtil.toUnsigned(cells[nextOff]);
						// 检查index合法性
						if (nextIdx == 0xff || nextIdx >= tilesets.length)
							break;

						// 是同一个图集才继续拼搭
						if (nextIdx == tileSet) {
							byte nextNum = cells[nextOff + 1];
							byte nextTileId = (byte) (nextNum + tilesets[nextIdx].offsetFor(nextNum));
							// 检查tileId合法性
							if (nextTileId >= tilesets[nextIdx].tileCount)
								break;
							if (nextTileId != tileNum + tileCount || (nextTileId / tilesets[nextIdx].columns) != tileRow)
								break;
							tileCount++;
						} else
							break;
						x++;
					}
					Tileset img = tilesets[tileSet];
					int tileNumber = GameUtil.toUnsigned(tileNum);
					// tileNumber is unsigned, so a stored byte of -1 becomes 0xff and is skipped.
					if (img.image == null || tileCount == 0 || tileNumber == 0xff || tileNumber >= img.tileCount)
						continue;
					// CellSrcX
					int srcX = (tileNumber % img.columns) * 16;
					// CellSrcY
					int srcY = (tileNumber / img.columns) * img.tileHeight;
					// CellWidth
					int finalWidth = img.tileWidth * tileCount;
					// CellHeight
					int finalHeight = img.tileHeight;

					// Without a transform, the merged strip is drawn anchored at its bottom-left
					// corner.
					if (img.transform == 0) {
						GameUtil.drawRegion(g, img.image, srcX, srcY, finalWidth, finalHeight, 0, screenX, screenY, Graphics.LEFT | Graphics.BOTTOM);
					} else
						// 有转变的需要设置剪幅
					{
						// With a transform, the whole image is drawn shifted so the wanted cells
						// fall inside a clip rectangle of the strip's size; the previous clip is
						// restored afterwards.
						int[] store = GameUtil.saveClip(g);
						g.clipRect(screenX, screenY - finalHeight, finalWidth, finalHeight);
						// ImageWidth, ImageHeight
						GameUtil.drawRegion(g, img.image, 0, 0, img.image.getWidth(), img.image.getHeight(), img.transform, screenX - srcX, screenY - srcY - finalHeight, Graphics.TOP | Graphics.LEFT);
						GameUtil.restoreClip(g, store);
					}
				}
			}
		}
		// 完成所有tile的绘制后逐行绘制实体
		for (int y = firstRow; y < lastRow; y++) {
			for (int x = firstCol; x < lastCol; x++) {
				if (y < 0 || y >= rows || x < 0 || x >= cols)
					continue;
				if (entities != null) {
					this.paintEntities(g, y, entities, 0, entities.length);
				}
				// 主角在实体之后绘制
				this.paintEntities(g, y, MapScene.instance.party, 0, 1);
			}
		}
	}

	/**
	 * Walks indexes from offset+count-1 down to 0 and stops at the first index past the array end.
	 * For the party, offset 0 and count 1 draw only the leader.
	 */
	private void paintEntities(Graphics g, int row, Role[] entities, int offset, int count) {
		if (entities == null)
			return;
		for (int i = offset + count - 1; i >= 0; i--) {
			if (i >= entities.length)
				return;
			// 跳过空的或不可见的实体
			if (entities[i] == null || !entities[i].visible)
				continue;
			// 只绘制位于当前行的实体
			if (entities[i].pixelY % 16 == 0 && entities[i].getTileY() == row || ((entities[i].pixelY + 16) > row * 16 && (entities[i].pixelY + 16) < ((row + 1) * 16))) {
				// The +8 centres the sprite on its 16-pixel tile and the +16 reaches the tile's
				// bottom edge, matching the bottom anchor used for tiles.
				int screenX = entities[i].pixelX - offsetX + 8 + marginX;
				int screenY = entities[i].pixelY - offsetY + 16 + marginY;
				entities[i].draw(g, screenX, screenY);
			}
		}
	}

	/**
	 * Places the sprite at the canvas centre point, bounded by GameUtil.clamp using the map's
	 * pixel size minus the screen size and 0; a null sprite leaves the offsets unchanged.
	 */
	public final void centerOn(Role sprite) {
		if (sprite == null)
			return;
		offsetX = GameUtil.clamp(sprite.pixelX - GameCanvas.centerX, cols * 16 - GameCanvas.screenWidth, 0);
		offsetY = GameUtil.clamp(sprite.pixelY - GameCanvas.centerY, rows * 16 - GameCanvas.screenHeight, 0);
	}

	public final void updateView() {
		// Only mode 1 moves the view; any other mode keeps the current offsets.
		switch (ResourceLoader.viewMode) {
		case 1:
			// 视图跟随该角色
			this.centerOn(ResourceLoader.viewTarget);
			break;
		}
	}

	/**
	 * Order per frame: every entity's AI tick, then the party leader's tick, then every entity's
	 * tick in reverse index order.
	 */
	public final void updateEntities() {
		// 更新所有实体的tick
		if (entities != null && entities.length != 0)
			for (int i = 0; i < entities.length; i++)
				entities[i].tickAi();
		// 更新主角的tick
		if (MapScene.instance.party != null) {
			MapScene.instance.party[0].advanceTick();
		}
		if (entities != null)
			for (int i = entities.length - 1; i >= 0; i--)
				entities[i].advanceTick();
	}

	public final void load() {
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		try {
			// 已经读取过的话直接用缓存的rawData
			if (rawData == null) {
				// e.g. mapId 3 reads "/map/3.m"; a second load reuses the cached bytes.
				rawData = GameUtil.readResource(new StringBuffer("/map/").append(mapId).append(".m").toString());
			}
			if (rawData != null) {
				bais = new ByteArrayInputStream(rawData);
				dis = new DataInputStream(bais);
				// 地图名字
				mapName = dis.readUTF();
				// 跳过两个字节
				dis.readByte();
				dis.readByte();
				// 需要跳过的数据长度
				int nodesOffset = dis.readInt();
				// 未使用
				dis.readInt();
				// 跳过该段数据
				dis.skip(nodesOffset);
				// 读取数据
				this.readMapData(dis);
				// 读取实体
				this.entities = readEntities(dis);
			}
		} catch (Exception e) {
			// A read failure is only printed, so fields set before the failure keep their new
			// values.
			e.printStackTrace();
		} finally {
			GameUtil.closeQuietly(bais);
			GameUtil.closeQuietly(dis);
		}
	}

	/** 载入当前地图所有的tile图片 */
	public final void loadTileImages() {
		// For each tileset: no image if it has no name, reuse an image already loaded for the same
		// name and palette, otherwise load /map/<name>.png, with /map/<palette>.pl applied when a
		// palette name is given.
		for (int i = 0; i < this.tilesets.length; i++) {
			Tileset ts = this.tilesets[i];
			Image tileImage = null;
			TileMap map = ts.owner;
			String path = ts.name;
			String paletteName = ts.paletteName;
			ResourcePack pack = null;
			// 没有文件名的话, 加载失败
			if (path == null || path.length() == 0) {
			}
			// 已经读过同名且调色板相同的图片就直接复用
			else if (map.tilesets != null && path != null && path.trim().length() != 0 && null != (tileImage = cachedMapImage(map, path, paletteName))) {
				// 可以直接用此tile图, 什么都不用做
			}
			// 首次读取TS的PNG文件, 需要我们加载
			// 如果有给出pl文件就读取, 没有就不读取
			else if (paletteName != null && paletteName.trim().length() != 0) {
				if (pack != null) {
					// 从资源包读取PNG byte数据, 读取PL文件
					byte[] png = pack.readFile(new StringBuffer(path).append(".png").toString());
					if (png != null) {
						byte[] nPng = new byte[png.length];
						System.arraycopy(png, 0, nPng, 0, png.length);
						tileImage = GameUtil.loadImage(nPng, GameUtil.readResource(new StringBuffer("/map/").append(paletteName).append(".pl").toString()));
					}
				}
				// 从本地文件读取PNG和PL文件
				else
					tileImage = GameUtil.loadImage(new StringBuffer("/map/").append(path).append(".png").toString(), new StringBuffer("/map/").append(paletteName).append(".pl").toString());
			}
			// 没有PL文件, 直接读取PNG
			else {
				if (pack != null) {
					tileImage = pack.loadImage(new StringBuffer(path).append(".png").toString());
				} else {
					tileImage = GameUtil.loadImage(new StringBuffer("/map/").append(path).append(".png").toString());
				}
			}
			// May stay null; paint skips tilesets without an image.
			ts.image = tileImage;
			// 求出图集每行的tile数
			if (ts.image != null) {
				// For rotation nibbles 1 and 4, tiles per row come from the image height; e.g. a
				// 128x64 image with rotation 1 gives 4.
				int r = ((ts.flags >> 4) & 0xf);
				if (r == 1 || r == 4) {
					ts.columns = ts.image.getHeight() / 16;
				} else {
					ts.columns = ts.image.getWidth() / 16;
				}
			}
		}
	}

	/** 读取地图的地块显示数据 */
	private void readMapData(DataInputStream dis) throws IOException {
		// Stream layout: layer count, cols, rows, tileset count, the tileset records, the cells
		// for every layer, then the block mask.
		if (dis == null)
			return;
		int len = 0;
		// 当前地图有多少图层
		this.layerCount = dis.readByte();
		// 当前地图:横向有多少个瓦片
		this.cols = GameUtil.toUnsigned(dis.readByte());
		// 当前地图:纵向有多少个瓦片
		this.rows = GameUtil.toUnsigned(dis.readByte());
		// 地图小于屏幕时居中的边距
		marginX = Math.max(0, (GameCanvas.screenWidth - cols * 16) / 2);
		marginY = Math.max(0, (GameCanvas.screenHeight - rows * 16) / 2);
		// Running first global id, so tilesets cover consecutive ranges: a first set of 40 tiles
		// owns ids 0..39 and the next starts at 40.
		int currentTotalTile = 0;
		// 当前地图用到了多少个图集
		this.tilesets = new Tileset[GameUtil.toUnsigned(dis.readByte())];
		for (int i = 0; i < this.tilesets.length; i++) {
			this.tilesets[i] = new Tileset(this);
			this.tilesets[i].firstId = currentTotalTile;
			this.tilesets[i].name = dis.readUTF();
			this.tilesets[i].tileCount = GameUtil.toUnsigned(dis.readByte());
			this.tilesets[i].tileWidth = dis.readShort();
			this.tilesets[i].tileHeight = dis.readShort();
			// [8bit]旋转方式/转换方式
			this.tilesets[i].flags = dis.readByte();
			// The low nibble selects the mirror mode and the high nibble the rotation; e.g. flags
			// 0x21 give mirror 1 with rotation 2, which maps to TRANS_MIRROR, and 0x10 gives
			// TRANS_ROT90.
			int mirror = this.tilesets[i].flags & 0xf;
			int rotation = (this.tilesets[i].flags >> 4) & 0xf;
			// 换算成绘制用的变换
			switch (mirror) {
			case 1:
				switch (rotation) {
				case 1:
					this.tilesets[i].transform = Sprite.TRANS_MIRROR_ROT270;
					break;
				case 2:
					this.tilesets[i].transform = Sprite.TRANS_MIRROR;
					break;
				case 4:
					this.tilesets[i].transform = Sprite.TRANS_MIRROR_ROT90;
					break;
				default:
					this.tilesets[i].transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				}
				break;
			case 2:
				switch (rotation) {
				case 1:
					this.tilesets[i].transform = Sprite.TRANS_MIRROR_ROT90;
					break;
				case 2:
					this.tilesets[i].transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case 4:
					this.tilesets[i].transform = Sprite.TRANS_MIRROR_ROT270;
					break;
				default:
					this.tilesets[i].transform = Sprite.TRANS_MIRROR;
					break;
				}
				break;
			default:
				switch (rotation) {
				case 1:
					this.tilesets[i].transform = Sprite.TRANS_ROT90;
					break;
				case 2:
					this.tilesets[i].transform = Sprite.TRANS_ROT180;
					break;
				case 4:
					this.tilesets[i].transform = Sprite.TRANS_ROT270;
					break;
				default:
					this.tilesets[i].transform = 0;
					break;
				}
			}
			// 调色板文件名
			this.tilesets[i].paletteName = dis.readUTF();
			// 图集所有的图片调色板
			len = GameUtil.toUnsigned(dis.readByte());
			// A count of 16 allocates 48 bytes but reads 32 from the stream.
			if (len > 0) {
				this.tilesets[i].palette = new byte[len * 3];
				// 每色读两个字节, 第三个字节补0
				for (int j = 0; j < len; j++) {
					this.tilesets[i].palette[j * 3] = dis.readByte();
					this.tilesets[i].palette[j * 3 + 1] = dis.readByte();
					this.tilesets[i].palette[j * 3 + 2] = (byte) 0;
				}
			}
			currentTotalTile += tilesets[i].tileCount;
		}
		// 读取图层的格子, 横向x 纵向y
		this.cells = new byte[(this.layerCount * this.rows * this.cols) * 2];
		for (int i = 0; i < layerCount; i++) {
			// 图层基准偏移
			int layerOffset = (i * this.rows * this.cols) * 2;
			for (int y = 0; y < this.rows; y++) {
				for (int x = 0; x < this.cols; x++) {
					// 当前格子的全局tile编号
					byte currentGId = dis.readByte();
					byte[] trans = null;
					{
						int gid = GameUtil.toUnsigned(currentGId);
						// 空格子
						if (gid == 0xff) {
							trans = new byte[] { -1, -1 };
						}
						// 找出所属图集
						else {
							// The first tileset whose range holds the id wins; with ranges 0..39
							// and 40..79, gid 45 becomes (1, 5).
							for (int k = 0; k < this.tilesets.length; k++) {
								if (gid >= tilesets[k].firstId && gid < (tilesets[k].firstId + tilesets[k].tileCount)) {
									int localId = (gid - tilesets[k].firstId);
									trans = new byte[] { (byte) k, GameUtil.toByte(localId) };
									break;
								}
							}
						}
						// 没有图集包含该编号, 按空格子处理
						if (trans == null) {
							trans = new byte[] { -1, -1 };
						}
					}
					cells[layerOffset + ((y * this.cols + x) << 1)] = trans[0];
					cells[layerOffset + ((y * this.cols + x) << 1) + 1] = trans[1];
				}
			}
		}
		// 读取阻挡位图
		blockMask = new byte[(rows * cols) / 8 + (rows * cols % 8 != 0 ? 1 : 0)];
		for (int i = 0; i < blockMask.length; i++)
			blockMask[i] = dis.readByte();
	}

	/**
	 * 读取地图实体
	 */
	private static Npc[] readEntities(DataInputStream dis) throws IOException {
		// Returns null when nothing is left to read or the signed short count is not positive;
		// each Npc reads its own record in sequence.
		if (dis == null || dis.available() == 0)
			return null;
		int count = dis.readShort();
		if (count <= 0)
			return null;
		Npc[] result = new Npc[count];
		for (int i = 0; i < count; i++) {
			result[i] = new Npc();
			result[i].load(dis);
		}
		return result;
	}

	/**
	 * 检查角色前方的格子
	 * 
	 * @param sprite 要移动的角色
	 * @return 是否能移动到
	 */
	public final boolean canMoveAhead(Role sprite) {
		if (sprite == null)
			return false;
		// getNextTile supplies the target tile as {x, y}.
		int[] dest = sprite.getNextTile();
		return isWalkable(dest[0], dest[1]);
	}

	/** 检测地图某个坐标是否可以通行 */
	public final boolean isWalkable(int tX, int tY) {
		// 目标不在当前地图内
		if (tX < 0 || tY < 0 || tY >= this.rows || tX >= this.cols) {
			return false;
		}
		// 读取是否有可以阻挡的实体
		Npc target;
		// An entity on the tile blocks the move unless its penetrates flag is set.
		if ((target = findEntityAt(tX, tY, false)) != null) {
			// 实体不是可以穿过的实体, 无法移动
			if (!target.penetrates)
				return false;
		}
		// The bit index is y*cols+x, lowest bit first; e.g. cols 20 and tile (3,2) give index 43,
		// which is byte 5, bit 3. A set bit blocks the move, and an index past the mask counts as
		// walkable.
		int idx = (tY * cols + tX) >> 3;
		int bit = (tY * cols + tX) % 8;
		if (idx >= 0 && idx < blockMask.length)// 在阻挡数据范围内
			return (blockMask[idx] & (1 << bit)) == 0;
		return true;
	}

	/**
	 * 读取指定格子上的实体
	 * 
	 * @param needBlocked 是否只找阻挡实体
	 */
	public final Npc findEntityAt(int tX, int tY, boolean needBlocked) {
		// 没有实体
		if (entities == null || entities.length <= 0)
			return null;
		// Returns the first match in array order; with needBlocked false, any entity on the tile
		// matches.
		for (int i = 0; i < entities.length; i++) {
			Npc entity = entities[i];
			if (entity.getTileX() == tX && entity.getTileY() == tY && (needBlocked ? entity.blocking : true))
				return entity;
		}
		return null;
	}

	/**
	 * 重载实体图片: 可见的实体和阻挡的宝箱
	 */
	public final void wakeEntities() {
		if (entities == null)
			return;
		// Loads images only for visible entities and blocking entities of kind 2; the rest stay as
		// they are.
		for (int i = 0; i < entities.length; i++) {
			Npc entity = entities[i];
			if (entity.visible || (entity.kind == 2 && entity.blocking))
				entity.loadImage();
		}
	}

	/** 读取地图上指定ID成员 */
	public final Npc findEntity(int id) {
		Role r;
		// Looks up the id through MapScene.findById and returns the result as an Npc.
		if ((r = MapScene.findById(entities, id)) != null)
			return (Npc) r;
		return null;
	}

	/** 读取指定ID成员, 包括主角 */
	public final Role getEntity(int id) {
		// The party leader is checked first, so it wins over an entity with the same id.
		return MapScene.instance != null && MapScene.instance.party != null && MapScene.instance.party[0].spriteId == id ? MapScene.instance.party[0] : findEntity(id);
	}

	/**
	 * Re-reads rawData, so it returns null until load has cached the bytes, and also when the id
	 * is not found, the index is empty, or an IOException occurs.
	 */
	public final ScriptCommand loadChunk(int pageId, MapScene scene) {
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		try {
			if (rawData == null) {
				return null;
			}
			bais = new ByteArrayInputStream(rawData);
			dis = new DataInputStream(bais);
			// 地图名字
			dis.readUTF();
			// 跳过两个字节
			dis.readByte();
			dis.readByte();
			// 跳过两个int
			dis.skip(8);

			// Index entries are an id byte plus an int length, and the chunk bodies follow the
			// whole index in the same order.
			int chunksSize = GameUtil.toUnsigned(dis.readByte());
			// 沿途的所有CHUNK的长度的和
			int total = 0;
			boolean bFound = false;
			// 找到指定CHUNK
			if (chunksSize > 0) {
				// Every entry is read, even after a match, so the stream ends up at the first
				// chunk body; the lengths of earlier chunks are summed. With entries (1,100),
				// (2,50), (3,80) and pageId 3, total is 150.
				for (int i = 0; i < chunksSize; i++) {
					// CHUNK ID
					int length;
					byte entryID = dis.readByte();
					// CHUNK 长度
					length = dis.readInt();
					if (!bFound) {
						if (pageId == entryID)// 找到了!
						{
							bFound = true;
						}
						// 没找到
						else {
							total += length;
						}
					}
				}
				// 检查是否找到了对应的CHUNK
				if (bFound) {
					// 跳过前面的CHUNK
					dis.skip(total);
					// 取脚本实例
					ScriptCommand sc = ScriptCommand.readCommand(dis, null);
					// 注入游戏运行场景
					ScriptCommand.scene = scene;
					return sc;
				}
			} else {
				// 地图文件没有CHUNK索引
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GameUtil.closeQuietly(dis);
			GameUtil.closeQuietly(bais);
		}
		// 找不到了..
		return null;
	}

	/**
	 * Output layout: a mapId byte, an entity count byte, then for each entity its spriteId byte
	 * followed by the bytes from toBytes.
	 */
	public final byte[] serialize() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// 保存ID
			dos.writeByte(GameUtil.toByte(mapId));
			// 保存实体的数量
			int size = entities == null ? 0 : entities.length;
			dos.writeByte(size);
			// 保存实体实例
			if (size > 0) {
				for (int i = 0; i < entities.length; i++) {
					Npc npc = entities[i];
					// 实体ID
					dos.writeByte(npc.spriteId);
					// 此实体的实例字节数据
					dos.write(npc.toBytes());
				}
			}
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GameUtil.closeQuietly(baos);
			GameUtil.closeQuietly(dos);
		}
		return null;
	}

	/**
	 * Skips the map id byte, then reads one record per spriteId and applies it to the entity with
	 * that id, so the record layout must match what serialize wrote.
	 */
	public final void deserialize(byte[] bytes) {
		if (bytes == null)
			return;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		try {
			// 读取ID
			dis.readByte();
			// 读取实体的数量
			short size;
			if ((size = GameUtil.toUnsigned(dis.readByte())) < 0)
				return;
			// 读取实体实例
			for (int i = 0; i < size; i++) {
				Npc npc;
				int spriteId = dis.readByte();
				// 需要找到对应的实体
				if ((npc = findEntity(spriteId)) != null) {
					try {
						// Stored tile coordinates are shifted by 4 into pixels, e.g. 3 becomes 48.
						npc.pixelX = dis.readShort() << 4;
						npc.pixelY = dis.readShort() << 4;
						byte flags;
						// Bit 4 means visible, 2 penetrates and 1 blocking; e.g. flags 5 give a
						// visible, blocking entity that cannot be passed.
						npc.visible = (flags = dis.readByte()) != 0 && (flags & 4) != 0;
						npc.penetrates = (flags & 2) != 0;
						npc.blocking = (flags & 1) != 0;
						npc.setDirection(dis.readByte());
						npc.trigger = dis.readByte();
						npc.imageName = dis.readUTF();
						npc.displayId = dis.readByte();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GameUtil.closeQuietly(bais);
			GameUtil.closeQuietly(dis);
		}
	}

	/**
	 * Matches a tileset with a loaded image and the same name whose palette is equal, or where
	 * both palettes are null or blank; e.g. "" and null count as the same.
	 */
	private static Image cachedMapImage(TileMap map, String name, String palette) {
		// 逐个寻找
		for (int i = 0; i < map.tilesets.length; i++) {
			// 找到一个,并载入完毕
			if (map.tilesets[i] != null && map.tilesets[i].name != null && map.tilesets[i].image != null && map.tilesets[i].name.equals(name)) {
				String cachedPalette = map.tilesets[i].paletteName;
				if ((palette == null || palette.trim().length() == 0) && (cachedPalette == null || cachedPalette.trim().length() == 0) || ((palette != null) && (cachedPalette != null) && (cachedPalette.equals(palette)))) {
					// 直接用, PNG(图片)和PL(调色盘)都相同
					return map.tilesets[i].image;
				}
			}
		}
		return null;
	}

	/**
	 * 清除所有tile图片, 释放地图引用的系统资源
	 */
	public final void releaseTileImages() {
		// Drops image references only; tileset data and columns stay, so loadTileImages must run
		// again before tiles can be painted.
		if (this.tilesets != null)
			for (int i = tilesets.length - 1; i >= 0; i--) {
				this.tilesets[i].image = null;
			}
	}
}
