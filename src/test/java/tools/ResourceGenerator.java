/*
 * Builds the game's binary data files and one-colour images with a small chained DataOutputStream
 * writer. main sets the output folder, then writes the art, the role and level tables, the item
 * and monster tables and two maps. Each map nests script chunks built from opcode helpers into an
 * id-indexed section, followed by the tile layers, a wall bitmask and the entity list. All numbers
 * are written big-endian and strings as length-prefixed modified UTF-8, as DataOutputStream writes
 * them.
 */
package tools;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and blank placeholder art under the given folder
 * (src/main/resources): java src/test/java/tools/ResourceGenerator.java src/main/resources
 * The layouts are the ones the game's readers fix (ResourceLoader, Role.load, Npc.load,
 * SkillItem.load, TileMap.load, ScriptCommand.readCommand).
 */
public class ResourceGenerator {
    /**
     * All paths below resolve against this folder, so main must set it before any writer runs.
     */
    static File root;

    public static void main(String[] args) throws IOException {
        // args[0] is required; with no argument this throws before any file is written.
        root = new File(args[0]);
        art();
        roles();
        items();
        monsters();
        map1();
        map2();
    }

    /* ===== placeholder art: one flat colour an image ===== */

    static void art() throws IOException {
        // arrow.png is filled with 0xFFFF00, the colour that TitleTest looks for beside the
        // selected title entry.
        png("border", 4, 4, 0xE9A937);
        png("num", 130, 10, 0xFFFFFF);
        png("num_big", 130, 14, 0xFFFFFF);
        png("arrow", 8, 8, 0xFFFF00);
        png("title", 176, 100, 0x3050A0);
        png("back", 16, 8, 0xC0C0C0);
        png("me", 20, 20, 0x80C0FF);
        png("pointer", 8, 8, 0xFF0000);
        png("b0", 176, 112, 0x205020);
        png("b1", 176, 112, 0x502020);
        png("head_r0", 24, 24, 0x4060FF);
        png("head_r1", 24, 24, 0x806040);
        png("hero", 32, 24, 0x2040E0);
        png("girl", 32, 24, 0xE060A0);
        png("101", 24, 24, 0x606060);
        png("102", 24, 24, 0xFF8000);
        png("103", 24, 24, 0x400040);
        // npcs and colours are parallel arrays of the same length, and each pair becomes a 16 by
        // 24 image.
        String[] npcs = { "elder", "chest", "merchant", "qing", "villager", "fox", "monk", "door", "guard",
                "stranger" };
        int[] colours = { 0x8B5A2B, 0xFFD700, 0x20A020, 0xFF80C0, 0xA0A0A0, 0xFF6000, 0xC08040, 0x303030,
                0x4040A0, 0x000000 };
        for (int i = 0; i < npcs.length; i++)
            png(npcs[i], 16, 24, colours[i]);
        // grass.png holds two 16-pixel tiles side by side in slightly different greens, matching
        // the tile count of 2 that map1 gives the grass tileset.
        BufferedImage grass = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 16; y++)
                grass.setRGB(x, y, x < 16 ? 0x30A030 : 0x40B840);
        ImageIO.write(grass, "png", new File(dir("map"), "grass.png"));
        // png creates no folders, so this call has to come after dir("map") above has made the map
        // folder.
        png("map/dirt", 16, 16, 0x8B6B3B);
        // a paletted tile: its colours come from the .pl file the map names (RGB triples)
        byte[] grey = { (byte) 0x70, (byte) 0x70, (byte) 0x70 };
        // The palette has one entry, so every pixel of this 8-bit indexed tile is index 0.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 1, new byte[] { grey[0] }, new byte[] { grey[1] }, new byte[] { grey[2] })),
                "png", new File(dir("map"), "wall.png"));
        // Each .pl file holds one RGB triple; wall.pl repeats the tile's own grey, while cave.pl,
        // which map 2's wall tileset names, gives a different colour.
        write("map/wall.pl", new byte[] { (byte) 0x70, (byte) 0x70, (byte) 0x70 });
        write("map/cave.pl", new byte[] { (byte) 0x50, (byte) 0x30, (byte) 0x20 });
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so every pixel is opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                image.setRGB(x, y, rgb);
        ImageIO.write(image, "png", new File(root, name + ".png"));
    }

    static File dir(String name) {
        File d = new File(root, name);
        // mkdirs also creates root if needed; its false result when the folder already exists is
        // ignored.
        d.mkdirs();
        return d;
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(root, name);
        // Unlike png, write creates any missing parent folders itself.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /* ===== tables ===== */

    static void roles() throws IOException {
        // c.dat starts with a one-byte role count of 2. Each record is a byte id, a name, an image
        // name, eight shorts, a byte 1, two shorts of 10, a short item id or -1, and an in-party
        // flag.
        W w = new W().b(2);
        // the hero, in the party: level 1 after loading (two level-ups from -1)
        w.b(1).u("小白").u("hero").s(60).s(20).s(12).s(5).s(10).s(5).s(3).s(2).b(1).s(10).s(10).s(-1).bool(true);
        // the companion, not yet in the party, wearing item 5
        w.b(2).u("阿青").u("girl").s(50).s(30).s(10).s(4).s(8).s(6).s(2).s(2).b(1).s(10).s(10).s(5).bool(false);
        write("c.dat", w.bytes());
        // level map: {role, level, skill}
        write("lm.dat", new W().s(3).b(1).b(1).s(3).b(1).b(2).s(4).b(2).b(1).s(3).bytes());
    }

    static void items() throws IOException {
        // The fields are type, id, name, price, role, a, b, mp and power; MenuTest sees a and b as
        // the HP and MP that 止血草 restores and as the attack and defense that 木剑 adds.
        byte[][] items = {
                item(1, 1, "止血草", 10, -1, 30, 10, 0, 0),
                item(6, 2, "木剑", 50, 1, 5, 2, 0, 0),
                item(3, 3, "火球术", 0, -1, 0, 0, 5, 10),
                item(3, 4, "冰锥术", 0, -1, 0, 0, 8, 15),
                item(6, 5, "布衣", 40, 2, 0, 4, 0, 0) };
        // The ids must follow the order of the records, because index pairs them by position.
        write("i.dat", index(new int[] { 1, 2, 3, 4, 5 }, items, true));
    }

    static byte[] item(int type, int id, String name, int price, int role, int a, int b, int mp, int power)
            throws IOException {
        return new W().b(type).s(id).u(name).s(price).s(role).s(a).s(b).s(mp).s(power).bytes();
    }

    static void monsters() throws IOException {
        byte[][] monsters = {
                monster(101, "山贼", 0, 0, 30, 10, 2, 40, 15),
                monster(102, "妖狐", 1, 100, 20, 8, 1, 20, 10),
                monster(103, "魔王", 0, 0, 999, 500, 50, 0, 0) };
        write("monster.dat", index(new int[] { 101, 102, 103 }, monsters, false));
    }

    /** the layout Role.load reads for type 3 */
    static byte[] monster(int id, String name, int drop, int chance, int hp, int atk, int def, int exp, int gold)
            throws IOException {
        // The id is written twice, before and after the name; hp, exp and gold are ints, chance is
        // a single byte, and the rest are shorts.
        return new W().s(id).u(name).s(id).s(drop).b(chance).i(hp).s(atk).s(def).i(exp).i(gold).bool(true).bytes();
    }

    /** i.dat counts with an int, monster.dat with a short; both then (id, offset) pairs and the blob */
    static byte[] index(int[] ids, byte[][] records, boolean intCount) throws IOException {
        // For i.dat the file is a 4-byte count, one 6-byte pair (short id, int offset) per record,
        // an int blob length, then the records back to back; with five items the blob starts at
        // byte 4 + 5 × 6 + 4 = 38.
        W w = new W();
        if (intCount)
            w.i(ids.length);
        else
            w.s(ids.length);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        for (int i = 0; i < ids.length; i++) {
            // The offset is taken before the record is appended, so the first offset is 0 and each
            // later one is the sum of the record lengths before it.
            w.s(ids[i]).i(blob.size());
            blob.write(records[i]);
        }
        return w.i(blob.size()).raw(blob.toByteArray()).bytes();
    }

    /* ===== maps ===== */

    public static final int VISIBLE = 1, PENETRATES = 2, BLOCKING = 4, SIMPLE = 16, WANDERS = 32;

    static void map1() throws IOException {
        int cols = 20, rows = 15;
        int[] cells = new int[cols * rows];
        boolean[] walls = new boolean[cols * rows];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {
                // Walls frame the 20 by 15 map and add a segment on row 7 from x 5 to x 9.
                boolean wall = x == 0 || y == 0 || x == cols - 1 || y == rows - 1 || (y == 7 && x >= 5 && x <= 9);
                walls[y * cols + x] = wall;
                // Open cells alternate between 0 and 1 in a checker on x + y, the two grass tiles;
                // wall cells use 2, one past grass's tiles 0 and 1.
                cells[y * cols + x] = wall ? 2 : (x + y) % 2;
            }
        // Each test path runs from the start tile (6,3) until a wall or an entity stops it.
        W npcs = new W().s(10);
        npc(npcs, 10, "村长", "elder", 8, 3, 1, VISIBLE | BLOCKING | SIMPLE, 0, 0, 1);
        npc(npcs, 11, "宝箱", "chest", 6, 6, 1, VISIBLE | BLOCKING | SIMPLE, 0, 0, 1);
        npc(npcs, 12, "商人", "merchant", 7, 6, 1, VISIBLE | BLOCKING | SIMPLE, 0, 0, 1);
        npc(npcs, 13, "阿青", "qing", 3, 3, 1, VISIBLE | BLOCKING | SIMPLE, 0, 0, 1);
        npc(npcs, 14, "村民", "villager", 12, 10, 1, VISIBLE | BLOCKING | SIMPLE | WANDERS, 2, 2, 1);
        npc(npcs, 15, "妖狐", "fox", 1, 2, 2, VISIBLE | BLOCKING | SIMPLE, 0, 0, 2);
        // npc ends kind-2 entries with a byte 2, and the fox's record is followed here by an extra
        // byte and three shorts that name monster 102.
        npcs.b(0).s(102).s(0).s(0);
        npc(npcs, 16, "武僧", "monk", 4, 6, 1, VISIBLE | BLOCKING | SIMPLE, 0, 0, 1);
        npc(npcs, 17, "传送门", "door", 13, 1, 2, VISIBLE | BLOCKING | PENETRATES | SIMPLE, 0, 0, 1);
        npc(npcs, 18, "守卫", "guard", 12, 5, 1, VISIBLE | BLOCKING | SIMPLE, 0, 0, 1);
        npc(npcs, 19, "神秘人", "stranger", 2, 5, 1, VISIBLE | BLOCKING | SIMPLE, 0, 0, 1);

        // Each chunk pairs by position with an id in ids below: -2 and -1 are the entry events,
        // then come the entity ids that have scripts, and 50 is the sub-event that sub(50) runs.
        byte[][] chunks = {
                // entry events: before the map shows, and after (a greeting on the first visit)
                seq(18, music(0, 0), nop("", "", 0)),
                seq(4, ifFlag(0, 1, 0, msg("你是北斗星君的弟子小白, 下山历练的日子到了.", 1), flag(0, 1, 1))),
                // the elder: once flag 1 is set, a trade (an item check) and a sub-event; otherwise
                // a talk and a choice
                seq(4, ifFlag(1, 1, 1, talk("村子就拜托你了.", 10, null, -1),
                        hasItem(1, -1, seq(19, item(1, 0, -1), item(-1, 0, 50), flag(4, 1, 2), msg("谢谢! 给你50金钱", 0)),
                                seq(20, msg("你没有止血草", 0))),
                        sub(50), end()),
                        talk("年轻人, 你愿意帮助村子吗?", 10, null, 1),
                        choice("你的回答?",
                                option("愿意", talk("太好了! 后山有妖狐作乱.", 10, null, 1), flag(1, 1, 1)),
                                option("不愿意", talk("那就算了.", 10, null, 1)))),
                seq(4, pickup(2, 1)),
                seq(4, talk("要买点什么?", 12, null, -1), shop(1, 2, 5)),
                seq(4, talk("我也一起去吧!", 13, "阿青", -1), party(2, 0),
                        entity(13, PENETRATES, -1, -1, 0, 2, ""), msg("阿青加入了队伍", 0)),
                seq(4, face(14, 2), talk("今天天气真好.", 14, null, -1)),
                seq(4, talk("来切磋一下吧!", 16, null, -1),
                        choice("选择对手",
                                option("山贼", battle(101, 102, 0, 1, 1, seq(19, msg("你赢了!", 0)), seq(20, msg("你输了...", 0)))),
                                option("魔王", battle(103, 0, 0, 1, 0, seq(19, msg("不可能!", 0)), seq(20, msg("你被魔王打败了", 0)))),
                                option("算了"))),
                seq(4, teleport(2, 2, 2)),
                seq(4, talk("让我带你看看村子.", 18, null, -1), camera(1, 15, 10), msg("那边有村民", 0),
                        cameraOn(3, 1), face(18, 1), member(2),
                        seq(27, seq(4, endParents(), msg("不会显示", 0)), msg("不会显示", 0)),
                        entity(18, VISIBLE | BLOCKING, 12, 4, 4, 2, "")),
                seq(4, choice("要回到标题画面吗?", option("是", quit()), option("否"))),
                seq(4, face(10, 1), talk("后山的妖狐就交给你了.", 10, null, -1)) };
        // map writes the ids as single bytes, so they must lie within -128 to 127; the 12 ids
        // match the 12 chunks, and the fox, 15, has no chunk.
        int[] ids = { -2, -1, 10, 11, 12, 13, 14, 16, 17, 18, 19, 50 };
        // The grass tileset has an empty palette name, and the wall tileset names wall.pl.
        write("map/1.m", map("清水村", ids, chunks, cols, rows, cells, walls,
                new String[] { "grass", "wall" }, new int[] { 2, 1 }, new String[] { "", "wall" }, npcs.bytes()));
    }

    static void map2() throws IOException {
        int cols = 10, rows = 8;
        int[] cells = new int[cols * rows];
        boolean[] walls = new boolean[cols * rows];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) {
                // Map 2 has only the border wall, which uses tile 1, after dirt's single tile 0.
                boolean wall = x == 0 || y == 0 || x == cols - 1 || y == rows - 1;
                walls[y * cols + x] = wall;
                cells[y * cols + x] = wall ? 1 : 0;
            }
        // Two entities: a door at (1,5) and a chest at (6,2) whose chunk gives two 止血草.
        W npcs = new W().s(2);
        npc(npcs, 20, "传送门", "door", 1, 5, 2, VISIBLE | BLOCKING | PENETRATES | SIMPLE, 0, 0, 1);
        npc(npcs, 21, "宝箱", "chest", 6, 2, 1, VISIBLE | BLOCKING | SIMPLE, 0, 0, 1);
        byte[][] chunks = {
                seq(4, ifFlag(2, 1, 0, msg("这里是后山", 0), flag(2, 1, 1))),
                seq(4, teleportTo(1, 17)),
                seq(4, pickup(1, 2)) };
        // The ids -1, 20 and 21 pair with the three chunks, so map 2 has no -2 entry event;
        // teleportTo(1, 17) sends the party to the door entity on map 1.
        write("map/2.m", map("后山", new int[] { -1, 20, 21 }, chunks, cols, rows, cells, walls,
                new String[] { "dirt", "wall" }, new int[] { 1, 1 }, new String[] { "", "cave" }, npcs.bytes()));
    }

    static void npc(W w, int id, String name, String image, int x, int y, int trigger, int flags, int rangeX,
            int rangeY, int kind) throws IOException {
        // For each entity: a short id, a name, an image name, a zero byte, byte x and y, the
        // trigger, four zero bytes, the flags, byte rangeX and rangeY, a zero, a 2, and then 2 for
        // kind 2 or 1 otherwise. Coordinates and ranges are single bytes.
        w.s(id).u(name).u(image).b(0).b(x).b(y).b(trigger).b(0).b(0).b(0).b(0).b(flags).b(rangeX).b(rangeY).b(0)
                .b(2).b(kind == 2 ? 2 : 1);
    }

    static byte[] map(String name, int[] ids, byte[][] chunks, int cols, int rows, int[] cells, boolean[] walls,
            String[] tilesets, int[] tileCounts, String[] palettes, byte[] npcs) throws IOException {
        // The section is a byte count, then a byte id and an int length for each chunk, then all
        // the bodies in the same order.
        W index = new W().b(ids.length);
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        for (int i = 0; i < ids.length; i++) {
            index.b(ids[i]).i(chunks[i].length);
            bodies.write(chunks[i]);
        }
        byte[] section = index.raw(bodies.toByteArray()).bytes();
        // The header stores the section's byte length ahead of the section; the two zero bytes and
        // the zero int around it are fixed here.
        W w = new W().u(name).b(0).b(0).i(section.length).i(0).raw(section);
        // After the byte 1, the column, row and tileset counts are single bytes, so each must stay
        // below 256.
        w.b(1).b(cols).b(rows).b(tilesets.length);
        for (int i = 0; i < tilesets.length; i++)
            w.u(tilesets[i]).b(tileCounts[i]).s(16).s(16).b(0).u(palettes[i]).b(0);
        for (int i = 0; i < cells.length; i++)
            w.b(cells[i]);
        // Walls are packed eight to a byte, lowest bit first: map 1's 300 cells need (300 + 7) / 8
        // = 38 bytes, and cell 9, at (9,0), sets bit 1 of byte 1.
        byte[] mask = new byte[(cells.length + 7) / 8];
        for (int i = 0; i < walls.length; i++)
            if (walls[i])
                mask[i >> 3] |= 1 << (i % 8);
        return w.raw(mask).raw(npcs).bytes();
    }

    /* ===== script commands (ScriptCommand.readCommand) ===== */

    /** opcodes 4, 18, 19, 20 and 27: a short count, then the commands */
    static byte[] seq(int opcode, byte[]... commands) throws IOException {
        // A short count follows the opcode, then the commands back to back with no lengths, so
        // each command must be complete in itself; seq(4, pickup(2, 1)) is 3 + 6 = 9 bytes.
        W w = new W().b(opcode).s(commands.length);
        for (byte[] c : commands)
            w.raw(c);
        return w.bytes();
    }

    static byte[] talk(String text, int speaker, String name, int avatar) throws IOException {
        // The third byte is a bit set: 1 when a name follows and 2 when an avatar byte follows;
        // talk(..., 13, "阿青", -1) writes 1 and then the name only.
        W w = new W().b(1).u(text).b(speaker).b((name != null ? 1 : 0) | (avatar >= 0 ? 2 : 0));
        if (name != null)
            w.u(name);
        if (avatar >= 0)
            w.b(avatar);
        return w.bytes();
    }

    static byte[] choice(String text, byte[]... options) throws IOException {
        // The option count is a single byte, unlike seq's short.
        W w = new W().b(2).u(text).b(options.length);
        for (byte[] o : options)
            w.raw(o);
        return w.bytes();
    }

    static byte[] option(String text, byte[]... commands) throws IOException {
        W w = new W().b(3).u(text).s(commands.length);
        for (byte[] c : commands)
            w.raw(c);
        return w.bytes();
    }

    static byte[] face(int id, int direction) throws IOException {
        return new W().b(6).b(id).b(direction).bytes();
    }

    /** style 1 eased, 3 jump; onto a tile */
    static byte[] camera(int style, int x, int y) throws IOException {
        // The high nibble holds the style and the low nibble the target kind, 1 for a tile here
        // and 2 in cameraOn; camera(1, 15, 10) writes 0x11.
        return new W().b(7).b(style << 4 | 1).s(x).s(y).bytes();
    }

    /** onto an entity, which the view then follows */
    static byte[] cameraOn(int style, int id) throws IOException {
        return new W().b(7).b(style << 4 | 2).s(id).b(1).bytes();
    }

    static byte[] teleport(int map, int x, int y) throws IOException {
        // The byte 0 selects tile coordinates; teleportTo writes 1 and an entity id instead.
        return new W().b(9).s(map).b(0).s(x).s(y).bytes();
    }

    static byte[] teleportTo(int map, int entity) throws IOException {
        return new W().b(9).s(map).b(1).b(entity).bytes();
    }

    /** mode 1 sets, mode 2 adds */
    static byte[] flag(int index, int value, int mode) throws IOException {
        return new W().b(12).b(index).b(value).b(mode).bytes();
    }

    public static byte[] entity(int id, int flags, int x, int y, int trigger, int moveMode, String image)
            throws IOException {
        // flags is written as a single byte, so the flag bits must fit in 8 bits; x and y are
        // shorts and hold -1 in map 1's companion command.
        return new W().b(14).s(id).b(flags).s(x).s(y).b(trigger).b(moveMode).u(image).b(0).bytes();
    }

    static byte[] member(int id) throws IOException {
        return new W().b(15).s(id).b(0).s(0).b(0).bytes();
    }

    /** comparison 0 greater, 1 equal, 2 less */
    static byte[] ifFlag(int index, int comparison, int value, byte[]... commands) throws IOException {
        // A zero byte comes before the index, the comparison and the short value; the nested
        // commands follow with a short count, as in seq.
        W w = new W().b(16).b(0).b(index).b(comparison).s(value).s(commands.length);
        for (byte[] c : commands)
            w.raw(c);
        return w.bytes();
    }

    static byte[] end() throws IOException {
        return new W().b(24).bytes();
    }

    /** style 0 a message box, 1 a typed page */
    static byte[] msg(String text, int style) throws IOException {
        return new W().b(26).u(text).b(style).bytes();
    }

    static byte[] endParents() throws IOException {
        return new W().b(28).bytes();
    }

    /** flags bit 1: the party may escape */
    static byte[] battle(int a, int b, int c, int background, int flags, byte[] won, byte[] lost)
            throws IOException {
        // Three short enemy ids, then the background, the flags, a zero byte and a short 2 that
        // counts the won and lost sequences that follow.
        return new W().b(31).s(a).s(b).s(c).b(background).b(flags).b(0).s(2).raw(won).raw(lost).bytes();
    }

    static byte[] music(int id, int loops) throws IOException {
        return new W().b(34).b(id).b(loops).bytes();
    }

    /** mode 0 joins, 1 leaves */
    static byte[] party(int id, int mode) throws IOException {
        return new W().b(35).b(id).b(mode).bytes();
    }

    /** item -1 is gold; mode 0 adds amount, 1 sets the count */
    static byte[] item(int id, int mode, int amount) throws IOException {
        // The item overload with three int parameters builds the script command; the one with nine
        // parameters builds the table record.
        return new W().b(36).s(id).b(mode).s(amount).bytes();
    }

    static byte[] sub(int chunk) throws IOException {
        return new W().b(37).b(chunk).bytes();
    }

    static byte[] pickup(int id, int count) throws IOException {
        return new W().b(38).s(id).s(count).b(0).bytes();
    }

    static byte[] shop(int... ids) throws IOException {
        // A short count, then one short per item id; map 1's shop offers items 1, 2 and 5, the
        // list MenuTest checks.
        W w = new W().b(40).s(ids.length);
        for (int id : ids)
            w.s(id);
        return w.bytes();
    }

    static byte[] hasItem(int id, int delta, byte[] yes, byte[] no) throws IOException {
        // This has the same branch shape as battle: the short 2 counts the yes and no sequences
        // that follow.
        return new W().b(43).s(id).s(delta).s(2).raw(yes).raw(no).bytes();
    }

    static byte[] quit() throws IOException {
        return new W().b(46).bytes();
    }

    static byte[] nop(String a, String b, int n) throws IOException {
        return new W().b(62).u(a).u(b).b(n).bytes();
    }

    /** a DataOutputStream with chained writes */
    static class W {
        /**
         * Every write goes into buffer through out, and bytes() returns a copy of it, so a W can
         * keep growing after its bytes have been taken.
         */
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        /**
         * writeByte and writeShort keep only the low 8 and 16 bits, so -1 becomes 0xFF and 0xFFFF;
         * writeUTF puts a two-byte length before the modified UTF-8 bytes.
         */
        W b(int v) throws IOException { out.writeByte(v); return this; }
        W s(int v) throws IOException { out.writeShort(v); return this; }
        W i(int v) throws IOException { out.writeInt(v); return this; }
        W u(String v) throws IOException { out.writeUTF(v); return this; }
        W bool(boolean v) throws IOException { out.writeBoolean(v); return this; }
        W raw(byte[] v) throws IOException { out.write(v); return this; }
        byte[] bytes() { return buffer.toByteArray(); }
    }
}
