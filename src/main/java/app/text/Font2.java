package app.text;

import core.AssetCache;
import core.graphics.BitmapFont;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Font;

/**
 * Static text and font service.
 *
 * Texts: every text has an int id. The texts of a locale come from the UTF-8 resource "/text/&lt;locale&gt;.txt",
 * one "&lt;id&gt;=&lt;text&gt;" per line ("\n" in the text is a line break, lines starting with '#' are comments).
 * Code may overwrite any id (scratch slots such as 180, 181, 184) and can ask for temporary texts ("handles",
 * ids from HANDLE_BASE up) that it frees with release. Unknown ids read as "".
 *
 * Fonts: a font id is a row of the font table given to applyFont (bank entry 153, ints):
 * c0 glyph-data entry id, or -1 for a system font; c1 page image id; c2 Font size; c3 Font style; c4 RGB colour.
 * Rows with c0 &gt;= 0 are drawn by BitmapFont, the others with the phone's javax.microedition.lcdui.Font.
 * Unknown font ids use the default system font.
 */
public final class Font2 {

    /** Locale codes, indexed by localeIndex; the order must match OfferConfig.LOCALES. */
    private static final String[] LOCALES = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};

    /** Ids from here up are temporary texts made by truncate. */
    private static final int HANDLE_BASE = 8192;

    private static final String ELLIPSIS = "...";

    /** Index in LOCALES of the loaded locale. */
    public static int localeIndex;

    private static boolean loaded;
    private static String[] texts = new String[0];
    private static String[] handles = new String[0];

    private static Font[] fonts = new Font[0];
    private static boolean[] bitmap = new boolean[0];
    private static int[] colors = new int[0];
    private static int[] lineHeights = new int[0];
    private static int[] fontHeights = new int[0];

    private static short[] wrapBuffer = new short[33];

    private Font2() {
    }

    /** Returns a copy of the locale codes (LocaleSelector shortens the entries of the array it gets). */
    public static String[] getLocales() {
        // A copy is returned because the receiver changes the entries of the array it gets.
        String[] copy = new String[LOCALES.length];
        System.arraycopy(LOCALES, 0, copy, 0, LOCALES.length);
        return copy;
    }

    /** Selects locale {@code locale} (BaseScreen action 11); mode and localeTable are not used by the text files. */
    public static void setLocaleFlags(int mode, int locale, int localeTable) {
        setLocale(locale);
    }

    /** Loads the texts of locale {@code locale}; an index out of range (e.g. -1, no language chosen) means 0. */
    public static synchronized void setLocale(int locale) {
        if (locale < 0 || locale >= LOCALES.length) {
            locale = 0;
        }
        if (loaded && locale == localeIndex) {
            return;
        }
        localeIndex = locale;
        loaded = true;
        // The table is cleared but keeps its size, so every text set by code, including the
        // scratch slots, is lost on a locale change; handles are kept.
        texts = new String[texts.length];
        InputStream in = new Font2().getClass().getResourceAsStream("/text/" + LOCALES[locale] + ".txt");
        // With no resource, loaded is already true, so every id reads "" and asking for the same
        // locale again does not retry.
        if (in == null) {
            return;
        }
        StringBuffer content = new StringBuffer();
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[512];
            int count;
            while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
                content.append(buffer, 0, count);
            }
            reader.close();
        } catch (Exception e) {
            AssetCache.closeQuietly(in);
        }
        String file = content.toString();
        // A leading U+FEFF byte order mark is skipped so that it does not become part of the first
        // id.
        int start = file.length() > 0 && file.charAt(0) == '\uFEFF' ? 1 : 0;
        while (start < file.length()) {
            int end = file.indexOf('\n', start);
            if (end < 0) {
                end = file.length();
            }
            String line = file.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals < 0) {
                continue;
            }
            try {
                // The id ends at the first '=', so the text may itself contain '='. Lines whose id
                // is not a number are skipped. Negative ids are dropped, and ids from HANDLE_BASE
                // up only fill handle slots that already exist.
                store(Integer.parseInt(line.substring(0, equals).trim()), unescape(line.substring(equals + 1)));
            } catch (NumberFormatException e) {
                // not a text line
            }
        }
    }

    private static String unescape(String text) {
        // Only the two characters backslash and 'n' are replaced. For example, the text a\nb
        // becomes "a", a line break and "b".
        int index = text.indexOf("\\n");
        if (index < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length());
        int from = 0;
        while (index >= 0) {
            out.append(text.substring(from, index)).append('\n');
            from = index + 2;
            index = text.indexOf("\\n", from);
        }
        return out.append(text.substring(from)).toString();
    }

    private static synchronized void store(int id, String text) {
        // File lines and setText never add handle slots; only newHandle does.
        if (id >= HANDLE_BASE) {
            int handle = id - HANDLE_BASE;
            if (handle < handles.length) {
                handles[handle] = text;
            }
        } else if (id >= 0) {
            if (id >= texts.length) {
                // The table at least doubles. For example, a length of 0 and id 180 gives 181
                // slots, and then id 200 gives 362.
                String[] grown = new String[Math.max(id + 1, texts.length * 2)];
                System.arraycopy(texts, 0, grown, 0, texts.length);
                texts = grown;
            }
            texts[id] = text;
        }
    }

    /** The text with id {@code id}, "" if there is none. */
    public static String getText(int id) {
        // The first access loads locale localeIndex, which is 0 unless it was set before.
        if (!loaded) {
            setLocale(localeIndex);
        }
        // The field is copied to a local because store may swap in a grown array during the call.
        String[] table = texts;
        if (id >= HANDLE_BASE) {
            table = handles;
            id -= HANDLE_BASE;
        }
        String text = id >= 0 && id < table.length ? table[id] : null;
        return text == null ? "" : text;
    }

    /** Overwrites the text with id {@code id} (null reads back as ""). */
    public static void setText(int id, String text) {
        if (!loaded) {
            setLocale(localeIndex);
        }
        store(id, text);
    }

    /** Sets a text received from the server; a trailing line break is dropped. */
    public static void showText(int id, String text) {
        // Only one trailing line break is dropped.
        if (text != null && text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        setText(id, text);
    }

    /** Text {@code id} takes the current text with id {@code textId} (TextItem shows option labels this way). */
    public static void copyText(int id, int textId) {
        applyMapping(id, textId);
    }

    /** Settings toggle (table 163): text {@code id} takes the current text with id {@code source} (none if &lt; 0). */
    public static void applyMapping(int id, int source) {
        // A negative source leaves text id as it is.
        if (source >= 0) {
            setText(id, getText(source));
        }
    }

    /** The characters of text {@code id}. */
    public static char[] readText(int id) {
        return getText(id).toCharArray();
    }

    /** Stores characters got from readText as text {@code id}. */
    public static void setStyle(int id, char[] chars) {
        setText(id, chars == null ? null : new String(chars));
    }

    /**
     * Returns {@code id} when its text fits in {@code width} pixels of font {@code font}, otherwise a new
     * temporary text holding the longest prefix that fits followed by "..." (free it with release).
     */
    public static int truncate(int id, int width, int font) {
        String text = getText(id);
        if (width(text, 0, text.length(), font) <= width) {
            return id;
        }
        // If "..." is wider than width, available is negative, no character fits, and the result
        // is only "...".
        int available = width - width(ELLIPSIS, 0, ELLIPSIS.length(), font);
        int used = 0;
        int length = 0;
        while (length < text.length()) {
            int advance = width(text, length, 1, font);
            if (used + advance > available) {
                break;
            }
            used += advance;
            length++;
        }
        // Trailing spaces are dropped so that "..." follows the last visible character.
        while (length > 0 && text.charAt(length - 1) == ' ') {
            length--;
        }
        return newHandle(text.substring(0, length) + ELLIPSIS);
    }

    private static synchronized int newHandle(String text) {
        int handle = 0;
        // The first free slot is reused; the table grows by 8 slots only when all are taken.
        while (handle < handles.length && handles[handle] != null) {
            handle++;
        }
        if (handle == handles.length) {
            String[] grown = new String[handles.length + 8];
            System.arraycopy(handles, 0, grown, 0, handles.length);
            handles = grown;
        }
        handles[handle] = text;
        return HANDLE_BASE + handle;
    }

    /** Frees a text made by truncate; other ids (including -1) are ignored. */
    public static synchronized void release(int id) {
        // Ids below HANDLE_BASE become negative here and are ignored.
        id -= HANDLE_BASE;
        if (id >= 0 && id < handles.length) {
            handles[id] = null;
        }
    }

    /** Reads the font table {@code table} (see the class comment) and loads its bitmap fonts. */
    public static void applyFont(int table) {
        // Rows of the table are fonts and its columns are c0 to c4. A column that is missing uses
        // the default style, size or white.
        int count = AssetCache.isLoaded(table) ? AssetCache.getHeight(table) : 0;
        int columns = count > 0 ? AssetCache.getWidth(table) : 0;
        Font[] newFonts = new Font[count];
        boolean[] newBitmap = new boolean[count];
        int[] newColors = new int[count];
        int[] newLineHeights = new int[count];
        int[] newFontHeights = new int[count];
        boolean anyBitmap = false;
        for (int font = 0; font < count; font++) {
            newBitmap[font] = AssetCache.getValue(table, font, 0) >= 0;
            anyBitmap |= newBitmap[font];
            newColors[font] = columns > 4 ? AssetCache.getValue(table, font, 4) : 0xFFFFFF;
            if (!newBitmap[font]) {
                Font system;
                try {
                    // Font.getFont throws IllegalArgumentException for size or style values it
                    // does not accept, and the default font is used instead.
                    system = Font.getFont(Font.FACE_SYSTEM,
                            columns > 3 ? AssetCache.getValue(table, font, 3) : Font.STYLE_PLAIN,
                            columns > 2 ? AssetCache.getValue(table, font, 2) : Font.SIZE_MEDIUM);
                } catch (IllegalArgumentException e) {
                    system = Font.getDefaultFont();
                }
                newFonts[font] = system;
                newLineHeights[font] = system.getHeight();
                newFontHeights[font] = system.getHeight();
            }
        }
        // BitmapFont.load is called only when at least one row has glyph data.
        if (anyBitmap) {
            BitmapFont.load(table);
            for (int font = 0; font < count; font++) {
                if (newBitmap[font]) {
                    byte[] data = AssetCache.getBytes(AssetCache.getValue(table, font, 0));
                    newLineHeights[font] = BitmapFont.getHeight(font);
                    // The glyph height is bytes 4 and 5 of the glyph-data entry added together;
                    // the line height comes from BitmapFont.
                    newFontHeights[font] = data[4] + data[5];
                }
            }
        }
        // Every table is filled completely before it replaces the old one. Readers copy each field
        // to a local once per call.
        fonts = newFonts;
        colors = newColors;
        lineHeights = newLineHeights;
        fontHeights = newFontHeights;
        bitmap = newBitmap;
    }

    /** True when font {@code font} is drawn with a system font rather than BitmapFont. */
    public static boolean usesSystemFont(int font) {
        boolean[] isBitmap = bitmap;
        return font < 0 || font >= isBitmap.length || !isBitmap[font];
    }

    /** The system font of font {@code font}, null for a bitmap font. */
    public static Font getFont(int font) {
        if (!usesSystemFont(font)) {
            return null;
        }
        Font[] table = fonts;
        // For ids outside the table, usesSystemFont is true, so the default font is returned.
        return font >= 0 && font < table.length ? table[font] : Font.getDefaultFont();
    }

    /** RGB colour of font {@code font} (white if unknown). */
    public static int getColor(int font) {
        int[] table = colors;
        return font >= 0 && font < table.length ? table[font] : 0xFFFFFF;
    }

    /** Distance between two lines of font {@code font}. */
    public static int getLineHeight(int font) {
        int[] table = lineHeights;
        return font >= 0 && font < table.length ? table[font] : Font.getDefaultFont().getHeight();
    }

    /** Height of the glyphs of font {@code font} (ascent + descent, without the extra leading of a bitmap font). */
    public static int getFontHeight(int font) {
        int[] table = fontHeights;
        return font >= 0 && font < table.length ? table[font] : Font.getDefaultFont().getHeight();
    }

    /** Width of character {@code c} in font {@code font}. */
    public static int charWidth(char c, int font) {
        // getFont is not null here, because usesSystemFont was checked first.
        return usesSystemFont(font) ? getFont(font).charWidth(c) : BitmapFont.charWidth(font, c);
    }

    /** Width of text {@code id} on one line. */
    public static int textWidth(int id, int font) {
        String text = getText(id);
        return width(text, 0, text.length(), font);
    }

    /** Width of {@code length} characters of text {@code id} from index {@code start} (clipped to the text). */
    public static int substringWidth(int id, int start, int length, int font) {
        return width(getText(id), start, length, font);
    }

    /** Width of text {@code id} from index {@code start} to its end. */
    public static int suffixWidth(int id, int start, int font) {
        String text = getText(id);
        return width(text, start, text.length() - start, font);
    }

    private static int width(String text, int start, int length, int font) {
        // Start and length are clipped to the text. For example, start 10 in a 4-character text
        // gives start 4, length 0 and a width of 0.
        start = Math.max(0, Math.min(start, text.length()));
        length = Math.min(length, text.length() - start);
        if (length <= 0) {
            return 0;
        }
        if (usesSystemFont(font)) {
            return getFont(font).substringWidth(text, start, length);
        }
        return BitmapFont.measureRange(font, text, start, length);
    }

    /**
     * Breaks text {@code id} into lines at most {@code width} pixels wide: at line breaks, else after the last
     * space that fits, else inside the word. Returns {line count, start0, length0, start1, length1, ...};
     * the spaces at a break are left out.
     */
    public static short[] wrapText(int id, int font, int width) {
        String text = getText(id);
        int end = text.length();
        // wrapBuffer is a shared scratch array (33 shorts, room for 16 lines) that grows as
        // needed. Callers get a copy sized to the result, never the buffer.
        short[] lines = wrapBuffer;
        int count = 0;
        int start = 0;
        while (true) {
            int index = start;
            int lastSpace = -1;
            int used = 0;
            while (index < end) {
                char c = text.charAt(index);
                if (c == '\n') {
                    break;
                }
                if (c == ' ') {
                    lastSpace = index;
                }
                int advance = width(text, index, 1, font);
                // The index > start test puts at least one character on each line, so a glyph
                // wider than the whole width cannot stop the loop from moving forward.
                if (used + advance > width && index > start) {
                    // A break only goes back to a space that is not the first character of the
                    // line, and the line then ends before that space.
                    if (lastSpace > start) {
                        index = lastSpace;
                    }
                    break;
                }
                used += advance;
                index++;
            }
            int length = index - start;
            while (length > 0 && text.charAt(start + length - 1) == ' ') {
                length--;
            }
            // Entries 2 * count + 1 and 2 * count + 2 must fit. Growing to 2n + 1 keeps the length
            // odd, so the count slot plus whole pairs always fit.
            if (2 * count + 3 > lines.length) {
                short[] grown = new short[lines.length * 2 + 1];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
                wrapBuffer = grown;
            }
            // Starts and lengths are stored as shorts, so they only hold offsets up to 32767.
            lines[2 * count + 1] = (short) start;
            lines[2 * count + 2] = (short) length;
            count++;
            // An empty text gives one line (0, 0), and a text ending in a line break gives a last
            // empty line.
            if (index >= end) {
                break;
            }
            // After a line break only the break is skipped, so leading spaces of the next line
            // stay. After a wrap, all spaces at the break are skipped.
            if (text.charAt(index) == '\n') {
                index++;
            } else {
                while (index < end && text.charAt(index) == ' ') {
                    index++;
                }
            }
            start = index;
        }
        short[] result = new short[2 * count + 1];
        System.arraycopy(lines, 0, result, 0, result.length);
        result[0] = (short) count;
        return result;
    }

    /** Width of the widest line of text {@code id} wrapped into {@code lines} (the whole text if lines is null). */
    public static int getWrappedWidth(int id, short[] lines, int font) {
        if (lines == null) {
            return textWidth(id, font);
        }
        String text = getText(id);
        int widest = 0;
        for (int line = 0; line < lines[0]; line++) {
            widest = Math.max(widest, width(text, lines[2 * line + 1], lines[2 * line + 2], font));
        }
        return widest;
    }

    /** Height of {@code lines} (from wrapText) in font {@code font}; null counts as one line. */
    public static int linesHeight(short[] lines, int font) {
        return (lines == null ? 1 : lines[0]) * getLineHeight(font);
    }
}
