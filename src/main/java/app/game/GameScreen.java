/*
 * Runs the poker client's screens, table and event handling on one game thread. The constructor
 * registers the singleton and the UI tables, and onInit2 builds the offer settings, the host
 * player, the BetController session and the ConnectionManager, then opens the loading screen. Each
 * onTick first applies texts queued by the connection's thread, then handles the loading flow, a
 * modal message, queued connection events and pending leave or restart requests, and then either
 * the table or the option selectors. At the table, handle() rebuilds the seat, card, bet and pot
 * state from polled TypedValue events, and drawPanel paints it. The player's seat and move choices
 * wait in pendingSeat and pendingMove until the connection accepts them.
 */
package app.game;

import app.menu.ChatEntry;
import app.menu.ConnectionManager;
import app.menu.ItemTable;
import app.player.BetController;
import app.player.Player;
import app.player.TypedValue;
import app.text.Font2;
import core.AssetCache;
import core.Rect;
import core.graphics.GraphicsContext;
import core.math.RandomUtil;
import ui.BaseScreen;
import ui.widget.Widget;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The main game class: the screen flow that the bank's UI tables describe, the poker table
 * and the consumer of the game events that the offline dealer and the server post.
 */
public final class GameScreen extends BaseScreen
{
    // screens, rows of the screen table
    public static final int SCREEN_LOADING = 0;
    /**
     * Each screen number is a row passed to setSelectedIndex, or is shifted left by 10 into an
     * action such as 16 | screen << 10 (setState) or 17 | screen << 10 (onAction).
     */
    public static final int SCREEN_MAIN = 16;
    public static final int SCREEN_SETUP = 2;
    public static final int SCREEN_TABLE = 3;
    public static final int SCREEN_LANGUAGE = 5;
    public static final int SCREEN_FORM = 11;
    public static final int SCREEN_ONLINE = 12;
    public static final int SCREEN_LOBBY = 14;
    public static final int SCREEN_UPSELL = 15;
    public static final int SCREEN_CHAT = 17;
    public static final int SCREEN_BUDDIES = 18;
    public static final int SCREEN_BUDDY = 21;
    public static final int SCREEN_INVITATION = 22;

    // widget property rows that the code looks for
    private static final int KIND_TITLE = 1;
    /**
     * Matched against Widget.getKind() by findByKind and tickOptions; tickOptions only reacts to a
     * focused widget of kind 7, 8 or 18.
     */
    private static final int KIND_LIST = 2;
    private static final int KIND_BAR = 3;
    private static final int KIND_SOFT_LEFT = 5;
    private static final int KIND_SOFT_RIGHT = 6;
    private static final int KIND_SPINNER = 7;
    private static final int KIND_MODE = 8;
    private static final int KIND_AVATAR_PART = 18;

    // game actions, beside BaseScreen's
    private static final int ACTION_PLAY = 24;
    /**
     * onAction compares these with the low 10 bits of an action (action & 1023); the bits above
     * carry an argument such as a row index, read back as action >> 10.
     */
    private static final int ACTION_LEAVE = 25;
    private static final int ACTION_PRACTICE = 26;
    private static final int ACTION_BUY = 27;
    private static final int ACTION_STORE = 28;
    private static final int ACTION_UPSELL_BACK = 29;
    private static final int ACTION_ONLINE = 30;
    private static final int ACTION_SUBMIT = 31;
    private static final int ACTION_NODE = 32;
    private static final int ACTION_LOBBY = 33;
    private static final int ACTION_SAY = 35;
    private static final int ACTION_NEW_TABLE = 36;
    private static final int ACTION_CREATE = 37;
    private static final int ACTION_ROSTER = 38;
    private static final int ACTION_PLAYERS = 39;
    private static final int ACTION_BUDDY = 40;
    private static final int ACTION_ADD_BUDDY = 41;
    private static final int ACTION_INVITE = 42;
    private static final int ACTION_REMOVE_BUDDY = 43;
    private static final int ACTION_ANSWER = 44;
    private static final int ACTION_SAVE_AVATAR = 45;
    /** Text slots: the name typed to add a buddy, the buddy chosen, the invitation, the player list's rows and the hands played / won. */
    private static final int TEXT_BUDDY_FIELD = 516;
    /**
     * Buddy-list slots: ACTION_BUDDY writes the chosen name into 517, and ACTION_INVITE sends it
     * with the line typed into 522.
     */
    private static final int TEXT_BUDDY = 517;
    private static final int TEXT_INVITATION = 519;
    private static final int TEXT_INVITE_LINE = 522;
    /**
     * The best-players rows use 527 to 532: event 35 fills at most six of them.
     */
    private static final int TEXT_PLAYERS = 527;
    /**
     * The label for hands played and won; event 33 writes the composed line into the next slot,
     * 534.
     */
    private static final int TEXT_ROUNDS = 533;
    private static final int TEXT_INVITES = 535;
    private static final int TEXT_CHAT = 510;
    /** Text slots of the lobby's rows, one per room or table the server lists. */
    private static final int TEXT_NODES = 503;
    /** Text slots of the server's form: title, header, the field's label and the value typed in. */
    private static final int TEXT_FORM_TITLE = 497;
    /**
     * setState(11) fills 497 with the form's title, 498 with its header and 499 with the field
     * label; ACTION_SUBMIT reads the typed value back from 500.
     */
    private static final int TEXT_FORM_FIELD = 500;

    // texts the table shows
    private static final int TEXT_FOLD = 450;
    /**
     * moveText maps move codes 19 to 22 to check, call, raise and all-in, and any other code to
     * fold.
     */
    private static final int TEXT_CHECK = 451;
    private static final int TEXT_CALL = 452;
    private static final int TEXT_RAISE = 453;
    private static final int TEXT_ALL_IN = 454;
    private static final int TEXT_POT = 455;
    private static final int TEXT_PICK_SEAT = 456;
    private static final int TEXT_NEXT_HAND = 457;
    private static final int TEXT_SKIP = 458;
    private static final int TEXT_WINS = 459;
    private static final int TEXT_BLINDS = 460;
    private static final int TEXT_THINKING = 461;
    private static final int TEXT_SKIPPING = 462;

    /**
     * A shared text slot that drawString, setScratch and the message box overwrite. A text drawn
     * through it must be drawn before the next write to it.
     */
    private static final int SCRATCH = 183;
    /**
     * RANKS is indexed by the rank 1..13 from decodeCard, so index 0 is never shown; SUITS is
     * indexed by suit 0..3.
     */
    private static final String[] RANKS = {"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    private static final String[] SUITS = {"c", "d", "h", "s"};

    /** Table options for the limit, stakes and seat selectors (getLimitIndex, getStakeIndex, getSeatsIndex). */
    public static final byte[] tableParams = {0, 1, 2};
    /**
     * The chosen stake goes to startOfflineGame as (int) tableStakes[stakeIndex].
     */
    public static final long[] tableStakes = {1, 5, 25, 100, 500};
    /** Hands between two doublings of the blinds, for each mode (getModeIndex). */
    private static final int[] blindIntervals = {20, 10, 5};
    /**
     * The selectable seat counts, indexed by seatsIndex and wrapped by tickOptions.
     */
    public static final byte[] tableSeats = {2, 4, 6, 8};

    /**
     * Set by the constructor. drawTextSlot is static and reads the frame count through it, so a
     * GameScreen must already exist when it is called.
     */
    private static GameScreen instance;

    /**
     * Created in onInit2; nearly every table and online action goes through it, so nothing may use
     * it before onInit2 has run.
     */
    private ConnectionManager connection;
    /**
     * The session also created in onInit2. Online, it holds the turn timer and the mode that case
     * 7 and showResults set.
     */
    private BetController session;
    private int limitIndex;
    private int stakeIndex;
    private int seatsIndex;
    /**
     * The number of opponents for an offline game, starting at 3. tickOptions keeps it between 1
     * and 7.
     */
    private int opponentCount = 3;
    private int modeIndex;
    /**
     * A request that onTick consumes once: 5 leaves the table, and 26 (ACTION_PRACTICE) starts the
     * next practice game. showResult sets it, and changeState can set it from outside.
     */
    private int gameState;
    /**
     * While messageText is non-null, onTick only waits for the message to be dismissed and
     * onRender draws the box over the screen.
     */
    private String messageTitle;
    private String messageText;

    // the table as the events describe it
    private String[] seatNames = new String[8];
    /**
     * Per-seat state for seats 0..7, filled by handle() from the events.
     */
    private long[] seatChips = new long[8];
    /**
     * A snapshot of each seat's chips taken by newHand. showResults sets the final chips to this
     * snapshot plus the seat's winnings.
     */
    private long[] handStartChips = new long[8];
    private long[] seatBets = new long[8];
    /**
     * The last move code of each seat: 19 to 22 as in moveText, and 31 for a fold. Folds (31) and
     * 22 survive into the next betting round.
     */
    private int[] seatActions = new int[8];
    /**
     * Two card bytes per seat, at seat << 1 and (seat << 1) + 1; 0 means no card.
     */
    private byte[] seatCards = new byte[16];
    private long[] seatWon = new long[8];
    private String[] seatHands = new String[8];
    private boolean[] seatTaken = new boolean[8];
    /**
     * Community cards; boardCount (0..5) counts how many are filled.
     */
    private byte[] board = new byte[5];
    private int boardCount;
    /**
     * Pot amounts, summed for the pot label in drawPanel. Null means no pot is shown.
     */
    private long[] pots;
    /**
     * Seat indexes of the dealer, the seat to act and the player. -1 means none, and humanSeat -1
     * means the player is not seated.
     */
    private int dealer = -1;
    private int turnSeat = -1;
    private int humanSeat = -1;
    /**
     * The big blind is always taken as smallBlind << 1, for the raise step and the blinds status.
     */
    private long smallBlind;
    /**
     * A bit mask of the seats offered by event 22. While it is non-zero, the table is in
     * seat-picking mode.
     */
    private int freeSeats;
    private int seatCursor;
    /**
     * The seat chosen with fire. tickTable retries it every tick until sendKey accepts it; -1
     * means none is waiting.
     */
    private int pendingSeat = -1;
    /**
     * moves[0] is the number of allowed moves and moves[1..] their codes. The code reads
     * moveAmounts[0] as the call amount, [1] as the all-in amount, and [2] and [3] as the lower
     * and upper limits of a raise.
     */
    private int[] moves;
    private long[] moveAmounts;
    private int moveCursor;
    private long raiseAmount;
    /**
     * The move code chosen with fire. It waits until sendMove succeeds; 0 means none is waiting.
     */
    private int pendingMove;
    private boolean showdown;
    /**
     * Frames left for the current animation. pollMessages takes no new event with wait while this
     * is above 0, so each dealt card, move or street is seen.
     */
    private int animTicks;
    /**
     * Set when the player asks to skip while the connection still has data. shouldStopSkipping
     * returns it once and clears it.
     */
    private boolean stopSkip;
    private String status;
    /**
     * Set when a typed field or the buddy list changes. The next off-table tick turns it into one
     * relayout (action 22).
     */
    private boolean formEdited;
    /**
     * The buddy row chosen by ACTION_BUDDY, later removed by ACTION_REMOVE_BUDDY.
     */
    private int buddy;
    private String inviter;
    /**
     * The avatar part values of each seat, from event 25, drawn by drawAvatar in the seat box.
     */
    private int[][] seatAvatars = new int[8][];
    /** Texts that the connection's thread hands on, shown by the game thread: a text changed under a drawn wrap throws in paint. */
    private final Hashtable shownTexts = new Hashtable();

    public GameScreen()
    {
        // Registered first, because the static drawing helpers reach the screen through the
        // instance.
        instance = this;
        AssetCache.setRecordNames(new String[] {"settings"});
        this.setMenuTable(169);
        this.setLocaleTable(160);
        this.setSettingsTable(163);
    }

    /**
     * Returns the most recently constructed screen, or null before any was constructed.
     */
    public static GameScreen getInstance2()
    {
        return instance;
    }

    protected final Widget createRootItem()
    {
        // The root widget is a TextItem.
        return new TextItem();
    }

    protected final void onInit2()
    {
        // The offer settings and their label come first, then the host player, and only then the
        // session and the connection that read them. The loading screen is selected last, so the
        // next onTick enters its loading branch.
        OfferConfig.init();
        OfferConfig.loadLabel();
        Player.getOrCreateHost();
        this.session = new BetController();
        this.session.init();
        this.connection = new ConnectionManager(this);
        this.setSelectedIndex(SCREEN_LOADING);
    }

    protected final Widget findHeader(Widget root)
    {
        // The header is the first widget of kind 3.
        return root.findByKind(KIND_BAR);
    }

    protected final Widget findSlot(Widget root, Widget item)
    {
        // Items go into the root's list widget, or into the root itself when the screen has no
        // list.
        Widget list = root.findByKind(KIND_LIST);
        return list != null ? list : root;
    }

    protected final int getSoftKeyKind(int side)
    {
        // the widget property row of the soft key on that side
        return side == 0 ? KIND_SOFT_LEFT : KIND_SOFT_RIGHT;
    }

    protected final void onSelectionChangedWithArg(Widget root, int screen, int arg)
    {
        // The argument is a text id: the screen's title widget shows text arg.
        Widget title = root.findByKind(KIND_TITLE);
        if (title != null)
        {
            title.setText(arg);
        }
    }

    public final boolean checkAction(int action)
    {
        // Like onAction, a check takes its code from the low 10 bits and a row index from the bits
        // above. For example, 28 | 3 << 10 holds only while the server lists at least four rooms
        // or tables.
        int code = action & 1023;
        if (code >= 20 && code <= 25)
        {
            return OfferConfig.queryState(code);
        }
        if (code == 26)
        {
            return OfferConfig.isMenuEnabled();
        }
        if (code == 27)
        {
            return OfferConfig.isMultiplayerEnabled();
        }
        if (code == 28)
        {
            // a lobby row: shown while the server lists that many rooms or tables
            Hashtable[] nodes = this.connection.getLink().getNodeTable();
            return nodes != null && action >> 10 < nodes.length;
        }
        if (code == 29)
        {
            return !this.connection.isOffline();
        }
        if (code == 30)
        {
            // a buddy list row: shown while the roster has that many buddies
            return this.getActiveMenu() != null && action >> 10 < this.getActiveMenu().getSize();
        }
        if (code == 31)
        {
            // a player list row: the list holds a name and a balance for each player
            return action >> 10 < this.connection.getLink().getPlayerList().size() / 2;
        }
        return super.checkAction(action);
    }

    public final void onAction(int action)
    {
        switch (action & 1023)
        {
            case ACTION_PLAY:
            case ACTION_PRACTICE:
                // The table is cleared before the screen switches, so no seat from an earlier game
                // is drawn.
                this.clearTable();
                this.connection.setOnline(false);
                this.setSelectedIndex(SCREEN_TABLE);
                // The opponents' names are checked for freshness before the offline dealer picks
                // them.
                balanceNames(this.opponentCount);
                // practice plays the player's level: its row of table 146 sets the blinds and chips
                ActionPlanner offline = this.connection.getOfflineChannel();
                offline.setPractice((action & 1023) == ACTION_PRACTICE);
                // The second argument is the practice level when practising, and the stake index
                // otherwise.
                this.connection.startOfflineGame(Player.getHostPlayer().getName(), offline.isPractice() ? offline.getPracticeLevel() : this.stakeIndex,
                                         tableParams[this.limitIndex], (int) tableStakes[this.stakeIndex], blindIntervals[this.modeIndex], this.opponentCount);
                break;
            case ACTION_LEAVE:
                // Leaving always clears the table. Only an online table returns to the lobby;
                // every other case goes offline and back to the main menu.
                this.clearTable();
                if (this.getSelectedIndex() == SCREEN_TABLE && !this.connection.isOffline())
                {
                    // an online table is left for the lobby, which the server lists again
                    this.connection.getLink().disableAutoModes();
                    this.setSelectedIndex(SCREEN_ONLINE);
                    break;
                }
                this.connection.setOnline(false);
                this.setSelectedIndex(SCREEN_MAIN);
                break;
            case ACTION_SAY:
                // the line goes to the table; the client keeps it in its chat lines too
                this.connection.getLink().sendChatMessage(0, Font2.getText(TEXT_CHAT));
                Font2.setText(TEXT_CHAT, "");
                this.onAction(18);
                break;
            case ACTION_LOBBY:
                this.connection.getLink().disableAutoModes();
                break;
            case ACTION_NEW_TABLE:
                // the rooms are listed again; choosing one opens the new table's options (screen 53, GameProtocol.selectSeat)
                this.connection.getLink().enableAutoCheck();
                break;
            case ACTION_CREATE:
                // the server lists the new table, and GameProtocol.onNodesLoaded sends the options chosen (sendTableOp)
                this.connection.getLink().selectLeaf();
                break;
            case ACTION_NODE:
                // a room lists its tables; a table is joined, and its seats come as the offline game's events
                Hashtable[] nodes = this.connection.getLink().getNodeTable();
                // selectSeat runs before the leaf test. Only a leaf, which is a table, switches to
                // the table screen, while a room waits for its table list.
                this.connection.getLink().selectSeat(nodes, action >> 10);
                if ("true".equals(nodes[action >> 10].get("$is_leaf")))
                {
                    this.setSelectedIndex(SCREEN_TABLE);
                }
                break;
            case ACTION_ROSTER:
                ItemTable.requestRoster();
                break;
            case ACTION_PLAYERS:
                // the best players (1541) and the player's hands played and won (1539)
                this.connection.getLink().sendTableFlag(6, false);
                this.connection.clearInput();
                break;
            case ACTION_BUDDY:
                // The row is kept for ACTION_REMOVE_BUDDY, and its name becomes text 517 for the
                // buddy screen and for ACTION_INVITE.
                this.buddy = action >> 10;
                Font2.setText(TEXT_BUDDY, this.getActiveMenu().getName(this.buddy));
                super.onAction(17 | SCREEN_BUDDY << 10);
                break;
            case ACTION_ADD_BUDDY:
                ItemTable.addBuddy(Font2.getText(TEXT_BUDDY_FIELD));
                Font2.setText(TEXT_BUDDY_FIELD, "");
                // The relayout happens on the next off-table tick through formEdited.
                this.formEdited = true;
                break;
            case ACTION_INVITE:
                this.connection.getLink().sendInvite(Font2.getText(TEXT_BUDDY), Font2.getText(TEXT_INVITE_LINE));
                super.onAction(18);
                break;
            case ACTION_REMOVE_BUDDY:
                this.getActiveMenu().removeItem(this.buddy);
                super.onAction(18);
                break;
            case ACTION_ANSWER:
                // the answer goes to the player who invited; accepting joins that table (event 26 shows it)
                this.connection.getLink().setPendingUser(this.inviter);
                // A row argument of 1 accepts the invitation, and any other row declines it.
                this.connection.getLink().answerInvitation(action >> 10 == 1);
                super.onAction(18);
                break;
            case ACTION_SAVE_AVATAR:
                // GameProtocol.sendAvatar uploads the avatar with the next poll
                this.connection.queueAction(5);
                super.onAction(18);
                break;
            case ACTION_BUY:
                OfferConfig.handleKey(68);
                break;
            case ACTION_ONLINE:
                // Text 478 shows text 496 until showUserName replaces it with the name the server
                // gives.
                Font2.setText(478, Font2.getText(496));
                this.setSelectedIndex(SCREEN_ONLINE);
                this.connection.setOnline(true);
                break;
            case ACTION_SUBMIT:
                // the value typed in goes back as the form's first field
                Hashtable field = (Hashtable) ((Vector) this.connection.getLink().getForm().get("form_fields")).elementAt(0);
                field.put("$default", Font2.getText(TEXT_FORM_FIELD));
                this.connection.getLink().submitForm();
                this.setSelectedIndex(SCREEN_ONLINE);
                break;
            case ACTION_STORE:
                OfferConfig.openStoreUrl();
                break;
            case ACTION_UPSELL_BACK:
                OfferConfig.resetScreen();
                break;
            case 13:
                // the turned screen lays everything out again, the setting's label included
                super.onAction(action);
                this.onResume();
                break;
            case 11:
                // a language chosen: every text switches at once, it is saved, and the menu follows
                super.onAction(action);
                super.onAction(15);
                super.onAction(21);
                OfferConfig.loadLabel();
                this.setSelectedIndex(SCREEN_MAIN);
                break;
            default:
                super.onAction(action);
        }
    }

    /** Keeps the opponents' names fresh from game to game: when too few are unseen, all are new again. */
    private static void balanceNames(int opponents)
    {
        // need is half the opponents, rounded up, so 3 opponents need 2. The loop counts the zero
        // bits among the low n bits of each seen mask, with n from getEntry64Area(64). If either
        // mask has fewer unseen names than need, both masks are reset.
        int need = (opponents + 1) >> 1;
        int unseenA = 0;
        int unseenB = 0;
        // The loop counts i from n - 1 down to 0.
        for (int i = AssetCache.getEntry64Area(64); --i >= 0; )
        {
            unseenA += ~ActionPlanner.getSeenMaskA() >> i & 1;
            unseenB += ~ActionPlanner.getSeenMaskB() >> i & 1;
        }
        if (unseenA < need || unseenB < need)
        {
            ActionPlanner.setSeenMasks(0, 0);
        }
    }

    protected final void onTick()
    {
        // Texts from the connection's thread are applied here on the game thread, each followed by
        // a relayout (action 22), the action onChatMessage also uses.
        for (Enumeration e = this.shownTexts.keys(); e.hasMoreElements(); )
        {
            Integer id = (Integer) e.nextElement();
            Font2.setText(id.intValue(), (String) this.shownTexts.remove(id));
            this.onAction(22);
        }
        if (this.getSelectedIndex() == SCREEN_LOADING)
        {
            // Action 8 runs on every loading tick; nothing else runs until checkAction(4) holds
            // and the flow moves on. The return keeps the rest of onTick out of the loading
            // screen.
            this.onAction(8);
            if (this.checkAction(4))
            {
                // the saved settings in force again, then the subscription check where there is one
                if (!this.checkAction(5))
                {
                    this.onAction(13);
                    this.onAction(15);
                    OfferConfig.loadLabel();
                }
                if (OfferConfig.isSubscriptionEnabled())
                {
                    // it leads on by itself: setState(8) when subscribed, else screen 62
                    OfferConfig.checkSubscription();
                }
                else
                {
                    this.setState(8);
                }
            }
            return;
        }
        ChatEntry event;
        if (this.messageText != null)
        {
            // Only fire or the keys in that mask close the message. takePressedKeys drops every
            // other key, so none of them acts on the screen underneath.
            if (this.consumeFire() || this.consumePressed(0x160000))
            {
                this.messageText = null;
            }
            this.takePressedKeys();
            return;
        }
        // At most one queued connection event becomes a message per tick, and only when no message
        // is showing.
        if ((event = this.connection.popEvent()) != null)
        {
            this.showMessage(event.getTitle(), event.getText());
            return;
        }
        // showResult sets the message and gameState together. Because the message branch returns
        // first, the leave or restart happens only after the player closes the result.
        if (this.gameState == 5)
        {
            this.gameState = 0;
            this.onAction(ACTION_LEAVE);
            return;
        }
        if (this.gameState == ACTION_PRACTICE)
        {
            this.gameState = 0;
            this.onAction(ACTION_PRACTICE);
            return;
        }
        if (this.getSelectedIndex() == SCREEN_UPSELL && this.consumeFire())
        {
            OfferConfig.openStoreUrl();
        }
        // The table and the option selectors are exclusive. super.onTick runs only on ticks that
        // did not return early.
        if (this.getSelectedIndex() == SCREEN_TABLE)
        {
            this.tickTable();
        }
        else
        {
            if (!this.connection.isOffline())
            {
                // online, the connection sends its queued requests and hands on its events from here;
                // away from the table its animations hold nothing up
                this.animTicks = 0;
                this.pollMessages();
            }
            if (this.formEdited)
            {
                this.formEdited = false;
                this.onAction(22);
            }
            this.tickOptions();
        }
        super.onTick();
    }

    protected final void onRender(GraphicsContext g)
    {
        super.onRender(g);
        if (this.messageText != null)
        {
            // The box is the screen width less 16, and its text wraps 8 pixels narrower. A
            // 240-pixel screen gives a box 224 wide at x 8, with text wrapped to 216. Its height
            // is the wrapped lines plus one title line plus 12, centred vertically.
            int w = this.getScreenWidth() - 16;
            Font2.setText(SCRATCH, this.messageText);
            short[] lines = Font2.wrapText(SCRATCH, 0, w - 8);
            int h = Font2.linesHeight(lines, 0) + Font2.getLineHeight(2) + 12;
            int top = (this.getScreenHeight() - h) >> 1;
            int old = g.setColor(0xFF202850);
            g.fillRect(8, top, w, h);
            g.setColor(0xFFFFFFFF);
            g.drawRect(8, top, w, h);
            g.setColor(old);
            g.setFont(2);
            drawString(g, this.messageTitle == null ? "" : this.messageTitle, 12, top + 4, 20);
            g.setFont(0);
            // The scratch slot is set again because drawString just overwrote it with the title.
            Font2.setText(SCRATCH, this.messageText);
            g.drawTextLines(SCRATCH, lines, 12, top + 8 + Font2.getLineHeight(2), 20);
        }
    }

    private void showMessage(String title, String text)
    {
        // A new message replaces any message still shown.
        this.messageTitle = title;
        this.messageText = text;
    }

    /** Left and right change the value of the focused option selector. */
    private void tickOptions()
    {
        // Only a focused spinner, mode or avatar-part widget reacts, and only to left or right.
        Widget focused = this.getFocusedItem();
        if (focused == null || (focused.getKind() != KIND_SPINNER && focused.getKind() != KIND_MODE && focused.getKind() != KIND_AVATAR_PART))
        {
            return;
        }
        int step = this.consumeLeft() ? -1 : (this.consumeRight() ? 1 : 0);
        if (step == 0)
        {
            return;
        }
        if (focused.getKind() == KIND_AVATAR_PART)
        {
            stepPart(focused.getIndex(), step);
            return;
        }
        if (focused.getKind() == KIND_MODE)
        {
            // Adding 3 keeps the value non-negative: mode 0 stepped left becomes 2.
            this.modeIndex = (this.modeIndex + 3 + step) % 3;
            return;
        }
        int position = focused.getIndex();
        // A selector list with fewer than four children has no opponent row. Its indexes are
        // shifted by one, so children 0..2 set the limit, stake and seats.
        if (focused.getParent() != null && focused.getParent().getChildCount() < 4)
        {
            ++position;
        }
        // A position above 3 changes nothing.
        switch (position)
        {
            case 0:
                // the number of opponents
                this.opponentCount = Math.max(1, Math.min(7, this.opponentCount + step));
                break;
            case 1:
                this.limitIndex = (this.limitIndex + tableParams.length + step) % tableParams.length;
                break;
            case 2:
                this.stakeIndex = (this.stakeIndex + tableStakes.length + step) % tableStakes.length;
                break;
            case 3:
                this.seatsIndex = (this.seatsIndex + tableSeats.length + step) % tableSeats.length;
                break;
        }
    }

    /** Steps an avatar part to the next value that a preset of table 170 has there; Player.setLine fits the look (table 158). */
    private static void stepPart(int part, int step)
    {
        // Multiplying by step lets the same search for the smallest greater value work in both
        // directions. With presets 2, 5 and 9 and current value 5, step +1 finds 9. Step -1
        // compares -2, -5 and -9 against -5 and finds -2, so the result is 2. With no value
        // beyond, it wraps to first: from 9 upwards to 2.
        int[] line = Player.getHostPlayer().getCurrentLine();
        int value = line[part] * step;
        int next = Integer.MAX_VALUE;
        int first = Integer.MAX_VALUE;
        // Each of the 18 rows of table 170 is read at column part + 1.
        for (int row = 0; row < 18; ++row)
        {
            int v = AssetCache.getValue(170, row, part + 1) * step;
            first = Math.min(first, v);
            next = v > value ? Math.min(next, v) : next;
        }
        line[part] = (next == Integer.MAX_VALUE ? first : next) * step;
        Player.getHostPlayer().setLine(line, true);
    }

    private void clearTable()
    {
        // Names, chips and avatars go with the seats. newHand then snapshots the chips, which are
        // now zero.
        for (int i = 0; i < 8; ++i)
        {
            this.seatAvatars[i] = null;
            this.seatNames[i] = null;
            this.seatTaken[i] = false;
            this.seatChips[i] = 0L;
        }
        this.newHand();
        this.dealer = -1;
        this.humanSeat = -1;
        this.freeSeats = 0;
        this.pendingSeat = -1;
        this.status = null;
    }

    private void newHand()
    {
        // Names, chips and the dealer survive a new hand; only the hand's bets, actions, winnings
        // and cards are reset. The chip snapshot here is what showResults adds the winnings to.
        for (int i = 0; i < 8; ++i)
        {
            this.seatBets[i] = 0L;
            this.seatActions[i] = 0;
            this.seatWon[i] = 0L;
            this.seatHands[i] = null;
            this.seatCards[i << 1] = 0;
            this.seatCards[(i << 1) + 1] = 0;
            this.handStartChips[i] = this.seatChips[i];
        }
        this.boardCount = 0;
        this.pots = null;
        this.turnSeat = -1;
        this.moves = null;
        this.pendingMove = 0;
        this.showdown = false;
        this.animTicks = 0;
    }

    private void tickTable()
    {
        if (this.animTicks > 0)
        {
            --this.animTicks;
        }
        // Input is taken in this order: seat picking, move choice, next hand at showdown, then
        // skip. Only one of them reacts in a tick.
        int step = this.consumeLeft() ? -1 : (this.consumeRight() ? 1 : 0);
        boolean fire = this.consumeFire();
        if (this.freeSeats != 0)
        {
            if (step != 0)
            {
                do
                {
                    // The cursor wraps over the 8 seats (& 7) and skips seats not offered; the
                    // mask is non-zero here, so the loop ends. With mask 0b00100100, cursor 2 and
                    // step +1, it stops at 5.
                    this.seatCursor = (this.seatCursor + 8 + step) & 7;
                }
                while ((this.freeSeats >> this.seatCursor & 1) == 0);
            }
            if (fire)
            {
                this.pendingSeat = this.seatCursor;
            }
        }
        else if (this.moves != null && this.pendingMove == 0)
        {
            if (step != 0)
            {
                // The cursor wraps within the moves[0] allowed moves.
                this.moveCursor = (this.moveCursor + this.moves[0] + step) % this.moves[0];
            }
            if (this.moves[1 + this.moveCursor] == 21)
            {
                // A raise steps by one big blind and is clamped between moveAmounts[2] and
                // moveAmounts[3]. With small blind 5, limits 20 and 100 and a raise of 20, up
                // gives 30, and down at 20 stays at 20.
                long bigBlind = this.smallBlind << 1;
                if (this.consumeUp())
                {
                    this.raiseAmount = Math.min(this.moveAmounts[3], this.raiseAmount + bigBlind);
                }
                else if (this.consumeDown())
                {
                    this.raiseAmount = Math.max(this.moveAmounts[2], this.raiseAmount - bigBlind);
                }
            }
            if (fire)
            {
                // Once a move is chosen, pendingMove is non-zero, so this branch takes no more
                // input until the move is sent.
                this.pendingMove = this.moves[1 + this.moveCursor];
            }
        }
        else if (this.showdown && fire)
        {
            this.goToNextHand();
        }
        else if (fire && this.canSkip())
        {
            // With data still waiting, the skip only raises stopSkip. Otherwise the local channel
            // is flushed.
            if (this.connection.hasData())
            {
                this.stopSkip = true;
            }
            else
            {
                this.connection.flushLocalChannel();
            }
        }

        // The seat is retried every tick until sendKey accepts it. Only then does the player take
        // the seat and picking end.
        if (this.pendingSeat >= 0 && this.connection.sendKey((byte) this.pendingSeat))
        {
            this.humanSeat = this.pendingSeat;
            Player.getHostPlayer().setSeat(this.humanSeat);
            this.freeSeats = 0;
            this.pendingSeat = -1;
        }
        // After a sent move, moves is cleared, so the prompt and input wait for the next turn
        // event.
        if (this.pendingMove != 0 && this.sendMove(this.pendingMove))
        {
            this.pendingMove = 0;
            this.moves = null;
        }

        if (!this.connection.isOffline())
        {
            this.session.getRemainingTime();
        }
        this.pollMessages();
    }

    private void pollMessages()
    {
        TypedValue message;
        do
        {
            // The first argument allows waiting only while nothing animates and no message shows.
            // The loop goes on while events keep arriving; an event that starts an animation stops
            // it, and the rest wait for later ticks.
            message = this.connection.pollMessage(this.animTicks == 0 && this.messageText == null, false, false);
            if (message != null)
            {
                this.handle(message);
            }
        }
        while (message != null && this.animTicks == 0);
    }

    private boolean sendMove(int move)
    {
        // Call sends moveAmounts[0] and all-in sends moveAmounts[1]. Any code other than 19 to 22,
        // such as 31, folds. The result is the connection's acceptance, and tickTable retries on
        // false.
        byte seat = (byte) this.humanSeat;
        switch (move)
        {
            case 19:
                return this.connection.sendCheck(seat);
            case 20:
                return this.connection.sendCall(seat, this.moveAmounts[0]);
            case 21:
                return this.connection.sendRaise(seat, this.raiseAmount);
            case 22:
                return this.connection.sendAllIn(seat, this.moveAmounts[1]);
            default:
                return this.connection.sendFold(seat);
        }
    }

    /** Applies one game event to the table. */
    private void handle(TypedValue m)
    {
        // Each event type has its own layout over the longs, bytes, ints and strings of the
        // message. Seat indexes are read without checks, so every seat must be 0..7.
        long[] l = m.getLongs();
        byte[] b = m.getBytes();
        switch (m.getType())
        {
            case 23:
                // An event with 7 longs only changes the blind. Otherwise, l[0] is the dealer and
                // l[5] is a count of (seat, chips) pairs from l[6], followed by the small blind.
                // For count 2, the pairs are at 6..9 and the blind is at l[10]. newHand comes
                // after the chips, so its snapshot holds them.
                if (l.length == 7)
                {
                    this.smallBlind = l[5];
                }
                else
                {
                    this.dealer = (int) l[0];
                    int count = (int) l[5];
                    for (int i = 0; i < count; ++i)
                    {
                        this.seatChips[(int) l[6 + 2 * i]] = l[7 + 2 * i];
                    }
                    this.smallBlind = l[6 + 2 * count];
                    this.newHand();
                }
                break;
            case 22:
                // Free seats are offered only while the player has no seat. The low 8 bits of
                // ints[1] form the mask, and the cursor starts at its lowest set bit.
                if (this.humanSeat < 0)
                {
                    this.freeSeats = m.getInts()[1] & 255;
                    this.seatCursor = 0;
                    while (this.freeSeats != 0 && (this.freeSeats >> this.seatCursor & 1) == 0)
                    {
                        ++this.seatCursor;
                    }
                }
                break;
            case 25:
                // A negative seat byte marks the player's own profile, not a seat.
                if (b[0] < 0)
                {
                    // the player's own profile: the avatar the server keeps
                    Player.getHostPlayer().setLine(m.getInts(), false);
                    break;
                }
                this.seatNames[b[0]] = m.getStrings()[0];
                this.seatAvatars[b[0]] = m.getInts();
                break;
            case 26:
                // the server seats the player at a table, after an accepted invitation too
                if (this.getSelectedIndex() != SCREEN_TABLE)
                {
                    this.clearTable();
                    this.setSelectedIndex(SCREEN_TABLE);
                }
                break;
            case 28:
                if (!this.connection.isOffline() && this.getSelectedIndex() == SCREEN_TABLE)
                {
                    // the server ended the table session: rejoin the lobby, whose list comes again
                    this.clearTable();
                    this.connection.resetSession(true);
                    this.setSelectedIndex(SCREEN_ONLINE);
                }
                break;
            case 29:
                // The inviter is kept for ACTION_ANSWER, and the invitation screen opens with the
                // composed line.
                this.inviter = m.getStrings()[0];
                Font2.setText(TEXT_INVITATION, this.inviter + " " + Font2.getText(TEXT_INVITES));
                super.onAction(17 | SCREEN_INVITATION << 10);
                break;
            case 30:
                this.showMessage(Font2.getText(518), m.getStrings()[0]);
                break;
            case 33:
                // The line goes to slot 534, just after its label, and the view is laid out again.
                Font2.setText(TEXT_ROUNDS + 1, Font2.getText(TEXT_ROUNDS) + ": " + this.connection.getLink().getRoundA() + " / " + this.connection.getLink().getRoundB());
                this.onAction(22);
                break;
            case 35:
                Vector players = this.connection.getLink().getPlayerList();
                // At most six rows, and never past the (name, balance) pairs the list holds.
                for (int i = 0; i < 6 && i * 2 < players.size(); ++i)
                {
                    Font2.setText(TEXT_PLAYERS + i, (i + 1) + ". " + players.elementAt(i * 2) + "  " + players.elementAt(i * 2 + 1));
                }
                this.onAction(22);
                break;
            case 24:
                // l[1] is the seat, l[2] its chips and strings[0] its name.
                this.seatNames[(int) l[1]] = m.getStrings()[0];
                this.seatChips[(int) l[1]] = l[2];
                this.seatTaken[(int) l[1]] = true;
                break;
            case 21:
                // l[0] triples (code, seat, chips) start at l[1]. A code of 18 marks the player's
                // own seat, which takes the host player's name.
                for (int i = 0; i < l[0]; ++i)
                {
                    int seat = (int) l[2 + 3 * i];
                    this.seatTaken[seat] = true;
                    this.seatChips[seat] = l[3 + 3 * i];
                    if (l[1 + 3 * i] == 18)
                    {
                        this.humanSeat = seat;
                        this.seatNames[seat] = Player.getHostPlayer().getName();
                    }
                }
                break;
            case 8:
                // l[0] triples (seat, bet, chips) are followed by a flag and then the pots. With
                // l[0] = 2, the triples fill l[1..6], the flag is l[7], and the pot count is l[8],
                // with pots from l[9]. A non-zero flag shows the blinds in the status.
                for (int i = 0; i < l[0]; ++i)
                {
                    int seat = (int) l[1 + 3 * i];
                    this.seatBets[seat] = l[2 + 3 * i];
                    this.seatChips[seat] = l[3 + 3 * i];
                }
                int at = 1 + 3 * (int) l[0];
                this.status = null;
                if (l[at] != 0L)
                {
                    this.status = Font2.getText(TEXT_BLINDS) + " " + this.smallBlind + "/" + (this.smallBlind << 1);
                }
                this.pots = this.copyPots(l, at + 1);
                break;
            case 3:
                // b[0] triples (seat, card, card) deal the hole cards, then a 10-frame animation
                // holds the next events back.
                for (int i = 0; i < b[0]; ++i)
                {
                    int seat = b[1 + 3 * i];
                    this.seatCards[seat << 1] = b[2 + 3 * i];
                    this.seatCards[(seat << 1) + 1] = b[3 + 3 * i];
                }
                this.animTicks = 10;
                break;
            case 7:
                // Online, the session's mode becomes 8 on the player's turn and 0 otherwise;
                // prompt shows the countdown in mode 8.
                this.turnSeat = b[0];
                if (!this.connection.isOffline())
                {
                    // online the player has 20 s to act (BetController then checks or folds by onTurnTimeOut)
                    this.session.setActivePlayer(b[0]);
                    this.session.setMode(this.turnSeat == this.humanSeat ? 8 : 0);
                }
                if (this.turnSeat == this.humanSeat)
                {
                    this.moves = m.getInts();
                    this.moveAmounts = l;
                    // The raise starts at its lower limit. The cursor rests on the last check or
                    // call offered, or on the first move when neither is offered.
                    this.raiseAmount = l[2];
                    this.moveCursor = 0;
                    for (int i = 0; i < this.moves[0]; ++i)
                    {
                        if (this.moves[1 + i] == 19 || this.moves[1 + i] == 20)
                        {
                            this.moveCursor = i;
                        }
                    }
                }
                break;
            case 9:
            case 10:
                // Type 9 records a fold (31), and type 10 records a check (19).
                this.seatActions[b[0]] = m.getType() == 9 ? 31 : 19;
                this.animTicks = 12;
                break;
            case 11:
            case 12:
            case 13:
                int seat = (int) l[0];
                // Types 11, 12 and 13 plus 9 give the move codes 20, 21 and 22 (call, raise and
                // all-in), with l[0] the seat, l[1] its bet, l[2] its chips and then the pots.
                this.seatActions[seat] = m.getType() + 9;
                this.seatBets[seat] = l[1];
                this.seatChips[seat] = l[2];
                this.pots = this.copyPots(l, 3);
                this.animTicks = 12;
                break;
            case 4:
            case 5:
            case 6:
                // b[0] new board cards follow in b, and the board never goes past 5. Bets are
                // cleared for the new betting round, and the longs replace the pots whole.
                for (int i = 0; i < b[0] && this.boardCount < 5; ++i)
                {
                    this.board[this.boardCount++] = b[1 + i];
                }
                for (int i = 0; i < 8; ++i)
                {
                    this.seatBets[i] = 0L;
                    if (this.seatActions[i] != 31 && this.seatActions[i] != 22)
                    {
                        this.seatActions[i] = 0;
                    }
                }
                this.pots = l;
                this.animTicks = 20;
                break;
            case 18:
                // Records vary in length: the seat is at at2, a length at at2 + 1 and two cards
                // from at2 + 2. The next record starts at at2 + 2 + length, so a first record at 1
                // with length 4 puts the next one at 7.
                for (int i = 0, at2 = 1; i < b[0]; ++i, at2 += 2 + b[at2 + 1])
                {
                    this.seatCards[b[at2] << 1] = b[at2 + 2];
                    this.seatCards[(b[at2] << 1) + 1] = b[at2 + 3];
                }
                this.pots = l;
                this.animTicks = 20;
                break;
            case 19:
            case 34:
                this.showResults(m, b, l);
                break;
            case 32:
                // The four bytes are passed to the protocol as three flags and a value.
                this.connection.getLink().onNodesLoaded(b[0] != 0, b[1] != 0, b[2] != 0, b[3]);
                break;
        }
    }

    private long[] copyPots(long[] l, int at)
    {
        // l[at] is the pot count and the pots follow. With at = 9 and l[9] = 2, the copy holds
        // l[10] and l[11].
        long[] copy = new long[(int) l[at]];
        for (int i = 0; i < copy.length; ++i)
        {
            copy[i] = l[at + 1 + i];
        }
        return copy;
    }

    private void showResults(TypedValue m, byte[] b, long[] won)
    {
        // Type 34 comes after a skipped hand. Its seat records are 11 bytes, and bytes 8 to 10 add
        // the seat's last action and its two cards; other records are 8 bytes. The strings
        // alternate name and hand name, and won[i] belongs to record i.
        boolean skipped = m.getType() == 34;
        String[] texts = m.getStrings();
        StringBuffer winners = new StringBuffer();
        for (int i = 0, at = 1; i < b[0]; ++i)
        {
            int seat = b[at];
            this.seatWon[seat] = won[i];
            this.seatHands[seat] = texts[(i << 1) + 1];
            // Chips become the start-of-hand snapshot plus the amount won: 500 with -40 gives 460.
            this.seatChips[seat] = this.handStartChips[seat] + won[i];
            if (skipped)
            {
                this.seatActions[seat] = b[at + 8];
                this.seatCards[seat << 1] = b[at + 9];
                this.seatCards[(seat << 1) + 1] = b[at + 10];
            }
            // Only positive winners enter the status, joined by commas as name, the wins text and
            // the amount.
            if (won[i] > 0L)
            {
                winners.append(winners.length() > 0 ? ", " : "").append(texts[i << 1]).append(' ')
                       .append(Font2.getText(TEXT_WINS)).append(' ').append(won[i]);
            }
            at += skipped ? 11 : 8;
        }
        this.status = winners.toString();
        if (!this.connection.isOffline())
        {
            // online the next hand follows by itself after a while (BetController calls goToNextHand)
            this.session.setMode(6);
        }
        this.pots = null;
        this.turnSeat = -1;
        this.moves = null;
        // showdown now waits for the next hand: fire in tickTable offline, or the session online,
        // both through goToNextHand.
        this.showdown = true;
    }

    /** Draws the poker table: the layout-13 panel. */
    public final void drawPanel(GraphicsContext g)
    {
        // The panel leaves one line of font 0 plus 4 pixels below it. The seats lie on an ellipse
        // 26 pixels inside the sides and 24 inside the top and bottom.
        int width = this.getScreenWidth();
        int height = this.getScreenHeight() - Font2.getLineHeight(0) - 4;
        int old = g.setColor(0xFF0B5A2A);
        g.fillRect(0, 0, width, height);
        int cx = width >> 1;
        int cy = (height >> 1) - 4;
        int rx = (width >> 1) - 26;
        int ry = (height >> 1) - 24;
        int base = this.humanSeat >= 0 ? this.humanSeat : 0;
        for (int k = 1; k <= 8; ++k)
        {
            // the player sits at the bottom, the others clockwise around the table; the player is drawn last, on top
            int seat = (base + k) & 7;
            // The angle advances by 128 per seat over eight seats. k = 8 is the player's own seat
            // at angle 1280, drawn last.
            int angle = 256 + k * 128;
            int x = cx + (RandomUtil.sin(angle + 256) * rx >> 10);
            int y = cy + (RandomUtil.sin(angle) * ry >> 10);
            this.drawSeat(g, seat, x, y, cx, cy);
        }
        for (int i = 0; i < this.boardCount; ++i)
        {
            // Board cards are 20 pixels apart from cx - 50, so five of them end at cx + 49.
            this.drawCard(g, this.board[i], cx - 50 + i * 20, cy - 16);
        }
        long pot = 0L;
        for (int i = 0; this.pots != null && i < this.pots.length; ++i)
        {
            pot += this.pots[i];
        }
        g.setFont(1);
        if (pot > 0L)
        {
            drawString(g, Font2.getText(TEXT_POT) + " " + pot, cx, cy, 17);
        }
        drawString(g, this.prompt(), cx, height - 2, 33);
        if (this.status != null)
        {
            drawString(g, this.status, cx, cy + Font2.getLineHeight(1), 17);
        }
        if (!this.connection.isOffline() && this.connection.getLink().getMessageText(0) != null)
        {
            // the last chat line at the table
            g.setFont(4);
            drawString(g, this.connection.getLink().getMessageSender(0) + ": " + this.connection.getLink().getMessageText(0), cx, 0, 17);
        }
        g.setColor(old);
    }

    private String prompt()
    {
        // The prompt follows the same order as input in tickTable, so it always names what fire
        // will do.
        if (this.freeSeats != 0)
        {
            return "< " + Font2.getText(TEXT_PICK_SEAT) + " " + (this.seatCursor + 1) + " >";
        }
        if (this.moves != null)
        {
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < this.moves[0]; ++i)
            {
                int move = this.moves[1 + i];
                // The chosen move is bracketed; a call shows its amount and a raise shows the
                // current raise.
                line.append(i == this.moveCursor ? "[" : " ").append(Font2.getText(moveText(move)));
                if (move == 20)
                {
                    line.append(' ').append(this.moveAmounts[0]);
                }
                else if (move == 21)
                {
                    line.append(' ').append(this.raiseAmount);
                }
                line.append(i == this.moveCursor ? "]" : " ");
            }
            if (!this.connection.isOffline() && this.session.getMode() == 8)
            {
                // the seconds left to act
                line.append(' ').append(this.session.getRemainingTime() / 1000);
            }
            return line.toString();
        }
        if (this.showdown)
        {
            return Font2.getText(TEXT_NEXT_HAND);
        }
        if (this.canSkip())
        {
            return Font2.getText(this.connection.hasData() ? TEXT_SKIPPING : TEXT_SKIP);
        }
        if (this.turnSeat >= 0 && this.seatNames[this.turnSeat] != null)
        {
            return this.seatNames[this.turnSeat] + " " + Font2.getText(TEXT_THINKING);
        }
        return "";
    }

    private static int moveText(int move)
    {
        switch (move)
        {
            case 19:
                return TEXT_CHECK;
            case 20:
                return TEXT_CALL;
            case 21:
                return TEXT_RAISE;
            case 22:
                return TEXT_ALL_IN;
            default:
                return TEXT_FOLD;
        }
    }

    private void drawSeat(GraphicsContext g, int seat, int x, int y, int cx, int cy)
    {
        // An untaken seat is drawn only while it is offered for picking, and then only its number.
        boolean picking = this.freeSeats != 0 && (this.freeSeats >> seat & 1) != 0;
        if (!this.seatTaken[seat] && !picking)
        {
            return;
        }
        int old = g.setColor(seat == this.turnSeat || (picking && seat == this.seatCursor) ? 0xFF806010 : 0xFF10301C);
        g.fillRect(x - 25, y - 11, 50, 22);
        g.setColor(0xFFFFFFFF);
        g.drawRect(x - 25, y - 11, 50, 22);
        // A folded seat (31) draws its name in font 4.
        g.setFont(this.seatActions[seat] == 31 ? 4 : 1);
        if (picking)
        {
            drawString(g, "" + (seat + 1), x, y, 3);
            g.setColor(old);
            return;
        }
        if (this.seatAvatars[seat] != null)
        {
            drawAvatar(g, this.seatAvatars[seat], x - 24, y - 10, 4, 3);
        }
        drawTextSlot(1, g, this.setScratch(this.seatNames[seat]), g.getFont(), x, y - 11, 17, 48, true);
        // The line under the name shows winnings (with + when positive), else the last move, else
        // the chips.
        String line = "" + this.seatChips[seat];
        if (this.seatWon[seat] != 0L)
        {
            line = (this.seatWon[seat] > 0L ? "+" : "") + this.seatWon[seat];
        }
        else if (this.seatActions[seat] != 0)
        {
            line = Font2.getText(moveText(this.seatActions[seat]));
        }
        drawString(g, line, x, y + 11, 33);
        // cards, bet and hand name towards the middle of the table, above the seat for the player and at the sides
        boolean above = seat == this.humanSeat || Math.abs(y - cy) < 22;
        // A seat far from the centre line moves its cards two fifths of the way towards the
        // centre: x 40 with cx 120 gives 72. The player's seat and seats within 22 pixels of the
        // centre line put them just above the box instead.
        int inX = above ? x + (x - cx) / 12 : x + (cx - x) * 2 / 5;
        int inY = above ? y - 19 : y + (cy - y) * 2 / 5;
        if (this.seatCards[seat << 1] != 0)
        {
            this.drawCard(g, this.seatCards[seat << 1], inX - 20, inY - 7);
            this.drawCard(g, this.seatCards[(seat << 1) + 1], inX + 1, inY - 7);
        }
        g.setFont(1);
        int textY = above ? inY - 8 : inY + 7;
        int anchor = above ? 33 : 17;
        if (this.seatHands[seat] != null && this.seatHands[seat].length() > 0)
        {
            drawString(g, this.seatHands[seat], inX, textY, anchor);
        }
        else if (this.seatBets[seat] > 0L)
        {
            drawString(g, "" + this.seatBets[seat], inX, textY, anchor);
        }
        if (seat == this.dealer)
        {
            g.setColor(0xFFFFFFFF);
            g.fillRect(x + 18, y - 16, 10, 10);
            g.setFont(6);
            drawString(g, "D", x + 23, y - 16, 17);
        }
        g.setColor(old);
    }

    private int setScratch(String text)
    {
        Font2.setText(SCRATCH, text == null ? "" : text);
        return SCRATCH;
    }

    /** Draws a card: blank face with rank and suit, or its back when it is face down. */
    private void drawCard(GraphicsContext g, byte card, int x, int y)
    {
        // Card 0 draws nothing, and -2 draws the back without rank or suit.
        if (card == 0)
        {
            return;
        }
        int old = g.setColor(card == -2 ? 0xFF2040A0 : 0xFFFFFFFF);
        g.fillRect(x, y, 19, 14);
        g.setColor(0xFF000000);
        g.drawRect(x, y, 19, 14);
        if (card != -2)
        {
            int[] out = new int[2];
            decodeCard(card, out);
            // Suits 1 and 2 use font 7, and the others use font 6.
            g.setFont(out[0] == 1 || out[0] == 2 ? 7 : 6);
            drawString(g, RANKS[out[1]] + SUITS[out[0]], x + 10, y + 1, 17);
        }
        g.setColor(old);
    }

    /** Splits a card byte (suit << 4 | rank) into out[0] = suit 0..3 and out[1] = rank 1..13. */
    public static void decodeCard(byte card, int[] out)
    {
        // 0x2B gives suit 2 and rank 11, which drawCard shows as "Jh".
        out[0] = card >> 4 & 3;
        out[1] = card & 15;
    }

    /** Draws a raw string with the current font. */
    public static void drawString(GraphicsContext g, String text, int x, int y, int anchor)
    {
        Font2.setText(SCRATCH, text);
        g.drawText(SCRATCH, x, y, anchor);
    }

    /** Draws a text in a font, kept within maxWidth; a longer one scrolls by speed pixels a frame when scroll is set. */
    public static void drawTextSlot(int speed, GraphicsContext g, int text, int font, int x, int y, int anchor,
                                    int maxWidth, boolean scroll)
    {
        // The left edge comes from the anchor: bit 8 anchors at the right, bit 1 at the centre,
        // and otherwise at the left. The clip is narrowed to maxWidth within the current clip and
        // restored afterwards.
        int previous = g.getFont();
        g.setFont(font);
        int width = Font2.textWidth(text, font);
        g.pushClip();
        Rect clip = g.getClipRect();
        int left = (anchor & 8) != 0 ? x - maxWidth : ((anchor & 1) != 0 ? x - (maxWidth >> 1) : x);
        g.setClip(Math.max(clip.left, left), clip.top, Math.min(clip.right, left + maxWidth) - Math.max(clip.left, left),
                  clip.getHeight());
        if (scroll && width > maxWidth)
        {
            // A longer text moves back and forth over the overflow plus 16. Width 80 in 48 gives
            // range 48 and a 96-frame cycle at speed 1; at frame 60, x is left - 36. The anchor
            // then loses bits 8 and 1 and gains bit 4.
            int range = width - maxWidth + 16;
            int offset = instance.getFrameCount() * speed % (range << 1);
            x = left - (offset < range ? offset : (range << 1) - offset);
            anchor = anchor & ~9 | 4;
        }
        g.drawText(text, x, y, anchor);
        g.popClip();
        g.setFont(previous);
    }

    public final BetController getSession()
    {
        return this.session;
    }

    public final Rect getViewport()
    {
        return this.viewport;
    }

    public final int getLimitIndex()
    {
        return this.limitIndex;
    }

    public final int getStakeIndex()
    {
        return this.stakeIndex;
    }

    public final int getSeatsIndex()
    {
        return this.seatsIndex;
    }

    public final int getModeIndex()
    {
        return this.modeIndex;
    }

    public final int getOpponentCount()
    {
        return this.opponentCount;
    }

    public final boolean isAnimating()
    {
        return this.animTicks > 0;
    }

    public final void finishAnimation()
    {
        this.animTicks = 0;
    }

    public final boolean isBusy()
    {
        // goToNextHand waits while this holds, so the next hand never starts during an animation
        // or a message.
        return this.animTicks > 0 || this.messageText != null;
    }

    public final boolean shouldStopSkipping()
    {
        boolean stop = this.stopSkip;
        this.stopSkip = false;
        return stop;
    }

    public final void changeState(int state)
    {
        this.gameState = state;
    }

    /** Whether the player, out of the hand, can skip the rest of it. */
    public final boolean canSkip()
    {
        // True only for a seated player whose last action is a fold (31) before the showdown.
        return this.humanSeat >= 0 && this.seatActions[this.humanSeat] == 31 && !this.showdown;
    }

    /**
     * Shows the result of a practice game (81 busted, 82 level won, 85 last level won), then leads on:
     * to the next level, to the same level again, or after the last one back to the menu.
     */
    public final void showResult(int screen)
    {
        ActionPlanner offline = this.connection.getOfflineChannel();
        // The level is read before it is raised, so the title shows the level just played, counted
        // from 1. Winning level 2 shows 3, and the next game plays level 3.
        int level = offline.getPracticeLevel();
        if (screen == 82)
        {
            offline.setPracticeLevel(level + 1);
        }
        this.showMessage(Font2.getText(481) + " " + (level + 1), Font2.getText(screen == 81 ? 482 : screen == 82 ? 483 : 484));
        // After the last level (85) the table is left. Otherwise onTick restarts practice, which
        // reads the level set here.
        this.gameState = screen == 85 ? 5 : ACTION_PRACTICE;
    }

    /**
     * Switches the UI state: 8 enters the game (the language screen at the first start, else the menu),
     * 10 connects to the server, 11 shows the server's form, 13 (back online) the online screen,
     * any other opens the screen of that number.
     */
    public final void setState(int state)
    {
        if (state == 8)
        {
            // checkAction(5) chooses the language screen over the main menu.
            this.onAction(16 | (this.checkAction(5) ? SCREEN_LANGUAGE : SCREEN_MAIN) << 10);
        }
        else if (state == 10)
        {
            this.connection.connect();
        }
        else if (state == 11)
        {
            // the server's form: its texts and its first field, to fill in
            Hashtable form = this.connection.getLink().getForm();
            Hashtable field = (Hashtable) ((Vector) form.get("form_fields")).elementAt(0);
            Font2.setText(TEXT_FORM_TITLE, (String) form.get("form_title"));
            Font2.setText(TEXT_FORM_TITLE + 1, (String) form.get("form_header"));
            Font2.setText(TEXT_FORM_TITLE + 2, (String) field.get("$label"));
            Font2.setText(TEXT_FORM_FIELD, (String) field.get("$default"));
            this.onAction(16 | SCREEN_FORM << 10);
        }
        else if (state == 13)
        {
            // back online after a reconnect
            this.onAction(16 | SCREEN_ONLINE << 10);
        }
        else
        {
            this.onAction(16 | state << 10);
        }
    }

    public final void showDialog(int text, int title)
    {
        // A negative title id gives an empty title.
        this.showMessage(title >= 0 ? Font2.getText(title) : "", Font2.getText(text));
    }

    public final void showPopup(int text, int title)
    {
        this.showDialog(text, title);
    }

    public final void showNotice(long sender, String text, boolean unused, boolean alert)
    {
        // The title is text 137 for an alert and 136 otherwise.
        this.showMessage(Font2.getText(alert ? 137 : 136), text);
    }

    /** Lists the rooms and tables that the server sent. */
    public final void showNodes(Hashtable[] nodes, boolean deal, boolean anyStakes, boolean autoplay)
    {
        // At most six rows get a text. The lobby is selected even when nodes is null.
        for (int i = 0; nodes != null && i < nodes.length && i < 6; ++i)
        {
            Font2.setText(TEXT_NODES + i, nodes[i].get("$name") + " (" + nodes[i].get("$num_players") + ")");
        }
        this.setSelectedIndex(SCREEN_LOBBY);
    }

    /** On the server's form, the chat screen and the buddy list the keys type into the field: characters, and clear (-8) deletes one. */
    public final void keyPressed(int code)
    {
        // Only the form, chat and buddies screens take typed characters. Clear on an empty field
        // leaves it empty. Codes below 32 other than -8, and every key on other screens, go to the
        // base class.
        int field = this.getSelectedIndex() == SCREEN_FORM ? TEXT_FORM_FIELD : this.getSelectedIndex() == SCREEN_CHAT ? TEXT_CHAT
                    : this.getSelectedIndex() == SCREEN_BUDDIES ? TEXT_BUDDY_FIELD : -1;
        if (field >= 0 && (code >= 32 || code == -8))
        {
            String value = Font2.getText(field);
            Font2.setText(field, code == -8 ? value.substring(0, Math.max(0, value.length() - 1)) : value + (char) code);
            this.formEdited = true;
            return;
        }
        super.keyPressed(code);
    }

    /** Back to the main menu after the login failed. */
    public final void showMainMenu()
    {
        this.onAction(16 | SCREEN_MAIN << 10);
    }

    /** The user name the server gave: shown wherever the UI data draws text 478. */
    public final void showUserName(String name)
    {
        // This can be called from the connection's thread, so the text waits in shownTexts until
        // onTick applies it.
        this.shownTexts.put(new Integer(478), name);
    }

    public final void setPlayerName(String name)
    {
        Player.getHostPlayer().setName(name);
    }

    /** A chat line arrived: lay the view out again. */
    public final void onChatMessage()
    {
        this.onAction(22);
    }

    public final void resetSelection()
    {
        this.session.setCursor((byte) -1);
    }

    public final ItemTable getActiveMenu()
    {
        return this.connection.getConfig();
    }

    public final int getCaretPosition()
    {
        Widget focused = this.getFocusedItem();
        // The caret is at the end of the focused widget's text; a widget without a text id gives
        // 0.
        return focused != null && focused.getText() >= 0 ? Font2.getText(focused.getText()).length() : 0;
    }

    public final boolean isSelectionVisible()
    {
        return this.getCaretPosition() > 0;
    }

    public final boolean isCursorHidden()
    {
        // Toggles every 8 frames: frames 0 to 7 hidden, 8 to 15 shown.
        return (this.getFrameCount() >> 3 & 1) == 0;
    }

    /** Draws one part of the player's avatar and its value: the avatar screen's rows, in part order. */
    public final void drawItemView(GraphicsContext g, Widget item)
    {
        Rect bounds = item.getBounds();
        g.setFont(1);
        // The row's index is both the part number shown (from 1) and the part whose value is read.
        drawString(g, Font2.getText(536) + " " + (item.getIndex() + 1) + ": " + Player.getHostPlayer().getLineAt(item.getIndex()), bounds.left, bounds.top, 20);
    }

    /** Draws the player's avatar as a stack of coloured parts. */
    public final void drawItemPreview(GraphicsContext g, Widget item)
    {
        Rect bounds = item.getBounds();
        drawAvatar(g, Player.getHostPlayer().getCurrentLine(), bounds.left, bounds.top, 24, 6);
    }

    private static void drawAvatar(GraphicsContext g, int[] line, int x, int y, int w, int h)
    {
        int old = g.getColor();
        // Seven parts stacked h pixels apart, each an opaque colour computed from its value; a
        // seat uses 4 × 3, giving a block 21 pixels high.
        for (int i = 0; i < 7; ++i)
        {
            g.setColor(0xFF000000 | (line[i] * 0x3F1F7F & 0xFFFFFF));
            g.fillRect(x, y + i * h, w, h);
        }
        g.setColor(old);
    }

    /** The bank table that holds the images of an avatar part, or -1 when there is none. */
    public static int getAvatarPartTable(int slot)
    {
        return slot == 0 ? 158 : -1;
    }

    /** A seat's chips changed. */
    public final void recordEvent(int seat, int code, long time, long chips)
    {
        // Only the chips are kept, and a seat outside 0..7 is ignored.
        if (seat >= 0 && seat < 8)
        {
            this.seatChips[seat] = chips;
        }
    }

    /** The player's balance on the server: shown wherever the UI data draws text 479. */
    public final void showBalance(long balance)
    {
        this.shownTexts.put(new Integer(479), "" + balance);
    }

    /** The time to act ran out: check if possible, else fold. */
    public final void onTurnTimeOut()
    {
        // Only while a choice is open and none is pending. It picks fold (31), or check when check
        // is offered, and tickTable sends it on the next tick.
        if (this.moves != null && this.pendingMove == 0)
        {
            this.pendingMove = 31;
            for (int i = 0; i < this.moves[0]; ++i)
            {
                if (this.moves[1 + i] == 19)
                {
                    this.pendingMove = 19;
                }
            }
        }
    }

    /** The results were shown long enough: on to the next hand. */
    public final void goToNextHand()
    {
        // Sends the player's seat as a single byte to ask for the next hand; does nothing before a
        // showdown or while busy.
        if (this.showdown && !this.isBusy())
        {
            this.showdown = false;
            this.connection.sendByteNoWait((byte) this.humanSeat);
        }
    }
}
