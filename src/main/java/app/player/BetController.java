/*
 * Keeps the betting and turn state of one table and drives the shared Player table through its
 * static lookups. reset must run before the other calls, because it allocates the slot, flag and
 * breakdown arrays. clearState later wipes only the per-hand fields. Modes 6, 7 and 8 are timed
 * from modeStart, which is read through GameLoop's clock. Polling getRemainingTime or the progress
 * getters fires GameScreen callbacks once a countdown reaches zero. setDenomination picks a
 * five-entry window of the denominations table, and splitAmount uses that window to break an
 * amount into counts.
 */
package app.player;

import app.game.GameScreen;
import core.GameLoop;

import java.util.Hashtable;

public final class BetController {

    public static final int[] denominations = {
        1, 5, 10, 20, 25, 100, 500, 1000, 5000, 25000, 100000
    };

    private Hashtable idToName = new Hashtable();

    private Hashtable nameToId = new Hashtable();

    private byte[] slots;

    private long[] history = null;

    private byte lastIndex = -1;

    private boolean[] enabledFlags;

    private byte cursor = -1;

    private byte activePlayerId = -1;

    private boolean refreshed = false;

    private int[] selection = null;

    private long target = -1L;

    private long rangeMin = 0L;

    private long rangeMax = 0L;

    private long deadline = -1L;

    private boolean enabled = false;

    private int mode = 0;

    private boolean auto = false;

    private long modeStart = 0L;

    private int index = 0;

    private int[] breakdown = null;

    /**
     * Holds the last value given to setDenomination. It starts at the entry index points to, so
     * calling setDenomination(1) at startup leaves index unchanged.
     */
    private long denomination = denominations[index];

    private byte level = 0;


    public final void init() {
        reset();
    }

    /**
     * Passing cursor while it is -1 makes Player.resetAll unseat the host and drop every other
     * player. setMode(0) runs before modeStart is zeroed, so the timer always ends at 0.
     */
    public final void reset() {
        if (breakdown == null) {
            breakdown = new int[5];
        }
        slots = new byte[5];
        idToName = new Hashtable();
        nameToId = new Hashtable();
        enabledFlags = new boolean[8];
        for (int i = 0; i < 8; i++) {
            enabledFlags[i] = true;
        }
        selection = null;
        target = -1L;
        deadline = -1L;
        rangeMin = 0L;
        history = null;
        lastIndex = -1;
        refreshed = false;
        cursor = -1;
        activePlayerId = -1;
        for (int i = 0; i < 5; i++) {
            slots[i] = 0;
        }
        enabled = false;
        setMode(0);
        modeStart = 0L;
        Player.resetAll(cursor);
    }

    /**
     * Ends a hand without touching the seat flags, cursor, lastIndex or the name maps. Each seated
     * player's hand data is cleared and its state set back to 1. This needs reset to have
     * allocated slots first.
     */
    public final void clearState() {
        for (int i = 0; i < 8; i++) {
            Player p;
            if ((p = Player.findBySeat(i)) != null) {
                p.clearState();
            }
        }
        selection = null;
        target = -1L;
        deadline = -1L;
        rangeMin = 0L;
        history = null;
        refreshed = false;
        activePlayerId = -1;
        for (int i = 0; i < 5; i++) {
            slots[i] = 0;
        }
        enabled = false;
        setMode(0);
        modeStart = 0L;
    }

    public final void setMode(int m) {
        if (m == 8 || m == 7 || m == 6) {
            modeStart = getTime();
        }
        mode = m;
    }

    public final int getMode() {
        return mode;
    }

    public final void setAuto(boolean value) {
        auto = value;
        if (auto) {
            enabled = false;
            Player host;
            if ((host = Player.getHostPlayer()) != null) {
                host.setSeat(-1);
            }
        }
    }

    public final boolean isAuto() {
        return auto;
    }

    public final void setLevel(byte lvl) {
        level = lvl;
    }

    public final byte getLevel() {
        return level;
    }

    public final int getIndex() {
        return index;
    }

    // Splits the amount into counts of the five denominations starting at index, largest first
    public final int[] splitAmount(int perBet, long total) {
        // Each count is capped at 10. Below the cap, the count is lowered while the rest of the
        // amount would take fewer than 5, and at most 10, of the next smaller value. After that,
        // an odd count of an odd value drops by one. The smallest value takes what remains, plus
        // one more coin if a cap left some over. With index 0 and total 37 the result is
        // {7,4,1,0,0}: one 10, four 5s and seven 1s. The returned array is the shared breakdown
        // field, so the next call overwrites it.
        int[] sum = breakdown;
        int base = index;
        for (int i = 4; i >= 0; i--) {
            int value = denominations[base + i];
            int lower = 0;
            int amount = (int) (total / value);
            if (i - 1 >= 0) {
                lower = denominations[base + i - 1];
            }
            if (amount > 10) {
                amount = 10;
            } else if (lower > 0 && total > 0L && amount > 0) {
                long start = 0L;
                long end = 0L;
                amount++;
                for (; amount > 0 && start < 5L && end <= 10L; start = (total - value * amount) / lower, end = (total - value * (amount - 1)) / lower) {
                    amount--;
                }
                if ((amount & 1) != 0 && (value & 1) != 0 && lower > 0) {
                    amount--;
                }
            }
            total -= amount * value;
            if (lower == 0 && total > 0L) {
                amount++;
                total -= value;
            }
            sum[i] = amount;
        }
        return sum;
    }

    /**
     * Chooses the window start: the exact entry if value is in the table, otherwise the entry just
     * below the first larger one, clamped so that five entries remain. For 30 the first larger
     * entry is 100 at position 5, so index becomes 4 (25 to 5000). For 100000 the index would be
     * 10, which is clamped to 6. A value above every entry, or one equal to the current
     * denomination, leaves index alone.
     */
    public final void setDenomination(long value) {
        long cur = denomination;
        int[] vals = denominations;
        denomination = value;
        if (denomination != cur) {
            for (int i = 0; i < vals.length; i++) {
                int v = vals[i];
                if (v >= denomination) {
                    int idx = v == denomination ? i : ((i > 0) ? i - 1 : 0);
                    if (idx + 5 > vals.length) {
                        idx = vals.length - 5;
                    }
                    index = idx;
                    return;
                }
            }
        }
    }

    public final boolean isSpecialActive() {
        return mode == 8 && getTime() - modeStart < 22500L;
    }

    public final boolean isWaiting() {
        return mode == 2;
    }

    /**
     * Mode 7 counts as busy for as long as it lasts. Mode 6 counts as busy only for 12.5 seconds
     * after it began.
     */
    public final boolean isBusy() {
        return mode == 7 || (mode == 6 && getTime() - modeStart < 12500L);
    }

    /**
     * Returns the milliseconds left, floored at 0, out of 20000 for mode 8 and 10000 for modes 6
     * and 7; any other mode returns 0. At zero, every poll calls back again. Mode 8 times out the
     * turn only when the host's seat is the active one, and it reads the host's seat, so a host
     * must exist. Modes 6 and 7 advance to the next hand.
     */
    public final long getRemainingTime() {
        long now = 0L;
        if (mode == 8) {
            now = Math.max(20000L - (getTime() - modeStart), 0L);
            int seat = Player.getHostPlayer().getSeat();
            GameScreen scr;
            if (now == 0L && activePlayerId == seat && seat >= 0 && (scr = (GameScreen) GameLoop.getInstance()) != null) {
                scr.onTurnTimeOut();
            }
        } else if (mode == 7 || mode == 6) {
            if ((now = Math.max(10000L - (getTime() - modeStart), 0L)) == 0L) {
                GameScreen scr;
                if ((scr = (GameScreen) GameLoop.getInstance()) != null) {
                    scr.goToNextHand();
                }
            }
        }
        return now;
    }

    public final int getProgressPercent() {
        if (mode == 8 || mode == 7 || mode == 6) {
            return (int) (getRemainingTime() * 100L / (mode == 8 ? 20000L : 10000L));
        }
        return 0;
    }

    /**
     * Gives the same countdown as a fraction of 1024; the percent getter above scales it to 100
     * instead. Both go through getRemainingTime, so both can fire its callbacks. For example, 5000
     * ms left in mode 6 gives 5000*1024/10000 = 512.
     */
    public final int getProgressScaled() {
        if (mode == 8 || mode == 7 || mode == 6) {
            return (int) ((getRemainingTime() << 10) / (mode == 8 ? 20000L : 10000L));
        }
        return 0;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setHistory(long[] data) {
        history = data;
    }

    public final long[] getHistory() {
        return history;
    }

    public final void setLastIndex(byte idx) {
        lastIndex = idx;
    }

    public final byte getLastIndex() {
        return lastIndex;
    }

    public final byte[] getSlots() {
        return slots;
    }

    public final void setSlot(int idx, byte value) {
        slots[idx] = value;
    }

    /**
     * Ids are keyed as decimal strings. The first name stored for an id, and the first id stored
     * for a name, are the ones kept. A null name is ignored.
     */
    public final void register(int id, String name) {
        if (name != null) {
            if (!idToName.containsKey(String.valueOf(id))) {
                idToName.put(String.valueOf(id), name);
            }
            if (!nameToId.containsKey(name)) {
                nameToId.put(name, String.valueOf(id));
            }
        }
    }

    public final void unregister(int id, String name) {
        if (idToName.containsKey(String.valueOf(id)) && idToName.get(String.valueOf(id)) != null) {
            idToName.remove(String.valueOf(id));
        }
        if (name != null && nameToId.containsKey(name) && nameToId.get(name) != null) {
            nameToId.remove(name);
        }
    }

    public final String lookupName(int id) {
        String name = null;
        try {
            name = (String) idToName.get(String.valueOf(id));
        } catch (Exception err) {}
        return name;
    }

    public final void setFlagAt(int index, boolean value) {
        enabledFlags[index] = value;
    }

    public final boolean isFlagAt(int index) {
        return enabledFlags[index];
    }

    public final void setCursor(byte slotId) {
        cursor = slotId;
    }

    public final byte getCursor() {
        return cursor;
    }

    /**
     * Moves the active marker: the previously active seat's player drops from state 2 back to 1,
     * and the new seat's player is set to 2. The -1 checks matter, because Player.findBySeat(-1)
     * returns an unseated player rather than null.
     */
    public final void setActivePlayer(byte playerId) {
        Player p;
        if (activePlayerId != -1 && (p = Player.findBySeat(activePlayerId)) != null && p.getState() == 2) {
            p.setState(1);
        }
        activePlayerId = playerId;
        if (activePlayerId != -1 && (p = Player.findBySeat(playerId)) != null) {
            p.setState(2);
        }
    }

    public final byte getActivePlayer() {
        return activePlayerId;
    }

    public final void setRefreshed(boolean value) {
        refreshed = value;
    }

    public final boolean isRefreshed() {
        return refreshed;
    }

    public final void setSelection(int[] values) {
        selection = values;
        if (selection != null) {
            refreshed = false;
        }
    }

    public final int[] getSelection() {
        return selection;
    }

    public final void setTarget(long id) {
        target = id;
    }

    public final long getTarget() {
        return target;
    }

    public final void setRange(long min, long max) {
        rangeMin = min;
        rangeMax = max;
    }

    public final long getRangeMin() {
        return rangeMin;
    }

    public final long getRangeMax() {
        return rangeMax;
    }

    public final void setDeadline(long value) {
        deadline = value;
    }

    public final long getDeadline() {
        return deadline;
    }

    /**
     * The selection holds its option count in element 0 and the options after it. Only the first
     * sel[0] options are scanned, and a null selection gives false.
     */
    public final boolean containsOption(int value) {
        boolean found = false;
        if (selection != null) {
            int[] sel = selection;
            int count = sel[0];
            for (int i = 0; i < count; i++) {
                if (sel[i + 1] == value) {
                    return true;
                }
            }
        }
        return found;
    }

    public final boolean isSingleLine() {
        return selection != null && selection[0] == 1 && selection[1] == 19;
    }

    /**
     * Packs two values into one byte, with the first in the high four bits: {3,5} gives 0x35. A
     * null pair gives 0.
     */
    public static byte packPair(int[] pair) {
        return pair == null ? 0 : ((byte) ((pair[0] << 4) + pair[1]));
    }

    public final boolean isActiveHost() {
        boolean result = false;
        Player p;
        if ((p = Player.getHostPlayer()) != null && activePlayerId == p.getSeat() && p.getState() == 2 && selection != null && selection[0] > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Walks from the seat after start in direction step and returns the first enabled seat within
     * 0 to 7, or -1 if there is none. Start itself is never returned, so start -1 with step 1
     * begins at seat 0.
     */
    public final int findEnabled(int start, int step) {
        for (int i = start + step; i >= 0 && i < 8; i += step) {
            if (enabledFlags[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves both the cursor and the host player's seat. When no enabled seat lies in that
     * direction, both stay where they are.
     */
    public final void moveCursor(int step) {
        int pos = findEnabled(cursor, step);
        if (pos != -1 && enabledFlags[pos]) {
            Player host;
            if ((host = Player.getHostPlayer()) != null) {
                host.setSeat(pos);
            }
            cursor = (byte) pos;
        }
    }

    private long getTime() {
        long now = 0L;
        GameLoop loop;
        if ((loop = GameLoop.getInstance()) != null) {
            now = loop.getTime();
        }
        return now;
    }

}
