/*
 * Coordinates the game screen with the GameProtocol link and with a local ActionPlanner used in
 * offline mode. An integer state drives setup: setState(2) queues the login request, and
 * setState(3) queues follow-up requests whose completion flags are still false. Action codes are
 * queued without duplicates, up to 20, and pollMessage runs the head one per call, removing it
 * only once its request reports success. Bet actions go to the planner when offline and to the
 * link otherwise, under a shared three-second throttle. Chat events and a static message queue are
 * kept in synchronized Vectors.
 */
package app.menu;

import app.game.ActionPlanner;
import app.game.GameScreen;
import app.player.TypedValue;
import app.text.Font2;
import core.AssetCache;

import java.util.Vector;

public final class ConnectionManager {
    /**
     * Registers this instance as the one getInstance returns. avatarSent starts true, so entering
     * state 3 queues action 1 rather than 5; the 20 action slots are filled with -1 and counted as
     * empty.
     */
    public ConnectionManager(GameScreen gameScreen) {
        connectPending = false;
        avatarSent = true;
        waitingRetry = false;
        loginDone = false;
        initDone = false;
        authSent = false;
        ackDone = false;
        bootDone = false;
        wasConnected = false;
        offline = false;
        dirty = false;

        this.callbacks = gameScreen;
        state = 0;
        current = this;
        offlineChannel = new ActionPlanner();
        link = new GameProtocol(this, callbacks);
        this.events = new Vector();
        this.pendingActions = new int[20];
        AssetCache.fill(this.pendingActions, -1);
        this.pendingCount = 0;
        this.dirty = false;
        this.offline = false;
    }

    /**
     * Releases the link and drops it, then clears the static instance, so getInstance returns null
     * afterwards and the status queries below report false because each checks link for null.
     */
    public final void release() {
        if (link != null) {
            link.release();
            link = null;
        }
        current = null;
        callbacks = null;
    }

    public final boolean isConnected() {
        return link != null && link.isConnected();
    }

    public final boolean isBusy() {
        return link != null && link.isConnecting();
    }

    public final boolean isDisconnecting() {
        return link != null && link.isDisconnecting();
    }

    public final boolean isIdle() {
        return link != null && link.isIdle();
    }

    /**
     * Both directions clear the shared message queue and reset the screen's session when there is
     * one. Going online while unconnected sends the screen to state 10 and stops; when connected,
     * it re-queues action 5 if the avatar is still unsent. Going offline disconnects a live link
     * and zeroes pendingCount, so queued actions are dropped.
     */
    public final void setOnline(boolean online) {
        clearMessages();

        if (callbacks != null && callbacks.getSession() != null) {
            callbacks.getSession().reset();
        }

        if (online) {
            this.offline = false;
            dirty = false;
            if (!isConnected()) {
                callbacks.setState(10);
                return;
            }

            if (!avatarSent) {
                queueAction(5);
            }
        } else {
            if (isConnected()) {
                link.disconnect();
            }
            this.dirty = false;
            this.offline = true;
            this.pendingCount = 0;
        }
    }

    public final boolean isOffline() {
        return offline;
    }

    public static ConnectionManager getInstance() {
        return current;
    }

    public final GameProtocol getLink() {
        return link;
    }

    public final ActionPlanner getOfflineChannel() {
        return offlineChannel;
    }

    public final ItemTable getConfig() {
        return link.getRoster();
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * setState(2) queues action 0 unless test mode is on. If a login already completed, the method
     * moves straight to state 3, which queues the follow-up actions, and puts the screen in state
     * 13; otherwise it queues action 3.
     */
    final void beginHandshake() {
        setState(2);

        if (!loginDone) {
            queueAction(3);
        } else {
            setState(3);
            callbacks.setState(13);
        }
    }

    /**
     * Going offline first zeroes the action queue; the actions that setState(3) then queues stay
     * stored, but pollMessage runs none of them while offline.
     */
    final void abortLogin() {
        setOnline(false);
        setState(3);
        callbacks.showMainMenu();
    }

    /**
     * Adds a type 3 chat event built from localized texts and the link's user name. It sets
     * loginDone, so a later beginHandshake skips straight to state 3. The screen name is only
     * updated for a non-empty name.
     */
    final void onLogin(String name) {
        setState(3);

        String user = link.getUserName();
        addEvent(3, 1, Font2.getText(147) + "\n" + user, Font2.getText(352));
        callbacks.setState(12);

        if (name != null && name.length() > 0) {
            callbacks.showUserName(name);
            callbacks.setPlayerName(name);
        }

        loginDone = true;
    }

    public final boolean isLoginDone() {
        return loginDone;
    }

    /**
     * The first switch sets the link's waiting flag for states 1, 6, 8 and 11, clears it for 2 to
     * 5, 7, 9 and 10, and leaves it alone for any other value, so link must exist for those
     * states.
     */
    public final void setState(int newState) {
        state = newState;

        switch (newState) {
            case 1:
            case 6:
            case 8:
            case 11:
                link.setWaiting();
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
                link.resetWaiting();
                break;

            default:
                break;
        }

        switch (newState) {
            case 2:
                if (!testMode) {
                    queueAction(0);
                }
                break;

            // With every flag false except avatarSent, the queue gains 1, 2, 4, 7. With avatarSent
            // false it gains 5, 2, 4, 7 and waitingRetry turns true, so later entries skip action
            // 1. queueAction's duplicate check keeps re-entries from doubling requests.
            case 3:
                bootDone = true;
                if (!avatarSent) {
                    queueAction(5);
                    waitingRetry = true;
                } else if (!waitingRetry) {
                    queueAction(1);
                }

                if (!initDone) {
                    queueAction(2);
                }

                if (!authSent) {
                    queueAction(4);
                }

                if (!ackDone) {
                    queueAction(7);
                }
                break;

            default:
                break;
        }
    }

    public final boolean isBootDone() {
        return bootDone;
    }

    public final void sendByte(byte value, boolean flag) {
        if (offline) {
            offlineChannel.claimSlot(value);
        } else {
            link.requestProfile(value, true);
        }
    }

    public final boolean sendKey(byte value) {
        if (!canSend()) {
            return false;
        }

        if (offline) {
            offlineChannel.assignSlots(value);
        } else {
            link.sendBet(value);
        }
        return true;
    }

    public final void flushInput() {
        link.flushInput();
    }

    public final void sendByteNoWait(byte value) {
        if (offline) {
            offlineChannel.tick();
        } else {
            link.sendSimpleBet(value);
        }
    }

    /**
     * Each stake method passes one operation code (31 here, 19 check, 20 call, 21 raise, 22
     * all-in) and an amount (-1 for fold and check) to the planner when offline or to the link
     * otherwise. They share canSend's timer with sendKey, so a raise two seconds after an accepted
     * check returns false and sends nothing.
     */
    public final boolean sendFold(byte value) {
        if (!canSend()) {
            return false;
        }

        if (offline) {
            offlineChannel.applyAction(value, 31, -1L);
        } else {
            link.sendStakeOp(value, 31, -1L);
        }
        return true;
    }

    public final boolean sendCheck(byte value) {
        if (!canSend()) {
            return false;
        }

        if (offline) {
            offlineChannel.applyAction(value, 19, -1L);
        } else {
            link.sendStakeOp(value, 19, -1L);
        }
        return true;
    }

    public final boolean sendCall(byte value, long amount) {
        if (!canSend()) {
            return false;
        }

        if (offline) {
            offlineChannel.applyAction(value, 20, amount);
        } else {
            link.sendStakeOp(value, 20, amount);
        }
        return true;
    }

    public final boolean sendRaise(byte value, long amount) {
        if (!canSend()) {
            return false;
        }

        if (offline) {
            offlineChannel.applyAction(value, 21, amount);
        } else {
            link.sendStakeOp(value, 21, amount);
        }
        return true;
    }

    public final boolean sendAllIn(byte value, long amount) {
        if (!canSend()) {
            return false;
        }

        if (offline) {
            offlineChannel.applyAction(value, 22, amount);
        } else {
            link.sendStakeOp(value, 22, amount);
        }
        return true;
    }

    /**
     * pollMessage treats a true result for action 7 as completion and records ackDone.
     */
    public final boolean hasInput(int token) {
        return link.sendLevelChange(token);
    }

    public final void clearInput() {
        link.sendSitOutToggle();
    }

    public final void requestStatus(int tableId) {
        link.sendTableFlag(25, false);
    }

    public final void sendDimensions(int width, int height) {
        link.sendSeatSetting(12, 12, true);
    }

    public final void sendBatch(Vector list) {
        link.sendPlayerList(list, true);
    }

    /**
     * The first call passes because lastSendTime starts at zero. Example: last accepted at 10000
     * ms, a call at 12500 gives false and keeps the stamp; one at 13001 gives true and stamps
     * 13001.
     */
    private boolean canSend() {
        boolean canSend = (System.currentTimeMillis() - lastSendTime > 3000L);
        if (canSend) {
            lastSendTime = System.currentTimeMillis();
        }
        return canSend;
    }

    public final void setLastSendTime(long value) {
        lastSendTime = value;
    }

    public final int getState() {
        return state;
    }

    /**
     * True for state 3 and states 5 to 9; e.g. 4 and 10 give false.
     */
    final boolean isLoggedIn() {
        return state >= 3 && state != 4 && state < 10;
    }

    final boolean isRawFormInput() {
        return loginDone;
    }

    /**
     * Types 4 and 5 go to the front, so popEvent returns them before older entries, with the
     * newest of them first; other types append in arrival order.
     */
    public final void addEvent(int type, int code, String message, String sender) {
        synchronized (events) {
            ChatEntry event = new ChatEntry(type, code, message, sender);
            switch (type) {
                case 4:
                case 5:
                    events.insertElementAt(event, 0);
                    break;
                default:
                    events.addElement(event);
                    break;
            }
        }
    }

    /**
     * Removes and returns the head entry, or null when empty; the check and the removal hold one
     * lock, so two callers never get the same entry.
     */
    public final ChatEntry popEvent() {
        synchronized (events) {
            if (events.size() > 0) {
                ChatEntry event = (ChatEntry) events.elementAt(0);
                events.removeElementAt(0);
                return event;
            }
        }
        return null;
    }

    public final int getEventCount() {
        int size;
        synchronized (events) {
            size = events.size();
        }
        return size;
    }

    public final void connect() {
        connectPending = false;
        link.connect();
    }

    /**
     * Clearing connectPending stops pollMessage from connecting later; the link is only told to
     * disconnect when present, online and not already disconnecting.
     */
    public final void disconnect() {
        if (connectPending) {
            connectPending = false;
        }

        if (!isDisconnecting() && !offline && link != null) {
            link.disconnect();
        }
    }

    public final boolean hasData() {
        boolean hasLocal = hasLocalData();
        if (link != null) {
            hasLocal = hasLocal || link.isBusy();
        }
        return hasLocal;
    }

    /**
     * Each call lets the link retry its connection and starts a deferred connect once the link is
     * idle. Then, in a state above 1 while online, it runs the queued action at the head. Example:
     * queue 1, 2, 4, 7 and requestProfile returns false, so the queue stays; on a later call it
     * returns true and the queue becomes 2, 4, 7.
     */
    public final TypedValue pollMessage(boolean allowAction, boolean includeFold, boolean allowType) {
        TypedValue result = null;

        if (link != null) {
            link.retryConnect(false);
        }

        if (connectPending && !offline && isIdle()) {
            connect();
        }

        boolean processGame = (state > 1 && !offline) ? true : false;

        if (processGame) {
            int action = dequeueAction(false);
            if (action >= 0) {
                boolean actionCompleted = false;
                switch (action) {
                    case 1:
                        actionCompleted = link.requestProfile((byte) -1, false);
                        break;
                    case 2:
                        actionCompleted = link.requestAchievements();
                        break;
                    case 3:
                        actionCompleted = link.requestBalance();
                        break;
                    case 4:
                        actionCompleted = link.requestLobbyUpdate();
                        break;
                    case 6:
                        actionCompleted = link.sendDeal();
                        break;
                    case 5:
                        if (offline) {
                            actionCompleted = true;
                            avatarSent = false;
                        } else {
                            actionCompleted = link.sendAvatar();
                            avatarSent = actionCompleted;
                        }
                        break;
                    case 0:
                        actionCompleted = link.requestLogin();
                        break;
                    case 7:
                        actionCompleted = hasInput(0);
                        if (actionCompleted) {
                            ackDone = true;
                        }
                        break;
                }

                // Only a successful request leaves the queue, so a failing head is retried on
                // every call and blocks the actions behind it.
                if (actionCompleted) {
                    dequeueAction(true);
                }
            }
        }

        // Offline, messages are handed out whatever the state. includeFold is passed as the type
        // 29 filter and allowType as the filter for types 1, 2, 23 and 24.
        if ((processGame || offline) && allowAction && hasMessages()) {
            result = takeMessage(includeFold, allowType);
        }

        // The planner only advances while dirty is set, as startOfflineGame does.
        if (offline && offlineChannel != null && dirty) {
            offlineChannel.update();
        }

        return result;
    }

    public final void startOfflineGame(String name, int table, int limit, int blind, int interval, int opponents) {
        offlineChannel.start(name, table, limit, blind, interval, opponents);
        dirty = true;
    }

    /**
     * The message queue is static and shared by every instance; each access locks the Vector
     * itself.
     */
    public static void addMessage(TypedValue msg) {
        synchronized (pendingMessages) {
            pendingMessages.addElement(msg);
        }
    }

    private static boolean hasMessages() {
        boolean hasAny;
        synchronized (pendingMessages) {
            hasAny = (pendingMessages != null && pendingMessages.size() > 0);
        }
        return hasAny;
    }

    // Takes the first queued message that is not filtered out: type 29 and/or types 1, 2, 23, 24 on request.
    private static TypedValue takeMessage(boolean excludeTypeA, boolean excludeTypeB) {
        // Skipped messages stay in place and in order; e.g. types 29, 5, 29 with the type 29
        // filter yield the type 5 message and leave 29, 29. Returns null when every message is
        // filtered.
        TypedValue result = null;

        if (hasMessages()) {
            synchronized (pendingMessages) {
                for (int index = 0; result == null && index < pendingMessages.size(); ) {
                    result = (TypedValue) pendingMessages.elementAt(index);
                    
                    boolean skip = (excludeTypeA && result.getType() == 29) ? true : false;
                    if (!skip && excludeTypeB) {
                        skip = (result.getType() == 1 || result.getType() == 24 || result.getType() == 23 || result.getType() == 2);
                    }

                    if (skip) {
                        index++;
                        result = null;
                    } else {
                        pendingMessages.removeElementAt(index);
                        break;
                    }
                }
            }
        }

        return result;
    }

    public static void clearMessages() {
        synchronized (pendingMessages) {
            if (pendingMessages != null) {
                pendingMessages.removeAllElements();
            }
        }
    }

    public final synchronized void resetSession(boolean withRejoin) {
        if (withRejoin) {
            link.requestRejoin();
        }
        clearMessages();
    }

    /**
     * Static, so it affects every instance: while true, entering state 2 queues no login action.
     */
    public static void setTestMode(boolean value) {
        testMode = value;
    }

    /**
     * These markers set the flags that setState(3) reads: initDone stops action 2, waitingRetry
     * stops action 1 and authSent stops action 4 from being queued again.
     */
    public final void markInitDone(boolean flag) {
        initDone = true;
    }

    public final void markWaiting(boolean flag) {
        waitingRetry = true;
    }

    public final void markAuthSent() {
        authSent = true;
    }

    /**
     * Appends the code unless it is already queued or all 20 slots are used, in which case it is
     * dropped silently; e.g. queue 1, 2 plus 2 stays 1, 2, and plus 5 becomes 1, 2, 5. Queuing 5
     * marks the avatar unsent even when the code was a duplicate or was dropped.
     */
    public final void queueAction(int action) {
        synchronized (pendingActions) {
            boolean exists = false;
            int index = 0;
            while (!exists && index < pendingCount) {
                exists = (pendingActions[index++] == action);
            }

            if (!exists && pendingCount < 20) {
                pendingActions[pendingCount++] = action;
            }
        }

        if (action == 5) {
            avatarSent = false;
        }
    }

    /**
     * With remove false it only peeks. Removing shifts the rest left, e.g. 5, 2, 4 returns 5 and
     * leaves 2, 4, with the old last value beyond pendingCount. Returns -1 when the queue is
     * empty.
     */
    private synchronized int dequeueAction(boolean remove) {
        int result;
        synchronized (pendingActions) {
            if (pendingCount <= 0) {
                result = -1;
            } else {
                result = pendingActions[0];

                if (remove) {
                    pendingCount--;
                    int index = 0;
                    while (index < pendingCount) {
                        pendingActions[index] = pendingActions[index + 1];
                        index++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Offline it does nothing and returns false; online it pauses a connected link, clears its
     * waiting flag and returns true.
     */
    public final boolean pauseIfConnected() {
        boolean paused = false;

        if (!offline) {
            wasConnected = link.isConnected();
            if (wasConnected) {
                link.pause();
                link.resetWaiting();
                paused = true;
            }
        }

        return paused;
    }

    public final void flushLocalChannel() {
        if (offline && offlineChannel != null) {
            offlineChannel.markSkip();
        }
    }

    /**
     * Always false online; offline it reports the skip mark set by flushLocalChannel.
     */
    public final boolean hasLocalData() {
        if (offline && offlineChannel != null) {
            return offlineChannel.isSkipped();
        }
        return false;
    }

    public final boolean isAvatarSent() {
        return avatarSent;
    }

    public final void setAvatarSent(boolean value) {
        avatarSent = value;
    }

    /**
     * pollMessage then connects on its next call made while online with an idle link.
     */
    public final void markConnectPending() {
        connectPending = true;
    }

    private GameScreen callbacks;
    private GameProtocol link;
    private ActionPlanner offlineChannel;
    private int state;
    private Vector events;
    private int[] pendingActions;
    private int pendingCount;
    private long lastSendTime;
    private boolean connectPending;
    private boolean avatarSent;
    private static boolean testMode;
    private boolean waitingRetry;
    private boolean loginDone;
    private boolean initDone;
    private boolean authSent;
    private boolean ackDone;
    private boolean bootDone;
    private boolean wasConnected;
    private boolean offline;
    private boolean dirty;
    private static Vector pendingMessages = new Vector();
    private static ConnectionManager current;
}
