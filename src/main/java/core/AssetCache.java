package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Central resource manager for the game.
 * <p>
 * Provides access to game data entries (images and byte, short and int
 * tables) stored in packed binary resource files on the classpath. Handles
 * incremental loading, caching, and persistent storage via the
 * {@link RecordStore} (RMS).
 * <p>
 * Resource files:
 * <ul>
 *   <li>{@code /res.bin} — the entry count followed by entries that are
 *       streamed one at a time.</li>
 *   <li>{@code /cN.bin} — chunk files continuing the streamed entries.</li>
 *   <li>{@code /gN.bin} — "group" files holding entries that are loaded and
 *       unloaded together.</li>
 *   <li>{@code /rN.bin} — individual entry files, loaded on demand.</li>
 * </ul>
 * Entry payloads are stored either directly or compressed (type flag 0x20)
 * with escape-byte back-references.
 */
public final class AssetCache {

	// =========================================================================
	// Directory tables (index → type/width/height/cached object)
	// =========================================================================

	/** Group whose members are currently loaded, or -1. */
	private static int activeGroup = -1;

	/** Per-entry width, indexed by id. */
	private static short[] widths;
	/** Per-entry height, indexed by id. */
	private static short[] heights;
	/** Per-entry type | flags (0x40 = group member, 0x80 = external file). */
	private static short[] kinds;
	/** Cached decoded values for each entry (may be null when not loaded). */
	private static Object[] values;
	/** Number of directory slots. */
	private static int capacity;
	/** Total number of entries in the resource bank. */
	private static int totalCount;
	/** Number of entries streamed so far. */
	private static int loadedCount;
	/** Stream currently being drained in small increments, or null. */
	private static DataInputStream resStream;
	/** Chunk index being streamed. */
	private static int chunkIndex;
	/** Number of entries in the current chunk. */
	private static int chunkCount;
	/** Entries loaded so far in the current chunk. */
	private static int chunkLoaded;
	/** Last storage-error code (0 = ok, 1 = not found, 2 = full, 3 = other). */
	private static int storeError;

	// =========================================================================
	// RMS persistence
	// =========================================================================

	/** RecordStore names for persistent records (indexed by record id). */
	private static String[] recordNames;
	/** Cached raw byte contents of each record. */
	private static byte[][] recordData;
	/** Bitset: bit N set if record N has been read or stored. */
	private static int loadedMask;
	/** Bitset: bit N set if record N has been modified and needs flushing. */
	private static int dirtyMask;
	/** If true, writes to the record store are skipped. */
	private static boolean storageDisabled;

	// =========================================================================
	// Reusable decode buffers / caches
	// =========================================================================

	/** Active index whose data is cached in the fast-path fields. */
	private static int currentIndex = -1;
	/** Type of the cached entry. */
	private static int currentType;
	/** Row-stride of the cached 2D array. */
	private static int currentStride;
	private static int[] intData;
	private static short[] shortData;
	private static byte[] byteData;
	/** Screen size set by setScreenSize. */
	private static int screenWidth;
	private static int screenHeight;

	/** 1-element scratch buffer for varint decoding results. */
	private static int[] decodeScratch = new int[1];
	/** Descriptor table loaded by loadTable. */
	private static short[] tableData;
	private static int tableIndex = -1;

	// =========================================================================
	// Public accessors
	// =========================================================================

	public static int getTotalCount() {
		return totalCount;
	}

	public static int getLoadedCount() {
		return loadedCount;
	}

	/**
	 * Whether at least 171 entries have been streamed.
	 */
	public static boolean isLoadedEnough() {
		return loadedCount > 0 && loadedCount >= 0xab;
	}

	/**
	 * Retrieve an {@link Image} for the given directory entry.
	 *
	 * @param id entry index
	 * @return the decoded image
	 */
	public static final Image getImage(int id) {
		prepare(id);
		return (Image) get(id);
	}

	/**
	 * Decode an image from raw bytes.
	 */
	private static final Image decodeImage(byte[] bytes) {
		Image img = null;
		try {
			// Any Throwable during decoding yields null instead of propagating.
			img = Image.createImage(bytes, 0, bytes.length);
		} catch (Throwable ex) { /* ignore */ }
		return img;
	}

	/**
	 * Read the data-type marker of an entry. Lower 5 bits = type id
	 * (1 = image, 2 = bytes, 3 = shorts, 4 = ints, 8 = unsigned bytes,
	 * 13 = unsigned shorts, 12 = group).
	 *
	 * @param id entry index
	 * @return type id
	 */
	public static final int getType(int id) {
		prepare(id);
		return kinds[id] & 31;
	}

	/**
	 * Retrieve an entry as a byte array (type 2 or 8).
	 */
	public static final byte[] getBytes(int id) {
		prepare(id);
		return (byte[]) get(id);
	}

	/**
	 * Retrieve an entry as a short array (type 3 or 13).
	 */
	public static final short[] getShorts(int id) {
		prepare(id);
		return (short[]) get(id);
	}

	/**
	 * Retrieve an entry as an int array (type 4).
	 */
	public static final int[] getInts(int id) {
		prepare(id);
		return (int[]) get(id);
	}

	/**
	 * Check whether an entry is currently resident in memory.
	 */
	public static final boolean isLoaded(int id) {
		return id >= 0 && values != null && values[id] != null;
	}

	/**
	 * Return the cached value of an entry, loading it from its own file when
	 * it is flagged as external and not yet in memory.
	 */
	private static Object get(int id) {
		prepare(id);
		Object result = values[id];
		if (result == null && (kinds[id] & 128) != 0) {
			String resPath = getRecordPath(id);
			loadRecord(resPath, id);
			result = values[id];
		}
		return result;
	}

	/**
	 * Set the stored screen size; it is only updated when both dimensions
	 * differ from the current ones.
	 */
	public static final void setScreenSize(int width, int height) {
		if (width != screenWidth && height != screenHeight) {
			screenWidth = width;
			screenHeight = height;
		}
	}

	/**
	 * Ensure a group member entry is loaded. The members of the previously
	 * loaded group are evicted when a group is loaded.
	 */
	private static void prepare(int id) {
		// A member's low 5 bits hold its group id, so group ids must be below 32. The (byte) cast
		// below stays in range for these values.
		int groupFlag = 64;
		if ((kinds[id] & groupFlag) != 0) {
			int groupId = kinds[id] & 31;
			short kind;
			// Eviction and activeGroup tracking happen only when the group's own slot is typed 12.
			if ((kind = kinds[groupId]) == 12) {
				// Evict previously-loaded groups to free memory.
				if (activeGroup >= 0) {
					int old = activeGroup;
					short size = heights[old];
					short[] ids = (short[]) values[old];
					for (int i = 0; i < size; ++i) {
						int entryId = ids[i];
						values[entryId] = null;
						widths[entryId] = 0;
						heights[entryId] = 0;
						// Resetting the member flag and zeroing the dimensions makes the next
						// access reload the entry through its group. It also lets readEntry store
						// fresh dimensions.
						kinds[entryId] = (byte) (groupFlag | old);
					}
					System.gc();
				}
				activeGroup = groupId;
			}
			// loadGroup clears the member flag of each entry it decodes, so later calls for those
			// ids skip this branch.
			loadGroup(groupId);
		}
	}

	/**
	 * Read a group header entry: a static array of entry ids.
	 */
	private static final void readShortEntry(DataInputStream stream, int groupId) {
		try {
			int size = stream.readUnsignedShort();
			short[] ids = new short[size];
			readShortArray(stream, ids);
			values[groupId] = ids;
			widths[groupId] = 1;
			heights[groupId] = (short) size;
		} catch (IOException ex) {}
	}

	/**
	 * Load group 0; the argument is not used.
	 */
	public static final void loadFirstGroup(int id) {
		loadGroup(0);
	}

	/**
	 * Load a group file and all of its entries.
	 */
	private static final void loadGroup(int groupId) {
		DataInputStream dataIn = openResource("/g" + groupId + ".bin");
		if (kinds == null) {
			initArrays();
		}
		readShortEntry(dataIn, groupId);
		short size = heights[groupId];
		short[] groupIds = (short[]) values[groupId];
		try {
			for (int i = 0; i < size; ++i) {
				short entryId = groupIds[i];
				// Zeroing the kind lets readEntry store the new kind. readEntry writes a kind only
				// into a zero slot, so otherwise the member flag would stay set.
				kinds[entryId] = 0;
				int entryType = dataIn.readUnsignedShort();
				readEntry(dataIn, entryId, entryType);
			}
		} catch (Exception ex) {
			// Silent failure during bulk load.
		} finally {
			closeQuietly(dataIn);
		}
	}

	private static String getRecordPath(int id) {
		return "/r" + id + ".bin";
	}

	/**
	 * Remove an entry from memory.
	 */
	public static final void clearEntry(int id) {
		if (id >= 0 && values != null && values[id] != null) {
			values[id] = null;
		}
	}

	/**
	 * Get the primary dimension of an entry (row length for tables,
	 * pixel width for images).
	 */
	public static final int getWidth(int id) {
		prepare(id);
		return widths[id] & 0xFFFF;
	}

	/**
	 * Get the secondary dimension of an entry (row count for tables,
	 * pixel height for images).
	 */
	public static final int getHeight(int id) {
		prepare(id);
		return heights[id] & 0xFFFF;
	}

	/**
	 * Convenience: element count of entry id=64; the argument is not used.
	 */
	public static final int getEntry64Area(int ignored) {
		int id = 64;
		prepare(id);
		return computeSize(widths[id], heights[id]);
	}

	// =========================================================================
	// Initialization
	// =========================================================================

	/**
	 * Allocate the per-entry bookkeeping arrays.
	 */
	private static void initArrays() {
		// Every entry id must be below this slot count.
		int size = 0xb5; // number of directory slots
		capacity = size;
		kinds = new short[size];
		widths = new short[size];
		heights = new short[size];
		values = new Object[size];
		loadedCount = 0;
	}

	// =========================================================================
	// Streaming loader
	// =========================================================================

	/**
	 * Load one step of the resource bank per call, so the game remains
	 * responsive during the initial load.
	 *
	 * @return {@code true} if there is more to load, {@code false} if done
	 */
	public static final boolean loadStep() {
		// Phase 1 runs once, while no stream is open. If the header read fails, totalCount stays 0
		// and the next call finishes loading.
		if (!isLoadedEnough() && resStream == null) {
			// Phase 1: open the directory file and read its header.
			DataInputStream stream = openResource("/res.bin");
			try {
				if (kinds == null) {
					initArrays();
				}
				int count = stream.readShort();
				totalCount = count;
				chunkCount = count;
				resStream = stream;
			} catch (Exception err) {
				// Directory read failed (e.g. truncated). chunkCount stays 0.
			}
			return true;
		} else if (AssetCache.loadedCount < totalCount) {
			// Phase 2: stream one entry from the active chunk.
			try {
				// Entries are numbered by load order, so the id of each streamed entry equals
				// loadedCount.
				if (chunkLoaded < chunkCount) {
					int id = AssetCache.loadedCount;
					int kind = resStream.readUnsignedShort();
					readEntry(resStream, id, kind);
					AssetCache.loadedCount++;
					chunkLoaded++;
				} else {
					chunkIndex++;
					closeQuietly(resStream);
					if (chunkIndex < 0) {
						String chunkName = "/c" + chunkIndex + ".bin";
						resStream = openResource(chunkName);
						chunkCount = resStream.readUnsignedShort();
						chunkLoaded = 0;
					}
				}
			} catch (OutOfMemoryError | Exception e) {
				// Load errors are ignored; the entry stays unloaded and is counted, so loading ends.
				AssetCache.loadedCount++;
				chunkLoaded++;
			}
			return true;
		} else {
			// Phase 3: all entries loaded.
			closeQuietly(resStream);
			System.gc();
			return false;
		}
	}

	/**
	 * Load a single entry from its own file.
	 */
	private static final void loadRecord(String path, int id) {
		DataInputStream stream = openResource(path);
		try {
			int kind = stream.readUnsignedShort();
			readEntry(stream, id, kind);
		} catch (Exception ex) { /* ignore */ } finally {
			closeQuietly(stream);
		}
	}

	/**
	 * Force-preload a single resource by id.
	 */
	public static final void preload(int id) {
		if (kinds == null) {
			initArrays();
		}
		// Loads from the entry's own file whenever it is not resident, even if the entry is not
		// flagged external.
		if (values[id] == null) {
			String resPath = getRecordPath(id);
			loadRecord(resPath, id);
		}
		get(id);
	}

	// =========================================================================
	// Entry decoder
	// =========================================================================

	/**
	 * Load and decode a single directory entry.
	 *
	 * @param stream open stream positioned at the entry's data
	 * @param id     index slot in the directory
	 * @param kind   marker describing the data type and encoding:
	 *               <ul>
	 *                 <li>bit 7 (0x80): placeholder -> load from a separate file.</li>
	 *                 <li>bit 6 (0x40): group member -> loaded when the group is read.</li>
	 *                 <li>bit 5 (0x20): data is compressed.</li>
	 *                 <li>bits 0-4: type id (1 image, 2 bytes, 3 shorts, 4 ints, 8 unsigned bytes, 13 unsigned shorts, 12 group).</li>
	 *               </ul>
	 */
	private static final void readEntry(DataInputStream stream, int id, int kind) throws IOException {
		int width = 0;
		int height = 0;
		int decodedLength = 0;
		// Nothing is decoded for a member. An entry that is already resident keeps its current
		// kind.
		if ((kind & 64) != 0) {
			// Group member — defer until the group is loaded.
			if (values[id] == null) {
				kinds[id] = (short) kind;
			}
			return;
		}
		// An external entry (0x80) is not decoded here. Only its kind is recorded, and get later
		// loads it from its own file.
		if ((kind & 128) == 0) {
			boolean compressed = (kind & 32) != 0;
			kind &= ~32;
			// Read the image data.
			if (kind == 1) {
				int length = stream.readInt();
				byte[] raw = new byte[length];
				if (compressed) {
					decodeRle(stream, raw);
				} else {
					readFully(stream, raw);
				}
				Image img;
				// A failed image decode leaves a null value with width and height 0.
				if ((img = decodeImage(raw)) != null) {
					width = img.getWidth();
					height = img.getHeight();
				}
				values[id] = img;
			}
			// Byte table.
			if (kind == 2 || kind == 8) {
				decodedLength = readDimensions(stream, id);
				byte[] data = new byte[decodedLength];
				if (compressed) {
					decodeRle(stream, data);
				} else {
					readFully(stream, data);
				}
				values[id] = data;
			}
			// Short table: compressed data is decoded byte by byte into the shorts.
			if (kind == 3 || kind == 13) {
				decodedLength = readDimensions(stream, id);
				short[] data = new short[decodedLength];
				if (compressed) {
					// Same layout and end test as decodeRle. Bytes are written into the shorts
					// through setByteAt, two per element.
					stream.readInt(); // length prefix, not used
					int target = swapBytes(stream.readInt());
					int index = 0;
					byte lastValue = stream.readByte();
					int byteCounter = 1;
					int[] scratch = decodeScratch;
					while (true) {
						byte value = stream.readByte();
						++byteCounter;
						if (value == lastValue) {
							byte count = stream.readByte();
							++byteCounter;
							if (count == 0) {
								setByteAt(data, index++, lastValue);
							} else {
								byteCounter += readVarint(scratch, count, stream);
								int runLength = scratch[0];
								byteCounter += readVarintInto(scratch, stream);
								int backRef = scratch[0];
								for (int i = 0; i < runLength; ++i) {
									int srcIndex = index - backRef;
									// Even source indexes read the high byte of the short,
									// mirroring setByteAt.
									byte v = (byte) (((srcIndex & 1) == 0) ? 
											(data[srcIndex >> 1] >> 8) : data[srcIndex >> 1]);
									setByteAt(data, index++, v);
								}
							}
						} else {
							setByteAt(data, index++, value);
						}
						if (byteCounter >= target) {
							break;
						}
					}
				} else {
					readShortArray(stream, data);
				}
				values[id] = data;
			}
			// Int table: compressed data is decoded byte by byte into the ints.
			if (kind == 4) {
				decodedLength = readDimensions(stream, id);
				int[] data = new int[decodedLength];
				if (compressed) {
					stream.readInt(); // length prefix, not used
					int target = swapBytes(stream.readInt());
					int index = 0;
					byte lastValue = stream.readByte();
					int byteCounter = 1;
					int[] scratch = decodeScratch;
					while (true) {
						byte value = stream.readByte();
						++byteCounter;
						if (value == lastValue) {
							byte count = stream.readByte();
							++byteCounter;
							if (count == 0) {
								setByteAt(data, index++, lastValue);
							} else {
								byteCounter += readVarint(scratch, count, stream);
								int runLength = scratch[0];
								byteCounter += readVarintInto(scratch, stream);
								int backRef = scratch[0];
								for (int i = 0; i < runLength; ++i) {
									int srcIndex = index - backRef;
									// sel picks the byte in big-endian order, mirroring
									// setByteAt(int[]).
									int v = data[srcIndex >> 2];
									int sel = srcIndex & 3;
									byte b = (byte) ((sel == 0) ? (v >>> 24) : (sel == 1) ? (v >> 16) : (sel == 2) ? (v >> 8) : v);
									setByteAt(data, index++, b);
								}
							}
						} else {
							setByteAt(data, index++, value);
						}
						if (byteCounter >= target) {
							break;
						}
					}
				} else {
					readIntArray(stream, data);
				}
				values[id] = data;
			}
			// Group header: list of entry ids packed as shorts.
			if (kind == 12) {
				readShortEntry(stream, id);
				width = widths[id];
				height = heights[id];
			}
		}
		// Only zero slots are filled, so dimensions already set (for example by readDimensions)
		// are kept.
		if (kinds[id] == 0) {
			kinds[id] = (short) kind;
		}
		if (widths[id] == 0) {
			widths[id] = (short) width;
		}
		if (heights[id] == 0) {
			heights[id] = (short) height;
		}
		// getValue's cache is reset only here. clearEntry does not reset it.
		if (id == currentIndex) {
			// A reloaded entry: getValue must not read the array it had before.
			currentIndex = -1;
		}
	}

	/**
	 * Read width/height shorts from the stream, store them, and return the
	 * total element count.
	 */
	private static int readDimensions(DataInputStream stream, int id) throws IOException {
		short w = stream.readShort();
		short h = stream.readShort();
		widths[id] = w;
		heights[id] = h;
		return computeSize(w, h);
	}

	/**
	 * Compute total element count from (packed) width and height.
	 */
	private static int computeSize(short w, short h) {
		// Bit 15 of w selects a packed count instead of a product. For example, w=0x8001, h=0x0002
		// gives (1 << 16) | 2 = 65538 elements. In the plain case, w=3, h=4 gives 12.
		if ((w & 0x8000) != 0) {
			// Packed wide-dimension encoding: high 15 bits in w, low 16 bits in h.
			return (w & 0x7fff) << 16 | h & 0xffff;
		} else {
			return (w & 0xffff) * (h & 0xffff);
		}
	}

	/**
	 * Read a big-endian 16-bit value at offset i (sign-extended).
	 */
	public static final int readBigEndianShort(byte[] data, int i) {
		// The high byte is sign-extended. For example, {0xFF, 0x10} gives -240.
		return data[i] << 8 | data[i + 1] & 0xff;
	}

	/**
	 * Read until the array is full, stopping early on EOF.
	 *
	 * @return number of bytes read
	 */
	private static int readFully(DataInputStream stream, byte[] target) throws IOException {
		// On an early EOF, fewer bytes are returned and the rest of the array stays zero.
		int length = target.length;
		int read = 0;
		int available;
		while (length > 0 && (available = stream.read(target, read, length)) != -1) {
			read += available;
			length -= available;
		}
		return read;
	}

	/**
	 * Reverse the byte order of a 32-bit int.
	 */
	private static int swapBytes(int value) {
		// The compressed-data count is stored little-endian, but DataInputStream reads big-endian.
		// For example, 0x11223344 becomes 0x44332211.
		int byte0 = value >>> 24;
		int byte1 = (value >> 8) & 0xff00;
		int byte2 = (value << 8) & 0xff0000;
		int byte3 = (value << 24) & 0xff000000;
		return byte3 | byte2 | byte1 | byte0;
	}

	/**
	 * Read a full int array from the stream.
	 */
	private static void readIntArray(DataInputStream stream, int[] target) throws IOException {
		int index = 0;
		for (int length = target.length; index < length; ++index) {
			target[index] = stream.readInt();
		}
	}

	/**
	 * Read a full short array from the stream.
	 */
	private static void readShortArray(DataInputStream stream, short[] target) throws IOException {
		int index = 0;
		for (int length = target.length; index < length; ++index) {
			target[index] = stream.readShort();
		}
	}

	/**
	 * Open a stream to a resource on the classpath, or {@code null} if missing.
	 */
	private static DataInputStream openResource(String path) {
		DataInputStream stream = null;
		Rect ref = Rect.obtain();
		InputStream in = ref.getClass().getResourceAsStream(path);
		Rect.recycle();
		if (in != null) {
			stream = new DataInputStream(in);
		}
		return stream;
	}

	// =========================================================================
	// Accessors for typed 2D arrays (with a 1-entry decode cache)
	// =========================================================================

	/**
	 * Read element (row x, column y) of a table entry, with a 1-entry cache
	 * that avoids looking up the same entry repeatedly.
	 */
	public static final int getValue(int id, int x, int y) {
		prepare(id);
		/** Shortcut: reuse the cached entry if it matches. */
		if (AssetCache.currentIndex == id) {
			int stride = AssetCache.currentStride;
			switch (currentType) {
				case 1:
				default:
					return 0;
				case 2:
					return byteData[x * stride + y];
				case 3:
					return shortData[x * stride + y];
				case 4:
					return intData[x * stride + y];
				case 8:
					// Types 8 and 13 are returned unsigned; types 2 and 3 are sign-extended.
					return byteData[x * stride + y] & 0xff;
				case 13:
					return shortData[x * stride + y] & 0xffff;
			}
		}
		/** Cache the type, stride and array of this entry. */
		int type = getType(id);
		int stride = getWidth(id);
		AssetCache.currentIndex = id;
		AssetCache.currentStride = stride;
		currentType = type;
		switch (type) {
			case 2:
			case 8:
				byteData = (byte[]) get(id);
				break;
			case 3:
			case 13:
				shortData = (short[]) get(id);
				break;
			case 4:
				intData = (int[]) get(id);
				break;
		}
		stride = AssetCache.currentStride;
		switch (currentType) {
			case 1:
			default:
				return 0;
			case 2:
				return byteData[x * stride + y];
			case 3:
				return shortData[x * stride + y];
			case 4:
				return intData[x * stride + y];
			case 8:
				return byteData[x * stride + y] & 0xff;
			case 13:
				return shortData[x * stride + y] & 0xffff;
		}
	}

	/**
	 * General accessor for a single typed value by flat index.
	 */
	public static final int getValueAt(int id, int x) {
		prepare(id);
		int type = getType(id);
		Object data = get(id);
		switch (type) {
			case 1:
			default:
				return 0;
			case 2:
				return ((byte[]) data)[x];
			case 3:
				return ((short[]) data)[x];
			case 4:
				return ((int[]) data)[x];
			case 8:
				return ((byte[]) data)[x] & 0xff;
			case 13:
				return ((short[]) data)[x] & 0xffff;
		}
	}

	/**
	 * Write a single typed value to a 2D array at (x, y, value).
	 */
	public static final void setValue(int id, int x, int y, int value) {
		// Flatten the 2D (x, y) into a 1D offset using the stride.
		int offset = x * getWidth(id) + y;
		int type;
		switch (type = getType(id)) {
			case 2:
				getBytes(id)[offset] = (byte) value;
				break;
			case 3:
				getShorts(id)[offset] = (short) value;
				break;
			case 4:
				getInts(id)[offset] = value;
				break;
			case 8:
				prepare(id);
				((byte[]) get(id))[offset] = (byte) value;
				break;
			case 13:
				prepare(id);
				((short[]) get(id))[offset] = (short) value;
		}
	}

	/**
	 * Search the first column of a table entry for {@code value}; the
	 * {@code column} argument is not used.
	 *
	 * @return index of the matching row, or -1 if not found
	 */
	public static final int indexOf(int id, int column, int value) {
		int length = getHeight(id);
		int type;
		switch (type = getType(id)) {
			case 3:
				short[] data = getShorts(id);
				int baseIndex = 0;
				int width = getWidth(id);
				for (int row = 0; row < length; ++row) {
					// Only column 0 of each row is compared, and rows are counted by the entry's
					// height.
					if (value == data[baseIndex + 0]) {
						return row;
					}
					baseIndex += width;
				}
				break;
			case 4:
				int[] data2 = getInts(id);
				int baseIndex2 = 0;
				int width2 = getWidth(id);
				for (int row = 0; row < length; ++row) {
					if (value == data2[baseIndex2 + 0]) {
						return row;
					}
					baseIndex2 += width2;
				}
				break;
			default:
				for (int row = 0; row < length; ++row) {
					if (value == getValue(id, row, 0)) {
						return row;
					}
				}
		}
		return -1;
	}

	/**
	 * Count the rows of a chain starting at column 1 of {@code row} and
	 * following column 2 until a negative value is reached.
	 */
	public static final int countRun(int id, int row) {
		int idx;
		if ((idx = getValue(id, row, 1)) < 0) {
			return 0;
		} else {
			int count = 1;
			// Column 2 links to the next row. The chain must end in a negative value, or this loop
			// does not end.
			while ((idx = getValue(id, idx, 2)) >= 0) {
				++count;
			}
			return count;
		}
	}

	// =========================================================================
	// Stream helpers exposed beyond the resource bank
	// =========================================================================

	/**
	 * Wrap a byte array in a {@link DataInputStream}.
	 */
	public static final DataInputStream openBytes(byte[] data) {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		return dataStream;
	}

	/**
	 * Close an InputStream, swallowing exceptions.
	 */
	public static final void closeQuietly(InputStream stream) {
		try {
			stream.close();
		} catch (Exception ex) { /* ignore */ }
	}

	/**
	 * Close an OutputStream, swallowing exceptions.
	 */
	private static void closeOutput(OutputStream stream) {
		try {
			stream.close();
		} catch (Exception ex) { /* ignore */ }
	}

	// =========================================================================
	// RMS persistence
	// =========================================================================

	/**
	 * Set the list of RecordStore names used for persistence.
	 */
	public static final void setRecordNames(String[] names) {
		recordNames = names;
		recordData = new byte[names.length][];
	}

	/**
	 * Mark a record as dirty (needs save).
	 */
	public static final void markDirty(int recordId) {
		dirtyMask |= (1) << recordId;
	}

	/**
	 * Diagnostic: check the record store by writing, reading back and
	 * deleting test records of the given sizes.
	 */
	public static final boolean verifyStore(int sizes[]) {
		int n = sizes.length;
		boolean ok = true;
		String[] names = new String[n];
		for (int i = 0; i < n; ++i) {
			names[i] = "check_" + String.valueOf(i);
			int size = sizes[i];
			byte[] data = new byte[size];
			int j = size;
			// Byte j holds j modulo 256. For example, with size 300, byte 299 holds 43.
			while (--j >= 0) {
				data[j] = (byte) j;
			}
			writeRecord(names[i], data);
			if (takeError() != 0) {
				ok = false;
			}
		}
		for (int i = 0; i < n; ++i) {
			int size = sizes[i];
			byte[] read = readRecord(names[i]);
			if (read == null) {
				ok = false;
			} else if (takeError() != 0) {
				ok = false;
			} else {
				int j = size;
				while (--j >= 0) {
					if (read[j] != (byte) j) ok = false;
				}
			}
			deleteRecord(names[i]);
		}
		// Clears any error left by the last read, so the caller starts with 0.
		takeError();
		return ok;
	}

	/**
	 * Return and clear the last storage error.
	 */
	public static final int takeError() {
		int error = storeError;
		storeError = 0;
		return error;
	}

	// -- int-array helpers for persistence ------------------------------------

	/**
	 * Read an int array from a persistent record.
	 */
	public static final int[] loadIntArray(int recordId) {
		int id = recordId;
		int mask;
		// Bitmasks limit record ids to 0..31. In Java, 1 << 32 equals 1, so larger ids share bits
		// with smaller ones.
		if ((loadedMask & (mask = 1 << id)) == 0) {
			recordData[id] = readRecord(recordNames[id]);
			// After a failed read the record is not marked loaded, so the next call reads it
			// again.
			if (storeError == 0) {
				loadedMask |= mask;
			}
		}
		byte[] data;
		DataInputStream stream;
		int[] result = null;
		if ((data = recordData[id]) != null && storeError == 0) {
			stream = openBytes(data);
			// Trailing bytes beyond a multiple of 4 are dropped. For example, 10 bytes give 2
			// ints.
			result = new int[data.length >> 2];
			try {
				readIntArray(stream, result);
			} catch (Exception ex) { /* ignore */ } finally {
				closeQuietly(stream);
			}
		}
		return result;
	}

	/**
	 * Cache an int array for a persistent record (null clears it), marking
	 * the record dirty when its bytes changed.
	 */
	public static final void storeIntArray(int recordId, int[] values) {
		byte[] data = values == null ? null : toByteArray(values);
		int id = recordId;
		int mask;
		boolean changed = false;
		mask = 1 << id;
		// A record is dirty only if its bytes changed: null versus non-null, a different length,
		// or any differing byte.
		if (recordData[id] == null && data != null) {
			changed = true;
		}
		if (recordData[id] != null && data == null) {
			changed = true;
		}
		if (recordData[id] != null && data != null && recordData[id].length != data.length) {
			changed = true;
		}
		if (!changed && recordData[id] != null && data != null && recordData[id].length == data.length) {
			int i = 0;
			int length = data.length;
			while (i < length) {
				if (recordData[id][i] != data[i]) {
					changed = true;
					break;
				}
				++i;
			}
		}
		recordData[id] = data;
		if (changed) {
			dirtyMask |= mask;
		}
		// Marking the record loaded lets flushRecord write it and stops loadIntArray from reading
		// over it.
		loadedMask |= mask;
	}

	/**
	 * Serialize an int array to big-endian bytes.
	 */
	private static byte[] toByteArray(int[] values) {
		int length = values.length;
		// Four bytes per int. For example, 3 ints give 12 bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(length << 2);
		DataOutputStream stream = new DataOutputStream(baos);
		try {
			for (int i = 0; i < length; ++i) {
				stream.writeInt(values[i]);
			}
		} catch (Exception ex) { /* ignore */ } finally {
			closeOutput(stream);
		}
		byte[] result = baos.toByteArray();
		return result;
	}

	/**
	 * Flush the cached bytes of a record back to the record store (if dirty).
	 */
	public static final void flushRecord(int recordId) {
		int mask;
		// Only records that are both loaded and dirty are written. The dirty bit is cleared only
		// on success, so a failed write is retried on the next flush.
		boolean dirty = (dirtyMask & loadedMask & (mask = 1 << recordId)) != 0;
		if (dirty) {
			writeRecord(recordNames[recordId], recordData[recordId]);
			if (storeError == 0) {
				dirtyMask &= ~mask;
			}
		}
	}

	/**
	 * Low-level: write a byte-array record to RMS, replacing any existing
	 * record of the same name.
	 */
	private static void writeRecord(String recordName, byte[] data) {
		// Returns before storeError is reset, so an earlier error is kept. A null array writes
		// nothing and leaves storeError at 0.
		if (storageDisabled) return;
		storeError = 0;
		RecordStore store = null;
		if (data != null) {
			try {
				store = RecordStore.openRecordStore(recordName, true);
				// Each store holds one record. Later writes replace the first enumerated record
				// instead of adding another.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					RecordEnumeration enum_;
					int recordId = (enum_ = store.enumerateRecords(null, null, false)).nextRecordId();
					enum_.destroy();
					store.setRecord(recordId, data, 0, data.length);
				}
			} catch (RecordStoreFullException ex) {
				storeError = 2;
			} catch (Exception ex2) {
				storeError = 3;
			} finally {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (Exception ex3) { /* ignore */ }
				}
			}
		}
	}

	/**
	 * Low-level: read a record (index 1) into a byte array.
	 */
	private static byte[] readRecord(String recordName) {
		storeError = 0;
		byte[] result = null;
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(recordName, false)) != null && store.getNumRecords() != 0) {
				// RMS record ids start at 1, so this reads the first record added by writeRecord.
				result = store.getRecord(1);
			} else {
				storeError = 1;
			}
		} catch (RecordStoreNotFoundException ex) {
			storeError = 1;
		} catch (RecordStoreFullException ex2) {
			storeError = 2;
		} catch (Exception ex3) {
			storeError = 3;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex4) { /* ignore */ }
			}
		}
		return result;
	}

	/**
	 * Delete a record store by name.
	 */
	private static final void deleteRecord(String recordName) {
		if (recordName != null) {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch (Exception ex) { /* ignore */ }
		}
	}

	/**
	 * Delete a persistent record by id.
	 */
	public static final void clearRecord(int recordId) {
		deleteRecord(recordNames[recordId]);
		recordData[recordId] = null;
		int mask = 1 << recordId;
		// Clearing both bits makes the next loadIntArray read the store again.
		dirtyMask &= ~mask;
		loadedMask &= ~mask;
	}

	// -- One-off array helpers ------------------------------------------------

	/**
	 * Fill an int[] with {@code value}.
	 */
	public static final void fill(int[] target, int value) {
		int length = target.length;
		while (--length >= 0) {
			target[length] = value;
		}
	}

	/**
	 * Fill a byte[] with -1; the value argument is not used.
	 */
	public static final void fill(byte[] target, byte val) {
		int length = target.length;
		while (--length >= 0) {
			target[length] = (byte) -1;
		}
	}

	// =========================================================================
	// Decompression helpers
	// =========================================================================

	/**
	 * Read a varint (7-bits-per-byte, big-endian) into {@code out[0]}.
	 * Continues reading while the continuation bit (0x80) is set.
	 *
	 * @return number of bytes consumed after the first byte
	 */
	private static int readVarint(int[] out, int firstByte, DataInputStream stream) throws IOException {
		// The caller has already read and counted the first byte, so only the extra bytes are
		// returned. For example, 0x81 then 0x05 gives (1 << 7) | 5 = 133, and the method returns
		// 1.
		int value = 0;
		int bytesRead = 0;
		value |= firstByte & 0x7F;
		while ((firstByte & 0x80) != 0) {
			firstByte = stream.readUnsignedByte();
			value = value << 7 | firstByte & 0x7F;
			++bytesRead;
		}
		out[0] = value;
		return bytesRead;
	}

	/**
	 * Read a varint directly from the stream (without a separate first byte)
	 * into {@code out[0]}.
	 *
	 * @return number of bytes consumed
	 */
	private static int readVarintInto(int[] out, DataInputStream stream) throws IOException {
		// Every byte read is counted here. For example, 0x82 then 0x01 gives (2 << 7) | 1 = 257,
		// and the method returns 2.
		int byteValue = 0;
		int value = 0;
		int bytesRead = 0;
		do {
			byteValue = stream.readUnsignedByte();
			value = value << 7 | byteValue & 0x7F;
			++bytesRead;
		} while ((byteValue & 0x80) != 0);
		out[0] = value;
		return bytesRead;
	}

	/**
	 * Decode a compressed block into the output array. The first byte is an
	 * escape value; an escape followed by 0 is a literal escape byte, any
	 * other follow-up starts a back-reference (length, then distance).
	 */
	private static byte[] decodeRle(DataInputStream stream, byte[] out) throws IOException {
		// Layout: a 4-byte prefix that is skipped, a 4-byte little-endian count of the bytes that
		// follow, then an escape byte and tokens. The count includes the escape byte, which is why
		// bytesRead starts at 1.
		stream.readInt(); // length prefix, not used
		int endPos = swapBytes(stream.readInt());
		byte[] output = out;
		int index = 0;
		int bytesRead = 0;
		byte firstValue = stream.readByte();
		++bytesRead;
		int[] scratch = decodeScratch;
		// The end test runs after each whole token, so a token is never split. At least one token
		// is always decoded, even when the count is 1 or less.
		while (true) {
			byte value = stream.readByte();
			++bytesRead;
			if (value == firstValue) {
				byte count = stream.readByte();
				++bytesRead;
				if (count == 0) {
					// Literal escape byte.
					output[index++] = firstValue;
				} else {
					// Back-reference: length then distance.
					bytesRead += readVarint(scratch, count, stream);
					int runLength = scratch[0];
					bytesRead += readVarintInto(scratch, stream);
					int offset = scratch[0];
					// Copies one byte at a time, so an offset shorter than the run repeats bytes
					// just written. For example, offset 1 with length 4 writes the previous byte
					// four times. The offset must not exceed index, and the output must have room
					// for the run; otherwise an ArrayIndexOutOfBoundsException ends the decode.
					for (int i = 0; i < runLength; ++i) {
						output[index] = output[index - offset];
						++index;
					}
				}
			} else {
				output[index++] = value;
			}
			if (bytesRead >= endPos) {
				break;
			}
		}
		return out;
	}

	/**
	 * Set one byte of a short[] viewed as big-endian bytes.
	 */
	private static void setByteAt(short[] data, int index, byte value) {
		// Even indexes hold the high byte, the order readShort uses, so compressed and plain
		// tables decode the same way. For example, index 5 sets the low byte of data[2].
		int pos = index >> 1;
		short current = data[pos];
		if ((index & 1) == 0) {
			current = (short) ((current & 0xff) | ((value & 0xff) << 8));
		} else {
			current = (short) ((current & 0xff00) | (value & 0xff));
		}
		data[pos] = current;
	}

	/**
	 * Set one byte of an int[] viewed as big-endian bytes.
	 */
	private static void setByteAt(int[] data, int index, byte value) {
		// sel 0 is the most significant byte, matching readInt. For example, index 6 sets bits
		// 8-15 of data[1].
		int pos = index >> 2;
		int current = data[pos];
		short sel = (short) (index & 3);
		switch (sel) {
			case 0: current = (current & 0xffffff) | ((value & 0xff) << 24); break;
			case 1: current = (current & ~0xff0000) | ((value & 0xff) << 16); break;
			case 2: current = (current & ~0xff00) | ((value & 0xff) << 8); break;
			case 3: current = (current & ~0xff) | (value & 0xff); break;
		}
		data[pos] = current;
	}

	/**
	 * Return the loaded descriptor table.
	 */
	public static final short[] getTable() {
		return tableData;
	}

	/**
	 * Load the descriptor table (entry 154); the argument is not used.
	 */
	public static final void loadTable(int id) {
		int tableId = 154;
		tableIndex = tableId;
		if (tableIndex >= 0) {
			// tableData refers to the entry's own array, so getTable returns null until this runs.
			tableData = getShorts(tableIndex);
		}
	}

	// -- Packed value and table helpers ----------------------------------------

	/**
	 * Low 16 bits of a value, as an unsigned int.
	 */
	public static final int toUnsigned(int value) {
		return value & 0xffff;
	}

	/**
	 * Extract bits 16-30 of a packed int.
	 */
	public static final int getHighBits(int value) {
		// Bit 31 is dropped. For example, 0x12345678 gives 0x1234, and 0x80010000 gives 1.
		return value >> 16 & 0x7fff;
	}

	/**
	 * Width of an entry — for ids below -1, the width from the descriptor table.
	 */
	public static final int getWidthOf(int id) {
		// The descriptor index is taken from the low 16 bits. For example, 0xFFFF0003 (-65533)
		// selects descriptor 3.
		if (id < -1) {
			return getTableWidth(id & 0xffff);
		} else {
			return getWidth(id);
		}
	}

	/**
	 * Height of an entry — for ids below -1, the height from the descriptor table.
	 */
	public static final int getHeightOf(int id) {
		if (id < -1) {
			return getTableHeight(id & 0xffff);
		} else {
			return getHeight(id);
		}
	}

	/**
	 * Width of a descriptor (short at index*7 + 4).
	 */
	public static final int getTableWidth(int index) {
		// Each descriptor is 7 shorts long. For example, index 2 reads width from short 18 and
		// height from short 19.
		return tableData[index * 7 + 4];
	}

	/**
	 * Height of a descriptor (short at index*7 + 5).
	 */
	public static final int getTableHeight(int index) {
		return tableData[index * 7 + 5];
	}

	/**
	 * Disable or enable writes to the record store.
	 */
	public static final void setStorageDisabled(boolean value) {
		storageDisabled = value;
	}
}
