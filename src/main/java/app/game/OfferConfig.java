/*
 * Reads application properties to decide whether multiplayer is allowed, whether demo restrictions
 * apply, which locales are offered or forced, whether buy options appear, and what subscription
 * query URL to use. init fills the shared static flags, and loadLabel then picks the buy label and
 * store URL for Font2.localeIndex, so it needs init to have set demoMode first. checkSubscription
 * is polled as a small state machine: its first two calls only count up, the third sends one POST,
 * and the result sets state to 4 or 3. State 3 turns multiplayer off and locks the demo.
 * paintOverlay draws a full-screen splash with text and soft-key labels.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.text.Font2;
import core.AssetCache;
import core.graphics.GraphicsContext;
import ui.BaseScreen;

public final class OfferConfig {
    /**
     * Bit i set means LOCALES[i] is offered to the player; init only ORs bits in and never clears
     * them.
     */
    private static int localeMask = 0;
    /**
     * Lets repeated init calls read the buy setup only the first time.
     */
    private static boolean buySetupRead = false;
    private static boolean showMenuOption = false;
    private static boolean showExitOption = false;
    /**
     * Set by loadLabel from the locale's URL property; while null, the menu and exit buy options
     * stay hidden.
     */
    private static String storeUrl = null;
    private static String label = null;
    private static boolean multiplayerEnabled = true;
    private static boolean demoMode = false;
    private static boolean labelReady = false;
    private static String subscriptionUrl = null;
    private static boolean subscriptionEnabled = false;
    /**
     * Subscription progress: 0 and 1 are wait ticks, 2 runs the query, 3 means the check failed
     * and 4 means subscribed; checkSubscription does nothing once it reaches 3 or 4.
     */
    private static int state = 0;
    private static boolean subscribed = false;
    private static String[] LOCALES = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES", "cs-CZ"};
    /**
     * Null when no single locale could be chosen; queryState(20) reports this case.
     */
    private static String currentLocale;

    public static void init() {
        String val = GameScreen.getInstance2().getAppProperty2("HOM-Multiplayer");
        if (val != null) {
            // Any value containing "OFF" disables multiplayer, and a missing property leaves it
            // on.
            multiplayerEnabled = val.indexOf("OFF") == -1;
        } else {
            multiplayerEnabled = true;
        }
        val = GameScreen.getInstance2().getAppProperty2("HO-Demo");
        // Any value other than the exact expected string turns on demo mode and also forces
        // multiplayer off, overriding the setting just read.
        if (val == null || val.length() <= 0 || !val.equals("P3CM3HGOT")) {
            demoMode = true;
            multiplayerEnabled = false;
        }
        String forcedLocale = GameScreen.getInstance2().getAppProperty2("Force-Locale");
        int selectedLocale = -1;
        if (forcedLocale != null) {
            // Needs an exact match; a forced value that is not in the table falls through to
            // detection from the language list.
            for (int i = 0; i < LOCALES.length; i++) {
                if (LOCALES[i].compareTo(forcedLocale) == 0) {
                    selectedLocale = i;
                    break;
                }
            }
        }
        if (selectedLocale == -1) {
            int localeCount = LOCALES.length;
            int matchCount = 0;
            int lastMatch = -1;
            val = GameScreen.getInstance2().getAppProperty2("HO-LangList");
            if (val != null) {
                for (int i = 0; i < localeCount; i++) {
                    // en-GB is also accepted when the list names en-US. Example: a list
                    // "fr-FR,de-DE" sets bits 1 and 3 (mask 10) with matchCount 2, so no locale is
                    // fixed and both are offered.
                    if (val.indexOf(LOCALES[i]) >= 0 || (LOCALES[i].compareTo("en-GB") == 0 && val.indexOf("en-US") >= 0) || (LOCALES[i].compareTo("en-US") == 0 && val.indexOf("en-GB") >= 0)) {
                        localeMask |= 1 << i;
                        lastMatch = i;
                        matchCount++;
                    }
                }
            }
            // a single listed locale is used directly; with none listed, every locale is offered
            if (matchCount == 1) {
                selectedLocale = lastMatch;
            } else {
                if (matchCount == 0) {
                    for (int i = 0; i < localeCount; i++) {
                        localeMask |= 1 << i;
                    }
                }
                // With two or more matches, only the listed locales stay in the mask and
                // currentLocale ends up null.
                selectedLocale = -1;
            }
        }
        if (selectedLocale != -1) {
            currentLocale = LOCALES[selectedLocale];
        } else {
            currentLocale = null;
        }
        if (!buySetupRead) {
            val = GameScreen.getInstance2().getAppProperty2("HO-BuySetup");
            if (val != null) {
                // Plain substring tests, so a value such as "menu,exit" enables both options.
                showMenuOption = val.indexOf("menu") != -1;
                showExitOption = val.indexOf("exit") != -1;
            } else {
                showExitOption = false;
                showMenuOption = false;
            }
            buySetupRead = true;
        }
        String subUrl = GameScreen.getInstance2().getAppProperty2("Subscription-URL");
        // An empty value counts the same as a missing one.
        subscriptionEnabled = subUrl != null && !subUrl.equals("");
        if (subscriptionEnabled) {
            // The result has the form base?p=..&c=..[&source=..][&uuid=..]&msisdn=..&subid=..; a
            // missing property is appended as the text "null" through string concatenation.
            StringBuffer sb = new StringBuffer();
            sb.append(subUrl);
            sb.append("?");
            forcedLocale = GameScreen.getInstance2().getAppProperty2("Mserver-SKU-Id");
            sb.append("p=" + forcedLocale);
            forcedLocale = GameScreen.getInstance2().getAppProperty2("Mserver-Carrier-Id");
            sb.append("&c=" + forcedLocale);
            String source = GameScreen.getInstance2().getAppProperty2("HOM_arSource");
            if (source != null) {
                sb.append("&source=" + source);
            }
            String uuid = GameScreen.getInstance2().getAppProperty2("HOM_arPrefix");
            if (uuid != null) {
                sb.append("&uuid=" + uuid);
                uuid = GameScreen.getInstance2().getAppProperty2("CarrierDeviceId");
                // The device id is appended straight after the prefix with no separator, so both
                // form a single uuid value.
                sb.append("" + uuid);
            }
            forcedLocale = GameScreen.getInstance2().getAppProperty2("Mserver-User-Id");
            sb.append("&msisdn=" + forcedLocale);
            forcedLocale = GameScreen.getInstance2().getAppProperty2("CarrierDeviceId");
            sb.append("&subid=" + forcedLocale);
            subscriptionUrl = sb.toString();
        }
        String rsk = GameScreen.getInstance2().getAppProperty2("RSK");
        if (rsk != null) {
            try {
                Integer.parseInt(rsk);
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Tests bit localeId of the mask; with mask 10, ids 1 and 3 return true.
     */
    private static boolean isLocaleEnabled(int localeId) {
        if ((localeMask & (1 << localeId)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Needs both the buy-setup flag and a store URL, so it returns false until loadLabel has run.
     */
    public static final boolean isMenuEnabled() {
        if (showMenuOption && storeUrl != null) {
            return true;
        }
        return false;
    }

    public static final boolean isExitEnabled() {
        if (showExitOption && storeUrl != null) {
            return true;
        }
        return false;
    }

    public static final boolean isMultiplayerEnabled() {
        if (!multiplayerEnabled || state == 3) {
            return false;
        }
        return true;
    }

    /**
     * True when configured as a demo, and also after a failed subscription check.
     */
    public static final boolean isDemoLocked() {
        if (demoMode || state == 3) {
            return true;
        }
        return false;
    }

    private static String unescapeUnicode(String label) {
        if (label == null || label.indexOf("\\u") < 0) {
            return label;
        }
        StringBuffer sb = new StringBuffer(label);
        int i = 0;
        char[] unicodeChars = new char[4];
        do {
            if (sb.charAt(i++) == '\\' && sb.charAt(i) == 'u') {
                sb.getChars(i + 1, i + 5, unicodeChars, 0);
                sb.setCharAt(i - 1, (char) Integer.parseInt(new String(unicodeChars), 16));
                sb.delete(i, i + 5);
            }
        } while (i < sb.length());
        return sb.toString();
    }

    public static void loadLabel() {
        // Font2.localeIndex must be a valid index into LOCALES.
        String sfx = LOCALES[Font2.localeIndex];
        String labelProp = "HO-Label-" + sfx;
        label = unescapeUnicode(GameScreen.getInstance2().getAppProperty2(labelProp));
        // An empty property is treated as missing so that the fallback text gets used.
        if (label != null && label.length() == 0) {
            label = null;
        }
        if (label != null) {
            int len = label.length();
            // Labels are cut to 16 characters.
            if (len > 16) {
                label = label.substring(0, 16);
            }
        }
        if (label == null || label.length() == 0) {
            // The fallback text id is 366 when the demo is locked and 244 otherwise.
            if (isDemoLocked()) {
                label = new String(Font2.readText(366));
            } else {
                label = new String(Font2.readText(244));
            }
        }
        Font2.setStyle(12, Font2.readText(16));
        // Text 5 now holds the label; paintOverlay passes 5 when it draws the exit option.
        Font2.setText(5, label);
        String urlProp = "HO-URL-" + LOCALES[Font2.localeIndex];
        storeUrl = GameScreen.getInstance2().getAppProperty2(urlProp);
        labelReady = true;
    }

    /**
     * Only keys 68 and 69 are consumed. Key 69 always sends the action, while 68 sends it only
     * when the demo is locked and otherwise switches to state 16. The action packs 15 into the
     * bits from 10 up and 0x11 below: 15360 + 17 = 15377.
     */
    public static boolean handleKey(int keyCode) {
        switch (keyCode) {
            case 68:
            case 69:
                if (isDemoLocked() || keyCode == 69) {
                    GameScreen.getInstance2().onAction((15 << 10) | 0x11);
                } else {
                    GameScreen.getInstance2().setState(16);
                }
                return true;
            default:
                return false;
        }
    }

    public static void resetScreen() {
        // Same packing with 16: (16 << 10) | 0x11 = 16401.
        GameScreen.getInstance2().onAction((16 << 10) | 0x11);
    }

    /**
     * Flag 20 asks whether the player must still pick a locale, and 21 to 25 test single locale
     * bits. 23 maps to bit 3 and 24 to bit 2, so the order differs from LOCALES, and bit 5 has no
     * flag. Unknown flags give false.
     */
    public static boolean queryState(int flag) {
        switch (flag) {
            case 20:
                if (currentLocale == null) {
                    return true;
                }
                return false;
            case 21:
                return isLocaleEnabled(0);
            case 22:
                return isLocaleEnabled(1);
            case 23:
                return isLocaleEnabled(3);
            case 24:
                return isLocaleEnabled(2);
            case 25:
                return isLocaleEnabled(4);
            default:
                return false;
        }
    }

    public static boolean paintOverlay(GraphicsContext g) {
        int width = GameScreen.getInstance2().getScreenWidth();
        int height = GameScreen.getInstance2().getScreenHeight();
        // The full-screen clip is pushed here and popped at the end, so the caller's clip is
        // restored; the method always returns true.
        g.pushClip();
        g.setClip(0, 0, width, height);
        // Requests asset 133 unless it is already loaded or reports type 14.
        if (!(AssetCache.isLoaded(133) || AssetCache.getType(133) == 14)) {
            AssetCache.preload(133);
        }
        if (AssetCache.isLoaded(133)) {
            g.setColor(-1);
            g.fillRect(0, 0, width, height);
            // The image is centred when it is shorter than the screen; otherwise it is anchored at
            // the top centre.
            if (AssetCache.getHeight(133) < height) {
                g.drawSprite(133, width >> 1, height >> 1, 3);
            } else {
                g.drawSprite(133, width >> 1, 0, 17);
            }
        }
        GameScreen.drawTextSlot(3, g, 262, 3, width >> 1, 0, 17, width, true);
        GameScreen.drawTextSlot(4, g, 261, 3, width >> 1, Font2.getFontHeight(3) + 1, 17, width, true);
        // The bottom row sits one font height plus 2 pixels above the screen bottom. x, which is
        // half the width minus 4, is passed where the top lines pass the full width, so each
        // bottom label gets just under half the screen.
        int y = (GameScreen.getInstance2().getScreenHeight() - Font2.getFontHeight(3)) - 2;
        int x = (width >> 1) - 4;
        GameScreen.drawTextSlot(4, g, 28, 3, width - 2, y, 24, x, true);
        if (isExitEnabled()) {
            GameScreen.drawTextSlot(4, g, 5, 3, 2, y, 20, x, true);
        }
        g.popClip();
        return true;
    }

    public static boolean isSubscriptionEnabled() {
        return subscriptionEnabled;
    }

    /**
     * Sends sParams as a form-encoded POST body and returns the reply text, or null on a non-200
     * status or an IOException. The connection is closed before the input stream in finally.
     */
    private static StringBuffer postRequest(String sUrl, String sParams) {
        HttpConnection conn = null;
        DataInputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(sUrl);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "close");
            DataOutputStream out = new DataOutputStream(conn.openOutputStream());
            out.write(sParams.getBytes());
            if (conn.getResponseCode() != 200) {
                return null;
            }
            StringBuffer reply = new StringBuffer();
            in = new DataInputStream(conn.openInputStream());
            long length = conn.getLength();
            // Reads at most the declared number of bytes, one char per byte; when the length is
            // unknown (-1) the reply stays empty.
            if (length != -1L) {
                for (int i = 0; i < length; i++) {
                    int ch = in.read();
                    if (ch != -1) {
                        reply.append((char) ch);
                    } else {
                        while ((ch = in.read()) != -1) {
                            reply.append((char) ch);
                        }
                    }
                }
            }
            return reply;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static void checkSubscription() {
        // The first two calls only advance the state, so the network query happens on the third
        // call.
        if (state < 2) {
            state++;
            return;
        }
        if (state <= 2) {
            String subUrl = subscriptionUrl;
            StringBuffer postParams = null;
            try {
                postParams = new StringBuffer();
                // The query part of the stored URL becomes the POST body, and the request goes to
                // the URL without it.
                int idx = subUrl.indexOf('?');
                if (idx > -1) {
                    postParams.append(subUrl.substring(idx + 1));
                    subUrl = subUrl.substring(0, idx);
                }
                StringBuffer reply = postRequest(subUrl, postParams.toString());
                // Subscribed only when the body equals the expected code exactly; a null reply,
                // "X" or any other text counts as not subscribed.
                subscribed = (reply == null || "X".equals(reply.toString()) || !"S20500101".equals(reply.toString())) ? false : true;
            } catch (Exception e) {
                // Any runtime failure, including a null subscriptionUrl when subscriptions are
                // disabled, is treated as not subscribed.
                subscribed = false;
            }
            if (subscribed) {
                state = 4;
                GameScreen.getInstance2().setState(8);
            } else {
                state = 3;
                // (62 << 10) | 0x10 = 63488 + 16 = 63504.
                GameScreen.getInstance2().onAction((62 << 10) | 0x10);
            }
        }
    }

    public static void openStoreUrl() {
        // Passes storeUrl on as it is, which is null if loadLabel found no URL property.
        BaseScreen.exit(storeUrl);
    }
}
