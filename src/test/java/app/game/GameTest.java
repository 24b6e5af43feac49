/*
 * Boots the game under MicroEmulator's headless runner, next to a local subscription server and a
 * local game server, then plays it through simulated key presses and reflective calls, checking
 * screens, fields and saved records. All tests share one running GameScreen and run in name order,
 * so each one starts where the one before left off: c_ continues the hand b_ finished, and the
 * online tests build on the login done in m_ and the lobby reached in p_. The emulator loads the
 * game through its own class loader, so every game class is loaded from that loader. Methods and
 * fields are then found by name through call, make, field and member. Waiting is done by polling
 * in waitFor, whose conditions may also press keys to move the game along.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the real game (Tinlet -> GameFactory -> GameScreen) in MicroEmulator's headless device and
 * plays it through the keys, as a user does. The tests share the one running game, in name order.
 * The emulator loads the game's classes itself, so the test reaches them by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Screen indices as returned by the game's getSelectedIndex and compared with screen(); some
     * screens are compared by bare number in the tests instead.
     */
    private static final int MAIN = 16;
    private static final int SETUP = 2;
    private static final int TABLE = 3;
    private static final int OPTIONS = 4;
    private static final int LANGUAGE = 5;
    private static final int UNSUBSCRIBED = 62;
    private static final int FORM = 11;
    private static final int ONLINE = 12;
    private static final int CONNECTION_LOST = 60;
    private static final int LOBBY = 14;
    private static final int CHAT = 17;
    /**
     * The GameScreen instance returned by getInstance2; it is the target of call(name, ...) and
     * field(...).
     */
    private static Object game;
    /**
     * The subscription server object, kept so that l_ can call subscribe on it.
     */
    private static Object subscriptions;
    /**
     * The screen index read right after start-up, before any key press, so that a_ can check which
     * screen came first.
     */
    private static int firstScreen;
    /**
     * GameScreen as loaded by the MIDlet's class loader; its loader is used for every other game
     * class, because loading the same names from the test's own loader would give different
     * classes.
     */
    private static Class<?> gameClass;

    @BeforeClass
    public static void start() throws Exception {
        // the game's own JAD properties, its build tokens filled in
        java.nio.file.Path jad = java.nio.file.Files.createTempFile("program", ".jad");
        // Reads the game's JAD template as text so its tokens can be filled in before the emulator
        // reads it.
        String properties = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/jad/program.jad")), "UTF-8");
        // Every @TOKEN@ of upper-case letters becomes 7001, the port passed to the game server
        // below. A Subscription-URL line for port 7002 is appended with no newline before it, so
        // it only stands on its own line if the template ends with one.
        properties = properties.replaceAll("@[A-Z]+@", "7001") + "Subscription-URL: http://127.0.0.1:7002/check\n";
        java.nio.file.Files.write(jad, properties.getBytes("UTF-8"));
        // the stand-in subscription server (stubs/, default package), answering unpaid
        subscriptions = Class.forName("SubscriptionServer").getConstructor(int.class).newInstance(7002);
        // the stand-in game server (stubs/), on the JAD's port
        Method server = Class.forName("JciServer").getMethod("main", String[].class);
        // The server's main runs on its own thread so that start can go on; an exception it throws
        // is rethrown on that thread only and does not fail the test directly.
        new Thread(() -> {
            try {
                server.invoke(null, (Object) new String[] {"7001"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // The emulator gets the written JAD and the MIDlet class core.Tinlet, and runs on its own
        // thread because main does not return while the MIDlet runs.
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--propertiesjad", jad.toString(), "core.Tinlet"})).start();
        // Until the emulator has a current MIDlet there is no class loader to reach the game's
        // classes, so this polls for up to 30 s first.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 30);
        // Only GameScreen is loaded here; every later class lookup goes through
        // gameClass.getClassLoader().
        gameClass = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("app.game.GameScreen");
        // game is reassigned on every poll from the static getInstance2, which call() invokes with
        // a null target. The wait ends once the instance exists and a screen with an index above 0
        // is selected.
        waitFor(() -> (game = call(gameClass, null, "getInstance2")) != null && screen() > 0, 30);
        // Read once here, before any test presses a key.
        firstScreen = screen();
    }

    /** Chooses the language with that index on the language screen, reached from the options if need be. */
    private static void language(int index) throws Exception {
        // From the main menu, item 485 opens the options screen; when start is already on the
        // options screen this step is skipped.
        if (screen() == MAIN) {
            focus(485);
            press(-5);
            waitFor(() -> screen() == OPTIONS, 5);
        }
        // On the options screen, item 489 leads to the language screen.
        if (screen() == OPTIONS) {
            focus(489);
            press(-5);
        }
        waitFor(() -> screen() == LANGUAGE, 5);
        // Each -2 press moves one entry, so index 0 keeps the first language and index 1 selects
        // the second.
        for (int i = 0; i < index; ++i) {
            press(-2);
        }
        // The confirming press is sent again on each poll only while the language screen is still
        // shown, so a press that has not taken effect yet is retried and no press reaches the main
        // menu once it is back.
        waitFor(() -> {
            if (screen() == LANGUAGE) {
                press(-5);
            }
            return screen() == MAIN;
        }, 5);
    }

    /** Moves the focus down, then up, to the item with that text. */
    private static void focus(int text) throws Exception {
        // A one-element array, so the lambda can count its presses across polls.
        int[] tries = {0};
        waitFor(() -> {
            Object item = call("getFocusedItem");
            // getText gives the item's text id as an Integer, compared by value with the id
            // sought.
            if (item != null && (Integer) call(item.getClass(), item, "getText") == text) {
                return true;
            }
            // tries / 6 % 2 switches direction every six presses: presses 0 to 5 send -2 (down), 6
            // to 11 send -1 (up), 12 to 17 -2 again. An item above the start is therefore reached
            // on an upward sweep, all within the 10 s limit of about 38 presses at 260 ms each.
            press(tries[0]++ / 6 % 2 == 0 ? -2 : -1);
            return false;
        }, 10);
    }

    /** Moves the focus up to the first item of that widget kind. */
    private static void focusKind(int kind) throws Exception {
        // Moves only with -1 (up), so the item of that kind must be at or above the current focus;
        // otherwise the 10 s wait fails.
        waitFor(() -> {
            Object item = call("getFocusedItem");
            if (item != null && (Integer) call(item.getClass(), item, "getKind") == kind) {
                return true;
            }
            press(-1);
            return false;
        }, 10);
    }

    /**
     * Reads the current string of a text id from the static Font2.getText; tests compare these
     * strings, which hold English after a_ chooses language 0.
     */
    private static String text(int id) throws Exception {
        return (String) call(gameClass.getClassLoader().loadClass("app.text.Font2"), null, "getText", id);
    }

    /** Calls a method of the game's classes by name. */
    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        // Walks from the given class up through its superclasses and takes the first method with
        // that name and argument count. Parameter types are not compared, so of two overloads with
        // the same count, whichever getDeclaredMethods lists first is used.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // Lets private and package-private methods of the game be called too.
                    m.setAccessible(true);
                    // A null target calls a static method; an exception thrown inside comes back
                    // wrapped in InvocationTargetException, which oa_ catches.
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Shorthand for calling a method on the running GameScreen.
     */
    private static Object call(String name, Object... args) throws Exception {
        return call(gameClass, game, name, args);
    }

    /** Makes an object of a game class with the constructor that takes that many arguments. */
    private static Object make(String className, Object... args) throws Exception {
        // Takes the first declared constructor with that parameter count, whatever its types;
        // ClientSession is made with a null first argument this way.
        for (java.lang.reflect.Constructor<?> c : gameClass.getClassLoader().loadClass(className).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    /**
     * The selected index of GameScreen serves as the current screen, as in the constants above.
     */
    private static int screen() throws Exception {
        return ((Integer) call("getSelectedIndex")).intValue();
    }

    /**
     * The game's private connection field, from which link(), the offline channel and send-time
     * calls are reached.
     */
    private static Object connection() throws Exception {
        return field("connection");
    }

    /**
     * Like a boolean supplier, but its check may throw checked exceptions, so reflective calls and
     * key presses can be used inside it.
     */
    interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Polls until the condition holds or the given seconds pass.
     */
    private static void waitFor(Condition condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so it runs at least once, and a condition
        // met on the last poll still passes.
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // 20 ms between polls; conditions that press keys add about 260 ms per press to each
            // poll.
            Thread.sleep(20);
        }
    }

    /**
     * Calls GameScreen's key handlers directly with the key code, without the emulator's input.
     */
    private static void press(int key) throws Exception {
        call("keyPressed", key);
        // Each event is followed by 130 ms, giving the game time between the press and the release
        // and before the next key.
        Thread.sleep(130);
        call("keyReleased", key);
        Thread.sleep(130);
    }

    /**
     * Looks only at fields declared by GameScreen itself, not its superclasses; member() below
     * also searches superclasses.
     */
    private static Object field(String name) throws Exception {
        Field f = gameClass.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    /**
     * Unboxes an Integer field; any other type throws ClassCastException.
     */
    private static int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    /** Deals an offline game from the options screen with that many opponents and that blind mode. */
    private void deal(int opponents, int mode) throws Exception {
        // Item 475 of the main menu; -5 is repeated until the setup screen shows, since one press
        // may not be taken yet.
        focus(475);
        waitFor(() -> {
            press(-5);
            return screen() == SETUP;
        }, 5);
        // One step per press towards the wanted count: -4 when the count is below it, -3 when
        // above. For 2 wanted from 4, two -3 presses.
        while ((Integer) call("getOpponentCount") != opponents) {
            press((Integer) call("getOpponentCount") < opponents ? -4 : -3);
        }
        // Three -2 (down) presses move the focus from the opponent selector to the blind mode
        // selector.
        press(-2);
        press(-2);
        press(-2);
        // Only -4 is pressed, so reaching a lower mode index depends on the selector wrapping
        // round.
        while ((Integer) call("getModeIndex") != mode) {
            press(-4);
        }
        // One more item down, then -5 deals the game.
        press(-2);
        press(-5);
        // freeSeats turns non-zero once the table offers seats; the next -5 takes one, and
        // humanSeat becomes a seat index from 0.
        waitFor(() -> intField("freeSeats") != 0, 20);
        press(-5);
        waitFor(() -> intField("humanSeat") >= 0, 10);
    }

    /** Plays the given move whenever it is the player's turn, until the hand's results are shown. */
    private void playHand(int move) throws Exception {
        waitFor(() -> {
            // moves non-null with pendingMove 0 is taken as the player's turn with no move in
            // flight. moves[0] holds the count and moves[1..count] the move codes.
            if (field("moves") != null && intField("pendingMove") == 0) {
                int[] moves = (int[]) field("moves");
                for (int i = 0; i < moves[0]; ++i) {
                    // A request for move 20 also accepts 19. For moves {2, 19, 31} and move 20, i
                    // is 0 and 19 is played.
                    if (moves[1 + i] == move || (move == 20 && moves[1 + i] == 19)) {
                        call(connection().getClass(), connection(), "setLastSendTime", 0L);
                        // The cursor is set straight to the move's index, so the -5 press plays
                        // moves[1 + i] without walking the menu.
                        Field cursor = gameClass.getDeclaredField("moveCursor");
                        cursor.setAccessible(true);
                        cursor.setInt(game, i);
                        press(-5);
                        // false keeps the wait going, so later turns of the same hand are played
                        // too.
                        return false;
                    }
                }
            }
            // While folding (31), when the game offers a skip and the connection holds no unread
            // data, -5 skips ahead to the result.
            if (move == 31 && Boolean.TRUE.equals(call("canSkip")) && Boolean.FALSE.equals(call(connection().getClass(), connection(), "hasData"))) {
                press(-5);
            }
            // Ends when the table is left, the showdown is reached or a message is shown, within
            // 120 s for the whole hand.
            return screen() != TABLE || Boolean.TRUE.equals(field("showdown")) || field("messageText") != null;
        }, 120);
    }

    private void leave() throws Exception {
        // -7 is pressed until the main menu shows, with no time limit of its own.
        while (screen() != MAIN) {
            press(-7);
        }
    }

    /** At the results: someone won, and the pot went to the winners with no chip lost. */
    private void assertThePotIsPaid() throws Exception {
        // seatWon holds each of the 8 seats' gain or loss for the hand.
        long[] won = (long[]) field("seatWon");
        long net = 0L;
        boolean winner = false;
        for (int i = 0; i < 8; ++i) {
            net += won[i];
            // At least one seat must gain, and the gains must equal the losses: +40, -20 and -20
            // sum to 0.
            winner |= won[i] > 0L;
        }
        assertTrue("someone wins the pot", winner);
        assertEquals("the pot goes to the winners, no chip is lost", 0L, net);
        // The chips on all seats now must add up to what they held when the hand started.
        assertEquals(chipsInPlay("handStartChips"), chipsInPlay("seatChips"));
    }

    /**
     * Sums the 8 entries of the named long[] field of the game.
     */
    private long chipsInPlay(String name) throws Exception {
        long[] chips = (long[]) field(name);
        long total = 0L;
        for (int i = 0; i < 8; ++i) {
            total += chips[i];
        }
        return total;
    }

    @Test
    public void a_withoutASubscriptionTheUpsellComesBeforeTheMenu() throws Exception {
        // firstScreen was read before any key press, so this is the first screen shown, not one
        // reached by the tests.
        assertEquals(UNSUBSCRIBED, firstScreen);
        // -7 leaves the upsell for the main menu.
        press(-7);
        waitFor(() -> screen() == MAIN, 5);
        // English, which the tests read
        language(0);
    }

    /** A field of a game object, of its class or a superclass. */
    private static Field member(Object target, String name) throws Exception {
        // Unlike field(), this searches from the object's own class up through its superclasses
        // and works on any game object, taking the first field of that name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** An opponent's estimate (0 to 1) of its hand against one other at that phase (2 before the flop .. 5 the river). */
    private static double strength(int phase, int... cards) throws Exception {
        // A new ActionPlanner from its no-argument constructor, filled in directly instead of
        // through a table.
        Object planner = make("app.game.ActionPlanner");
        member(planner, "phase").setInt(planner, phase);
        // The first two cards go to holeCards[0][0..1], the rest to boardCards[0..4]: cards[4]
        // lands in boardCards[2].
        for (int i = 0; i < 7; ++i) {
            byte[] row = i < 2 ? ((byte[][]) member(planner, "holeCards").get(planner))[0] : (byte[]) member(planner, "boardCards").get(planner);
            row[i < 2 ? i : i - 2] = (byte) cards[i];
        }
        // startThinking, then five update calls, produce the simulation counts read below.
        call(planner.getClass(), planner, "startThinking");
        for (int i = 0; i < 5; ++i) {
            call(planner.getClass(), planner, "update");
        }
        // The estimate is simScore / (2 × simCount): with simCount 100 and simScore 150, it is
        // 0.75.
        return member(planner, "simScore").getInt(planner) / (2.0 * member(planner, "simCount").getInt(planner));
    }

    @Test
    public void ab_anOpponentWeighsItsHandOnTheCardsShownWithAcesHigh() throws Exception {
        // cards are suit << 4 | rank, the ace rank 1; the first two are the opponent's
        assertTrue("7-2 before the flop, whatever the flop to come", strength(2, 0x07, 0x12, 0x27, 0x32, 0x02, 0x1d, 0x0c) < 0.5);
        // A delta of 0.0 needs simScore to be exactly twice simCount.
        assertEquals("a royal flush made by the turn shown", 1.0, strength(4, 0x31, 0x3d, 0x3c, 0x3b, 0x13, 0x3a, 0x22), 0.0);
        assertTrue("a pair of aces at the river", strength(5, 0x31, 0x11, 0x02, 0x15, 0x28, 0x39, 0x0b) > 0.75);
    }

    @Test
    public void ac_aLongTextIsShortenedToItsFieldWithTheCaretInIt() throws Exception {
        // a text field, drawn while the menu's focus on Play puts the caret after its fourth character
        focus(475);
        // Font2 holds the text table, read here through static calls.
        Class<?> font2 = gameClass.getClassLoader().loadClass("app.text.Font2");
        Object field = make("app.game.TextItem");
        // load, then a parent TextItem set directly on the field, prepare it for drawContent.
        call(field.getClass(), field, "load", 4, 5, 14);
        member(field, "parent").set(field, make("app.game.TextItem"));
        // The field is bound to text id 600 before that id's string is set below; the long string
        // is what gets drawn.
        call(field.getClass(), field, "setText", 600);
        call(font2, null, "setText", 600, "WOLFGANG AMADEUS MOZART OF SALZBURG");
        Object bounds = member(field, "bounds").get(field);
        // The field's bounds are 160 by 18 at the origin, matching the image width used below.
        call(bounds.getClass(), bounds, "set", 0, 0, 160, 18);
        // An off-screen 160 by 40 image receives the drawing, so its pixels can be read back.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(160, 40);
        Object graphics = make("core.graphics.MIDP20Graphics");
        // The game's MIDP20Graphics wraps the image's own Graphics.
        call(graphics.getClass(), graphics, "attach", image.getGraphics());
        call(field.getClass(), field, "drawContent", graphics, 80, 0, true, false);
        // After drawing, the line actually shown is read from text id 184.
        String shown = text(184);
        // It must end with "..." and be shorter than the full string of id 600.
        assertTrue(shown, shown.endsWith("...") && shown.length() < text(600).length());
        // the caret (it blinks) covers the fourth character of the text shown, centred in the field
        int[] caret = {-1};
        // The field is drawn again on each poll, because the caret blinks and may be off on one
        // frame.
        waitFor(() -> {
            call(field.getClass(), field, "drawContent", graphics, 80, 0, true, false);
            int[] pixels = new int[160 * 40];
            image.getRGB(pixels, 0, 160, 0, 0, 160, 40);
            // Pixels of colour 0x888888, alpha ignored, are searched from the end. The smallest
            // column i % 160 found is kept: matches at indices 245 (column 85) and 5 (column 5)
            // give 5.
            for (int i = pixels.length - 1; i >= 0; --i) {
                caret[0] = (pixels[i] & 0xFFFFFF) == 0x888888 && (caret[0] < 0 || i % 160 < caret[0]) ? i % 160 : caret[0];
            }
            return caret[0] >= 0;
        }, 5);
        int width = (Integer) call(font2, null, "textWidth", 184, 0);
        // + binds before >>, so (160 + width >> 1) - width is the left edge of the centred text.
        // For width 100 it is 130 - 100 = 30; adding the width of the first three characters, say
        // 21, gives 51, the start of the fourth.
        int left = (160 + width >> 1) - width + (Integer) call(font2, null, "substringWidth", 184, 0, 3, 0);
        // The caret must lie one pixel left of that start, within one pixel.
        assertTrue(caret[0] + " for " + (left - 1), Math.abs(left - 1 - caret[0]) <= 1);
    }

    @Test
    public void ad_aValueThatFitsAgainIsShownWhole() throws Exception {
        Object row = make("app.game.TextItem");
        // A row item with layoutType 8, bound to a label and a long value, then measured in an
        // empty Rect.
        call(row.getClass(), row, "loadProperties", 4, 7);
        member(row, "layoutType").setInt(row, 8);
        call(row.getClass(), row, "bind", "Player", "WOLFGANG AMADEUS MOZART OF SALZBURG", false);
        call(row.getClass(), row, "measure", make("core.Rect"));
        // After measuring, cacheLine0 holds a text id of at least 0 for the long value's line.
        assertTrue((Integer) member(row, "cacheLine0").get(row) >= 0);
        call(row.getClass(), row, "setValue", "MOZART");
        call(row.getClass(), row, "measure", make("core.Rect"));
        int line = (Integer) member(row, "cacheLine0").get(row);
        // After a short value is set and measured again, there may be no cached line (negative),
        // or it must hold the new value, not the earlier line.
        assertTrue("the line drawn is the new value", line < 0 || "MOZART".equals(text(line)));
        // destroy releases the row.
        call(row.getClass(), row, "destroy");
    }

    @Test
    public void ae_theSessionForgetsAPlayerTakenOffAndKeepsTheLargestChipInReach() throws Exception {
        Object session = make("app.player.BetController");
        // Registering and then unregistering the same id and name must leave no name for that id.
        call(session.getClass(), session, "register", 7, "CAROL");
        call(session.getClass(), session, "unregister", 7, "CAROL");
        assertEquals(null, call(session.getClass(), session, "lookupName", 7));
        call(session.getClass(), session, "setDenomination", 100000L);
        // The denominations table is static, hence get(null).
        int[] values = (int[]) member(session, "denominations").get(null);
        // getIndex + 4 is the last of five denominations starting at the index: index 3 covers
        // entries 3 to 7.
        assertEquals("the largest of the five denominations", 100000, values[(Integer) call(session.getClass(), session, "getIndex") + 4]);
        // a yes travels as 1, as in the other flags
        Class<?> value = gameClass.getClassLoader().loadClass("app.player.TypedValue");
        // ofFlags with only the first flag true and ofBoolean(true) must give the same first byte.
        Object flags = call(value, null, "ofFlags", true, false, false, (byte) 0);
        Object yes = call(value, null, "ofBoolean", true);
        assertEquals(((byte[]) call(value, flags, "getBytes"))[0], ((byte[]) call(value, yes, "getBytes"))[0]);
    }

    /**
     * Fails if the focus searches below do not return within 10 s.
     */
    @Test(timeout = 10000)
    public void aw_aFocusMoveThatFindsNoOtherItemKeepsTheFocus() throws Exception {
        // a grid's one row of three items, and a list whose one item can't take the focus
        Object row = make("ui.widget.Widget");
        // Three children at x 0, 20 and 40, each 20 by 20, with flag 0x28 set on each.
        for (int i = 0; i < 3; ++i) {
            Object item = make("ui.widget.Widget");
            call(item.getClass(), item, "setFlag", 0x28, true);
            Object bounds = call(item.getClass(), item, "getBounds");
            call(bounds.getClass(), bounds, "set", 20 * i, 0, 20, 20);
            call(row.getClass(), row, "addChild", item);
        }
        Object first = call(row.getClass(), row, "getChild", 0);
        Object last = call(row.getClass(), row, "getChild", 2);
        // Searching from the first child, and below from the last, with 40 must return the same
        // child.
        assertSame(first, call(first.getClass(), first, "findNextInColumn", 40));
        assertSame(last, call(last.getClass(), last, "findPrevInColumn", 40));
        // A list with one child that has no flag set.
        Object list = make("ui.widget.Widget");
        Object only = make("ui.widget.Widget");
        call(list.getClass(), list, "addChild", only);
        // Searching either way from its only child must return that child.
        assertSame(only, call(only.getClass(), only, "findNextFocusable", 40));
        assertSame(only, call(only.getClass(), only, "findPrevFocusable", 40));
    }

    @Test
    public void ax_aPanelSizedToItsImageWidthKeepsItsOwnHeight() throws Exception {
        // the game waits while the panel is laid out here
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // The game is paused and given 300 ms before the panel is laid out here.
        access.pauseApp();
        Thread.sleep(300);
        Object panel = make("ui.widget.Widget");
        // layoutType 4, image 76 and layout 0x800 are set straight into the widget's fields.
        for (Object[] value : new Object[][] {{"layoutType", 4}, {"image", 76}, {"layout", 0x800}}) {
            Field f = panel.getClass().getDeclaredField((String) value[0]);
            f.setAccessible(true);
            f.set(panel, value[1]);
        }
        call(panel.getClass(), panel, "setPadding", 4, 4);
        Object area = make("core.Rect");
        call(area.getClass(), area, "set", 0, 0, 240, 320);
        call(panel.getClass(), panel, "measure", area);
        // The game is resumed before the assertions, so it goes on running for the later tests
        // even when one fails.
        access.startApp();
        Object bounds = call(panel.getClass(), panel, "getBounds");
        // Expected width 64 less 4 of padding on each side, 56.
        assertEquals(64 - 2 * 4, call(bounds.getClass(), bounds, "getWidth"));
        assertEquals(0, call(bounds.getClass(), bounds, "getHeight"));
    }

    @Test
    public void b_handToShowdownPaysTheWinners() throws Exception {
        // Two opponents and mode 0; the hand is played with move 20 to the results.
        deal(2, 0);
        playHand(20);
        assertThePotIsPaid();
    }

    @Test
    public void c_foldEndsThePlayersHandAndSkipsToTheResult() throws Exception {
        // -5 leaves b_'s results and goes on to the next hand.
        press(-5);
        playHand(31);
        int seat = intField("humanSeat");
        // The player's seat must show fold (31) as its action.
        assertEquals(31, ((int[]) field("seatActions"))[seat]);
        // A seat that folded can gain nothing in the hand.
        assertTrue(((long[]) field("seatWon"))[seat] <= 0L);
    }

    @Test
    public void d_allInUntilTheGameIsOver() throws Exception {
        // leave() takes the game back from c_'s table to the main menu first.
        leave();
        deal(1, 2);
        // Move 22 every hand until a message ends the game.
        while (field("messageText") == null) {
            playHand(22);
            if (field("messageText") == null) {
                // -5 starts the next hand only while no message is shown.
                press(-5);
            }
        }
        // The final message names the tournament; the test relies on the English text chosen in
        // a_.
        assertTrue(((String) field("messageText")).contains("tournament"));
        press(-5);
        waitFor(() -> screen() == MAIN, 5);
    }

    @Test
    public void e_tournamentBlindsDouble() throws Exception {
        deal(2, 2);
        // The small blind at the first hand, compared below.
        long blind = ((Number) field("smallBlind")).longValue();
        // Five hands folded, each followed by -5 for the next.
        for (int hand = 0; hand < 5; ++hand) {
            playHand(31);
            press(-5);
        }
        // Within 10 s, the small blind must be exactly twice its first value.
        waitFor(() -> ((Number) field("smallBlind")).longValue() == 2 * blind, 10);
        leave();
    }

    @Test
    public void f_everyOpponentHasANameGameAfterGame() throws Exception {
        // Three games in a row, each with 7 opponents.
        for (int game = 0; game < 3; ++game) {
            deal(7, 0);
            waitFor(() -> {
                int named = 0;
                for (String name : (String[]) field("seatNames")) {
                    // Every seat's name is counted; at least 7 must be set.
                    named += name != null ? 1 : 0;
                }
                return named >= 7;
            }, 10);
            // Each game ends back on the main menu, where deal() starts.
            leave();
        }
    }

    /** Starts practice from the main menu and takes the first free seat. */
    private void practice() throws Exception {
        // Item 480 of the main menu starts practice.
        focus(480);
        press(-5);
        waitFor(() -> intField("freeSeats") != 0, 20);
        press(-5);
        // Seated, and with a positive starting stack on that seat.
        waitFor(() -> intField("humanSeat") >= 0 && ((long[]) field("handStartChips"))[intField("humanSeat")] > 0, 10);
    }

    /** Ends the hand by folding, then leaves the given seats without chips and asks for the next hand. */
    private void bust(boolean player) throws Exception {
        // Folds so the hand ends before the stacks are changed.
        playHand(31);
        // The stacks are changed in the offline channel, not in the game's own copies.
        Object offline = call(connection().getClass(), connection(), "getOfflineChannel");
        Field chips = offline.getClass().getDeclaredField("seatChips");
        chips.setAccessible(true);
        for (int seat = 0; seat < 8; ++seat) {
            // With player true only the player's seat is emptied; with false every other seat is.
            // For humanSeat 2 and false, seats 0, 1 and 3 to 7 become 0.
            if ((seat == intField("humanSeat")) == player) {
                ((long[]) chips.get(offline))[seat] = 0L;
            }
        }
        // -5 asks for the next hand, whose start shows the outcome message.
        press(-5);
        waitFor(() -> field("messageText") != null, 10);
    }

    private int practiceLevel() throws Exception {
        // Reads the current practice level from the offline channel.
        Object offline = call(connection().getClass(), connection(), "getOfflineChannel");
        return (Integer) call(offline.getClass(), offline, "getPracticeLevel");
    }

    @Test
    public void g_practiceLevelSetsTheStakesAndABustedPlayerPlaysItAgain() throws Exception {
        // The stakes at level 0 are a small blind of 10 and 2000 chips.
        leave();
        practice();
        assertEquals(10L, ((Number) field("smallBlind")).longValue());
        assertEquals(2000L, ((long[]) field("handStartChips"))[intField("humanSeat")]);
        // The player's own stack is emptied before the next hand.
        bust(true);
        assertTrue(((String) field("messageText")).contains("busted"));
        // A busted player stays at level 0.
        assertEquals(0, practiceLevel());
        press(-5);
        // Seats are offered again, so the level is played again; h_ takes that seat.
        waitFor(() -> intField("freeSeats") != 0, 20);
    }

    @Test
    public void h_practiceLevelWonLeadsToTheNextLevel() throws Exception {
        // Takes the seat offered at the end of g_.
        press(-5);
        waitFor(() -> intField("humanSeat") >= 0, 10);
        // All opponents are emptied instead.
        bust(false);
        assertTrue(((String) field("messageText")).contains("next level"));
        // The level goes from 0 to 1.
        assertEquals(1, practiceLevel());
        press(-5);
        waitFor(() -> intField("freeSeats") != 0, 20);
        press(-5);
        // Level 1 plays with a small blind of 20.
        waitFor(() -> ((Number) field("smallBlind")).longValue() == 20L, 10);
        leave();
    }

    @Test
    public void i_optionsToggleASettingAndTheLanguageSwitchesEveryTextBothSaved() throws Exception {
        // Item 485 opens the options screen.
        focus(485);
        press(-5);
        waitFor(() -> screen() == OPTIONS, 5);
        // Text 486 shows 487 before the setting's item is pressed, and 488 after.
        assertEquals(text(487), text(486));
        press(-5);
        // Setting 4 is 1 after the press.
        assertEquals(1, call("getSetting", 4));
        assertEquals(text(488), text(486));
        // language(1) starts from the options screen and ends on the main menu.
        language(1);
        // Item 475, "Play" in English, now reads "Jouer".
        assertEquals("Jouer", text(475));
        // The record named "settings" read back from storage holds both changes at offsets 15 and
        // 19.
        byte[] saved = (byte[]) call(gameClass.getClassLoader().loadClass("core.AssetCache"), null, "readRecord", "settings");
        assertEquals("language and setting in the record store", 1, saved[15]);
        assertEquals(1, saved[19]);
        // Back in the options, one -5 opens them and the next sets setting 4 back to 0.
        focus(485);
        press(-5);
        press(-5);
        assertEquals(0, call("getSetting", 4));
        press(-7);
        // -7 returns to the main menu, from where language(0) restores English for the later
        // tests.
        language(0);
        assertEquals("Play", text(475));
    }

    @Test
    public void ia_theSavedSettingsReadTheSameEachTimeAndUnchangedAreNotWrittenAgain() throws Exception {
        Class<?> bank = gameClass.getClassLoader().loadClass("core.AssetCache");
        // The settings group 0 loads as five ints.
        int[] settings = (int[]) call(bank, null, "loadIntArray", 0);
        assertEquals(5, settings.length);
        // A second load must give the same values.
        assertArrayEquals(settings, (int[]) call(bank, null, "loadIntArray", 0));
        // Flushing first clears the record's dirty bit, so the check below shows whether storing
        // set it again.
        call(bank, null, "flushRecord", 0);
        call(bank, null, "storeIntArray", 0, settings);
        Field dirty = bank.getDeclaredField("dirtyMask");
        dirty.setAccessible(true);
        // Storing unchanged values must leave bit 0 of dirtyMask clear: a mask of 0b10 passes,
        // 0b11 fails.
        assertEquals(0, dirty.getInt(null) & 1);
    }

    @Test
    public void j_aHandGoesOnAfterAPauseAndResume() throws Exception {
        deal(2, 0);
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // isPaused must be true as soon as pauseApp returns, and false right after startApp.
        access.pauseApp();
        assertEquals(true, call("isPaused"));
        Thread.sleep(500);
        access.startApp();
        assertEquals(false, call("isPaused"));
        // The hand then goes on to a showdown.
        playHand(20);
        assertTrue(Boolean.TRUE.equals(field("showdown")));
        leave();
    }

    /** Whether the game's loop waits to enter its pause, in GameLoop.run itself. */
    private static boolean loopBlocked() {
        // Scans every thread of the JVM for one blocked on a monitor while in GameLoop code.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] at = thread.getValue();
            // BLOCKED with the top frame in core.GameLoop means that thread is waiting to enter a
            // synchronized block there.
            if (thread.getKey().getState() == Thread.State.BLOCKED && at.length > 0 && "core.GameLoop".equals(at[0].getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ja_aResumeJustAsTheGameGoesToPauseLetsItGoOn() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // the resume comes after the loop has seen the pause, before it waits
        synchronized (game) {
            access.pauseApp();
            waitFor(GameTest::loopBlocked, 5);
            access.startApp();
        }
        // More than five new frames within 5 s show the loop kept running after the monitor was
        // released.
        int frames = (Integer) call("getFrameCount");
        waitFor(() -> (Integer) call("getFrameCount") > frames + 5, 5);
    }

    @Test
    public void k_theBuyEntryOpensTheUpsellAndBackReturns() throws Exception {
        // Item 5 of the main menu, "Unlock", opens screen 15; -7 returns to the main menu.
        focus(5);
        assertEquals("Unlock", text(5));
        press(-5);
        waitFor(() -> screen() == 15, 5);
        press(-7);
        waitFor(() -> screen() == MAIN, 5);
    }

    @Test
    public void l_aSubscribedPlayerGoesOnToTheGame() throws Exception {
        focus(485);
        press(-5);
        waitFor(() -> screen() == OPTIONS, 5);
        // The server now answers subscribed for the game's subscription check.
        call(subscriptions.getClass(), subscriptions, "subscribe");
        Class<?> offer = gameClass.getClassLoader().loadClass("app.game.OfferConfig");
        Field state = offer.getDeclaredField("state");
        state.setAccessible(true);
        // OfferConfig's static state is set to 0 before the checks.
        state.setInt(null, 0);
        // Three checks in a row, after which the game must leave the options for the main menu.
        for (int i = 0; i < 3; ++i) {
            call(offer, null, "checkSubscription");
        }
        waitFor(() -> screen() == MAIN, 5);
    }

    @Test
    public void la_theConnectionPassesOnAnUnknownMessageAndEndsAnAuthenticationGivingNoClientId() throws Exception {
        // a message the client does not know (opcode 0x0090, no payload) goes to the game, not to the error reports
        Object connection = member(link(), "connection").get(link());
        // The network object that reads frames for the link's connection.
        Object network = member(connection, "network").get(connection);
        // The bytes follow frame(): a leading byte, a four-byte length of 0 and the two-byte
        // opcode 0x0090. readFrame must handle them without throwing.
        call(network.getClass(), network, "readFrame", new ByteArrayInputStream(new byte[] {0, 0, 0, 0, 0, 0, (byte) 0x90}), 0L, null);
        // where the JAD names an authentication server whose answer (a keep-alive) holds no client id, the attempt ends
        com.sun.net.httpserver.HttpServer auth = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        auth.createContext("/", exchange -> {
            // The request body is read fully before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 7);
            // Seven bytes in the same frame layout: length 0 and opcode 3.
            exchange.getResponseBody().write(new byte[] {0, 0, 0, 0, 0, 0, 3});
            exchange.close();
        });
        auth.start();
        // MicroEmulator's parsed JAD attributes, reached through its private jad field.
        java.util.jar.Attributes jad = ((java.util.jar.Manifest) member(MIDletBridge.getMicroEmulator(), "jad").get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        jad.putValue("JCI-Authentication-URL", "http://127.0.0.1:" + auth.getAddress().getPort() + "/");
        // The attribute is present only while ClientSession is constructed and removed right
        // after, so the later tests do not see it.
        Object session = make("app.menu.ClientSession", null, MIDletBridge.getCurrentMIDlet());
        jad.remove(new java.util.jar.Attributes.Name("JCI-Authentication-URL"));
        call(session.getClass(), session, "connect");
        // no longer connecting, so a new connect is not refused as a connection present
        waitFor(() -> Boolean.FALSE.equals(call(session.getClass(), session, "isConnecting")), 10);
        auth.stop(0);
    }

    private Object link() throws Exception {
        // The link object of the game's connection, used to send raw commands and read network
        // state.
        return call(connection().getClass(), connection(), "getLink");
    }

    @Test
    public void m_onlineTheServersNameFormLogsThePlayerIn() throws Exception {
        // the online entry's action: the entry itself is closed in the demo version
        call("onAction", 30);
        // onAction(30) opens the name form.
        waitFor(() -> screen() == FORM, 10);
        // Each character goes straight to keyPressed as its own code, with no release and no
        // delay.
        for (char c : "Hero".toCharArray()) {
            call("keyPressed", (int) c);
        }
        // the client shows names in the server's key form, upper case
        waitFor(() -> {
            // -6 submits the form; it is sent again on each poll while the form is still shown.
            if (screen() == FORM) {
                press(-6);
            }
            return screen() == ONLINE && "HERO".equals(text(478));
        }, 10);
        // The login message must name HERO; -5 dismisses it.
        waitFor(() -> field("messageText") != null, 5);
        assertTrue(((String) field("messageText")).contains("HERO"));
        press(-5);
    }

    @Test
    public void n_aServerErrorReachesThePlayer() throws Exception {
        // The game server answers this raw command with an error; the message title must start
        // with ERROR.
        call(link().getClass(), link(), "sendRawCommand", "error");
        waitFor(() -> field("messageText") != null, 5);
        assertTrue(((String) field("messageTitle")).startsWith("ERROR"));
        press(-5);
    }

    @Test
    public void o_aNoticeReachesThePlayerWithTheBalance() throws Exception {
        call(link().getClass(), link(), "sendRawCommand", "mail");
        // the message names the balance that the online screen shows
        waitFor(() -> field("messageText") != null && text(479).length() > 0, 5);
        // The message must end with a space and the balance shown in text 479.
        assertTrue(((String) field("messageText")).endsWith(" " + text(479)));
        press(-5);
    }

    @Test
    public void oa_aRequestThatFailsWhileWrittenLeavesTheNextOnesFree() throws Exception {
        // sendLanguage with a one-letter text fails inside the call; call() wraps that in
        // InvocationTargetException.
        try {
            call(link().getClass(), link(), "sendLanguage", "e");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // the text is shorter than the two letters the request takes
        }
        // The next request is sent on its own thread, so if it hung the test thread would still
        // reach waitFor's timeout.
        new Thread(() -> {
            try {
                call(link().getClass(), link(), "sendRawCommand", "notice");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // String.valueOf turns a null message into "null", so the check needs no null test.
        waitFor(() -> String.valueOf(field("messageText")).startsWith("Notice"), 5);
        press(-5);
    }

    @Test
    public void p_theLobbyLeadsToATableWhereHandsArePlayedOverTheNetwork() throws Exception {
        // Item 502 of the online screen opens the lobby, and 503 its first entry, whose node table
        // holds two entries.
        focus(502);
        press(-5);
        waitFor(() -> screen() == LOBBY, 10);
        focus(503);
        press(-5);
        waitFor(() -> ((Object[]) call(link().getClass(), link(), "getNodeTable")).length == 2, 10);
        // Focus moves to item 504 and back to 503 before the next -5.
        focus(504);
        focus(503);
        press(-5);
        waitFor(() -> intField("freeSeats") != 0, 10);
        press(-5);
        waitFor(() -> intField("humanSeat") >= 0, 10);
        playHand(20);
        assertThePotIsPaid();
        // The game must not be busy before -5 asks for the next hand.
        waitFor(() -> Boolean.FALSE.equals(call("isBusy")), 10);
        press(-5);
        playHand(31);
        assertEquals(31, ((int[]) field("seatActions"))[intField("humanSeat")]);
        // the next hand comes by itself; when the player lets the time to act run out, it checks or folds
        waitFor(() -> field("moves") != null, 20);
        // moves is cleared when the player's time runs out without a key, within 25 s.
        waitFor(() -> field("moves") == null, 25);
        // The seat's action then turns non-zero.
        waitFor(() -> ((int[]) field("seatActions"))[intField("humanSeat")] != 0, 10);
        int timedOut = ((int[]) field("seatActions"))[intField("humanSeat")];
        assertTrue(timedOut == 19 || timedOut == 31);
    }

    @Test
    public void pc_aChatLineReachesAnotherPlayerAtTheTableThenLeavingReturnsToTheLobby() throws Exception {
        // Bob logs in and watches node 2, the first table, on his own socket.
        DataInputStream other = new DataInputStream(watcher("Bob").getInputStream());
        // Half a second passes before the chat is opened.
        Thread.sleep(500);
        // -6 opens the chat screen; the typed "gg" is sent with -6, returning to the table.
        press(-6);
        waitFor(() -> screen() == CHAT, 5);
        for (char c : "gg".toCharArray()) {
            call("keyPressed", (int) c);
        }
        press(-6);
        waitFor(() -> screen() == TABLE, 5);
        // The link keeps the sent line as message text 0.
        assertEquals("gg", call(link().getClass(), link(), "getMessageText", 0));
        // Bob's socket must receive frame 2308: its first string is skipped, and the second is the
        // line.
        DataInputStream line = next(other, 2308);
        line.readUTF();
        assertEquals("gg", line.readUTF());
        // Any message shown is dismissed with -5 until none is left, then -7 returns to the lobby.
        waitFor(() -> {
            if (field("messageText") != null) {
                press(-5);
            }
            return field("messageText") == null;
        }, 5);
        press(-7);
        waitFor(() -> screen() == LOBBY, 10);
    }

    @Test
    public void pn_aNewTableIsMadeWithTheOptionsChosen() throws Exception {
        // Item 511 leads back to the lobby with one node, where -1 and item 503 open screen 53.
        focus(511);
        press(-5);
        waitFor(() -> screen() == LOBBY && ((Object[]) call(link().getClass(), link(), "getNodeTable")).length == 1, 10);
        press(-1);
        focus(503);
        press(-5);
        waitFor(() -> screen() == 53, 10);
        // the second selector, stakes 25/50; the third, four seats
        press(-2);
        // Two -4 presses step the second selector; -2 moves to the third, and one -4 steps it.
        press(-4);
        press(-4);
        press(-2);
        press(-4);
        // -6 creates the table, which the lobby then lists first as HERO'S TABLE.
        press(-6);
        waitFor(() -> screen() == LOBBY && text(503).toUpperCase().startsWith("HERO'S TABLE"), 10);
        press(-5);
        waitFor(() -> intField("freeSeats") != 0, 10);
        // four seats, one of them the server's player
        assertEquals(3, Integer.bitCount(intField("freeSeats")));
        press(-5);
        // Seated at a table whose small blind is 25.
        waitFor(() -> intField("humanSeat") >= 0 && (Long) field("smallBlind") == 25L, 10);
        press(-7);
        waitFor(() -> screen() == LOBBY, 10);
    }

    /**
     * Each text is written as a two-byte length and its bytes, so "Hero" becomes 00 04 then the
     * four letters.
     */
    private static byte[] utf(String... texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String text : texts) {
            // A new DataOutputStream per text writes straight to the same buffer.
            new DataOutputStream(bytes).writeUTF(text);
        }
        return bytes.toByteArray();
    }

    private static int buddies() throws Exception {
        // The active menu's size is taken as the number of buddies listed.
        Object roster = call("getActiveMenu");
        return (Integer) call(roster.getClass(), roster, "getSize");
    }

    @Test
    public void pr_aBuddyIsAddedInvitedAndRemoved() throws Exception {
        // Carol is connected before the buddy is added, so the server can list her as online.
        Socket carol = watcher("Carol");
        DataInputStream in = new DataInputStream(carol.getInputStream());
        press(-7);
        waitFor(() -> screen() == ONLINE, 5);
        focus(513);
        press(-5);
        // Item 513 of the online screen opens screen 18, where item 516 takes the typed name and
        // -5 adds it.
        waitFor(() -> screen() == 18, 5);
        focus(516);
        for (char c : "Carol".toCharArray()) {
            call("keyPressed", (int) c);
        }
        press(-5);
        // the server's answer lists Carol, online
        waitFor(() -> buddies() == 1, 10);
        Object roster = call("getActiveMenu");
        // Flag 1 on the first entry is Carol listed online.
        assertEquals(1, ((Byte) call(roster.getClass(), roster, "getFlag", 0)).intValue());
        // The first item of kind 16 opens screen 21, where item 523 sends the invitation.
        focusKind(16);
        press(-5);
        waitFor(() -> screen() == 21, 5);
        focus(523);
        press(-5);
        // Carol's socket must receive frame 2314: the inviter's name, a boolean, then an int read
        // below.
        DataInputStream invitation = next(in, 2314);
        assertEquals("HERO", invitation.readUTF().toUpperCase());
        invitation.readBoolean();
        // Carol declines, and the player hears of it
        frame(new DataOutputStream(carol.getOutputStream()), 2061, java.nio.ByteBuffer.allocate(5).putInt(invitation.readInt()).array());
        waitFor(() -> String.valueOf(field("messageText")).contains("declines"), 10);
        press(-5);
        // After the message is dismissed the game must be back on screen 18 with no message.
        waitFor(() -> screen() == 18 && field("messageText") == null, 5);
        focusKind(16);
        press(-5);
        waitFor(() -> screen() == 21, 5);
        // Item 524 of screen 21 removes the buddy; the list must then be empty.
        focus(524);
        press(-5);
        waitFor(() -> screen() == 18 && buddies() == 0, 10);
        carol.close();
    }

    @Test
    public void ps_anInvitationAcceptedJoinsTheInvitingPlayersTable() throws Exception {
        Socket dora = watcher("Dora");
        DataInputStream in = new DataInputStream(dora.getInputStream());
        // Dora's socket must first reach frame 2311 before the invitation is sent.
        next(in, 2311);
        // Frame 1047 carries two strings: the invited player's name and the note.
        frame(new DataOutputStream(dora.getOutputStream()), 1047, utf("Hero", "Come and play"));
        // Screen 22 shows the invitation, with text 519 naming Dora; item 520 accepts it.
        waitFor(() -> screen() == 22, 10);
        assertTrue(text(519).toUpperCase().startsWith("DORA"));
        focus(520);
        press(-5);
        // The answer 2315 must carry a string, then the byte 1.
        DataInputStream answer = next(in, 2315);
        answer.readUTF();
        assertEquals(1, answer.read());
        // the server seats the player at Dora's table
        waitFor(() -> screen() == TABLE && intField("freeSeats") != 0, 10);
        press(-7);
        waitFor(() -> screen() == LOBBY, 10);
        dora.close();
    }

    @Test
    public void pt_thePlayerListShowsTheBestPlayersAndTheHandsPlayed() throws Exception {
        press(-7);
        waitFor(() -> screen() == ONLINE, 5);
        focus(514);
        press(-5);
        // Screen 19, with its first row starting "1. " and text 534 set.
        waitFor(() -> screen() == 19 && text(527).startsWith("1. ") && text(534).length() > 0, 10);
        // Text 534 must end in ": N / M" with N of at least 1, as in ": 12 / 40".
        assertTrue(text(534), text(534).matches(".*: [1-9][0-9]* / [0-9]+"));
        String rows = "";
        // Rows 527 to 532, six in all, must list both HERO and DORA.
        for (int i = 527; i <= 532; ++i) {
            rows += text(i).toUpperCase() + "\n";
        }
        assertTrue(rows, rows.contains("HERO") && rows.contains("DORA"));
        press(-7);
        waitFor(() -> screen() == ONLINE, 5);
    }

    @Test
    public void pu_theEditedAvatarIsUploadedAndShownAtTheTable() throws Exception {
        // Item 515 opens the avatar editor, screen 20.
        focus(515);
        press(-5);
        waitFor(() -> screen() == 20, 5);
        // the first two parts, each one step on
        Object host = call(gameClass.getClassLoader().loadClass("app.player.Player"), null, "getHostPlayer");
        // Both snapshots are cloned, so later edits of the live array do not change them.
        int[] before = ((int[]) call(host.getClass(), host, "getCurrentLine")).clone();
        // -4 steps the current part, -2 moves to the next part, -4 steps that one.
        press(-4);
        press(-2);
        press(-4);
        int[] line = ((int[]) call(host.getClass(), host, "getCurrentLine")).clone();
        // The first two parts changed, the third did not.
        assertTrue(line[0] != before[0] && line[1] != before[1] && line[2] == before[2]);
        // -6 saves; the connection must report the avatar sent.
        press(-6);
        waitFor(() -> screen() == ONLINE && (Boolean) call(connection().getClass(), connection(), "isAvatarSent"), 10);
        call(link().getClass(), link(), "sendRawCommand", "avatar");
        // Arrays.toString gives "[1, 2, 3]"; the spaces and brackets are removed to make "1,2,3".
        String uploaded = java.util.Arrays.toString(line).replace(" ", "").replace("[", "").replace("]", "");
        // After the avatar raw command the link's message text 0 must read "avatar 1,2,3".
        waitFor(() -> ("avatar " + uploaded).equals(call(link().getClass(), link(), "getMessageText", 0)), 10);
        // at a table the player's seat shows it
        focus(502);
        press(-5);
        waitFor(() -> screen() == LOBBY, 10);
        watchTheFirstTable();
        press(-5);
        // At the first table, the player's seat must hold the edited avatar.
        waitFor(() -> intField("humanSeat") >= 0 && ((int[][]) field("seatAvatars"))[intField("humanSeat")] != null, 10);
        assertArrayEquals(line, ((int[][]) field("seatAvatars"))[intField("humanSeat")]);
        // A turn is offered before -7 leaves, so the player has been seated in a hand.
        waitFor(() -> field("moves") != null, 20);
        press(-7);
        waitFor(() -> screen() == LOBBY, 10);
    }

    /** From the lobby's room to its first table, whose free seats are offered. */
    private void watchTheFirstTable() throws Exception {
        // Item 503 opens the room; once its node table has more than two entries, item 503 opens
        // the first table.
        focus(503);
        press(-5);
        waitFor(() -> ((Object[]) call(link().getClass(), link(), "getNodeTable")).length > 2, 10);
        focus(503);
        press(-5);
        waitFor(() -> intField("freeSeats") != 0, 10);
    }

    @Test
    public void pv_aTableTheServerClosesLeadsBackToTheLobby() throws Exception {
        watchTheFirstTable();
        // the seat left during the last hand is free again: the player is not at the table twice
        assertTrue(!java.util.Arrays.asList((String[]) field("seatNames")).contains("HERO"));
        // On "end" the server closes the table; the exact message text is checked, then -5 returns
        // to the lobby.
        call(link().getClass(), link(), "sendRawCommand", "end");
        waitFor(() -> "The table is closed".equals(field("messageText")), 10);
        press(-5);
        waitFor(() -> screen() == LOBBY, 10);
    }

    /** Another player: a plain socket client of the stand-in that logs in and watches the first table (node 2). */
    private static Socket watcher(String name) throws Exception {
        // Connects to the game server's port 7001 from the JAD.
        Socket socket = new Socket("127.0.0.1", 7001);
        // A 10 s read timeout makes next() throw instead of waiting forever when no frame arrives.
        socket.setSoTimeout(10000);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The login form is an int 0, two bytes of 1 and the name, sent as frame 1031.
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        DataOutputStream fields = new DataOutputStream(form);
        fields.writeInt(0);
        fields.writeByte(1);
        fields.writeByte(1);
        fields.writeUTF(name);
        frame(out, 1031, form.toByteArray());
        // Frame 2056 with the bytes {2, 0} asks to watch node 2.
        frame(out, 2056, new byte[] {2, 0});
        return socket;
    }

    /**
     * Frames are a byte 4, the payload length as an int, the opcode as a short, then the payload.
     * For op 2056 and {2, 0}: 04 00 00 00 02 08 08 02 00.
     */
    private static void frame(DataOutputStream out, int op, byte[] payload) throws Exception {
        out.writeByte(4);
        out.writeInt(payload.length);
        out.writeShort(op);
        out.write(payload);
        out.flush();
    }

    /** Reads the frames up to the first with that opcode and gives its payload. */
    private static DataInputStream next(DataInputStream in, int op) throws Exception {
        // Frames with other opcodes are read fully and dropped. Only the socket timeout from
        // watcher() ends the loop when the opcode never comes.
        while (true) {
            // The leading byte of each frame is not checked.
            in.readByte();
            byte[] payload = new byte[in.readInt()];
            int code = in.readUnsignedShort();
            in.readFully(payload);
            if (code == op) {
                return new DataInputStream(new ByteArrayInputStream(payload));
            }
        }
    }

    @Test
    public void q_aDroppedConnectionShowsConnectionLost() throws Exception {
        // On "drop" the server drops the connection; the game must show screen 60 with text 60 as
        // its message.
        call(link().getClass(), link(), "sendRawCommand", "drop");
        waitFor(() -> screen() == CONNECTION_LOST && field("messageText") != null, 10);
        assertEquals(text(60), field("messageText"));
        press(-5);
        // -5 dismisses the message, and leave() returns to the main menu.
        leave();
    }

    @Test
    public void y_aBankLoadThatBreaksOffStillEnds() throws Exception {
        Class<?> bank = gameClass.getClassLoader().loadClass("core.AssetCache");
        Field stream = bank.getDeclaredField("resStream");
        Field loaded = bank.getDeclaredField("loadedCount");
        Field chunk = bank.getDeclaredField("chunkLoaded");
        stream.setAccessible(true);
        loaded.setAccessible(true);
        chunk.setAccessible(true);
        // the last record of res.bin breaks off after its kind
        stream.set(null, new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2})));
        // The load counters are both set to 180, so the next step reads the last record from the
        // two-byte stream.
        loaded.setInt(null, 180);
        chunk.setInt(null, 180);
        int steps = 0;
        // loadStep returns true while loading goes on; no more than 5 steps are counted.
        while ((Boolean) call(bank, null, "loadStep") && steps < 5) {
            ++steps;
        }
        // Fewer than 5 steps shows the load ended on the cut-off record.
        assertTrue("the load ends", steps < 5);
    }

    @Test
    public void ya_aGroupLoadedAgainReadsAsBeforeAndItsValuesAreTheNewOnes() throws Exception {
        Class<?> bank = gameClass.getClassLoader().loadClass("core.AssetCache");
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // paused, the game reads no entry meanwhile
        access.pauseApp();
        Thread.sleep(300);
        // The entries of group 0 and their types, read before the group is loaded again.
        short[] group = (short[]) call(bank, null, "getShorts", 0);
        int[] types = new int[group.length];
        for (int i = 0; i < group.length; ++i) {
            types[i] = (Integer) call(bank, null, "getType", (int) group[i]);
        }
        // Table 120 is cloned, so the comparison below is not made against the same array.
        short[] sine = ((short[]) call(bank, null, "getShorts", 120)).clone();
        int value = (Integer) call(bank, null, "getValue", 120, 0, 5);
        // loadFirstGroup(0) loads the group again; the types and table 120 must match what was
        // read before.
        call(bank, null, "loadFirstGroup", 0);
        for (int i = 0; i < group.length; ++i) {
            assertEquals(types[i], call(bank, null, "getType", (int) group[i]));
        }
        assertArrayEquals(sine, (short[]) call(bank, null, "getShorts", 120));
        // a value set in the table loaded again is the one read
        call(bank, null, "setValue", 120, 0, 5, value + 1);
        assertEquals(value + 1, call(bank, null, "getValue", 120, 0, 5));
        // The original value is put back and the game resumed, so the later tests see the table as
        // before.
        call(bank, null, "setValue", 120, 0, 5, value);
        access.startApp();
    }

    @Test
    public void yb_aKeyPutAgainPastARemovedOneIsGoneOnceRemoved() throws Exception {
        // A map of capacity 47, where 1 and 48 (47 + 1) fall on the same slot.
        Object map = make("core.collections.IntHashMap", 47);
        // 1 and 48 share a slot; 48 is put again after 1 is removed
        call(map.getClass(), map, "put", 1, "a");
        call(map.getClass(), map, "put", 48, "b");
        call(map.getClass(), map, "remove", 1);
        // Putting 48 again after 1 is removed must replace its value, not add a second entry.
        call(map.getClass(), map, "put", 48, "c");
        assertEquals("c", call(map.getClass(), map, "get", 48));
        call(map.getClass(), map, "remove", 48);
        // Once removed, 48 must not be found at all, so no second entry was left behind.
        assertEquals(null, call(map.getClass(), map, "get", 48));
    }

    @Test
    public void yc_aRectThatFitsIsShiftedInsideItsBounds() throws Exception {
        Object bounds = make("core.Rect");
        Object rect = make("core.Rect");
        call(bounds.getClass(), bounds, "set", 0, 0, 100, 100);
        // A 20-wide rect at x 90 reaches 110, past the bounds' right edge at 100.
        call(rect.getClass(), rect, "set", 90, 10, 20, 20);
        call(rect.getClass(), rect, "fitWithin", bounds);
        // fitWithin shifts it to 100 - 20 = 80 and keeps its width of 20.
        assertEquals(80, rect.getClass().getField("left").getInt(rect));
        assertEquals(20, call(rect.getClass(), rect, "getWidth"));
    }

    @Test
    public void yd_aCheatActionWithNoCheatTableChangesNothing() throws Exception {
        // After onAction(5), checkAction(3) must still be false.
        call("onAction", 5);
        assertEquals(false, call("checkAction", 3));
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // From the main menu, -7 ends the MIDlet; isDestroyed must turn true within 10 s.
        leave();
        press(-7);
        waitFor(() -> Boolean.TRUE.equals(call("isDestroyed")), 10);
    }
}
