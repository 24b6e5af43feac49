/*
 * A tagged value holding a type code and up to four arrays (bytes, ints, longs, strings). The
 * constructor is private, so every instance comes from a static factory, and each factory fixes
 * the code and fills only the arrays that code uses. Consumers read getType to learn which getters
 * hold data, and unused arrays stay null. Arrays passed in are stored by reference, so later
 * changes by the caller show through the getters.
 */
package app.player;

public final class TypedValue {
    /**
     * All four arrays stay null unless a factory sets them.
     */
    private byte[] bytes;
    private int[] ints;
    private long[] longs;
    private String[] strings;
    /**
     * Fixed at construction; it is the only way to tell apart factories that fill the same arrays.
     */
    private final byte type;

    private TypedValue(byte type) {
        this.bytes = null;
        this.ints = null;
        this.longs = null;
        this.strings = null;
        this.type = type;
    }

    public final byte getType() {
        return this.type;
    }

    public final byte[] getBytes() {
        return this.bytes;
    }

    public final int[] getInts() {
        return this.ints;
    }

    public final long[] getLongs() {
        return this.longs;
    }

    public final String[] getStrings() {
        return this.strings;
    }

    /**
     * Type 1: one byte and one string, each in a one-element array.
     */
    public static TypedValue ofByteString(byte b, String s) {
        TypedValue value = new TypedValue((byte) 1);
        value.bytes = new byte[1];
        value.bytes[0] = b;
        value.strings = new String[1];
        value.strings[0] = s;
        return value;
    }

    public static TypedValue ofByte(byte b) {
        TypedValue value = new TypedValue((byte) 2);
        value.bytes = new byte[1];
        value.bytes[0] = b;
        return value;
    }

    /**
     * Type 21 with longs only; strings is set to null again, the same as the constructor leaves
     * it.
     */
    public static TypedValue ofLongs(long[] longs) {
        TypedValue value = new TypedValue((byte) 21);
        value.longs = longs;
        value.strings = null;
        return value;
    }

    /**
     * Type 31 carries no data, so every array getter returns null.
     */
    public static TypedValue ofEmpty() {
        return new TypedValue((byte) 31);
    }

    /**
     * Type 25 fills all four arrays: the ints are kept by reference, seat goes to bytes[0], str to
     * strings[0], and portrait is widened into longs[0].
     */
    public static TypedValue ofIntsByteString(int[] ints, byte seat, String str, int portrait) {
        TypedValue value = new TypedValue((byte) 25);
        value.ints = ints;
        value.bytes = new byte[1];
        value.bytes[0] = seat;
        value.strings = new String[1];
        value.strings[0] = str;
        value.longs = new long[1];
        value.longs[0] = portrait;
        return value;
    }

    /**
     * Type 22 widens both values into a two-int array with sign extension, so seat 3 and s 500
     * give {3, 500}, and a seat byte of -1 stays -1.
     */
    public static TypedValue ofByteShort(byte seat, short s) {
        TypedValue value = new TypedValue((byte) 22);
        value.ints = new int[2];
        value.ints[0] = seat;
        value.ints[1] = s;
        return value;
    }

    public static TypedValue ofLongsString(long[] longs, String str) {
        TypedValue value = new TypedValue((byte) 24);
        value.longs = longs;
        value.strings = new String[1];
        value.strings[0] = str;
        return value;
    }

    /**
     * Types 8, 11, 12, 13, 20, 23 and 27 are built the same way, carrying only the longs array.
     */
    public static TypedValue ofLongsType23(long[] longs) {
        TypedValue value = new TypedValue((byte) 23);
        value.longs = longs;
        return value;
    }

    public static TypedValue ofLongsType8(long[] longs) {
        TypedValue value = new TypedValue((byte) 8);
        value.longs = longs;
        return value;
    }

    /**
     * Types 9 and 10 each hold a single seat byte and differ only in the code.
     */
    public static TypedValue ofByteType9(byte seat) {
        TypedValue value = new TypedValue((byte) 9);
        value.bytes = new byte[1];
        value.bytes[0] = seat;
        return value;
    }

    public static TypedValue ofByteType10(byte seat) {
        TypedValue value = new TypedValue((byte) 10);
        value.bytes = new byte[1];
        value.bytes[0] = seat;
        return value;
    }

    public static TypedValue ofLongsType11(long[] longs) {
        TypedValue value = new TypedValue((byte) 11);
        value.longs = longs;
        return value;
    }

    public static TypedValue ofLongsType12(long[] longs) {
        TypedValue value = new TypedValue((byte) 12);
        value.longs = longs;
        return value;
    }

    public static TypedValue ofLongsType13(long[] longs) {
        TypedValue value = new TypedValue((byte) 13);
        value.longs = longs;
        return value;
    }

    /**
     * Type 3: only the byte array, kept by reference.
     */
    public static TypedValue ofBytes(byte[] bytes) {
        TypedValue value = new TypedValue((byte) 3);
        value.bytes = bytes;
        return value;
    }

    /**
     * Types 4, 5, 6 and 18 share the bytes-plus-longs layout; consumers can tell them apart only
     * by getType.
     */
    public static TypedValue ofBytesLongs(byte[] bytes, long[] longs) {
        TypedValue value = new TypedValue((byte) 4);
        value.bytes = bytes;
        value.longs = longs;
        return value;
    }

    public static TypedValue ofBytesLongsType5(byte[] bytes, long[] longs) {
        TypedValue value = new TypedValue((byte) 5);
        value.bytes = bytes;
        value.longs = longs;
        return value;
    }

    public static TypedValue ofBytesLongsType6(byte[] bytes, long[] longs) {
        TypedValue value = new TypedValue((byte) 6);
        value.bytes = bytes;
        value.longs = longs;
        return value;
    }

    public static TypedValue ofBytesLongsType18(byte[] bytes, long[] longs) {
        TypedValue value = new TypedValue((byte) 18);
        value.bytes = bytes;
        value.longs = longs;
        return value;
    }

    /**
     * Types 19 and 34 keep all three given arrays and leave ints null.
     */
    public static TypedValue ofBytesLongsStrings(byte[] bytes, long[] longs, String[] strings) {
        TypedValue value = new TypedValue((byte) 19);
        value.bytes = bytes;
        value.longs = longs;
        value.strings = strings;
        return value;
    }

    public static TypedValue ofBytesLongsStringsType34(byte[] bytes, long[] longs, String[] strings) {
        TypedValue value = new TypedValue((byte) 34);
        value.bytes = bytes;
        value.longs = longs;
        value.strings = strings;
        return value;
    }

    public static TypedValue ofLongsType27(long[] longs) {
        TypedValue value = new TypedValue((byte) 27);
        value.longs = longs;
        return value;
    }

    public static TypedValue ofLongsType20(long[] longs) {
        TypedValue value = new TypedValue((byte) 20);
        value.longs = longs;
        return value;
    }

    /**
     * Type 7: seat in bytes[0] alongside the given int and long arrays.
     */
    public static TypedValue ofByteIntsLongs(byte seat, int[] ints, long[] longs) {
        TypedValue value = new TypedValue((byte) 7);
        value.bytes = new byte[1];
        value.bytes[0] = seat;
        value.ints = ints;
        value.longs = longs;
        return value;
    }

    /**
     * Types 26, 33, 35 and 36 carry no data, like ofEmpty but with their own codes.
     */
    public static TypedValue ofType26() {
        return createWithType((byte) 26);
    }

    public static TypedValue ofType33() {
        return createWithType((byte) 33);
    }

    public static TypedValue ofType35() {
        return createWithType((byte) 35);
    }

    public static TypedValue ofType36() {
        return createWithType((byte) 36);
    }

    /**
     * Type 28 stores true as 1 and false as 0 in bytes[0].
     */
    public static TypedValue ofBoolean(boolean value) {
        TypedValue ret = new TypedValue((byte) 28);
        ret.bytes = new byte[1];
        ret.bytes[0] = value ? (byte) 1 : 0;
        return ret;
    }

    /**
     * Type 29: a single string in strings[0].
     */
    public static TypedValue ofString(String s) {
        TypedValue value = new TypedValue((byte) 29);
        value.strings = new String[1];
        value.strings[0] = s;
        return value;
    }

    /**
     * Type 32: bytes 0 to 2 hold the flags as 0 or 1 and byte 3 holds count, so (true, false,
     * true, 5) gives {1, 0, 1, 5}.
     */
    public static TypedValue ofFlags(boolean flag1, boolean flag2, boolean flag3, byte count) {
        TypedValue value = new TypedValue((byte) 32);
        value.bytes = new byte[4];
        value.bytes[0] = flag1 ? (byte) 1 : (byte) 0;
        value.bytes[1] = flag2 ? (byte) 1 : (byte) 0;
        value.bytes[2] = flag3 ? (byte) 1 : (byte) 0;
        value.bytes[3] = count;
        return value;
    }

    /**
     * Type 30: the accepted byte and a string, laid out like type 1 but with a different code.
     */
    public static TypedValue ofByteStringType30(byte accepted, String str) {
        TypedValue value = new TypedValue((byte) 30);
        value.bytes = new byte[1];
        value.bytes[0] = accepted;
        value.strings = new String[1];
        value.strings[0] = str;
        return value;
    }

    /**
     * Builds a value with no arrays set, used by the data-less factories.
     */
    private static TypedValue createWithType(byte type) {
        return new TypedValue(type);
    }
}
