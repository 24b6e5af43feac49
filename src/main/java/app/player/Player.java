/*
 * Keeps a fixed table of nine player slots, with slot 0 as the host, and finds players in it by
 * seat, player id or name. Each player carries hand codes, marks and a match mask, a state that
 * remembers its previous value, and a stamp that the host forwards to GameScreen when online. The
 * result setters change state, stamp and value, then report a numbered event to GameScreen. Each
 * player also has a seven-entry appearance line that is matched against preset rows of asset table
 * 170. The line can live in a per-player base table or in per-gender tables shared by all players.
 */
package app.player;

import app.game.GameScreen;
import app.menu.ConnectionManager;
import app.text.Font2;
import core.AssetCache;

public final class Player {

    private static final int STATE_IDLE = 1;

    private static final int STATE_STAND = 3;

    private static final int STATE_DOUBLE = 4;

    private static final int STATE_SPLIT = 5;

    private static final int STATE_SURRENDER = 6;

    private static final int STATE_BUST = 8;

    private static final int STATE_WIN = 10;

    private static final int STATE_LOSE = 11;

    private static final int MAX_PLAYERS = 9;

    private static final int SEAT_NONE = -1;

    private static final int PHASE_READY = 0;

    private static final int PHASE_PENDING = 2;

    private static final int CODE_WIN = 1;

    private static final int CODE_TRANSFER = 2;

    private static final int CODE_LOSS = 3;

    private static final int CODE_PUSH = 4;

    private static final int CODE_SURRENDER = 5;

    private static final int CODE_RESERVED_6 = 6;

    private static final int CODE_DOUBLE = 7;

    /**
     * A player's number is its slot index, fixed when the player is created.
     */
    private static Player[] players = new Player[MAX_PLAYERS];

    private String name;

    private byte[] codes;

    private byte[] marks;

    private byte mask;

    private byte playerId;

    private long stamp;

    private long lastValue;

    private long value;

    private int state;

    private int previousState;

    private boolean active;

    private int seat;

    private int number;

    private int styleFlags;

    private int[] currentLine;

    private int[] baseLine;

    private static int[] maleLines;

    private static int[] femaleLines;

    /**
     * Holds the gender of whichever player was last constructed or last committed a line.
     * restoreGender returns to this gender.
     */
    private static int lastGender;

    private int selected;

    private boolean modified;

    private int phase;

    /**
     * styleFlags 5 gives gender 1, so selectLines starts on maleLines. The shared gender tables
     * are built only by the first player, but every new player overwrites lastGender.
     */
    private Player(int ordinal) {
        phase = PHASE_READY;
        reset();
        number = ordinal;
        active = false;
        modified = false;
        styleFlags = 5;
        lastGender = getGender();
        baseLine = createTable(false);
        currentLine = baseLine;
        if (maleLines == null) {
            maleLines = createTable(false);
            femaleLines = createTable(true);
        }
        selected = 124;
    }

    /**
     * Fills all seven entries with -1 except the first two, so setLine never treats a fresh table
     * as empty.
     */
    private static int[] createTable(boolean female) {
        int[] table = new int[7];
        AssetCache.fill(table, -1);
        table[0] = (female ? 6 : 0);
        table[1] = (female ? 50 : 2);
        return table;
    }

    private static void copyTable(int[] src, int[] dst) {
        System.arraycopy(src, 0, dst, 0, 7);
    }

    /**
     * Gender 1 selects maleLines; genders 0, 2 and 3 all select femaleLines.
     */
    private int[] selectLines() {
        return getGender() == 1 ? maleLines : femaleLines;
    }

    public final int getLineAt(int index) {
        return currentLine[index];
    }

    public final int[] getBaseLine() {
        return baseLine;
    }

    public final int[] getCurrentLine() {
        return currentLine;
    }

    public final boolean isHost() {
        return number == 0;
    }

    private int getGender() {
        int f = styleFlags;
        return (f & 2) + (f & 1);
    }

    /**
     * Replaces only bits 2 to 4 (mask 28) with those of raw.
     */
    private void setStyle(int raw) {
        styleFlags &= ~28;
        styleFlags |= raw & 28;
    }

    public final void setGender(int raw) {
        int cur = getGender();
        int next = raw & 3;
        if (next != cur) {
            styleFlags &= ~3;
            styleFlags |= next;
        }
    }

    /**
     * Copies this player's line into the shared table for its gender and then points currentLine
     * at that table. Later edits therefore reach every player whose currentLine is that same
     * table.
     */
    public final void commitLine() {
        int[] tmp = selectLines();
        copyTable(currentLine, tmp);
        currentLine = tmp;
        lastGender = getGender();
    }

    /**
     * Searches column 0 of the first 18 rows of asset table 170, and returns -1 when no row has
     * the code.
     */
    public static int findLineIndex(int targetCode) {
        int match = -1;
        for (int i = 0; i < 18 && match == -1; i++) {
            int code = AssetCache.getValue(170, i, 0);
            if (code == targetCode) {
                match = i;
            }
        }
        return match;
    }

    public static void loadLine(int index, int[] out) {
        out[0] = AssetCache.getValue(170, index, 1);
        out[1] = AssetCache.getValue(170, index, 2);
        out[2] = AssetCache.getValue(170, index, 3);
        out[3] = AssetCache.getValue(170, index, 4);
        out[4] = AssetCache.getValue(170, index, 5);
        out[5] = AssetCache.getValue(170, index, 6);
        out[6] = AssetCache.getValue(170, index, 7);
    }

    public final boolean isChanged() {
        return differsFrom(currentLine);
    }

    /**
     * Compares against baseLine, so isChanged is false right after resetToDefault, where
     * currentLine is baseLine.
     */
    public final boolean differsFrom(int[] line) {
        for (int i = 0; i < 7; i++) {
            if (line[i] != baseLine[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Points currentLine at baseLine and overwrites it with the preset row whose code is selected.
     * That row's column 8 then supplies the style and gender bits. With persist, setLine rematches
     * the line and marks the player modified.
     */
    public final void resetToDefault(boolean persist) {
        copyTable(currentLine, baseLine);
        currentLine = baseLine;
        int idx = findLineIndex(selected);
        loadLine(idx, currentLine);
        int style = AssetCache.getValue(170, idx, 8);
        setStyle(style);
        setGender(style);
        if (persist) {
            setLine(currentLine, true);
        }
    }

    /**
     * A line whose seven entries are all -1 is replaced by the shared table for the current
     * gender. Otherwise its entries are copied into currentLine, with any missing ones set to -1.
     */
    public final void setLine(int[] line, boolean isUpdate) {
        boolean empty = true;
        for (int i = 0; empty && i < 7; i++) {
            empty = line[i] == -1;
        }
        if (empty) {
            setLine(selectLines(), isUpdate);
            return;
        }
        for (int i = 0; i < 7; i++) {
            currentLine[i] = (i < line.length) ? line[i] : -1;
        }
        int[] src = currentLine;
        int bestIdx = -1;
        int bestScore = 0;
        // pick the preset row of table 170 that best matches the current line
        for (int i = 0; i < 18; i++) {
            // Only rows whose gender bits and bits 2 to 4 match table 158's entry for src[0] are
            // scored; a negative src[0] uses entry 0. A match on src[1] adds 8 and each other
            // match adds 1. So a row agreeing on src[1] and two other entries scores 11, beating
            // any row that misses src[1], which can reach at most 7. On a tie, the earlier row is
            // kept.
            int score = 1;
            int key = src[0] < 0 ? 0 : src[0];
            int restrictC = AssetCache.getValue(158, key, 1);
            int restrictL = AssetCache.getValue(170, i, 8);
            if (((restrictC & 2) + (restrictC & 1)) == ((restrictL & 2) + (restrictL & 1))
                    && maskFlags(restrictC) == maskFlags(restrictL)) {
                if (src[1] == AssetCache.getValue(170, i, 2)) {
                    score += 8;
                }
                if (src[5] == AssetCache.getValue(170, i, 6)) {
                    score += 1;
                }
                if (src[3] == AssetCache.getValue(170, i, 4)) {
                    score += 1;
                }
                if (src[2] == AssetCache.getValue(170, i, 3)) {
                    score += 1;
                }
                if (src[6] == AssetCache.getValue(170, i, 7)) {
                    score += 1;
                }
                if (key == AssetCache.getValue(170, i, 1)) {
                    score += 1;
                }
                if (src[4] == AssetCache.getValue(170, i, 5)) {
                    score += 1;
                }
                if (score > bestScore) {
                    bestScore = score;
                    bestIdx = i;
                }
            }
        }
        // The winning row's code becomes selected, and its column 8 supplies style and gender.
        // modified records whether this call came from an update.
        int row = bestIdx;
        int code = AssetCache.getValue(170, row, 0);
        int style = AssetCache.getValue(170, row, 8);
        selected = code;
        setStyle(style);
        setGender(style);
        modified = isUpdate;
    }

    public final boolean isModified() {
        return modified;
    }

    public final void markModified(boolean isModified) {
        modified = true;
    }

    /**
     * Switches to the shared table for lastGender and writes baseLine's entries into it, which
     * changes that table for any other player using it as well.
     */
    public final void restoreGender() {
        setGender(lastGender);
        currentLine = selectLines();
        setLine(baseLine, true);
    }

    private static int maskFlags(int raw) {
        return (raw & 4) + (raw & 8) + (raw & 16);
    }

    public final void setSelected(int code) {
        selected = code;
    }

    public final int getSelected() {
        return selected;
    }

    /**
     * Sets stamp, seat and playerId to -1 and state to 1. setState also moves the prior state into
     * previousState.
     */
    private void reset() {
        name = null;
        codes = new byte[2];
        marks = new byte[7];
        mask = 0;
        clearData();
        phase = PHASE_READY;
        playerId = SEAT_NONE;
        stamp = SEAT_NONE;
        seat = SEAT_NONE;
        setState(STATE_IDLE);
    }

    public final boolean isSpecial() {
        return false;
    }

    public final void setState(int newState) {
        previousState = state;
        state = newState;
    }

    public final int getState() {
        return state;
    }

    public final int getPreviousState() {
        return previousState;
    }

    public final void setCode(int index, byte value) {
        codes[index] = value;
    }

    public final byte[] getCodes() {
        return codes;
    }

    /**
     * Sets bit index of mask when value equals either code, but only while codes[0] is nonzero and
     * state is neither 0 nor 8. With codes {4,9}, setMark(3, 9) adds 8 to the mask. Bits are only
     * ever added here; clearData is what zeroes them.
     */
    public final void setMark(int index, byte value) {
        marks[index] = value;
        boolean marked = false;
        // the mark's bit is set when its value is one of the codes
        if (codes != null && codes[0] != 0 && state != 0 && state != 8) {
            int i = 0;
            while (i < codes.length && !marked) {
                marked = codes[i] == value;
                i++;
            }
        }
        if (marked) {
            mask |= 1 << index;
        }
    }

    public final byte[] getMarks() {
        return marks;
    }

    public final byte getMask() {
        return mask;
    }

    private void clearData() {
        for (int i = 0; i < 2; i++) {
            codes[i] = 0;
        }
        for (int i = 0; i < 7; i++) {
            marks[i] = 0;
        }
        mask = 0;
    }

    public final void clearState() {
        clearData();
        setState(STATE_IDLE);
    }

    /**
     * Both stamp and lastValue take resultStamp, the hand data is cleared and the state returns to
     * 1.
     */
    public final void setResult(long resultStamp) {
        clearData();
        setStamp(resultStamp);
        lastValue = resultStamp;
        setState(STATE_IDLE);
    }

    public final void setWin(long win, long stamp) {
        setState(STATE_WIN);
        recordResult(win, stamp, CODE_WIN);
    }

    public final void setLoss(long loss, long stamp) {
        setState(STATE_LOSE);
        recordResult(loss, stamp, CODE_TRANSFER);
    }

    /**
     * value takes the time argument and stamp takes the amount. The screen, when present, receives
     * the seat, event code, time and amount in that order. setWin reports code 1 and setLoss
     * reports code 2.
     */
    private void recordResult(long val, long time, int code) {
        value = time;
        setStamp(val);
        GameScreen screen = GameScreen.getInstance2();
        if (screen != null) {
            screen.recordEvent(seat, code, time, val);
        }
    }

    /**
     * Returns early when already in state 8, so code 3 is reported once per bust, with the current
     * stamp as the amount. setStand has no such guard and reports code 4 on every call.
     */
    public final void setBust() {
        if (state == STATE_BUST) {
            return;
        }
        setState(STATE_BUST);
        GameScreen screen = GameScreen.getInstance2();
        if (screen != null) {
            screen.recordEvent(seat, CODE_LOSS, 0L, stamp);
        }
    }

    public final void setStand() {
        setState(STATE_STAND);
        GameScreen screen = GameScreen.getInstance2();
        if (screen != null) {
            screen.recordEvent(seat, CODE_PUSH, 0L, stamp);
        }
    }

    /**
     * setDouble, setSplit and setSurrender follow the same pattern as recordResult, sending codes
     * 5, 6 and 7 respectively.
     */
    public final void setDouble(long doubleAmt, long stamp) {
        value = stamp;
        setStamp(doubleAmt);
        setState(STATE_DOUBLE);
        GameScreen screen = GameScreen.getInstance2();
        if (screen != null) {
            screen.recordEvent(seat, CODE_SURRENDER, stamp, doubleAmt);
        }
    }

    public final void setSplit(long splitAmt, long stamp) {
        value = stamp;
        setStamp(splitAmt);
        setState(STATE_SPLIT);
        GameScreen screen = GameScreen.getInstance2();
        if (screen != null) {
            screen.recordEvent(seat, CODE_RESERVED_6, stamp, splitAmt);
        }
    }

    public final void setSurrender(long surrenderAmt, long stamp) {
        value = stamp;
        setStamp(surrenderAmt);
        setState(STATE_SURRENDER);
        GameScreen screen = GameScreen.getInstance2();
        if (screen != null) {
            screen.recordEvent(seat, CODE_DOUBLE, stamp, surrenderAmt);
        }
    }

    public final long getValue() {
        return value;
    }

    /**
     * Only the host forwards the value to GameScreen.showBalance, and only when the value is not
     * negative and ConnectionManager exists and is online.
     */
    public final void setStamp(long newStamp) {
        stamp = newStamp;
        if (stamp > -1L && isHost()
                && ConnectionManager.getInstance() != null
                && !ConnectionManager.getInstance().isOffline()) {
            GameScreen.getInstance2().showBalance(newStamp);
        }
    }

    public final long getStamp() {
        return stamp;
    }

    public final long getLastValue() {
        return lastValue;
    }

    public final void setPlayerId(byte id) {
        new StringBuffer().append("I>9928 Player ").append(number).append(" setPlayerID: ").append(id).toString();
        playerId = id;
    }

    public final byte getPlayerId() {
        return playerId;
    }

    public final void setName(String n) {
        new StringBuffer().append("I>9928 Player ").append(number).append(" setName: ").append(n).toString();
        name = n;
    }

    /**
     * The host falls back to text 342 while it has no name; other players without a name return
     * null.
     */
    public final String getName() {
        if (name == null && isHost()) {
            return Font2.getText(342);
        }
        return name;
    }

    public final void setSeat(int s) {
        if (seat != s) {
            seat = s;
        }
    }

    public final int getSeat() {
        return seat;
    }

    private static final Player newPlayer(int ordinal) {
        return new Player(ordinal);
    }

    /**
     * Takes the lowest empty slot, which is slot 0, and so the host, when that slot is free. With
     * all nine slots filled, idx stays -1 and the array store throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Player createPlayer() {
        int idx = -1;
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) {
                idx = i;
                break;
            }
        }
        new StringBuffer().append("I> 9928 Created player with index ").append(idx).toString();
        players[idx] = newPlayer(idx);
        return players[idx];
    }

    public static Player getOrCreateHost() {
        if (players[0] == null) {
            players[0] = newPlayer(0);
        }
        return players[0];
    }

    /**
     * Returns the lowest-slot match, so findBySeat(-1) finds the first unseated player instead of
     * null.
     */
    public static Player findBySeat(int s) {
        int idx = -1;
        for (int i = 0; i < MAX_PLAYERS; i++) {
            Player p = players[i];
            if (p != null) {
                if (p.seat == s) {
                    idx = i;
                    break;
                }
            }
        }
        return idx >= 0 ? players[idx] : null;
    }

    public static Player findByPlayerId(int id) {
        int idx = indexOfPlayerId(id);
        return idx >= 0 ? players[idx] : null;
    }

    /**
     * Matches through getName, so an unnamed host is found by text 342. A null n matches nobody.
     */
    public static Player findByName(String n) {
        int idx = -1;
        for (int i = 0; i < MAX_PLAYERS; i++) {
            Player p = players[i];
            if (p != null) {
                if ((p.getName() != null && p.getName().equals(n))
                        && (p.getName() != null && p.getName().equals(n))) {
                    idx = i;
                    break;
                }
            }
        }
        return idx >= 0 ? players[idx] : null;
    }

    /**
     * True when no player other than the host holds a seat other than -1. An empty table also
     * gives true.
     */
    public static boolean allReady() {
        boolean ready = true;
        for (int i = 0; i < MAX_PLAYERS && ready; i++) {
            Player p = players[i];
            if (p != null) {
                if (p.seat != -1 && !p.isHost()) {
                    ready = false;
                }
            }
        }
        return ready;
    }

    /**
     * Returns the first slot whose playerId equals id. Players never given an id carry -1, so they
     * match -1.
     */
    private static int indexOfPlayerId(int id) {
        for (int i = 0; i < MAX_PLAYERS; i++) {
            Player p = players[i];
            if (p != null) {
                if (p.playerId == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Removing the host's id empties slot 0, after which getHostPlayer returns null.
     */
    public static void removePlayer(int id) {
        int idx = indexOfPlayerId(id);
        if (idx >= 0) {
            players[idx] = null;
        }
    }

    /**
     * Keeps the host object and its stored name, resets it and seats it at seat, and empties every
     * other slot. name is read directly, so the host's text fallback is never stored as its name.
     */
    public static void resetAll(int seat) {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (i == 0) {
                    if (players[i] != null) {
                        String hostName = players[i].name;
                        players[i].reset();
                        players[i].setName(hostName);
                        players[i].setSeat(seat);
                    }
                } else {
                    players[i] = null;
                }
            }
        }
    }

    public final void markPending() {
        phase = PHASE_PENDING;
    }

    public final void setPhase(int p) {
        phase = p;
    }

    public final int getPhase() {
        return phase;
    }

    public static Player getHostPlayer() {
        return players[0];
    }

    public final boolean isSeated() {
        return seat >= 0;
    }
}
