package app.text;

import core.Tinlet;

import javax.microedition.midlet.MIDlet;

public final class LocaleSelector {

    /**
     * Picks the language index to use, following the "Force-Locale" application property:
     * "menu" returns a system locale match encoded as a negative value, "auto-xx" prefers the
     * system locale and falls back to xx, any other value forces that locale.
     */
    public final int selectLocale(Tinlet midlet, String[] canvas, int eventType, boolean emitDraw) {
        if (canvas.length == 1) {
            return 0;
        }
        String key = ((MIDlet) midlet).getAppProperty("Force-Locale");
        if (eventType == -1) {
            int baseLayout = 0;
            // 1 = menu, 2 = system locale, 3 = system locale with fallback, 4 = forced locale
            int selectMode;
            if (key == null) {
                selectMode = 2;
            } else if ((key = key.toLowerCase().trim()).length() < 2) {
                selectMode = 2;
            } else if (key.equals("menu")) {
                selectMode = 1;
            } else if (key.startsWith("auto-")) {
                selectMode = 3;
                key = key.substring(5);
            } else {
                selectMode = 4;
            }

            // shorten codes to their two-letter prefix where that prefix is unambiguous
            for (int language = 0; language < canvas.length; language++) {
                if (canvas[language].length() > 2) {
                    String campaign = canvas[language].substring(0, 2);
                    boolean agreement = true;
                    for (int other = 0; other < canvas.length; other++) {
                        if (language != other && canvas[other].startsWith(campaign)) {
                            agreement = false;
                            break;
                        }
                    }
                    if (agreement) {
                        canvas[language] = campaign;
                    }
                }
            }

            if (selectMode == 2 || selectMode == 3 || selectMode == 1) {
                eventType = matchSystemLocale(canvas);
                // in menu mode a match is returned encoded as a negative value
                if (selectMode == 1 && eventType > -1) {
                    eventType = -1 - eventType;
                }
            }

            if ((selectMode == 4 || selectMode == 3 && eventType == -1) && key != null) {
                for (int index = 0; index < canvas.length; index++) {
                    if (key.startsWith(canvas[index])) {
                        eventType = index;
                        break;
                    }
                }
            }

            if (selectMode == 4 && eventType == -1) {
                eventType = matchSystemLocale(canvas);
            }
        }
        return eventType;
    }

    private static int matchSystemLocale(String[] rolodex) {
        int clubIndex = -1;
        String decor;
        if ((decor = System.getProperty("microedition.locale")) != null) {
            int decorLength;
            if ((decorLength = (decor = decor.toLowerCase().trim()).length()) < 2) {
                return -1;
            }
            for (int index = 0; index < rolodex.length; index++) {
                // a longer code starting with the system locale makes the match ambiguous
                if (rolodex[index].length() > decorLength && rolodex[index].toLowerCase().startsWith(decor)) {
                    return -1;
                }
                if (decor.startsWith(rolodex[index])) {
                    return index;
                }
            }
            return clubIndex;
        }
        return clubIndex;
    }
}
