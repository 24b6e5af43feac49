// BankPacker: build-time tool that packs the readable resource-bank source (src/main/bank/*.txt)
// into /g0.bin and /res.bin, the binary bank read by core.AssetCache.
//
// Run with the Java 17 source launcher:  java tools/BankPacker.java <in-dir> <out-dir>
//
// Source format (one directive per entry; '#' starts a comment; blank lines are ignored;
// values are separated by spaces or commas):
//   ints <id> <cols>        type 4 table; one line per row follows, each with exactly <cols> values
//   shorts <id> <cols>      type 3 table (same layout)
//   bytes <id> <cols>       type 2 table (same layout)
//   image <id> <w> <h>      type 1: a blank placeholder PNG of w x h pixels (transparent, grey outline)
//   absent <id>             directory kind 14 with no body (marks an entry as absent, e.g. 133)
//   group0 <id> <id> ...    ids stored in g0.bin (loaded before anything else); may be repeated
// A table ends at the next directive. A value is a decimal or 0x hex number, optionally negative,
// or an action word built from such numbers with '|' and '<<', e.g. 17|60<<10.
//
// Output (all big-endian, nothing compressed, no external entries):
//   g0.bin:  u16 n, n x s16 id, then the n entry records in that order
//   res.bin: s16 181, then one record per id 0..180; ids that are undefined or in g0.bin get the
//            2-byte no-op filler 00 00 (it leaves an entry already loaded from g0.bin untouched)
//   record:  u16 kind, then body: tables s16 w(cols), s16 h(rows), w*h values; images s32 len + PNG
// Id 0 is reserved (AssetCache keeps the g0 id list there), so ids must be 1..180.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class BankPacker {
    static final int SLOTS = 181;
    static final int T_IMAGE = 1, T_BYTES = 2, T_SHORTS = 3, T_INTS = 4, K_ABSENT = 14;

    static final class Entry {
        int id, kind, cols, w, h;
        String where;
        final List<long[]> rows = new ArrayList<>();
    }

    static final class BankError extends RuntimeException {
        BankError(String where, String msg) { super(where + ": " + msg); }
    }

    final Entry[] entries = new Entry[SLOTS];
    final List<Integer> group0 = new ArrayList<>();
    final List<String> group0Where = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java tools/BankPacker.java <bank-source-dir> <output-dir>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        Path in = Path.of(args[0]), out = Path.of(args[1]);
        BankPacker packer = new BankPacker();
        try {
            List<Path> files;
            try (Stream<Path> s = Files.list(in)) {
                files = s.filter(p -> p.getFileName().toString().endsWith(".txt")).sorted().collect(Collectors.toList());
            }
            for (Path f : files) packer.parse(f);
            packer.write(out);
        } catch (BankError e) {
            System.err.println("BankPacker: " + e.getMessage());
            System.exit(1);
        }
    }

    void parse(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file);
        Entry table = null;
        for (int n = 0; n < lines.size(); n++) {
            String where = file.getFileName() + ":" + (n + 1);
            String line = lines.get(n);
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] tok = line.split("[\\s,]+");
            switch (tok[0]) {
                case "ints": case "shorts": case "bytes": {
                    need(tok, 3, where);
                    Entry e = define(tok[1], where);
                    e.kind = tok[0].equals("ints") ? T_INTS : tok[0].equals("shorts") ? T_SHORTS : T_BYTES;
                    e.cols = (int) range(number(tok[2], where), 1, 32767, "column count", where);
                    table = e;
                    break;
                }
                case "image": {
                    need(tok, 4, where);
                    Entry e = define(tok[1], where);
                    e.kind = T_IMAGE;
                    e.w = (int) range(number(tok[2], where), 1, 2048, "image width", where);
                    e.h = (int) range(number(tok[3], where), 1, 2048, "image height", where);
                    table = null;
                    break;
                }
                case "absent": {
                    need(tok, 2, where);
                    define(tok[1], where).kind = K_ABSENT;
                    table = null;
                    break;
                }
                case "group0": {
                    for (int i = 1; i < tok.length; i++) {
                        int id = id(tok[i], where);
                        if (group0.contains(id)) throw new BankError(where, "id " + id + " is already in group0");
                        group0.add(id);
                        group0Where.add(where);
                    }
                    table = null;
                    break;
                }
                default: {
                    if (table == null) throw new BankError(where, "values outside a table: '" + tok[0] + "'");
                    if (tok.length != table.cols) {
                        throw new BankError(where, "row has " + tok.length + " values, table " + table.id
                                + " has " + table.cols + " columns");
                    }
                    long lo = table.kind == T_INTS ? Integer.MIN_VALUE : table.kind == T_SHORTS ? Short.MIN_VALUE : Byte.MIN_VALUE;
                    long hi = table.kind == T_INTS ? 0xFFFFFFFFL : table.kind == T_SHORTS ? 0xFFFF : 0xFF;
                    long[] row = new long[tok.length];
                    for (int i = 0; i < tok.length; i++) row[i] = range(value(tok[i], where), lo, hi, "value", where);
                    if (table.rows.size() == 32767) throw new BankError(where, "too many rows in table " + table.id);
                    table.rows.add(row);
                }
            }
        }
    }

    static void need(String[] tok, int count, String where) {
        if (tok.length != count) throw new BankError(where, "'" + tok[0] + "' takes " + (count - 1) + " arguments");
    }

    Entry define(String text, String where) {
        int id = id(text, where);
        if (entries[id] != null) throw new BankError(where, "id " + id + " already defined at " + entries[id].where);
        Entry e = new Entry();
        e.id = id;
        e.where = where;
        entries[id] = e;
        return e;
    }

    static int id(String text, String where) {
        return (int) range(number(text, where), 1, SLOTS - 1, "id (0 is reserved)", where);
    }

    static long range(long v, long lo, long hi, String what, String where) {
        if (v < lo || v > hi) throw new BankError(where, what + " " + v + " is outside " + lo + ".." + hi);
        return v;
    }

    /** A value: terms joined by '|', each term a number optionally shifted with '<<'. */
    static long value(String text, String where) {
        long result = 0;
        for (String term : text.split("\\|", -1)) {
            String[] parts = term.split("<<", -1);
            long v = number(parts[0], where);
            for (int i = 1; i < parts.length; i++) v <<= range(number(parts[i], where), 0, 31, "shift", where);
            result |= v;
        }
        return result;
    }

    static long number(String text, String where) {
        try {
            boolean neg = text.startsWith("-");
            String digits = neg ? text.substring(1) : text;
            long v = digits.startsWith("0x") || digits.startsWith("0X")
                    ? Long.parseLong(digits.substring(2), 16) : Long.parseLong(digits);
            return neg ? -v : v;
        } catch (NumberFormatException e) {
            throw new BankError(where, "bad number '" + text + "'");
        }
    }

    void write(Path outDir) throws IOException {
        for (int i = 0; i < group0.size(); i++) {
            if (entries[group0.get(i)] == null) {
                throw new BankError(group0Where.get(i), "group0 id " + group0.get(i) + " is not defined");
            }
        }
        ByteArrayOutputStream g0Bytes = new ByteArrayOutputStream();
        DataOutputStream g0 = new DataOutputStream(g0Bytes);
        g0.writeShort(group0.size());
        for (int id : group0) g0.writeShort(id);
        for (int id : group0) writeRecord(g0, entries[id]);

        ByteArrayOutputStream resBytes = new ByteArrayOutputStream();
        DataOutputStream res = new DataOutputStream(resBytes);
        res.writeShort(SLOTS);
        int inRes = 0;
        for (int id = 0; id < SLOTS; id++) {
            if (entries[id] == null || group0.contains(id)) {
                res.writeShort(0); // no-op filler
            } else {
                writeRecord(res, entries[id]);
                inRes++;
            }
        }
        Files.createDirectories(outDir);
        Files.write(outDir.resolve("g0.bin"), g0Bytes.toByteArray());
        Files.write(outDir.resolve("res.bin"), resBytes.toByteArray());
        System.out.println("BankPacker: g0.bin " + group0.size() + " entries (" + g0Bytes.size() + " bytes), res.bin "
                + SLOTS + " slots, " + inRes + " entries (" + resBytes.size() + " bytes) -> " + outDir);
    }

    static void writeRecord(DataOutputStream out, Entry e) throws IOException {
        out.writeShort(e.kind);
        if (e.kind == K_ABSENT) return;
        if (e.kind == T_IMAGE) {
            byte[] png = placeholderPng(e.w, e.h);
            out.writeInt(png.length);
            out.write(png);
            return;
        }
        out.writeShort(e.cols);
        out.writeShort(e.rows.size());
        for (long[] row : e.rows) {
            for (long v : row) {
                if (e.kind == T_INTS) out.writeInt((int) v);
                else if (e.kind == T_SHORTS) out.writeShort((int) v);
                else out.writeByte((int) v);
            }
        }
    }

    static byte[] placeholderPng(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x808080));
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "png", png)) throw new IOException("no PNG writer");
        return png.toByteArray();
    }
}
