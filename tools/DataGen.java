/*
 * DataGen: builds every binary resource of the game from the readable sources under data/.
 * Run from the project root: java tools/DataGen.java   (plain JDK 17, headless AWT).
 * Inputs (comment lines start with //):
 *   images.txt  placeholder images -> action/<name>.p (PNG in the .p container: u32 body length,
 *               then the PNG minus signature/IHDR header and IEND, in 100-byte blocks, last first)
 *   sheets.txt  fixed animation sheets -> action/<anim>.a (stored plain: ByteCodec is the identity)
 *   spr.txt     spr.tbd plus one sheet action/spr<row>.a per row
 *   fight.txt   fightSpr.tbd (and the per-row skill lists of skill.tbd)
 *   skills.txt  skill.tbd, text/skillname.in, text/skillinfo.in
 *   items.txt   items.tbd, text/itemsinfo.in (equipment 0-143 from a pattern, see the file)
 *   mission.txt main_mission.tbd, text/missionname.in, text/missioninfo.in
 *   gamemsg.txt text/gamemsg.in
 *   vars.txt    script.tbd
 *   maps/*.txt  action/<name>.m (mode 0 tile grid)
 *   scripts.txt script/<name>.s (one writeUTF per line, \xNN escapes)
 *   music.txt   mid/<name>.mid
 * The .in files hold glyph ids 1..K (numbered by first use over all .in files); text/myFont.mf
 * holds those K glyphs, 12 rows of u16 each, rendered from WenQuanYi Zen Hei at 12 px.
 * Output goes to src/main/resources/ and is the same for the same input.
 */
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.regex.*;
import javax.imageio.ImageIO;

/**
 * Builds each game resource file from the text sources in a fixed order, with later steps
 * depending on state left by earlier ones. The image step fills `sizes`, which the sheet, `spr`
 * and fight steps check layer names against. The fight step fills `skillRows`, which the skills
 * step appends to `skill.tbd`. The skills, items, mission and gamemsg steps add strings to
 * `texts`, and `textsAndFont` runs last to number glyphs over all of them. Each output goes
 * through `save`, which builds the file in memory before writing it.
 */
public class DataGen {
    /**
     * Both paths are relative, so the tool must run from the directory that holds `data/`.
     */
    static final Path SRC = Path.of("data"), OUT = Path.of("src/main/resources");
    static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";
    /**
     * Maps each image name to {width, height}; a name entered twice stops the run, and sheets take
     * their frame size from here.
     */
    static final Map<String, int[]> sizes = new LinkedHashMap<>();
    /**
     * Insertion order is fixed by `main`, and glyph ids are handed out in this order.
     */
    static final Map<String, List<String>> texts = new LinkedHashMap<>();
    /**
     * Holds one skill-list string per fight row, in row order, written after the skill rows of
     * `skill.tbd`.
     */
    static final List<String> skillRows = new ArrayList<>();

    /**
     * Writes one file's bytes; because `save` buffers them, a body that throws leaves no file
     * behind.
     */
    interface Body { void write(DataOutputStream o) throws IOException; }

    public static void main(String[] args) throws Exception {
        // Set before any AWT class is used, since the headless mode is read when the toolkit
        // starts.
        System.setProperty("java.awt.headless", "true");
        for (String f : new String[]{"gamemsg", "skillname", "skillinfo", "itemsinfo", "missionname", "missioninfo"})
            texts.put(f, new ArrayList<>());
        // Images must come before the sheet, `spr` and fight steps, and fight before skills; every
        // text producer must come before `textsAndFont`.
        images(); sheets(); spr(); fight(); skills(); items(); mission(); gamemsg(); vars();
        map("town"); map("cave"); scripts(); music(); textsAndFont();
    }

    /**
     * Only whole lines starting with // count as comments; a // later in a line is kept as data.
     */
    static List<String> lines(String file) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(SRC.resolve(file))) {
            l = l.strip();
            if (!l.isEmpty() && !l.startsWith("//")) r.add(l);
        }
        return r;
    }

    /**
     * Limit 0 drops trailing empty fields, while a positive limit keeps the rest of the line
     * whole, so `split("3 a b c", 2)` gives ["3", "a b c"] and the last field may hold spaces.
     */
    static String[] split(String l, int limit) { return l.split("\\s+", limit); }
    static int num(String s) { return Integer.parseInt(s); }
    /**
     * A lone "-" in a source field stands for an empty string.
     */
    static String dash(String s) { return s.equals("-") ? "" : s; }
    static void check(boolean ok, String msg) { if (!ok) throw new IllegalStateException(msg); }

    /**
     * Parent directories are created as needed, and an existing file is replaced.
     */
    static void save(String path, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        body.write(o);
        o.flush();
        Path p = OUT.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, b.toByteArray());
    }

    // ---- images and sheets
    static void images() throws IOException {
        for (String l : lines("images.txt")) {
            String[] t = split(l, 0);
            // The line's fields are width, height and colour, then one or more image names that
            // share them.
            for (int i = 3; i < t.length; i++) {
                check(sizes.put(t[i], new int[]{num(t[0]), num(t[1])}) == null, "image twice: " + t[i]);
                image(t[i], num(t[0]), num(t[1]), t[2]);
            }
        }
    }

    /**
     * Pixels with x < w/2 use palette entry 0 and the rest use entry 1; for w = 5, columns 2 to 4
     * are entry 1.
     */
    static void image(String name, int w, int h, String colour) throws IOException {
        String[] c = colour.split("/");
        // A single colour serves both halves, giving a plain image.
        if (c.length == 1) c = new String[]{c[0], c[0]};
        byte[] r = new byte[2], g = new byte[2], b = new byte[2], a = new byte[2];
        for (int i = 0; i < 2; i++) {
            // A "-" half keeps all-zero red, green, blue and alpha, so it is transparent.
            if (c[i].equals("-")) continue;
            int v = Integer.parseInt(c[i], 16);
            r[i] = (byte) (v >> 16); g[i] = (byte) (v >> 8); b[i] = (byte) v; a[i] = (byte) 255;
        }
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b, a));
        for (int y = 0; y < h; y++)
            for (int x = w / 2; x < w; x++) im.getRaster().setSample(x, y, 0, 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(im, "png", png);
        byte[] p = png.toByteArray();
        // The IHDR type must sit at offset 12 with length byte 13 before it, and IEND's type must
        // sit 8 bytes from the end, or the slicing below would cut the wrong bytes.
        check(new String(p, 12, 4, "ISO-8859-1").equals("IHDR") && p[11] == 13
            && new String(p, p.length - 8, 4, "ISO-8859-1").equals("IEND"), "png layout " + name);
        // Keeps everything from IHDR's data bytes up to, but not including, the 12-byte IEND
        // chunk.
        byte[] body = Arrays.copyOfRange(p, 16, p.length - 12);
        save("action/" + name + ".p", o -> {
            o.writeInt(body.length);
            // The odd-sized tail block goes first, then full blocks moving backwards; a 250-byte
            // body is written as 200..250, 100..200, 0..100. An empty body writes only the length.
            for (int end = body.length; end > 0; ) {
                int start = end % 100 == 0 ? end - 100 : end - end % 100;
                o.write(body, start, end - start);
                end = start;
            }
        });
    }

    static void sheets() throws IOException {
        for (String l : lines("sheets.txt")) {
            String[] t = split(l, 0);
            // Fields are the animation name, comma-separated layer images, and the action list.
            sheet(t[0], t[1].split(","), t[2]);
        }
    }

    // One part (the whole layer-0 image) per frame, all frames alike, bounds = frame size.
    static void sheet(String anim, String[] layers, String actions) throws IOException {
        // Each action item is either "n" or "c*n" (c actions of n frames), so "3*4,2" gives [4, 4,
        // 4, 2].
        List<Integer> acts = new ArrayList<>();
        for (String a : actions.split(",")) {
            String[] k = a.split("\\*");
            for (int i = 0; i < (k.length > 1 ? num(k[0]) : 1); i++) acts.add(num(k[k.length - 1]));
        }
        for (String layer : layers) check(sizes.containsKey(layer), anim + ": no image " + layer);
        // Only layer 0 sets the frame size; the other layers are only checked to exist. The frame
        // count is the longest action, since action k plays frames 0..n-1.
        int w = sizes.get(layers[0])[0], h = sizes.get(layers[0])[1], frames = Collections.max(acts);
        // Width and height are written as single bytes.
        check(w < 256 && h < 256, anim + ": frame over 255 px");
        save("action/" + anim + ".a", o -> {
            o.writeByte(layers.length);
            // Layer 0 gets a count of 1 and one entry of two zero shorts plus the frame size; each
            // further layer writes a single zero short.
            o.writeShort(1); o.writeShort(0); o.writeShort(0); o.writeByte(w); o.writeByte(h);
            for (int i = 1; i < layers.length; i++) o.writeShort(0);
            o.writeShort(frames);
            for (int f = 0; f < frames; f++) {
                o.writeByte(1);                         // one part:
                o.writeByte(0); o.writeShort(0);        // layer 0, part 0,
                o.writeByte(0); o.writeShort(0); o.writeShort(0); // transform 0 at 0,0
                o.writeBoolean(false);
                o.writeShort(0); o.writeShort(0); o.writeShort(w); o.writeShort(h);
            }
            o.writeByte(w); o.writeByte(h);
            o.writeShort(acts.size());
            for (int n : acts) {
                o.writeByte(n);
                for (int f = 0; f < n; f++) o.writeShort(f);
                o.writeByte(0); o.writeBoolean(false);
            }
        });
    }

    // ---- tables
    static void spr() throws IOException {
        // Rows are keyed by their first field; a repeated id keeps its last line.
        Map<Integer, String[]> rows = new TreeMap<>();
        for (String l : lines("spr.txt")) rows.put(num(split(l, 2)[0]), split(l, 0));
        // Ids run from 0 to the largest given id, and each gap gets a default row.
        int n = Collections.max(rows.keySet()) + 1;
        Set<String> names = new HashSet<>();
        save("spr.tbd", o -> {
            o.writeInt(n);
            for (int i = 0; i < n; i++) {
                // Default rows get a placeholder name made from a fixed prefix and the id, layer
                // "npc", value 2, and 13 one-frame actions; "npc" must therefore be a known image.
                String[] t = rows.getOrDefault(i, new String[]{"" + i, "路人" + i, "npc", "2"});
                // Names, defaults included, must be unique.
                check(names.add(t[1]), "spr name twice: " + t[1]);
                // The stored id is offset by 180, so row 0 is written as 180.
                o.writeShort(i + 180); o.writeUTF(t[1]); o.writeUTF("spr" + i); o.writeUTF(t[2]);
                o.writeByte(num(t[3]));
                // Each row's sheet file is written while `spr.tbd` is still being built, so a
                // failure on a later row leaves earlier sheets on disk without the table.
                sheet("spr" + i, t[2].split(","), t.length > 4 ? t[4] : "13*1");
            }
        });
    }

    static void fight() throws IOException {
        List<String> rows = lines("fight.txt");
        save("fightSpr.tbd", o -> {
            o.writeInt(rows.size());
            for (String l : rows) {
                // A row needs 16 fields, and the last (the skill list) goes to `skillRows` instead
                // of this table.
                String[] t = split(l, 0);
                o.writeByte(0); o.writeUTF(t[0]); o.writeUTF(t[1]);
                for (int j = 2; j < 12; j++) o.writeInt(num(t[j])); // 8 stats, exp, gold
                o.writeUTF(dash(t[12])); o.writeUTF(t[13]); o.writeUTF(t[14]);
                for (String s : t[14].split(",")) check(sizes.containsKey(s), "no image " + s);
                skillRows.add(dash(t[15]));
            }
        });
    }

    static void skills() throws IOException {
        List<String> rows = lines("skills.txt");
        save("skill.tbd", o -> {
            o.writeInt(rows.size());
            for (String l : rows) {
                // A limit of 10 lets the info text in field 9 contain spaces.
                String[] t = split(l, 10);
                // Counts UTF-16 chars, the same unit the glyph numbering uses.
                check(t[0].length() == 4, "skill name not 4 glyphs: " + t[0]);
                o.writeByte(num(t[1])); o.writeByte(num(t[2])); o.writeBoolean(t[3].equals("1"));
                o.writeByte(num(t[4])); o.writeByte(num(t[5])); o.writeInt(num(t[6]));
                o.writeInt(num(t[7])); o.writeByte(num(t[8]));
                // The name is not stored in the table; entry k of `skillname.in` and
                // `skillinfo.in` belongs to skill row k.
                texts.get("skillname").add(t[0]);
                texts.get("skillinfo").add(t[9]);
            }
            o.writeInt(skillRows.size());
            for (String r : skillRows) o.writeUTF(r);
        });
    }

    static void items() throws IOException {
        Map<String, String[]> keys = new HashMap<>();
        List<String[]> slots = new ArrayList<>(), rows = new ArrayList<>();
        // "slot" lines give equipment slots, lines starting with a digit are explicit items, and
        // any other line is a key list (a repeated key keeps the last).
        for (String l : lines("items.txt")) {
            String[] t = split(l, 0);
            if (t[0].equals("slot")) slots.add(t);
            else if (Character.isDigit(t[0].charAt(0))) rows.add(split(l, 13));
            else keys.put(t[0], t);
        }
        String[] grade = keys.get("grade"), material = keys.get("material");
        List<String> heroOnly = Arrays.asList(keys.get("heroonly"));
        List<Object[]> all = new ArrayList<>();
        for (int i = 0; i < 144; i++) {
            // For slot k = i%5 and tier t = i/5 (0..28), level runs 1 + t*29/28, so t = 0 gives 1,
            // t = 27 gives 28 and t = 28 gives 30. `ho` is the tier's position in the heroonly
            // line, counting its key word as 0.
            int k = i % 5, t = i / 5, lv = 1 + t * 29 / 28, ho = heroOnly.indexOf("" + t);
            String[] s = slots.get(k);
            // `grade` needs 6 values after the key and `material` 5: the grade changes every 5
            // tiers, the material every tier.
            String name = grade[1 + t / 5] + material[1 + t % 5] + s[2];
            int[] v = new int[6];
            // Stats are the slot's six base values times t + 1.
            for (int j = 0; j < 6; j++) v[j] = num(s[3 + j]) * (t + 1);
            // Only slot 0 of a listed tier gets a value, cycling 1, 2, 3 over the listed tiers;
            // the others get -1. Price rises from 100 at i = 0 to 5000 at i = 143. The last field
            // for i = 45 is "1;1".
            all.add(new Object[]{name, k, k == 0 && ho >= 0 ? 1 + (ho - 1) % 3 : -1, t / 5, 100 + i * 4900 / 143,
                v, lv, String.format(keys.get("info")[1], name, lv), (i / 4) % 10 + ";" + i % 4});
        }
        for (String[] t : rows) {
            int id = num(t[0]);
            // Explicit rows must continue in order from id 144.
            check(id == all.size(), "item id out of order: " + id);
            int[] v = new int[6];
            for (int j = 0; j < 6; j++) v[j] = num(t[5 + j]);
            // From id 157 the last field counts up, so id 160 gets "0;3"; earlier ids get "0;0".
            all.add(new Object[]{t[1], num(t[2]), num(t[3]), 0, num(t[4]), v, num(t[11]), t[12],
                "0;" + (id >= 157 ? id - 157 : 0)});
        }
        // 144 generated plus exactly 24 explicit rows (ids 144..167).
        check(all.size() == 168, "items: " + all.size());
        save("items.tbd", o -> {
            o.writeInt(all.size());
            for (int i = 0; i < all.size(); i++) {
                Object[] r = all.get(i);
                int[] v = (int[]) r[5]; // hp mp atk def spd hit
                check((int) r[4] > 0, "price 0: " + i);
                o.writeInt(i); o.writeUTF((String) r[0]);
                o.writeByte((int) r[1]); o.writeByte((int) r[2]); o.writeByte((int) r[3]);
                // Stats are written in the order atk, def, then price, then hp, mp, spd, hit.
                o.writeInt(v[2]); o.writeInt(v[3]); o.writeInt((int) r[4]);
                o.writeInt(v[0]); o.writeInt(v[1]); o.writeInt(v[4]); o.writeInt(v[5]);
                o.writeInt((int) r[6]); o.writeUTF((String) r[7]);
                o.writeByte(0); o.writeByte(0); o.writeUTF((String) r[8]);
                // `itemsinfo.in` entry i is the info text of item i.
                texts.get("itemsinfo").add((String) r[7]);
            }
        });
    }

    static void mission() throws IOException {
        List<String> l = lines("mission.txt");
        // The first two non-comment lines are the single mission's name and info.
        save("main_mission.tbd", o -> { o.writeInt(1); o.writeShort(0); o.writeUTF(l.get(0)); o.writeUTF(l.get(1)); });
        texts.get("missionname").add(l.get(0));
        texts.get("missioninfo").add(l.get(1));
    }

    static void gamemsg() throws IOException {
        List<String> msgs = texts.get("gamemsg");
        for (String l : lines("gamemsg.txt")) {
            String[] t = split(l, 2);
            while (msgs.size() <= num(t[0])) msgs.add("");
            // Entries are placed by index: gaps become empty strings, and a repeated index keeps
            // the last text.
            msgs.set(num(t[0]), t[1]);
        }
    }

    static void vars() throws IOException {
        String[] v = split(lines("vars.txt").get(0), 0);
        // Only the first line is used; it needs at least 10 names, with "dir" tenth and both
        // "money" and "level" present.
        check(v.length >= 10 && v[9].equals("dir") && Arrays.asList(v).containsAll(List.of("money", "level")), "vars");
        save("script.tbd", o -> { o.writeInt(v.length); for (String s : v) o.writeUTF(s); });
    }

    // ---- map: mode 0, one tileset, column-major cells {tileset, base tile, overlay, flags}
    static void map(String name) throws IOException {
        List<String> l = lines("maps/" + name + ".txt");
        String[] h = split(l.get(0), 0);
        List<String> grid = l.subList(1, l.size());
        // Width comes from the first grid row, and every later row must be at least that long.
        int cols = grid.get(0).length(), rows = grid.size();
        save("action/" + name + ".m", o -> {
            o.writeByte(0); o.writeByte(1); o.writeUTF(h[0]);
            o.writeShort(num(h[1])); o.writeShort(num(h[2])); o.writeShort(cols); o.writeShort(rows);
            // Read as a signed hex int, so the value must fit in 0..7FFFFFFF.
            o.writeInt(Integer.parseInt(h[3], 16));
            // Column-major order: for 2 rows the cells go (c0,r0), (c0,r1), (c1,r0) and so on.
            for (int c = 0; c < cols; c++)
                for (int r = 0; r < rows; r++) {
                    // '#' cells get base tile 2 and flags 8; any other char gives tile 1 and flags
                    // 0.
                    boolean wall = grid.get(r).charAt(c) == '#';
                    o.writeByte(0); o.writeByte(wall ? 2 : 1); o.writeByte(0); o.writeByte(wall ? 8 : 0);
                }
            o.writeByte(0);
        });
    }

    // ---- scripts
    static void scripts() throws IOException {
        Map<String, List<String>> sec = new LinkedHashMap<>();
        List<String> cur = null;
        for (String l : lines("scripts.txt")) {
            // A "== name" line opens a section, and every later line belongs to it, so the file
            // has to begin with a header.
            if (l.startsWith("== ")) sec.put(l.substring(3).strip(), cur = new ArrayList<>());
            else cur.add(l);
        }
        Pattern esc = Pattern.compile("\\\\x([0-9A-Fa-f]{2})");
        for (Map.Entry<String, List<String>> e : sec.entrySet()) {
            if (!e.getKey().endsWith(".s")) continue;
            List<String> out = new ArrayList<>();
            for (String l : e.getValue())
                if (l.startsWith("\\use ")) out.addAll(sec.get(l.substring(5).strip()));
                else out.add(l);
            save("script/" + e.getKey(), o -> {
                for (String l : out) {
                    // Each \xNN becomes the char with that code (0..255); `quoteReplacement` keeps
                    // a resulting \ or $ from being read as a group reference.
                    String s = esc.matcher(l).replaceAll(m -> Matcher.quoteReplacement("" + (char) Integer.parseInt(m.group(1), 16)));
                    // The check runs after escapes are expanded.
                    check(!s.isEmpty() && !s.endsWith(":"), e.getKey() + ": bad line " + l);
                    o.writeUTF(s);
                }
            });
        }
    }

    // ---- music: format 0, one track, one beat (96 ticks) per note
    static void music() throws IOException {
        for (String l : lines("music.txt")) {
            String[] t = split(l, 0);
            ByteArrayOutputStream tr = new ByteArrayOutputStream();
            // Delta 0, then a program change on channel 0.
            tr.write(new byte[]{0, (byte) 0xC0, (byte) num(t[1])}, 0, 3);
            for (int i = 2; i < t.length; i++)
                tr.write(new byte[]{0, (byte) 0x90, (byte) num(t[i]), 100, 96, (byte) 0x80, (byte) num(t[i]), 0}, 0, 8);
            tr.write(new byte[]{0, (byte) 0xFF, 0x2F, 0}, 0, 4);
            save("mid/" + t[0] + ".mid", o -> {
                // A 6-byte header with format 0, one track and 96 ticks per quarter note, matching
                // the note length above.
                o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(96);
                o.writeBytes("MTrk"); o.writeInt(tr.size()); tr.writeTo(o);
            });
        }
    }

    // ---- texts (.in: u16 BE count, LE glyph ids, 0 after each entry) and the font
    static void textsAndFont() throws Exception {
        // Ids start at 1, so a 0 can serve as the entry end; `texts` key order and entry order
        // decide the numbering.
        Map<Character, Integer> ids = new LinkedHashMap<>();
        for (List<String> entries : texts.values())
            for (String s : entries) for (char c : s.toCharArray()) ids.putIfAbsent(c, ids.size() + 1);
        for (Map.Entry<String, List<String>> e : texts.entrySet()) {
            int bytes = 0;
            for (String s : e.getValue()) {
                check(s.length() <= 256, e.getKey() + ": entry over 256 glyphs");
                // Each entry costs 2 bytes per glyph plus a 2-byte end mark, so entries "ab" and
                // "c" total 10 bytes; the count short is not included.
                bytes += 2 * s.length() + 2;
            }
            check(bytes <= 10240, e.getKey() + ".in over 10240 bytes");
            save("text/" + e.getKey() + ".in", o -> {
                o.writeShort(e.getValue().size());
                for (String s : e.getValue()) {
                    // The id is written low byte first, unlike the big-endian count.
                    for (char c : s.toCharArray()) { int id = ids.get(c); o.writeByte(id); o.writeByte(id >> 8); }
                    o.writeShort(0);
                }
            });
        }
        Font font = null;
        for (Font f : Font.createFonts(new File(FONT)))
            if (font == null || f.getFontName().contains("Sharp")) font = f; // the face with 12 px bitmaps
        Font f12 = font.deriveFont(12f);
        // One 12x12 canvas is reused for every glyph and cleared to black before each draw.
        BufferedImage im = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f12);
        save("text/myFont.mf", o -> {
            for (char c : ids.keySet()) {
                check(f12.canDisplay(c), "font lacks " + c);
                g.setColor(Color.BLACK); g.fillRect(0, 0, 12, 12);
                // Baseline at y = 11, with antialiasing off so each pixel is either set or clear.
                g.setColor(Color.WHITE); g.drawString("" + c, 0, 11);
                for (int y = 0; y < 12; y++) {
                    int row = 0;
                    // Pixel x sets bit 15-x, so x = 0 gives 0x8000 and x = 11 gives 0x0010; the
                    // low 4 bits are always clear. Glyph id k starts at byte 24*(k-1).
                    for (int x = 0; x < 12; x++) if (im.getRaster().getSample(x, y, 0) >= 128) row |= 0x8000 >> x;
                    o.writeShort(row);
                }
            }
        });
    }
}
