import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Writes the packs the game reads (/p, /s, /sp, /l, /t) and the four splash PNGs into args[1]:
 * placeholder art of flat colour boxes, and the levels of args[0]/level1.txt .. level6.txt.
 *
 * Level text: the lines between "map" and "end" are the grid, one character per 11 x 11 tile:
 * "." empty, "#" wall/floor 552, "s" shadow 40, "h" hiding place 424, "H" ladder 936, "T" its top
 * 1000, "L" shadowed ladder 360, "t" its top 296, "=" bar 616, "~" pipe 744, "[" and "]" ledge ends
 * 680 and 808, "_" drop-through 872. Each other line is a script record: a name (RECORDS, whose
 * index is the type) and args [1]..[6] in pixels, "12.5t" meaning 12.5 tiles (137) and "6t-4" a
 * sum (62); "d1" or "d2" sets [7], the lowest difficulty. ";" starts a comment.
 */
public class PackGen {

    /**
     * FLAGS, CHARS and TILE_COLOURS run in parallel: index i is tile type i in all three, so an
     * entry added to one needs the same place in the others.
     */
    static final int[] FLAGS = {0, 40, 296, 360, 424, 552, 616, 680, 744, 808, 872, 936, 1000};
    static final String CHARS = ".stLh#=[~]_HT";
    static final int[] TILE_COLOURS = {0x0000, 0xA000, 0xF752, 0xC741, 0xF537, 0xF888, 0xF0BB,
        0xFAB4, 0xF49D, 0xFB84, 0xFC66, 0xFB82, 0xFDB3};
    /**
     * The "-" names keep indexes 11 and 12 taken, so later types keep their numbers; record()
     * rejects them.
     */
    static final List<String> RECORDS = Arrays.asList("spawn", "guard", "actor3", "lift", "computer",
        "camera", "trap", "bob", "part", "static", "area", "-", "-", "checkpoint", "actor1", "door",
        "spawner", "light", "prop", "pickup");
    // a record of an animation: frame, "h" hold or "*N" N ticks (else 1), "eK@T" event K on tick
    // T (else 0), "xR" R times
    static final Pattern RECORD = Pattern.compile("(\\d+)(h|\\*(\\d+))?(e(\\d+)(@(\\d+))?)?(x(\\d+))?");

    static Path out;

    public static void main(String[] args) throws IOException {
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        write("p", images());
        write("sp", animations());
        write("t", tiles());
        write("l", levels(Paths.get(args[0])));
        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            sounds.add(new byte[] {'S', (byte) i});
        }
        write("s", sounds);
        png("monternet.png", 120, 60, 0x3050a0);
        png("slogan.png", 120, 20, 0x50a030);
        png("bbox.png", 40, 40, 0xa05030);
        png("gameloft.png", 80, 24, 0x404040);
    }

    static class Out extends ByteArrayOutputStream {
        /**
         * write(int) keeps the low 8 bits, so le16 drops anything above 16 bits.
         */
        Out le16(int v) { write(v); write(v >> 8); return this; }
        Out be16(int v) { write(v >> 8); write(v); return this; }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    // 2-byte count, then count offsets from the data start (the last is the end), then the data
    static void write(String name, List<byte[]> entries) throws IOException {
        // The count is entries + 1 because the end offset is listed too. Each offset takes 4
        // bytes, low half first: entries of 3 and 5 bytes give count 3 and offsets 0, 3, 8.
        Out b = new Out().le16(entries.size() + 1);
        int offset = 0;
        for (byte[] e : entries) {
            b.le16(offset).le16(offset >> 16);
            offset += e.length;
        }
        b.le16(offset).le16(offset >> 16);
        for (byte[] e : entries) {
            b.bytes(e);
        }
        Files.write(out.resolve(name), b.toByteArray());
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            img.setRGB(i % w, i / w, rgb);
        }
        ImageIO.write(img, "png", out.resolve(name).toFile());
    }

    // /p: headers 0..12 (w, h, palette), then 13..25 one palette index per pixel
    static List<byte[]> images() {
        // Headers go to p and pixels to px, which follows them, so image i's pixels are entry i +
        // 13; adding an image shifts that split.
        List<byte[]> p = new ArrayList<>(), px = new ArrayList<>();
        // 0 alert meter: rows 0-18 show at y182 (idle lamp, empty gauge), 19-37 at y163 (alert)
        image(p, px, 30, 38, 0, 0, 30, 12, 0xF2A2, 0, 12, 30, 7, 0xF444, 0, 19, 30, 12, 0xFE22,
            0, 31, 30, 7, 0xFF80);
        image(p, px, 22, 25, 0, 0, 22, 25, 0xF579); // 1 briefing picture
        image(p, px, 88, 32, 0, 0, 88, 32, 0xF36A); // 2 publisher screen
        image(p, px, 8, 8, 0, 0, 4, 4, 0xFBBB, 4, 0, 4, 4, 0xF999, 0, 4, 4, 4, 0xF999,
            4, 4, 4, 4, 0xF666); // 3 dialog corners
        image(p, px, 4, 4, 0, 0, 4, 4, 0xFC84); // 4 briefing picture
        // 5 visibility icons at x 0 visible, 22 and 44 hidden, 66 alert
        image(p, px, 88, 26, 0, 0, 22, 26, 0xFEEC, 22, 0, 22, 26, 0xF236, 44, 0, 22, 26, 0xF124,
            66, 0, 22, 26, 0xFD22);
        // 6 lives: row band 33 - 11 * lives shows, so 3 lives at the top, 0 at the bottom
        image(p, px, 68, 44, 0, 0, 68, 11, 0xF3D3, 0, 11, 68, 11, 0xFDD3, 0, 22, 68, 11, 0xFE83,
            0, 33, 68, 11, 0xFE33);
        image(p, px, 120, 60, 0, 0, 120, 60, 0xF347); // 7 title
        image(p, px, 166, 40, 0, 0, 166, 40, 0xF464); // 8 logo
        image(p, px, 176, 32, 0, 0, 176, 32, 0xF333); // 9 intro, the HUD bar at y176
        // 10 focus frame: blinking piece, label, then the four 9 x 9 corners
        image(p, px, 66, 11, 0, 0, 11, 11, 0xFF44, 11, 0, 19, 9, 0xFFF4, 30, 0, 9, 9, 0xF4F4,
            39, 0, 9, 9, 0xF4FF, 48, 0, 9, 9, 0xF44F, 57, 0, 9, 9, 0xFF4F);
        image(p, px, 88, 176, 0, 0, 88, 176, 0xF223); // 11 backdrop
        image(p, px, 76, 30, 0, 0, 76, 30, 0xF753); // 12 credits
        p.addAll(px);
        return p;
    }

    // paints rectangles {x, y, w, h, colour} over a transparent w x h image
    static void image(List<byte[]> heads, List<byte[]> pixels, int w, int h, int... rects) {
        // Pixels no rectangle covers stay 0, which is alpha 0 in 4444 ARGB; a later rectangle
        // overwrites an earlier one.
        int[] px = new int[w * h];
        for (int r = 0; r < rects.length; r += 5) {
            for (int i = 0; i < rects[r + 2] * rects[r + 3]; i++) {
                px[(rects[r + 1] + i / rects[r + 2]) * w + rects[r] + i % rects[r + 2]] = rects[r + 4];
            }
        }
        List<Integer> palette = new ArrayList<>();
        byte[] index = new byte[w * h];
        for (int i = 0; i < px.length; i++) {
            // The palette lists colours in order of first use; each pixel's index is one byte.
            if (!palette.contains(px[i])) {
                palette.add(px[i]);
            }
            index[i] = (byte) palette.indexOf(px[i]);
        }
        // Header: width, height, colour count, then the colours, all 16-bit little-endian.
        Out b = new Out().le16(w).le16(h).le16(palette.size());
        palette.forEach(b::le16);
        heads.add(b.toByteArray());
        pixels.add(index);
    }

    // /sp: headers 0..19, then 20..39 the pixels of each animation's frames
    static List<byte[]> animations() {
        List<byte[]> a = new ArrayList<>(), px = new ArrayList<>();
        // 0 player. Frames: 0 stand, 1 walk, 2 crouch, 3 jump, 4 climb, 5 hang (55 px above the
        // feet point, which lies 5 tiles under the bar), 6 shoot, 7 crouched shoot, 8 hit, 9 dead,
        // 10 ladder, 11 hidden, 12 computer, 13 knock-out. Sequence 12, the jump: events 0 and 1
        // rise, 2 and 3 fall, 10 lands, and its eventless last record ends it.
        anim(a, px, "11 22 5 22 F3C3, 11 22 5 22 F2A2, 11 12 5 12 F393, 11 22 5 22 F4D6,"
            + "11 22 5 22 F5B5, 11 22 5 55 F6C6, 11 22 5 22 F3C8, 11 12 5 12 F3B8, 11 22 5 22 FD44,"
            + "22 8 11 8 F933, 11 22 5 22 F8C4, 11 22 5 22 F242, 11 22 5 22 F4CC, 11 22 5 22 F6E3",
            "0h | 3 | 1e0 1e0 | 2h | 2e0 2e0 | 6 6 | 6x3 | 7 7 | 7x3 | 4 4e0 5 | 4x3 | 4x3"
            + "| 3*2e0@1 3e0 3*2e1@1 3e1 3e2 3e2 3e3 3e3 3e10 0"
            + "| 3 3 3h | 2x3 | 5h | 0h | 0h | 2 4 4 4 4 5 | 5x3 | 11h | 0 0 | 2 2 | 12x3 | 8x3"
            + "| 8*2 9*2 9*2 | 10 10 0 | 2 10 10 | 2 | 10 10 | 5 5 | 5h | 5e0 5e0 | 5 4 4 | 5x3"
            + "| 1 1e1 1 | 13x3 | 8 9 9");
        anim(a, px, "11 11 5 11 FC8C", "0h"); // 1 bobbing
        anim(a, px, "11 3 5 3 F888, 11 6 5 6 FA60, 11 9 5 9 FF40", "1 2 2h | 0h"); // 2 trap
        // 3 falling part, hanging from its point (it hits on event 0), and an explosion
        anim(a, px, "11 14 5 0 F976, 11 29 5 0 F976, 11 44 5 0 FB86, 22 22 11 22 FF80",
            "0 1 2*2e0 | 3 3 3");
        anim(a, px, "33 3 0 -4 F666, 33 4 0 0 F999", "0h | 1h"); // 4 lift
        anim(a, px, "11 16 11 16 F48C", "0h"); // 5 computer, left of its point
        anim(a, px, "11 11 0 0 FFF0", "0h"); // 6 prompt
        anim(a, px, "11 11 5 11 FA5A", "0h"); // 7
        anim(a, px, "4 4 2 2 FFF8", "0 0"); // 8 effect
        anim(a, px, "4 4 2 2 FFC4", "0 0"); // 9 effect
        anim(a, px, "5 8 2 8 FFF0, 5 8 2 8 FF22", // 10 marker
            "0*8 0*8 | 0*8 0*8 | 0*8 0*8 | 0*8 0*8 | 0*8 0*8 | 1*8 1*8");
        // 11 guard: 0 stand, 1 walk, 2 shoot, 3 dead, 4-8 stand, 9 knocked out. 30 px tall: a
        // standing player's shot flies 27 px above the feet.
        anim(a, px, "11 30 5 30 F66A, 11 30 5 30 F55B, 11 30 5 30 F94A, 22 8 11 8 F434,"
            + "22 8 11 8 F668", "0h | 1 0 | 2h | 2 3 3h | 0h | 0h | 0h | 0h | 0h | 4h");
        anim(a, px, "8 6 4 3 F777", "0h"); // 12 camera
        anim(a, px, "11 22 5 22 FA8C", "0h"); // 13
        anim(a, px, "11 22 5 22 F8AC", "0h"); // 14
        anim(a, px, "11 22 5 22 F533, 11 22 5 22 F333", "0 0e0 0 | 1h"); // 15 spawner
        // 16 searchlight: 0 and 2 sweep, 1 and 3 wait at an end, 4 alerted
        anim(a, px, "22 22 11 22 8FF8, 22 22 11 22 8F44", "0 0 | 0*10 0 | 0 0 | 0*10 0 | 1h");
        // 17 door actor: 0 closed, holding on its first record so that it never reaches its end,
        // where shots pass; 1 opening upwards, then held open
        anim(a, px, "11 33 5 33 F864, 11 22 5 33 F864, 11 11 5 33 F864, 11 2 5 33 F864",
            "0h 0 | 1*3 2*3 3h");
        anim(a, px, "11 11 5 11 FCA6", "0h"); // 18
        anim(a, px, "8 8 4 8 FFD0, 8 8 4 8 F0DF, 8 8 4 8 FF6F, 8 8 4 8 FFFF", // 19 pickup
            "0h | 1h | 2h | 3h");
        a.addAll(px);
        return a;
    }

    // frames "w h ax ay colour" (4444 ARGB hex), sequences of records split by "|"
    static void anim(List<byte[]> heads, List<byte[]> pixels, String frames, String seqs) {
        String[] fs = frames.split(",");
        List<Integer> palette = new ArrayList<>();
        Out px = new Out(), fb = new Out(), steps = new Out();
        for (String f : fs) {
            String[] v = f.trim().split(" ");
            int colour = Integer.parseInt(v[4], 16);
            if (!palette.contains(colour)) {
                palette.add(colour);
            }
            for (int i = 0; i < 4; i++) {
                // Each of w, h, ax and ay is one byte, so a negative anchor is stored as two's
                // complement: the lift's -4 becomes 252.
                fb.write(Integer.parseInt(v[i]));
            }
            // A frame is a solid block of w * h palette indexes, and frames follow one another.
            for (int i = Integer.parseInt(v[0]) * Integer.parseInt(v[1]); i > 0; i--) {
                px.write(palette.indexOf(colour));
            }
        }
        String[] ss = seqs.split("\\|");
        int total = 0;
        for (String s : ss) {
            Out records = new Out();
            int count = 0;
            for (String r : s.trim().split("\\s+")) {
                Matcher m = RECORD.matcher(r);
                if (!m.matches() || Integer.parseInt(m.group(1)) >= fs.length) {
                    throw new IllegalArgumentException("bad record " + r);
                }
                // No suffix means 1 tick, "h" means 0 (hold), and "*N" means N.
                int ticks = m.group(2) == null ? 1 : m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
                for (int n = m.group(9) == null ? 1 : Integer.parseInt(m.group(9)); n > 0; n--, count++) {
                    // frame, a skipped byte, duration (6 per tick, 0 holds), event tick, event
                    records.write(Integer.parseInt(m.group(1)));
                    records.write(0);
                    // The duration is one byte, so "*N" stays in range up to N = 42 (252).
                    records.write(ticks * 6);
                    // 0xFF marks a record without an event; "eK" alone fires on tick 0.
                    records.write(m.group(4) == null ? 0xFF : m.group(7) == null ? 0 : Integer.parseInt(m.group(7)));
                    records.write(m.group(4) == null ? 0 : Integer.parseInt(m.group(5)));
                }
            }
            steps.write(count);
            steps.bytes(records.toByteArray());
            total += count;
        }
        // The total is written below as a single byte, and so is each sequence's count.
        if (total > 255) {
            throw new IllegalArgumentException("more than 255 records");
        }
        // Layout: colour count and colours, frame count and 4 bytes a frame, sequence count,
        // record total, then each sequence's count and its records.
        Out b = new Out().le16(palette.size());
        palette.forEach(b::le16);
        b.le16(fs.length).bytes(fb.toByteArray());
        b.write(ss.length);
        b.write(total);
        heads.add(b.bytes(steps.toByteArray()).toByteArray());
        pixels.add(px.toByteArray());
    }

    // /t: 0 the flags, 1 the palette, 2 the pixels; tile type i is all colour i
    static List<byte[]> tiles() {
        Out flags = new Out().le16(FLAGS.length), palette = new Out().le16(FLAGS.length);
        // The colour count is written again as one byte after its 16-bit form.
        palette.write(FLAGS.length);
        for (int i = 0; i < FLAGS.length; i++) {
            flags.le16(FLAGS[i]);
            palette.le16(TILE_COLOURS[i]);
        }
        // 121 = 11 * 11 pixels a tile; tile i is filled with palette index i.
        byte[] px = new byte[FLAGS.length * 121];
        for (int i = 0; i < px.length; i++) {
            px[i] = (byte) (i / 121);
        }
        return Arrays.asList(flags.toByteArray(), palette.toByteArray(), px);
    }

    // /l: the maps of levels 1..6, then their scripts
    static List<byte[]> levels(Path dir) throws IOException {
        List<byte[]> maps = new ArrayList<>(), scripts = new ArrayList<>();
        for (int n = 1; n <= 6; n++) {
            String file = "level" + n + ".txt";
            List<String> grid = new ArrayList<>();
            List<Integer> events = new ArrayList<>();
            Out script = new Out();
            boolean inMap = false;
            for (String line : Files.readAllLines(dir.resolve(file))) {
                // Inside the map lines are only trimmed, so a ";" there stays in the row and "end"
                // must stand alone on its line.
                line = inMap ? line.trim() : line.replaceAll(";.*", "").trim();
                if (inMap && !line.equals("end")) {
                    grid.add(line);
                } else if (line.equals("map") || line.equals("end")) {
                    inMap = line.equals("map");
                } else if (!line.isEmpty()) {
                    int[] a = record(file, line.split("\\s+"));
                    // A record is the byte 8, then its 8 args as big-endian shorts: 17 bytes.
                    script.write(8);
                    for (int v : a) {
                        script.be16(v);
                    }
                    // A spawn counts as id 0, an area by its arg 5 and a pickup by its arg 4;
                    // other types add -1.
                    events.add(a[0] == 0 ? 0 : a[0] == 10 ? a[5] : a[0] == 19 ? a[4] : -1);
                }
            }
            if (!events.containsAll(Arrays.asList(0, 500, 501, 502, 503))) {
                throw new IllegalArgumentException(file + ": needs a spawn, tasks 501-503 and exit 500");
            }
            maps.add(map(file, grid));
            scripts.add(script.toByteArray());
        }
        // The map of level n is entry n - 1, and its script is entry n + 5.
        maps.addAll(scripts);
        return maps;
    }

    // args [0] type .. [7] lowest difficulty
    static int[] record(String file, String[] tok) {
        int[] a = new int[8];
        a[0] = RECORDS.indexOf(tok[0]);
        for (int i = 1, k = 1; i < tok.length; i++) {
            if (tok[i].matches("d[0-2]")) {
                // Of several d tokens the last wins; d0 is the same as leaving it out.
                a[7] = tok[i].charAt(1) - '0';
            } else if (k < 7) {
                a[k++] = value(tok[i]);
            } else {
                // A seventh arg sets the type to -1 so that the record is rejected.
                a[0] = -1;
            }
        }
        if (a[0] < 0 || tok[0].equals("-")) {
            throw new IllegalArgumentException(file + ": bad record " + String.join(" ", tok));
        }
        return a;
    }

    // pixels, or tiles with a "t" suffix, summed: "6t-4" is 62
    static int value(String s) {
        Matcher m = Pattern.compile("([+-]?)([0-9.]+)(t?)").matcher(s);
        double sum = 0;
        int end = 0;
        // Terms must follow each other with no gap; a gap or leftover text stops the loop short of
        // the length, and the check below throws.
        while (m.find() && m.start() == end) {
            sum += (m.group(1).equals("-") ? -1 : 1) * Double.parseDouble(m.group(2)) * (m.group(3).isEmpty() ? 1 : 11);
            end = m.end();
        }
        if (end == 0 || end != s.length()) {
            throw new IllegalArgumentException("bad value " + s);
        }
        // This floors rather than truncates: "12.5t" is 137.5 and gives 137, and "-0.5" gives -1.
        return (int) Math.floor(sum);
    }

    // 11 x 11 tiles, width, height, the catalog of tile types used (0xFFFF empty), cell indices
    static byte[] map(String file, List<String> rows) {
        // The width comes from the first row, and every row must match it.
        int w = rows.get(0).length(), h = rows.size();
        if (w < 16 || h < 16 || w * h > 4609) {
            throw new IllegalArgumentException(file + ": a map has 16 x 16 to 4609 cells");
        }
        List<Integer> catalog = new ArrayList<>();
        byte[] cells = new byte[w * h];
        for (int i = 0; i < w * h; i++) {
            String row = rows.get(i / w);
            int type = row.length() == w ? CHARS.indexOf(row.charAt(i % w)) : -1;
            if (type < 0) {
                throw new IllegalArgumentException(file + ": bad map row " + i / w);
            }
            // Empty cells are 0xFFFF in the catalog and every other tile is its type; a cell holds
            // its catalog index, at most 13.
            int id = type == 0 ? 0xFFFF : type;
            if (!catalog.contains(id)) {
                catalog.add(id);
            }
            cells[i] = (byte) catalog.indexOf(id);
        }
        Out b = new Out();
        b.write(11);
        b.write(11);
        b.le16(w).le16(h).write(catalog.size());
        catalog.forEach(b::le16);
        return b.bytes(cells).toByteArray();
    }
}
