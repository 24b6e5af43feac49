/*
 * Encodes the client's outgoing requests and decodes the server's incoming packets for a
 * multi-player game session, linking a ClientSession, a ConnectionManager and a GameScreen. Each
 * send that opens a packet brackets its writes between acquireWriter, which waits for the single
 * writer lock and opens a stream for a type and command number, and releaseWriter, which flushes
 * and frees the lock. Incoming data enters through dispatchPacket, which routes on the command
 * number in handlePacket to reader methods that turn the bytes into TypedValue events posted with
 * ConnectionManager.addMessage, or into fields kept here. Shared state includes a node table
 * staged by readNodeList and published by onNodesLoaded, a stake map filled by one packet and
 * drained by answerInvitation, a 30-entry chat ring, a busy flag paired with a pending request
 * code, and a six-hash history that notifyPlayer uses to drop repeated notices.
 */
package app.menu;

import app.game.GameScreen;
import app.player.Player;
import app.player.TypedValue;
import core.AssetCache;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import app.text.Font2;

/**
 * Most public send methods are synchronized on this instance, and acquireWriter's wait and
 * releaseWriter's notifyAll use that same monitor, so a whole packet is written while the monitor
 * is held, except while a thread sits inside wait.
 */
public final class GameProtocol {

    /**
     * Created only when the constructor receives a non-null screen; methods such as isConnected,
     * connect, disconnect and acquireWriter dereference it without a check, so they need an
     * instance built with a screen.
     */
    private ClientSession connection;
    /**
     * When true, selectSeat sends choice 2 or routes root nodes to a menu action, onNodesLoaded
     * may auto-select a leaf or send a table op, and a 2312 node list in controller state 6 marks
     * the client busy.
     */
    private boolean autoPlay = false;
    /**
     * When true and the chosen node is a root, selectNode replaces the index with the session
     * cursor; selectSeat sends choice 1 when only this flag is set.
     */
    private boolean autoCheck = false;
    private GameScreen uiHandler;
    private ConnectionManager gameController;

    /**
     * Writer lock flag guarded by this object's monitor; acquireWriter waits while it is true and
     * releaseWriter clears it.
     */
    private boolean locked = false;
    /**
     * Stream for the packet being built, returned by connection.openStream; only meaningful
     * between acquireWriter and releaseWriter.
     */
    private DataStream outStream;
    /**
     * False when openStream returned null or any write failed; after that every write helper does
     * nothing and releaseWriter skips the flush and returns false, which is what the send methods
     * return.
     */
    private boolean writerReady;

    /**
     * Flat vector rebuilt by readPlayerList: a name followed by a Long balance for each player,
     * plus an Integer rank after the balance when the detailed packet variant was read.
     */
    private Vector playerList = new Vector();
    private ItemTable roster;

    /**
     * Key looked up and removed from stakeMap by answerInvitation; set from outside through
     * setPendingUser.
     */
    private String pendingUser = null;
    /**
     * Set by requestRejoin and handleSessionEnd; the next node-list packet is then dropped by
     * readNodeList before any of its bytes are read, and the flag is cleared. connect also clears
     * it.
     */
    private boolean skipNextUpdate = false;
    /**
     * Set by packet 2305 and cleared by handleSessionEnd, which posts the disconnect event only
     * while it is true.
     */
    private boolean sessionStarted;
    private String tableName = null;
    /**
     * Built by readForm with keys form_title, form_header, form_footer, form_fields, form_for,
     * form_type and form_data; submitForm reads it and requires it to be filled first.
     */
    private Hashtable formData;
    /**
     * Chat ring of 30 entries stored as 60 slots: slot 2n holds the sender and slot 2n+1 the text
     * of entry n.
     */
    private String[] messages;
    /**
     * Index of the entry addMessage writes next, always kept in 0..29.
     */
    private int messageCount;
    private String userName;
    /**
     * True while the client waits for the server; resetWaiting only clears it when pendingRequest
     * is -1, so a pending request keeps it set until clearPending is called with the matching
     * code.
     */
    private boolean busy = false;
    /**
     * -1 means no pending request; node-list handling stores 29761 here, which notifyPlayer and
     * reportError clear through clearPending.
     */
    private int pendingRequest = -1;
    private int roundA = 0;
    private int roundB = 0;

    /**
     * Node table the UI reads; replaced only by onNodesLoaded, from the pendingNodes staged by the
     * last readNodeList.
     */
    private Hashtable[] nodes;
    private Hashtable[] pendingNodes;
    /**
     * Last leaf node removed from the display list by readNodeList when leaves are filtered;
     * selectLeafNode sends its $Id and needs it to be set.
     */
    private Hashtable leafNode;
    /**
     * Maps an unformatted name to an Integer seat, filled by packet 2314; a later packet for the
     * same name overwrites the entry, and answerInvitation removes it when used.
     */
    private Hashtable stakeMap = new Hashtable();

    /**
     * Code and text of the last 8198 packet, which are also passed to reportError.
     */
    private int stateCode;
    private String serverMessage;

    /**
     * Next slot in recentHashes to overwrite; cycles 0..5 so the array always holds the six most
     * recent notice hashes.
     */
    private int historyIndex;
    private long[] recentHashes;

    public GameProtocol(ConnectionManager controller, GameScreen screen) {
        gameController = controller;

        if (messages == null) {
            // 30 entries times two slots gives the 60-element layout that addMessage and
            // getMessage index into.
            messages = new String[30 * 2];
            messageCount = 0;
        }

        uiHandler = screen;
        roster = new ItemTable();

        if (screen != null) {
            // The session is only built with a screen because it needs the screen's getTinlet
            // value; with a null screen connection stays null.
            connection = new ClientSession(controller, screen.getTinlet());
        }

        autoPlay = false;
        recentHashes = new long[6];
        int i = 0;
        while (i < 6) {
            recentHashes[i] = 0L;
            i++;
        }
        historyIndex = 0;
    }

    public final void release() {
        // disconnect runs first because it calls gameController.setState, which would fail once
        // gameController is set to null below.
        disconnect();
        gameController = null;
        uiHandler = null;
        roster = null;

        if (connection != null) {
            connection.release();
            connection = null;
        }
    }

    public final synchronized String getUserName() {
        return userName;
    }

    private synchronized Hashtable getFormMap() {
        return formData;
    }

    public final synchronized Hashtable[] getNodeTable() {
        return nodes;
    }

    /**
     * Sends a type 2, command 1034 packet with no body; the return value is true only when the
     * stream opened and the flush ran.
     */
    public final synchronized boolean requestBalance() {
        acquireWriter(2, 1034);
        return releaseWriter();
    }

    /**
     * The name goes through formatKey, so "BIG BLIND" is sent as "Big_blind", followed by a zero
     * int.
     */
    public final synchronized boolean requestAddBuddy(String name, int i) {
        acquireWriter(2, 1038);
        writeUTF(formatKey(name));
        writeInt(0);
        return releaseWriter();
    }

    public final synchronized boolean requestRemoveBuddy(String name, int i) {
        acquireWriter(2, 1039);
        writeUTF(formatKey(name));
        writeInt(0);
        return releaseWriter();
    }

    /**
     * Delegates with 255; the packet body is the formatted command, a true flag and a 255 byte on
     * type 4, command 2060.
     */
    public final synchronized boolean requestCommand(String cmd) {
        return sendPlayerAction(cmd, 255);
    }

    private synchronized boolean sendPlayerAction(String command, int actionType) {
        getNodeTable();

        acquireWriter(4, 2060);
        writeUTF(formatKey(command));
        writeBoolean(true);
        writeByte(255);
        return releaseWriter();
    }

    /**
     * Answers for pendingUser using the seat stored by packet 2314; with no stored seat nothing is
     * written and false is returned, and since the entry is removed a second answer for the same
     * user sends nothing.
     */
    public final synchronized boolean answerInvitation(boolean clearAuto) {
        String user = pendingUser;

        // Clearing both auto modes happens whether or not a seat is found, and the same choice is
        // sent as byte 1 or 0.
        if (clearAuto) {
            autoCheck = false;
            autoPlay = false;
        }

        Integer seat = (Integer) stakeMap.remove(user);
        boolean result = false;

        if (seat != null) {
            acquireWriter(4, 2061);
            writeInt(seat.intValue());
            writeByte(clearAuto ? 1 : 0);
            result = releaseWriter();
        }

        return result;
    }

    public final synchronized boolean sendSitOut(int id, boolean flag, boolean flag1) {
        // autoPlay is turned off before the packet is opened, even when the send later fails.
        autoPlay = false;
        acquireWriter(4, 2073);
        writeInt(id);
        writeBoolean(true);
        writeBoolean(true);
        return releaseWriter();
    }

    public final synchronized boolean requestRoster(int i) {
        acquireWriter(2, 1040);
        writeInt(0);
        return releaseWriter();
    }

    /**
     * Expects readForm to have run; the packet's type and command come from the form itself, and
     * controller state 11 is set before the send so the state changes even if the write fails.
     */
    public final synchronized boolean submitForm() {
        gameController.setState(11);
        acquireWriter(((Integer) formData.get("form_for")).intValue(),
                ((Integer) formData.get("form_type")).intValue());

        byte[] formBytes = (byte[]) formData.get("form_data");

        // The raw form_data bytes are written straight to outStream here, following the same rule
        // as the write helpers: skipped once writerReady is false, and an IOException turns it
        // false.
        if (writerReady) {
            try {
                outStream.writeByteArray(formBytes);
            } catch (IOException e) {
                writerReady = false;
            }
        }

        Vector fields = (Vector) formData.get("form_fields");
        int fieldCount = fields.size();
        // The field count is written as one byte, so only its low 8 bits reach the wire.
        writeByte(fieldCount);

        // Only a single-field form that is not in raw input mode gets formatKey applied; a lone
        // default "my table" is then sent as "My_table", while multi-field forms send each default
        // unchanged.
        boolean asKey = (fieldCount == 1 && !gameController.isRawFormInput());
        int i = 0;

        while (i < fieldCount) {
            Hashtable field = (Hashtable) fields.elementAt(i);
            int key = ((Integer) field.get("$key")).intValue();
            String defaultValue = (String) field.get("$default");
            writeByte(key);

            if (asKey) {
                writeUTF(formatKey(defaultValue));
            } else {
                writeUTF(defaultValue);
            }

            i++;
        }

        return releaseWriter();
    }

    public final synchronized boolean requestRejoin() {
        // When not connected nothing is opened and false is returned; otherwise skipNextUpdate is
        // armed so the next node list from the server is discarded.
        if (connection.isConnected()) {
            acquireWriter(4, 2052);
            skipNextUpdate = true;
            return releaseWriter();
        }

        return false;
    }

    private synchronized boolean sendLeaveRequest() {
        acquireWriter(4, 2055);
        return releaseWriter();
    }

    /**
     * Compares the string "true" that readNodeList stores; an index at or past the array length or
     * a null array gives false, but index must be non-negative.
     */
    public static boolean isRootNode(Hashtable[] nodes, int index) {
        if (nodes != null && index < nodes.length && nodes[index].get("$is_root") != null &&
                ((String) nodes[index].get("$is_root")).equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    private synchronized String selectNode(Hashtable[] nodes, int index, int choice) {
        // In auto-check mode a root selection is redirected to the node under the session cursor
        // before anything is written.
        if (autoCheck && isRootNode(nodes, index)) {
            index = GameScreen.getInstance2().getSession().getCursor();
        }

        acquireWriter(4, 2056);
        String displayValue = null;
        boolean ok;

        // The finally block releases the writer even if the $Id is not a number or the index is
        // out of range, so the lock is never left held when an exception escapes.
        try {
            if (isRootNode(nodes, index)) {
                displayValue = (String) nodes[index].get("$name");
            }

            writeByte(Integer.parseInt((String) nodes[index].get("$Id")));
            writeByte(choice);
        } finally {
            ok = releaseWriter();
        }
        // Returns the node's $name only for a root node and only when the packet was written;
        // otherwise null.
        return ok ? displayValue : null;
    }

    private synchronized boolean selectLeafNode() {
        // Selects the stored leafNode with choice byte 2; leafNode must have been set by
        // readNodeList, and the finally block frees the writer if parsing its $Id throws.
        acquireWriter(4, 2056);
        boolean sent;
        try {
            writeByte(Integer.parseInt((String) leafNode.get("$Id")));
            writeByte(2);
        } finally {
            sent = releaseWriter();
        }
        return sent;
    }

    private synchronized boolean sendRefresh() {
        acquireWriter(4, 2057);
        return releaseWriter();
    }

    /**
     * Every type 4, command 2049 packet in this class starts with a 0 byte and a short sub-code;
     * this one uses 257, the amount byte and then the shorts 1 and 2.
     */
    public final synchronized boolean sendBet(byte amount) {
        acquireWriter(4, 2049);
        writeByte(0);
        writeShort(257);
        writeByte(amount);
        writeShort(1);
        writeShort(2);
        return releaseWriter();
    }

    /**
     * Body is the short 20480, the count 7, then seven pairs of index byte and the host player's
     * getLineAt value as a short; the host player must exist.
     */
    public final synchronized boolean sendAvatar() {
        acquireWriter(4, 2067);
        writeShort(20480);
        writeByte(7);

        int i = 0;
        while (i < 7) {
            writeByte(i);
            writeShort(Player.getHostPlayer().getLineAt(i));
            new StringBuffer().append("     > node[").append(i).append("]=").append(Player.getHostPlayer().getLineAt(i)).toString();
            i++;
        }

        return releaseWriter();
    }

    /**
     * Field order on the wire differs from the parameter order: param, then ts, then flag, then
     * seat.
     */
    private synchronized boolean sendTableOp(byte flag, byte param, long ts, byte seat) {
        acquireWriter(4, 2049);
        writeByte(0);
        writeShort(4097);
        writeByte(param);
        writeLong(ts);
        writeByte(flag);
        writeByte(seat);
        return releaseWriter();
    }

    /**
     * The long ts is only appended for param 20, 21 or 22; any other param ends the packet after
     * the param short.
     */
    public final synchronized boolean sendStakeOp(byte flag, int param, long ts) {
        acquireWriter(4, 2049);
        writeByte(0);
        writeShort(257);
        writeByte(flag);
        writeShort(param);

        if (param == 20 || param == 21 || param == 22) {
            writeLong(ts);
        }

        return releaseWriter();
    }

    /**
     * Same 0 byte, 257 and amount prefix as sendBet, ending with the single short 16.
     */
    public final synchronized boolean sendSimpleBet(byte amount) {
        acquireWriter(4, 2049);
        writeByte(0);
        writeShort(257);
        writeByte(amount);
        writeShort(16);
        return releaseWriter();
    }

    /**
     * Only the first two characters of login are sent; a login shorter than two characters throws,
     * but the finally block still releases the writer before the exception leaves.
     */
    public final synchronized boolean sendLanguage(String login) {
        acquireWriter(2, 1030);
        boolean sent;

        try {
            String prefix = login.substring(0, 2);
            writeUTF(prefix);
        } finally {
            sent = releaseWriter();
        }
        return sent;
    }

    public final synchronized boolean requestLogin() {
        acquireWriter(2, 1029);
        return releaseWriter();
    }

    /**
     * Differs from requestLobbyUpdate only in the final short, 16385 here; handleAction dispatches
     * incoming data on the same two values.
     */
    public final synchronized boolean requestAchievements() {
        acquireWriter(4, 2067);
        writeShort(17664);
        writeByte(255);
        writeShort(16385);
        return releaseWriter();
    }

    public final synchronized boolean requestLobbyUpdate() {
        acquireWriter(4, 2067);
        writeShort(17664);
        writeByte(255);
        writeShort(16387);
        return releaseWriter();
    }

    public final synchronized boolean sendBlind() {
        acquireWriter(4, 2067);
        writeShort(41216);
        writeLong(0L);
        writeShort(16384);
        writeShort(256);
        writeByte(2);
        return releaseWriter();
    }

    /**
     * With flag false the request goes on command 2067 with no leading byte; with flag true it
     * goes on command 2049 with the 0 byte prefix; both then carry 17664, the seat, 16384 and 0.
     */
    public final synchronized boolean requestProfile(byte seat, boolean flag) {
        if (!flag) {
            acquireWriter(4, 2067);

            new StringBuffer().append("seat=").append(seat).toString();
            writeShort(17664);
            writeByte(seat);
            writeShort(16384);
            writeShort(0);

            return releaseWriter();
        }

        acquireWriter(4, 2049);

        new StringBuffer().append("Requested seat=").append(seat).toString();
        writeByte(0);
        writeShort(17664);
        writeByte(seat);
        writeShort(16384);
        writeShort(0);

        return releaseWriter();
    }

    public final synchronized boolean sendDeal() {
        acquireWriter(4, 2067);
        writeShort(41217);
        writeShort(16385);
        return releaseWriter();
    }

    public final synchronized boolean sendShowdown() {
        acquireWriter(4, 2067);
        writeShort(40961);
        writeShort(-1);
        return releaseWriter();
    }

    /**
     * level is written as one byte, so values above 255 lose their high bits.
     */
    public final synchronized boolean sendLevelChange(int level) {
        acquireWriter(2, 1049);

        new StringBuffer().append("level=").append(level).toString();
        writeByte(level);

        return releaseWriter();
    }

    public final synchronized boolean sendSitOutToggle() {
        // Commands 1539 through 1543 on type 1 each begin with a 0 byte.
        acquireWriter(1, 1539);
        writeByte(0);
        return releaseWriter();
    }

    public final synchronized boolean sendTableFlag(int flags, boolean flag1) {
        acquireWriter(1, 1541);
        writeByte(0);
        writeShort(flags);
        return releaseWriter();
    }

    public final synchronized boolean sendSeatSetting(int i, int i1, boolean flag) {
        acquireWriter(1, 1542);
        writeByte(0);
        writeShort(i);
        writeShort(i1);
        writeByte(1);
        return releaseWriter();
    }

    /**
     * Sends the count as a short and each name unchanged, with no formatKey; every element must be
     * a String, and a trailing 1 byte ends the packet.
     */
    public final synchronized boolean sendPlayerList(Vector players, boolean flag) {
        acquireWriter(1, 1543);
        writeByte(0);
        writeShort(players.size());

        Enumeration e = players.elements();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            writeUTF(name);
        }

        writeByte(1);
        return releaseWriter();
    }

    /**
     * Mixes values into a 64-bit hash by shifting left 13 and ORing in the top 13 bits shifted
     * down with an arithmetic shift, then XORing the next value; for {1, 2} the hash goes 0, then
     * 1, then 8192 ^ 2 = 8194. notifyPlayer applies the same mixing to message bytes.
     */
    public static long hashSeed(int[] data, int length) {
        long hash = 0L;
        int i = 0;

        while (i < length) {
            long rotated = hash << 13 | hash >> 51;
            hash = rotated ^ data[i];
            i++;
        }

        return hash;
    }

    public final synchronized boolean sendCancel() {
        acquireWriter(4, 2059);
        return releaseWriter();
    }

    public final synchronized boolean sendConfirm() {
        acquireWriter(4, 2058);
        return releaseWriter();
    }

    private synchronized void handlePacket(int command, DataStream inStream) {
        // Each branch returns after handling its command; commands that match no branch are
        // ignored, and any exception from a reader ends processing silently, leaving whatever
        // state was already updated.
        try {
            if (command == 1282) {
                // The handshake is started on the controller before the disconnect event is
                // queued.
                gameController.beginHandshake();
                sendDisconnectNotice(false);
                return;
            }

            if (command == 1283) {
                handleReconnect();
                return;
            }

            if (command == 1284) {
                // The login name arrives in formatKey form and is stored uppercase with spaces by
                // unformatKey.
                userName = unformatKey(inStream.readUTF());
                gameController.onLogin(userName);
                return;
            }

            if (command == 1289) {
                // A leading byte is read and discarded; the entry count is then read with read()
                // and the roster is resized to it before entries fill slots 0 to count-1.
                inStream.read();
                int count = inStream.read();
                roster.resize(count);

                int i = 0;
                while (i < count) {
                    String name = unformatKey(inStream.readUTF());
                    // Only entries whose flag byte is 1 carry an extra int; the others store 0.
                    boolean anonymous = inStream.readByte() == 1;
                    int valueData = 0;
                    if (anonymous) {
                        valueData = inStream.readInt();
                    }
                    roster.setItem(i, name, anonymous, valueData);
                    i++;
                }

                TypedValue event = TypedValue.ofEmpty();
                ConnectionManager.addMessage(event);
                return;
            }

            if (command == 1295) {
                inStream.read();
                String name = unformatKey(inStream.readUTF());
                boolean flag = inStream.readByte() == 1;
                int value = 0;
                if (flag) {
                    value = inStream.readInt();
                }

                // Same entry layout as one 1289 roster item, but appended to the controller's
                // config table, and skipped if the controller has none.
                ItemTable config = gameController.getConfig();
                if (config != null) {
                    config.addItem(name, flag, value);
                }
                return;
            }

            if (command == 2314) {
                String name = unformatKey(inStream.readUTF());
                inStream.readBoolean();
                int seat = inStream.readInt();
                // Stores the seat for answerInvitation, keyed by the unformatted name that
                // setPendingUser must later supply.
                stakeMap.put(name, new Integer(seat));
                TypedValue event = TypedValue.ofString(name);
                ConnectionManager.addMessage(event);
                return;
            }

            if (command == 2315) {
                // The name is read only to advance the stream past it.
                unformatKey(inStream.readUTF());
                boolean flag = inStream.read() == 1;
                TypedValue event = TypedValue.ofByteStringType30((byte) (flag ? 1 : 0), inStream.readUTF());
                ConnectionManager.addMessage(event);
                return;
            }

            if (command == 8196) {
                readForm(inStream);
                return;
            }

            if (command == 8198) {
                // The error code and text are kept in fields, the controller moves to state 4, and
                // reportError is called with level 1.
                stateCode = inStream.read();
                serverMessage = inStream.readUTF();
                gameController.setState(4);
                reportError(1, stateCode, serverMessage);
                return;
            }

            if (command == 8197) {
                return;
            }

            if (command == 2313) {
                handleSessionEnd();
                return;
            }

            if (command == 2309) {
                String msg = inStream.readUTF();
                // Shows the server's text as an event and then runs the same teardown as 2313.
                ConnectionManager.getInstance().addEvent(3, 1, msg, Font2.getText(135));
                handleSessionEnd();
                return;
            }

            if (command == 2306) {
                return;
            }

            if (command == 2312 || command == 2324) {
                // A 2324 packet always marks the client busy with pending code 29761; a 2312
                // packet does so only in controller state 6 with autoPlay on. readNodeList then
                // handles both.
                if (command == 2324 ||
                        (gameController.getState() == 6 && autoPlay)) {
                    int req = 29761;
                    busy = true;
                    pendingRequest = req;
                }

                readNodeList(command, inStream);
                return;
            }

            if (command == 2311) {
                readPots(inStream);
                return;
            }

            if (command == 2310) {
                byte status = inStream.readByte();
                TypedValue event = TypedValue.ofByte(status);
                ConnectionManager.addMessage(event);
                return;
            }

            if (command == 2305) {
                sessionStarted = true;
                TypedValue event = TypedValue.ofType26();
                ConnectionManager.addMessage(event);
                return;
            }

            if (command == 2304) {
                handleBetPacket(inStream);
                return;
            }

            if (command == 2307 || command == 2308 || command == 1293) {
                int type = command;
                String name = null;
                String message = null;

                // 2307 gives a byte looked up as a name through the session, while 2308 and 1293
                // carry the name as a string.
                if (type == 2307) {
                    byte messageType = inStream.readByte();
                    name = GameScreen.getInstance2().getSession().lookupName(messageType);
                    message = inStream.readUTF();
                } else if (type == 2308) {
                    name = unformatKey(inStream.readUTF());
                    message = inStream.readUTF();
                } else if (type == 1293) {
                    name = unformatKey(inStream.readUTF());
                    message = inStream.readUTF();
                }

                // Missing names or texts are replaced with placeholders so addMessage never stores
                // null for a received message.
                if (name == null) {
                    name = "      ";
                }
                if (message == null) {
                    message = " ";
                }

                Player player = Player.findByName(name);
                // Messages from a player reported as special are dropped before they reach the
                // chat ring.
                if (player != null && player.isSpecial()) {
                    return;
                }

                addMessage(name, message);
                return;
            }

            if (command == 2320) {
                handleAction(inStream);
                return;
            }

            if (command == 2323) {
                inStream.readInt();
                return;
            }

            if (command == 1285) {
                tableName = inStream.readUTF();
                // Test mode is enabled, and when the received table name differs from text 15
                // ignoring case, sendLanguage sends the first two characters of text 15.
                ConnectionManager.setTestMode(true);
                if (!tableName.toLowerCase().equals(Font2.getText(15).toLowerCase())) {
                    sendLanguage(Font2.getText(15));
                }
                return;
            }

            if (command == 1793 || command == 1794) {
                // Both commands store the two round values and skip a leading byte and a trailing
                // long; only 1793 posts an event.
                boolean showTitle = (command == 1793);
                inStream.read();
                roundA = inStream.readInt();
                roundB = inStream.readInt();
                inStream.readLong();

                if (showTitle) {
                    TypedValue event = TypedValue.ofType33();
                    ConnectionManager.addMessage(event);
                }
                return;
            }

            if (command == 1795 || command == 1797) {
                boolean detailed = (command == 1797);
                readPlayerList(inStream, detailed);
                return;
            }

            if (command == 8192) {
                // The reconnect path only runs when canAct allows it, but the network error is
                // always reported with level 0 and code 0.
                if (canAct()) {
                    handleReconnect();
                }
                reportError(0, 0, "Network Error");
            }

        } catch (Exception e) {
        }
    }

    private void handleReconnect() {
        // Always posts the disconnect event; aborts the login only when canAct returns true.
        sendDisconnectNotice(false);
        if (canAct()) {
            gameController.abortLogin();
        }
    }

    private boolean canAct() {
        // True when there is no client ID, meaning null or empty, or when the controller state is
        // 0 or 1; with a client ID "x" in state 6 it is false.
        return !(connection.getClientID() != null &&
                connection.getClientID().length() >= 1 &&
                gameController.getState() != 0 &&
                gameController.getState() != 1);
    }

    private void handleSessionEnd() {
        // The disconnect event is posted only if a session had started, but skipNextUpdate is
        // always armed so the next node list is dropped.
        if (sessionStarted) {
            sendDisconnectNotice(false);
        }
        sessionStarted = false;
        skipNextUpdate = true;
    }

    public final int getRoundA() {
        return roundA;
    }

    public final int getRoundB() {
        return roundB;
    }

    public final Vector getPlayerList() {
        return playerList;
    }

    private void readPlayerList(DataStream inStream, boolean detailed) throws IOException {
        inStream.read();
        // The count is a signed short; the list is cleared first so each packet replaces rather
        // than extends it, and two detailed players give six entries.
        short count = inStream.readShort();
        playerList.removeAllElements();

        int i = 0;
        while (i < count) {
            if (!detailed) {
                String userName = inStream.readUTF();
                long balance = inStream.readLong();
                playerList.addElement(userName);
                playerList.addElement(new Long(balance));
            } else {
                int rank = inStream.readInt();
                String userName = inStream.readUTF();
                inStream.readByte();
                inStream.readByte();
                long balance = inStream.readLong();

                // Each detailed player carries a list of int and string pairs that is read and
                // discarded.
                short waitCount = inStream.readShort();
                int j = 0;
                while (j < waitCount) {
                    inStream.readInt();
                    inStream.readUTF();
                    j++;
                }

                playerList.addElement(userName);
                playerList.addElement(new Long(balance));
                playerList.addElement(new Integer(rank));
            }
            i++;
        }

        TypedValue event = TypedValue.ofType35();
        ConnectionManager.addMessage(event);
    }

    private void handleAction(DataStream inStream) throws IOException {
        // Masking to 16 unsigned bits lets codes above 32767, such as 40962 and 41088, compare
        // equal to their int constants.
        int action = inStream.readShort() & 0xFFFF;

        if (action == 16384) {
            readProfile(inStream);
        } else {
            if (action == 16385) {
                long[] data = new long[15];
                // A byte is skipped before fifteen longs are read; the controller is then told
                // initialization is done.
                readByteSafe(inStream);

                int i = 0;
                while (i < 15) {
                    new StringBuffer().append("Achievment ").append(i).toString();
                    data[i] = inStream.readLong();
                    i++;
                }

                TypedValue event = TypedValue.ofLongsType20(data);
                ConnectionManager.addMessage(event);
                gameController.markInitDone(true);

            } else if (action == 16387) {
                readLobbyUpdate(inStream);
            } else {
                // Codes 30721 through 30725 share one reader; any code not listed here is ignored
                // without reading further.
                if (action == 30721 || action == 30722 || action == 30723 ||
                        action == 30724 || action == 30725) {
                    readSeatStatus(inStream);
                    return;
                }

                if (action == 41088) {
                    readPlayersInfo(inStream);
                    return;
                }

                if (action == 40962) {
                    readStatsPacket(inStream);
                    return;
                }

                if (action == 40964) {
                    readChat(inStream);
                    return;
                }

                if (action == 40965) {
                    return;
                }
            }
        }
    }

    private void readSeatStatus(DataStream inStream) throws IOException {
        // Count is a signed byte, so a negative value reads no messages.
        byte messageCount = inStream.readByte();
        int i = 0;

        while (i < messageCount) {
            String message = inStream.readUTF();
            gameController.addEvent(3, 1, message, Font2.getText(131));
            i++;
        }
    }

    private long[] readCardSet(DataStream inStream) throws IOException {
        // Returns null rather than an empty array when the count is zero or negative, including
        // when readByteSafe hit end of stream, so callers check for null.
        byte count = readByteSafe(inStream);
        long[] cards = null;

        if (count > 0) {
            cards = new long[count];
            int i = 0;
            while (i < count) {
                cards[i] = inStream.readLong();
                i++;
            }
        }

        return cards;
    }

    private void handleBetPacket(DataStream inStream) throws IOException {
        // A leading byte is discarded, then the short op chooses the layout; an op with no case
        // posts nothing.
        inStream.read();
        short op = inStream.readShort();

        switch (op) {
            case 1: {
                byte firstValue = readByteSafe(inStream);
                short betAmount = readShortSafe(inStream);
                byte thirdValue = readByteSafe(inStream);
                int potSlots = 0;
                long[] cardSet = readCardSet(inStream);

                if (cardSet != null) {
                    potSlots = cardSet.length;
                }

                byte currentCount = readByteSafe(inStream);
                byte[] activeList = null;

                if (currentCount > 0) {
                    activeList = new byte[currentCount];
                    int i = 0;
                    while (i < currentCount) {
                        activeList[i] = readByteSafe(inStream);
                        i++;
                    }
                }

                byte potCount = readByteSafe(inStream);
                // Layout: first, bet, third, potSlots, the cards, currentCount, the active bytes,
                // potCount, a type and value pair per pot, then one final long. With 2 cards, 3
                // active and 1 pot the array has 4+2+1+3+1+2+1 = 14 slots and the final long lands
                // in slot 13.
                long[] potData = new long[4 + potSlots + 1 + currentCount + 1 + potCount * 2 + 1];
                int pos = 0;

                potData[pos++] = firstValue;
                potData[pos++] = betAmount;
                potData[pos++] = thirdValue;
                potData[pos++] = potSlots;

                int k = 0;
                while (k < potSlots) {
                    potData[pos++] = cardSet[k];
                    k++;
                }

                potData[pos++] = currentCount;

                if (currentCount > 0) {
                    int i = 0;
                    while (i < currentCount) {
                        potData[pos++] = activeList[i];
                        i++;
                    }
                }

                potData[pos++] = potCount;

                if (potCount > 0) {
                    int i = 0;
                    while (i < potCount) {
                        byte potType = readByteSafe(inStream);
                        long potVal = readLongSafe(inStream);
                        potData[pos++] = potType;
                        potData[pos++] = potVal;
                        i++;
                    }
                }

                potData[pos] = readLongSafe(inStream);

                TypedValue event = TypedValue.ofLongsType23(potData);
                ConnectionManager.addMessage(event);
                break;
            }

            case 16: {
                byte playerCount = readByteSafe(inStream);
                // Three longs per player stored as seat, pid, amount, which is not the order read
                // from the stream.
                long[] playerData = new long[1 + playerCount * 3];
                int pos = 0;

                playerData[pos++] = playerCount;

                int i = 0;
                while (i < playerCount) {
                    byte pid = readByteSafe(inStream);
                    byte seat = readByteSafe(inStream);
                    long amount = readLongSafe(inStream);
                    playerData[pos++] = seat;
                    playerData[pos++] = pid;
                    playerData[pos++] = amount;
                    // After the amount each player carries a name and an avatar block that
                    // readAvatar consumes and posts.
                    readAvatar(inStream, true, pid, unformatKey(inStream.readUTF()));
                    i++;
                }

                TypedValue event = TypedValue.ofLongs(playerData);
                ConnectionManager.addMessage(event);
                break;
            }

            case 128: {
                byte seat = readByteSafe(inStream);
                byte actCount = readByteSafe(inStream);
                short actBits = 0;

                if (actCount > 0) {
                    int i = 0;
                    while (i < actCount) {
                        // Each byte n sets bit n of a short mask, so bytes 0 and 3 give 1 + 8 = 9;
                        // only values 0 to 15 leave a bit within the short.
                        actBits = (short) (actBits | (1 << readByteSafe(inStream)));
                        i++;
                    }
                }

                TypedValue event = TypedValue.ofByteShort(seat, actBits);
                ConnectionManager.addMessage(event);
                break;
            }

            case 256: {
                byte seat = readByteSafe(inStream);
                long totalPot = readLongSafe(inStream);
                long pid = readLongSafe(inStream);
                byte actions = readByteSafe(inStream);

                // actionCodes holds the count then each code; in actionValues slot 0 takes the
                // long that follows a code 20 (the last one if several), slot 1 stays 0, and slots
                // 2 and 3 hold totalPot and pid.
                int[] actionCodes = new int[1 + actions];
                int p = 0;
                actionCodes[p++] = actions;
                long[] actionValues = new long[4];
                actionValues[2] = totalPot;
                actionValues[3] = pid;

                int i = 0;
                while (i < actions) {
                    short code = readShortSafe(inStream);
                    actionCodes[p++] = code;

                    if (code == 20) {
                        actionValues[0] = readLongSafe(inStream);
                    }
                    i++;
                }

                TypedValue event = TypedValue.ofByteIntsLongs(seat, actionCodes, actionValues);
                ConnectionManager.addMessage(event);
                break;
            }

            case 258: {
                byte seat = readByteSafe(inStream);
                short opType = readShortSafe(inStream);

                TypedValue event = null;

                // These op types carry nothing more and post no event.
                if (opType == 17 || opType == 18 || opType == 256) {
                    break;
                }

                if (opType == 19) {
                    event = TypedValue.ofByteType10(seat);
                } else if (opType == 20 || opType == 21 || opType == 22) {
                    String label = opType == 19 ? "Check" : (opType == 20 ? "Call" :
                            (opType == 21 ? "Raise" : "AllIn"));
                    new StringBuffer().append(label).append(" amount").toString();

                    long currentBet = readLongSafe(inStream);
                    long minBet = readLongSafe(inStream);
                    byte potCount = readByteSafe(inStream);

                    // Layout is seat, currentBet, minBet, potCount, then each pot value, so two
                    // pots give six longs; opType picks one of three event kinds for the same
                    // layout.
                    long[] betData = new long[4 + potCount];
                    int pos = 0;
                    betData[pos++] = seat;
                    betData[pos++] = currentBet;
                    betData[pos++] = minBet;
                    betData[pos++] = potCount;

                    int i = 0;
                    while (i < potCount) {
                        new StringBuffer().append("pot #").append(i).toString();
                        long potVal = readLongSafe(inStream);
                        betData[pos++] = potVal;
                        i++;
                    }

                    if (opType == 20) {
                        event = TypedValue.ofLongsType11(betData);
                    } else if (opType == 21) {
                        event = TypedValue.ofLongsType12(betData);
                    } else {
                        event = TypedValue.ofLongsType13(betData);
                    }
                } else if (opType == 31) {
                    event = TypedValue.ofByteType9(seat);
                } else {
                    // Any other opType posts nothing and leaves its remaining bytes unread.
                    return;
                }

                ConnectionManager.addMessage(event);
                break;
            }

            case 4097: {
                byte count = readByteSafe(inStream);
                // One slot for the count, three per seat, and a last slot for the flag read after
                // the card set; a short between pid and bet is read and dropped.
                long[] seatData = new long[1 + count * 3 + 1];
                int pos = 0;
                seatData[pos++] = count;

                int i = 0;
                while (i < count) {
                    byte pid = readByteSafe(inStream);
                    seatData[pos++] = pid;

                    readShortSafe(inStream);

                    long bet = readLongSafe(inStream);
                    seatData[pos++] = bet;

                    long chips = readLongSafe(inStream);
                    seatData[pos++] = chips;

                    i++;
                }

                long[] cards = readCardSet(inStream);
                int cardLen = 0;
                if (cards != null) {
                    cardLen = cards.length;
                }

                boolean flag = readBooleanSafe(inStream);
                seatData[pos] = flag ? 1L : 0L;

                // Appends the card count and the cards after seatData; with 2 seats and 3 cards
                // seatData has 8 slots, combined has 12, slot 8 holds 3 and the cards fill 9 to
                // 11.
                long[] combined = new long[seatData.length + cardLen + 1];
                System.arraycopy(seatData, 0, combined, 0, seatData.length);
                combined[seatData.length] = cardLen;

                if (cards != null) {
                    System.arraycopy(cards, 0, combined, seatData.length + 1, cards.length);
                }

                TypedValue event = TypedValue.ofLongsType8(combined);
                ConnectionManager.addMessage(event);
                break;
            }

            case 4098: {
                byte count = readByteSafe(inStream);
                // Per player the pid is kept plus at most the first two of its listed values; the
                // rest are read to advance the stream.
                byte[] seatArray = new byte[1 + count * 3];
                int pos = 0;
                seatArray[pos++] = count;

                int i = 0;
                while (i < count) {
                    byte pid = readByteSafe(inStream);
                    seatArray[pos++] = pid;

                    byte len = readByteSafe(inStream);
                    int j = 0;
                    while (j < len) {
                        byte seat = readByteSafe(inStream);
                        if (j < 2) {
                            seatArray[pos++] = seat;
                        }
                        j++;
                    }

                    i++;
                }

                TypedValue event = TypedValue.ofBytes(seatArray);
                ConnectionManager.addMessage(event);
                break;
            }

            case 4099: {
                byte count = readByteSafe(inStream);
                // 4099, 4100 and 4101 share this layout of count, pids and card set, differing
                // only in the event kind posted.
                byte[] seatArray = new byte[1 + count];
                int pos = 0;
                seatArray[pos++] = count;

                int i = 0;
                while (i < count) {
                    byte pid = readByteSafe(inStream);
                    seatArray[pos++] = pid;
                    i++;
                }

                long[] cards = readCardSet(inStream);
                TypedValue event = TypedValue.ofBytesLongs(seatArray, cards);
                ConnectionManager.addMessage(event);
                break;
            }

            case 4100: {
                byte count = readByteSafe(inStream);
                byte[] seatArray = new byte[1 + count];
                int pos = 0;
                seatArray[pos++] = count;

                int i = 0;
                while (i < count) {
                    byte pid = readByteSafe(inStream);
                    seatArray[pos++] = pid;
                    i++;
                }

                long[] cards = readCardSet(inStream);
                TypedValue event = TypedValue.ofBytesLongsType5(seatArray, cards);
                ConnectionManager.addMessage(event);
                break;
            }

            case 4101: {
                byte count = readByteSafe(inStream);
                byte[] seatArray = new byte[1 + count];
                int pos = 0;
                seatArray[pos++] = count;

                int i = 0;
                while (i < count) {
                    byte pid = readByteSafe(inStream);
                    seatArray[pos++] = pid;
                    i++;
                }

                long[] cards = readCardSet(inStream);
                TypedValue event = TypedValue.ofBytesLongsType6(seatArray, cards);
                ConnectionManager.addMessage(event);
                break;
            }

            case 4102: {
                byte playerCount = readByteSafe(inStream);
                try {
                    // Four slots per player: pid, the extra count itself and up to two values, so
                    // one player with three extras gives [1, pid, 3, v0, v1].
                    byte[] playerData = new byte[1 + (playerCount << 2)];
                    int pos = 0;
                    playerData[pos++] = playerCount;

                    int i = 0;
                    while (i < playerCount) {
                        byte pid = readByteSafe(inStream);
                        playerData[pos++] = pid;

                        byte extra = readByteSafe(inStream);
                        playerData[pos++] = extra;

                        int j = 0;
                        while (j < extra) {
                            byte val = readByteSafe(inStream);
                            // only the first two values are kept
                            if (j < 2) {
                                playerData[pos++] = val;
                            }
                            j++;
                        }

                        // A string ends each player's entry and is read only to advance the
                        // stream.
                        inStream.readUTF();
                        i++;
                    }

                    long[] cards = readCardSet(inStream);
                    TypedValue event = TypedValue.ofBytesLongsType18(playerData, cards);
                    ConnectionManager.addMessage(event);
                } catch (Exception e) {
                    // Any failure in this case posts nothing and ends the bet handling.
                    return;
                }
                break;
            }

            case 4103: {
                byte playerCount = readByteSafe(inStream);
                // Eight bytes per player: the pid then seven value slots, plus two names at 2i and
                // 2i+1 and one long at i.
                byte[] playerData = new byte[1 + (playerCount << 3)];
                String[] names = new String[playerCount << 1];
                long[] values = new long[playerCount];
                int pos = 0;
                int nameIdx = 0;

                playerData[pos++] = playerCount;

                int i = 0;
                while (i < playerCount) {
                    byte pid = readByteSafe(inStream);
                    playerData[pos++] = pid;

                    String name = inStream.readUTF();
                    names[nameIdx << 1] = name;

                    long value = readLongSafe(inStream);
                    values[nameIdx] = value;

                    byte extra = readByteSafe(inStream);

                    int j = 0;
                    // The seven slots are zeroed and then filled, so a player with three values
                    // gets v0, v1, v2 followed by four zeros, and values past seven are read but
                    // dropped.
                    while (j < 7) {
                        playerData[pos + j] = 0;
                        j++;
                    }

                    j = 0;
                    while (j < extra) {
                        byte val = readByteSafe(inStream);
                        if (j < 7) {
                            playerData[pos + j] = val;
                        }
                        j++;
                    }

                    pos += 7;
                    String name2 = inStream.readUTF();
                    names[(nameIdx << 1) + 1] = name2;
                    nameIdx++;
                    i++;
                }

                TypedValue event = TypedValue.ofBytesLongsStrings(playerData, values, names);
                ConnectionManager.addMessage(event);
                break;
            }

            case 16384: {
                readProfile(inStream);
                break;
            }

            case 16385: {
                long[] stats = new long[15];
                // Same layout as action 16385 in handleAction: one skipped byte then fifteen
                // longs, but without marking initialization done.
                readByteSafe(inStream);

                int i = 0;
                while (i < 15) {
                    new StringBuffer().append("IDX").append(i).toString();
                    stats[i] = readLongSafe(inStream);
                    i++;
                }

                TypedValue event = TypedValue.ofLongsType20(stats);
                ConnectionManager.addMessage(event);
                break;
            }

            case 18432: {
                readByteSafe(inStream);
                byte level = readByteSafe(inStream);
                short lines = readShortSafe(inStream);
                StringBuffer msg = new StringBuffer();

                int i = 0;
                while (i < lines) {
                    String line = inStream.readUTF();
                    if (line != null) {
                        // Every line gets a trailing newline; level 64 shows the text directly,
                        // any other level posts it as an event, and empty text does neither.
                        msg.append(new StringBuffer().append(line).append("\n").toString());
                    }
                    i++;
                }

                String text = msg.toString();
                if (text != null && text.length() > 0) {
                    if (level == 64) {
                        Font2.showText(126, text);
                    } else {
                        ConnectionManager.getInstance().addEvent(3, 1, text, Font2.getText(136));
                    }
                }
                break;
            }
        }
    }

    /**
     * Turns an end-of-stream into false instead of an exception; other IOExceptions still
     * propagate.
     */
    private static boolean readBooleanSafe(DataStream inStream) throws IOException {
        boolean value = false;
        try {
            value = inStream.readBoolean();
        } catch (EOFException ex) {
        }
        return value;
    }

    /**
     * Turns an end-of-stream into 0; callers that use the value as a count then read nothing more.
     */
    private static byte readByteSafe(DataStream inStream) throws IOException {
        byte value = 0;
        try {
            value = inStream.readByte();
        } catch (EOFException ex) {
        }
        return value;
    }

    private static short readShortSafe(DataStream inStream) throws IOException {
        // Unlike the byte and boolean readers, end-of-stream is not caught here and propagates as
        // an EOFException.
        short value = inStream.readShort();
        return value;
    }

    private static long readLongSafe(DataStream inStream) throws IOException {
        // End-of-stream propagates here as well.
        long value = inStream.readLong();
        return value;
    }

    private void readForm(DataStream inStream) throws IOException {
        formData = new Hashtable();
        String title = inStream.readUTF();
        formData.put("form_title", title);
        String header = inStream.readUTF();
        formData.put("form_header", header);
        String footer = inStream.readUTF();
        formData.put("form_footer", footer);

        Vector fields = new Vector();
        // Field count and the per-field key, type and size come from read(), each one byte.
        int count = inStream.read();
        int i = 0;

        while (i < count) {
            Hashtable field = new Hashtable();
            field.put("$key", new Integer(inStream.read()));
            field.put("$type", new Integer(inStream.read()));
            field.put("$size", new Integer(inStream.read()));
            field.put("$label", inStream.readUTF());
            field.put("$default", inStream.readUTF());
            fields.addElement(field);
            i++;
        }

        formData.put("form_fields", fields);
        formData.put("form_for", new Integer(inStream.read()));

        // The data length is read before form_type even though the data bytes come after it; a
        // negative length makes the array allocation throw.
        short dataLen = inStream.readShort();
        formData.put("form_type", new Integer(inStream.readShort()));

        byte[] dataArr = new byte[dataLen];
        inStream.read(dataArr);
        formData.put("form_data", dataArr);

        // Controller state 10 and UI state 11 are set only after the whole form has been read.
        gameController.setState(10);
        uiHandler.setState(11);
    }

    public final Hashtable getForm() {
        return getFormMap();
    }

    public final void setPendingUser(String callback) {
        pendingUser = callback;
    }

    private void readNodeList(int command, DataStream inStream) throws IOException {
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }

        // 2312 carries a node count byte; 2324 carries exactly one node with no count.
        boolean isBatch = command == 2312;
        int totalNodes = isBatch ? inStream.read() : 1;
        Hashtable[] rawNodes = new Hashtable[totalNodes];

        int rootCount = 0;
        int leafCount = 0;
        int i = 0;

        while (i < totalNodes) {
            rawNodes[i] = new Hashtable();
            // Every node value is stored as a String, so isRootNode and the leaf check compare
            // against "true".
            rawNodes[i].put("$Id", new StringBuffer().append("").append(inStream.read()).toString());

            int flags = inStream.read();
            // Bit 0 of the flags marks a root and bit 1 a leaf; a node may be both and is then
            // counted in both totals.
            boolean isRoot = (flags & 1) == 1;
            boolean isLeaf = (flags & 2) == 2;

            rawNodes[i].put("$is_root", new StringBuffer().append("").append(isRoot).toString());
            rawNodes[i].put("$is_leaf", new StringBuffer().append("").append(isLeaf).toString());
            rawNodes[i].put("$state", new StringBuffer().append("").append(inStream.read()).toString());
            rawNodes[i].put("$name", inStream.readUTF());
            rawNodes[i].put("$description", inStream.readUTF());
            rawNodes[i].put("$num_players", new StringBuffer().append("").append(inStream.readInt()).toString());

            // Any further per-node entries are read into the same table by the stream, using the
            // session.
            inStream.readTable(connection, rawNodes[i]);

            if (isRoot) {
                rootCount++;
            }
            if (isLeaf) {
                leafCount++;
            }

            i++;
        }

        // Leaves are filtered out in controller state 8 or when roots outnumber leaves; with 3
        // roots and 2 leaves out of 5 nodes, 3 are shown and the last leaf read is kept in
        // leafNode.
        boolean filterLeaf = gameController.getState() == 8 || rootCount > leafCount;
        int displayCount = filterLeaf ? (totalNodes - leafCount) : totalNodes;

        pendingNodes = new Hashtable[displayCount];
        int pos = 0;

        int j = 0;
        while (j < totalNodes) {
            if (filterLeaf && rawNodes[j].get("$is_leaf") != null &&
                    rawNodes[j].get("$is_leaf").equals("true")) {
                leafNode = rawNodes[j];
            } else {
                pendingNodes[pos++] = rawNodes[j];
            }
            j++;
        }

        // The event reports whether the packet was a batch, whether any root exists, whether
        // unfiltered leaves remain, and the display count truncated to a byte.
        boolean hasRoots = rootCount > 0;
        boolean noLeaves = !filterLeaf && leafCount > 0;
        byte displayCountByte = (byte) displayCount;

        TypedValue event = TypedValue.ofFlags(isBatch, hasRoots, noLeaves, displayCountByte);
        ConnectionManager.addMessage(event);
    }

    public final void onNodesLoaded(boolean autoplay, boolean deal, boolean anyStakes, int currentNode) {
        // Publishes the staged table; calling this again before another node list sets nodes to
        // null, since pendingNodes is cleared here.
        nodes = pendingNodes;
        pendingNodes = null;

        // The autoplay parameter is separate from the autoPlay field: it picks controller state 9
        // (state 8 or a deal) or 7, and later chooses between selecting the leaf and sending a
        // table op.
        if (autoplay) {
            if (gameController.getState() == 8 || deal) {
                gameController.setState(9);
            } else {
                gameController.setState(7);
            }
        }

        Hashtable[] nodes = getNodeTable();

        // With the autoPlay field on, no deal and a non-zero currentNode, the client acts at once:
        // it selects the leaf, or sends a table op built from the screen's cursor and indexed
        // limit, stake and seat tables before showing the nodes.
        if (autoPlay && !deal && currentNode != 0) {
            if (autoplay) {
                selectLeaf();
                return;
            }

            sendTableOp((byte) GameScreen.getInstance2().getSession().getCursor(),
                    (byte) GameScreen.tableParams[GameScreen.getInstance2().getLimitIndex()],
                    GameScreen.tableStakes[GameScreen.getInstance2().getStakeIndex()],
                    (byte) GameScreen.tableSeats[GameScreen.getInstance2().getSeatsIndex()]);
            uiHandler.showNodes(nodes, deal, anyStakes, autoplay);
            return;
        }

        uiHandler.showNodes(nodes, deal, anyStakes, autoplay);
    }

    public final void clearMessages() {
        if (messages != null) {
            int len = messages.length;
            int i = 0;
            while (i < len) {
                messages[i] = null;
                i++;
            }
            messageCount = 0;
        }
    }

    // Ring buffer of 30 entries, each stored as a name and a text slot
    private void addMessage(String name, String text) {
        // Entry n occupies slots 2n and 2n+1; with messageCount 29 the write lands in slots 58 and
        // 59 and the index wraps to 0, overwriting the oldest entry next time.
        int idx = messageCount << 1;
        // Senders are stored unformatted, so they are uppercase with spaces.
        messages[idx] = unformatKey(name);
        messages[idx + 1] = text;
        messageCount = (messageCount + 1) % 30;

        GameScreen screen = GameScreen.getInstance2();
        if (screen != null) {
            // The screen is told after the entry is stored so it reads the new message.
            screen.onChatMessage();
        }
    }

    /**
     * Scans only sender slots, the even indexes, and matches ignoring case; the sender slot is set
     * to null while the text slot is left as it was.
     */
    public final void removeMessage(String name) {
        if (name != null) {
            int i = 0;
            while (i < messages.length) {
                if (messages[i] != null &&
                        messages[i].toUpperCase().equals(name.toUpperCase())) {
                    messages[i] = null;
                }
                i += 2;
            }
        }
    }

    private String getMessage(int offset, int type) {
        // offset 0 is the newest entry; offsets of 30 or more return null.
        if (offset >= 30) {
            return null;
        }
        offset++;
        // With messageCount 3, offset 0 gives entry (30 + 3 - 1) % 30 = 2, and offset 3 gives
        // entry 29, which is null until the ring has wrapped.
        int idx = (30 + (messageCount - offset)) % 30;
        return messages[(idx << 1) + type];
    }

    public final String getMessageSender(int offset) {
        return getMessage(offset, 0);
    }

    public final String getMessageText(int offset) {
        return getMessage(offset, 1);
    }

    /**
     * Posts a false boolean event to the controller queue.
     */
    private static void sendDisconnectNotice(boolean reconnect) {
        TypedValue event = TypedValue.ofBoolean(false);
        ConnectionManager.addMessage(event);
    }

    private void readPots(DataStream inStream) throws IOException {
        // Each pot label is posted as its own event before the sub-pot results are read.
        int potTotal = inStream.read();
        int i = 0;
        while (i < potTotal) {
            byte potId = inStream.readByte();
            String potLabel = inStream.readUTF();
            TypedValue p = TypedValue.ofByteString(potId, potLabel);
            ConnectionManager.addMessage(p);
            i++;
        }

        int subPotCount = readByteSafe(inStream);
        // The pre-decrement loop runs exactly count times and not at all for a negative count.
        while (--subPotCount >= 0) {
            byte potIdx = readByteSafe(inStream);
            byte winners = readByteSafe(inStream);
            String winnerName = unformatKey(inStream.readUTF());
            // The avatar block is always consumed, but only posted when winners is non-negative;
            // only those entries also carry an award and cards.
            readAvatar(inStream, winners >= 0, winners, winnerName);
            if (winners >= 0) {
                long award = inStream.readLong();
                byte cardCount = readByteSafe(inStream);
                // Layout is potIdx, winners, award, cardCount, then one byte-sized card per slot.
                long[] winData = new long[4 + cardCount];
                int pos = 0;
                winData[pos++] = potIdx;
                winData[pos++] = winners;
                winData[pos++] = award;
                winData[pos++] = cardCount;

                while (--cardCount >= 0) {
                    byte card = readByteSafe(inStream);
                    winData[pos++] = card;
                }

                TypedValue wp = TypedValue.ofLongsString(winData, winnerName);
                ConnectionManager.addMessage(wp);
            }
        }

        boolean hasBonus = readBooleanSafe(inStream);
        if (hasBonus) {
            byte mainPotIdx = readByteSafe(inStream);
            short bonusId = inStream.readShort();
            byte bonusAmount = readByteSafe(inStream);
            byte bonusCardCount = readByteSafe(inStream);

            // Four header slots, the cards, and three reserved slots for the player count, bonus
            // pot and score; players grow the array, so 2 cards and 1 player end at 10 slots with
            // the score in slot 9.
            long[] bonusData = new long[4 + bonusCardCount + 3];
            int pos = 0;
            bonusData[pos++] = mainPotIdx;
            bonusData[pos++] = bonusId;
            bonusData[pos++] = bonusAmount;
            bonusData[pos++] = bonusCardCount;

            // Bonus cards are longs here, unlike the byte cards of the sub-pot entries.
            while (--bonusCardCount >= 0) {
                long card = inStream.readLong();
                bonusData[pos++] = card;
            }

            byte bonusPlayerCount = readByteSafe(inStream);
            bonusData[pos++] = bonusPlayerCount;
            if (bonusPlayerCount > 0) {
                long[] expanded = new long[bonusData.length + bonusPlayerCount];
                System.arraycopy(bonusData, 0, expanded, 0, bonusData.length);
                bonusData = expanded;

                int j = 0;
                while (j < bonusPlayerCount) {
                    byte pid = readByteSafe(inStream);
                    bonusData[pos++] = pid;
                    j++;
                }
            }

            long bonusPot = inStream.readLong();
            bonusData[pos++] = bonusPot;

            byte bonusScore = readByteSafe(inStream);
            bonusData[pos] = bonusScore;

            // A trailing string is read only to advance the stream before the event is posted.
            inStream.readUTF();
            TypedValue wb = TypedValue.ofLongsType27(bonusData);
            ConnectionManager.addMessage(wb);
        }
    }

    private void readPlayersInfo(DataStream inStream) throws IOException {
        // Reads a short, a count of name and skin pairs and a list of strings to move past this
        // action's body; no event is posted.
        inStream.readShort();
        byte playerCount = inStream.readByte();

        String[] names = null;
        String[] skinNames = null;
        long[] balances = null;

        if (playerCount > 0) {
            names = new String[playerCount];
            skinNames = new String[playerCount];
            balances = new long[playerCount];
        }

        int i = 0;
        while (i < playerCount) {
            String name = inStream.readUTF();
            String skinName = inStream.readUTF();
            names[i] = name;
            skinNames[i] = skinName;
            balances[i] = 0L;
            i++;
        }

        byte nickCount = inStream.readByte();
        i = 0;
        while (i < nickCount) {
            inStream.readUTF();
            i++;
        }
    }

    private void readLobbyUpdate(DataStream inStream) throws IOException {
        // Consumes count pairs of short and string, then marks on the controller that
        // authentication was sent.
        short count = inStream.readShort();
        int i = 0;

        while (i < count) {
            inStream.readShort();
            inStream.readUTF();
            i++;
        }

        gameController.markAuthSent();
    }

    private void readProfile(DataStream inStream) throws IOException {
        // Reads the seat byte and name, then hands the avatar block to readAvatar, which posts it.
        byte param = readByteSafe(inStream);
        String key = unformatKey(inStream.readUTF());
        readAvatar(inStream, true, param, key);
    }

    private void readStatsPacket(DataStream inStream) throws IOException {
        // Skips a long, a counted list of longs and a counted list of three-byte entries, then
        // posts a type 36 event.
        inStream.readLong();
        short count = inStream.readShort();
        int i = 0;

        while (i < count) {
            inStream.readLong();
            i++;
        }

        short entryCount = inStream.readShort();
        int j = 0;

        while (j < entryCount) {
            inStream.readByte();
            inStream.readByte();
            inStream.readByte();
            j++;
        }

        TypedValue event = TypedValue.ofType36();
        ConnectionManager.addMessage(event);
    }

    private void readChat(DataStream inStream) throws IOException {
        boolean flag = inStream.readByte() == 1;
        long sender = inStream.readLong();
        String text = "";
        byte lineCount = inStream.readByte();

        int i = 0;
        while (i < lineCount) {
            String line = inStream.readUTF();
            // Each line is prefixed with a newline, so a non-empty text starts with one.
            text = new StringBuffer().append(text).append("\n").append(line).toString();
            i++;
        }

        // The notice is shown before the attachment list and move fields are read, so a failure
        // later in the packet does not hide it.
        GameScreen.getInstance2().showNotice(sender, text, false, flag);
        byte attachmentCount = inStream.readByte();

        int j = 0;
        while (j < attachmentCount) {
            inStream.readByte();
            inStream.readUTF();
            j++;
        }

        byte moveType = inStream.readByte();
        // A non-zero move type carries a long; only type 2 applies it to the host player's stamp.
        if (moveType != 0) {
            long value = inStream.readLong();

            if (moveType == 2) {
                Player.getHostPlayer().setStamp(value);
            }
        }
    }

    private void readAvatar(DataStream inStream, boolean skinPacket, byte seat, String name) throws IOException {
        // The block is read whether or not skinPacket is set, so callers can skip avatar data by
        // passing false.
        byte playerCount = readByteSafe(inStream);

        if (playerCount >= 0) {
            int[] ids = null;

            if (skinPacket) {
                // Seven part slots start at -1 and are indexed by pid; only the first seven pairs
                // are considered and out-of-range pids are ignored.
                ids = new int[7];
                AssetCache.fill(ids, -1);
            }

            int i = 0;
            while (i < playerCount) {
                byte pid = readByteSafe(inStream);
                short skinId = inStream.readShort();

                if (skinPacket && i < 7 && pid >= 0 && pid < ids.length) {
                    int menuCode = GameScreen.getAvatarPartTable(i);
                    // wrap the id into the range of the available images
                    if (menuCode > -1 && skinId >= AssetCache.getHeight(menuCode)) {
                        // With 5 images for that part a skin id of 12 becomes 12 % 5 = 2; the part
                        // table is chosen by the pair index i while the slot comes from pid.
                        skinId %= AssetCache.getHeight(menuCode);
                    }
                    ids[pid] = skinId;
                }

                i++;
            }

            if (skinPacket) {
                TypedValue wp = TypedValue.ofIntsByteString(ids, seat, name, -1);
                ConnectionManager.addMessage(wp);
            }
        }

        // Seat -1 with a posted avatar marks the controller as waiting.
        if (skinPacket && seat == -1) {
            gameController.markWaiting(true);
        }
    }

    public final synchronized boolean sendRawCommand(String cmd) {
        // Sends the command without formatKey, unlike requestCommand.
        acquireWriter(4, 2053);
        writeUTF(cmd);
        return releaseWriter();
    }

    public final synchronized boolean sendChatMessage(int type, String msg) {
        // Type -1 sends nothing and returns false; otherwise the host player's message is echoed
        // into the chat ring even when the send failed.
        if (type != -1) {
            acquireWriter(4, 2054);
            writeByte(type);
            writeUTF(msg);

            boolean result = releaseWriter();

            if (Player.getHostPlayer() != null) {
                String hostName = Player.getHostPlayer().getName();
                if (hostName != null && hostName.length() > 0) {
                    String text = msg != null ? msg : "";
                    addMessage(hostName, text);
                }
            }

            return result;
        }

        return false;
    }

    public final synchronized boolean sendInvite(String user, String msg) {
        // The user goes through formatKey and the message is echoed into the chat ring under the
        // host player's name whatever the send result.
        acquireWriter(2, 1047);
        writeUTF(formatKey(user));
        writeUTF(msg);

        boolean result = releaseWriter();

        if (Player.getHostPlayer() != null) {
            String hostName = Player.getHostPlayer().getName();
            String text = msg != null ? msg : "";
            addMessage(hostName, text);
        }

        return result;
    }

    public final boolean isConnected() {
        return connection.isConnected();
    }

    public final boolean isConnecting() {
        return connection.isConnecting();
    }

    public final boolean isDisconnecting() {
        return connection.isDisconnecting();
    }

    public final boolean isIdle() {
        return connection.isIdle();
    }

    public final boolean isInitialized() {
        // Returns false when no session was created, unlike the other state checks.
        if (connection != null && connection.isInitialized()) {
            return true;
        } else {
            return false;
        }
    }

    private void writeUTF(String str) {
        // Each write helper does nothing once writerReady is false and turns it false on an
        // IOException, so a packet fails as a whole and releaseWriter reports it.
        if (writerReady) {
            try {
                outStream.writeUTF(str);
            } catch (IOException e) {
                writerReady = false;
            }
        }
    }

    private void writeInt(int v) {
        if (writerReady) {
            try {
                outStream.writeInt(v);
            } catch (IOException e) {
                writerReady = false;
            }
        }
    }

    private void writeLong(long v) {
        if (writerReady) {
            try {
                outStream.writeLong(v);
            } catch (IOException e) {
                writerReady = false;
            }
        }
    }

    private void writeBoolean(boolean v) {
        if (writerReady) {
            try {
                outStream.writeBoolean(v);
            } catch (IOException e) {
                writerReady = false;
            }
        }
    }

    private void writeByte(int v) {
        if (writerReady) {
            try {
                outStream.writeByte(v);
            } catch (IOException e) {
                writerReady = false;
            }
        }
    }

    private void writeShort(int v) {
        if (writerReady) {
            try {
                outStream.writeShort(v);
            } catch (IOException e) {
                writerReady = false;
            }
        }
    }

    // Waits until no other packet is being written, then opens a new one
    private synchronized void acquireWriter(int type, int command) {
        // wait releases the monitor; an interrupt is ignored and the loop keeps waiting, so each
        // acquireWriter must be followed by releaseWriter or later senders wait forever.
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }

        locked = true;
        outStream = connection.openStream(type, command);
        // A null stream leaves the lock taken but disables every write until releaseWriter.
        writerReady = (outStream != null);
    }

    private synchronized boolean releaseWriter() {
        // Flushes only a packet whose open and writes all succeeded; the lock is always cleared
        // and all waiting senders woken.
        if (writerReady) {
            connection.flush();
        }

        locked = false;
        notifyAll();
        return writerReady;
    }

    public static String formatKey(String name) {
        if (name == null || name.length() == 0) {
            return name;
        }

        // Lowercases, turns spaces into underscores and capitalizes the first character, so "BIG
        // BLIND" becomes "Big_blind"; null and empty strings are returned as they are.
        char[] chars = name.toLowerCase().replace(' ', '_').toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        return new String(chars);
    }

    public static String unformatKey(String name) {
        if (name == null || name.length() == 0) {
            return name;
        }

        // Uppercases and turns underscores into spaces, so "Big_blind" becomes "BIG BLIND"; the
        // original letter case is not restored.
        return name.toUpperCase().replace('_', ' ');
    }

    public final void notifyPlayer(int type, int code, String message) {
        // Clearing pending 29761 ends the busy state set by node-list packets.
        resetWaiting();
        clearPending(29761);

        boolean allow = true;
        int eventType = 0;
        boolean deduplicate = false;
        String eventTitle = Font2.getText(136);

        // Type 1 maps to event 0 and is only deduplicated for code 1, which is also dropped while
        // not logged in; 2 and 3 map to events 1 and 2 with deduplication; any other type maps to
        // 4 with title text 137 and is never deduplicated.
        if (type == 1) {
            eventType = 0;
            if (code == 1) {
                deduplicate = true;
                allow = gameController.isLoggedIn();
            }
        } else if (type == 2) {
            eventType = 1;
            deduplicate = true;
        } else if (type == 3) {
            eventType = 2;
            deduplicate = true;
        } else {
            eventType = 4;
            eventTitle = Font2.getText(137);
        }

        // Drops a message whose hash matches one of the last six shown
        if (allow && deduplicate && message != null) {
            // Uses the platform default charset, so the hash depends on how the message encodes on
            // this device.
            byte[] data = message.getBytes();
            boolean novel = true;

            if (data != null) {
                int len = data.length;
                long hash = 0L;

                int i = 0;
                while (i < len) {
                    long rotated = hash << 13 | hash >> 51;
                    hash = rotated ^ data[i];
                    i++;
                }

                int k = 0;

                // The new hash is compared with all six stored ones before it is recorded; a
                // repeated notice is dropped but its hash is still written, keeping it in the
                // history longer.
                while (k < 6 && novel) {
                    novel = recentHashes[k] != hash;
                    k++;
                }

                recentHashes[historyIndex] = hash;
                historyIndex++;
                if (historyIndex >= 6) {
                    historyIndex = 0;
                }
            } else {
                novel = false;
            }

            allow = novel;
        }

        if (allow) {
            gameController.addEvent(eventType, code, message, eventTitle);
        }
    }

    public final void dispatchPacket(int command, DataStream inStream) {
        // Clears busy unless a request is pending, then decodes; runtime exceptions from decoding
        // are swallowed so a bad packet never escapes to the caller.
        resetWaiting();

        try {
            handlePacket(command, inStream);
        } catch (RuntimeException e) {
        }
    }

    public final void reportError(int level, int code, String text) {
        resetWaiting();

        clearPending(29761);

        StringBuffer errMsg = new StringBuffer();
        // With code 5 the event title is "ERROR #5", and the text is shown as an event of type 5
        // at the given level.
        errMsg.append("ERROR #").append(code);
        ConnectionManager controller = gameController;
        int eventType = 5;
        String label = errMsg.toString();
        controller.addEvent(eventType, level, text, label);

        // Only level 8192 triggers recovery: the reconnect path when canAct allows it, otherwise
        // UI state 13, action 60 << 10 | 17 = 61457 and a popup.
        if (level == 8192) {
            if (canAct()) {
                handleReconnect();
            } else {
                uiHandler.setState(13);
                GameScreen screen = uiHandler;
                int elementId = 60;
                int actionId = 17;
                int composed = elementId << 10;
                composed |= actionId;
                screen.onAction(composed);

                GameScreen screen2 = uiHandler;
                int firstId = 60;
                int secondId = 6;
                screen2.showPopup(firstId, secondId);
            }
        }
    }

    public final void setWaiting() {
        busy = true;
    }

    public final void resetWaiting() {
        // A pending request keeps busy set; only clearPending or clearBusy clear it then.
        if (pendingRequest == -1) {
            busy = false;
        }
    }

    public final void clearBusy() {
        busy = false;
    }

    public final void clearPending(int requestType) {
        // Only the matching request code clears the pending state, so a different code leaves busy
        // untouched.
        if (requestType == pendingRequest) {
            busy = false;
            pendingRequest = -1;
        }
    }

    public final void flushInput() {
        // Passing the current code always matches, so this clears any pending request.
        clearPending(pendingRequest);
    }

    public final boolean isBusy() {
        return busy;
    }

    public final void retryConnect(boolean allow) {
        ClientSession session = connection;
        boolean active = false;

        if (active && !session.isConnected() && session.isIdle()) {
            session.reconnect();
        }
    }

    public final void connect() {
        // Controller state 1 is set before the connect call, and skipNextUpdate is cleared so the
        // first node list after connecting is used.
        gameController.setState(1);
        connection.connect();
        skipNextUpdate = false;
    }

    public final void disconnect() {
        // The controller moves to state 0 even if the session was never initialized.
        if (connection.isInitialized()) {
            connection.disconnect();
        }
        gameController.setState(0);
    }

    public final ItemTable getRoster() {
        return roster;
    }

    public final void disableAutoModes() {
        // Both auto modes off; like the two methods below it tells the session, sends the leave
        // request and sets controller state 8, which makes readNodeList filter leaves.
        autoCheck = false;
        autoPlay = false;

        GameScreen.getInstance2().getSession().setAuto(autoCheck);

        sendLeaveRequest();
        gameController.setState(8);
    }

    public final boolean isAutoPlay() {
        return autoPlay;
    }

    public final void disableAutoPlay() {
        autoPlay = false;
    }

    public final void enableAutoCheck() {
        // Turns autoPlay on and autoCheck off.
        autoCheck = false;
        autoPlay = true;

        GameScreen.getInstance2().getSession().setAuto(autoCheck);

        sendLeaveRequest();
        gameController.setState(8);
    }

    public final void enableAutoMuck() {
        // Turns autoCheck on and autoPlay off, so selectSeat will send choice 1.
        autoPlay = false;
        autoCheck = true;

        GameScreen.getInstance2().getSession().setAuto(autoCheck);

        sendLeaveRequest();
        gameController.setState(8);
    }

    public final void startNextHand() {
        // An idle session shows dialog 10 instead of sending; otherwise a refresh is sent and the
        // controller moves to state 6.
        if (connection.isIdle()) {
            GameScreen.getInstance2().showDialog(10, -1);
            return;
        }

        sendRefresh();
        gameController.setState(6);
    }

    public final void selectSeat(Hashtable[] nodeList, int index) {
        if (connection.isIdle()) {
            GameScreen.getInstance2().showDialog(10, -1);
            return;
        }

        // Out-of-range or null input sends nothing and leaves the state unchanged.
        boolean isValid = nodeList != null && index >= 0 && index < nodeList.length;
        if (!isValid) {
            return;
        }

        if (autoPlay && isRootNode(nodeList, index)) {
            GameScreen.getInstance2().resetSelection();
            GameScreen screen = GameScreen.getInstance2();
            int menuId = 53;
            // In auto-play a root selection sends nothing to the server and instead triggers the
            // menu action 53 << 10 | 0x11 = 54289.
            screen.onAction(0x11 | menuId << 10);
            return;
        }

        // The choice byte is 2 in auto-play, 1 in auto-check and 0 otherwise; state 6 is set
        // whatever the send result.
        selectNode(nodeList, index, autoPlay ? 2 : (autoCheck ? 1 : 0));
        gameController.setState(6);
    }

    public final void selectLeaf() {
        if (connection.isIdle()) {
            GameScreen.getInstance2().showDialog(10, -1);
            return;
        }

        // Sends the stored leafNode and moves the controller to state 6, unless the session is
        // idle.
        selectLeafNode();
        gameController.setState(6);
    }

    public final void pause() {
        // The controller moves to state 0 before the session is paused.
        gameController.setState(0);
        connection.pause();
    }
}
