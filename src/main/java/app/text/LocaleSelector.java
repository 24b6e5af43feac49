package app.text;

import core.Tinlet;

public final class LocaleSelector {

    /**
     * Picks the language index to use, following the "Force-Locale" application property:
     * "menu" returns a system locale match encoded as a negative value, "auto-xx" prefers the
     * system locale and falls back to xx, any other value forces that locale.
     */
    public final int selectLocale(Tinlet midlet, String[] locales, int selected, boolean emitDraw) {
        // With a single locale there is nothing to choose, so the property is not read.
        if (locales.length == 1) {
            return 0;
        }
        String key = midlet.getAppProperty("Force-Locale");
        // Only an unset language (-1) is resolved; any other value is returned unchanged.
        if (selected == -1) {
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
                // "auto-de" leaves "de" as the fallback code.
                key = key.substring(5);
            } else {
                selectMode = 4;
            }

            // shorten codes to their two-letter prefix where that prefix is unambiguous
            for (int language = 0; language < locales.length; language++) {
                if (locales[language].length() > 2) {
                    String prefix = locales[language].substring(0, 2);
                    boolean unique = true;
                    for (int other = 0; other < locales.length; other++) {
                        if (language != other && locales[other].startsWith(prefix)) {
                            unique = false;
                            break;
                        }
                    }
                    if (unique) {
                        // This rewrites the caller's array: {"en-us", "de"} becomes {"en", "de"},
                        // while "en-us" and "en-gb" both keep their full codes.
                        locales[language] = prefix;
                    }
                }
            }

            if (selectMode == 2 || selectMode == 3 || selectMode == 1) {
                selected = matchSystemLocale(locales);
                // in menu mode a match is returned encoded as a negative value
                if (selectMode == 1 && selected > -1) {
                    // Index 2 becomes -3; the caller recovers it as -1 - value.
                    selected = -1 - selected;
                }
            }

            if ((selectMode == 4 || selectMode == 3 && selected == -1) && key != null) {
                for (int index = 0; index < locales.length; index++) {
                    // The first entry the key starts with wins, so "de-at" selects "de".
                    if (key.startsWith(locales[index])) {
                        selected = index;
                        break;
                    }
                }
            }

            // A forced code found in no entry falls back to the system locale.
            if (selectMode == 4 && selected == -1) {
                selected = matchSystemLocale(locales);
            }
        }
        return selected;
    }

    /**
     * Returns the index of the first entry that the device locale starts with, or -1 when the
     * property is missing, shorter than two characters or ambiguous.
     */
    private static int matchSystemLocale(String[] locales) {
        int noMatch = -1;
        String locale;
        if ((locale = System.getProperty("microedition.locale")) != null) {
            int localeLength;
            if ((localeLength = (locale = locale.toLowerCase().trim()).length()) < 2) {
                return -1;
            }
            for (int index = 0; index < locales.length; index++) {
                // a longer code starting with the system locale makes the match ambiguous
                if (locales[index].length() > localeLength && locales[index].toLowerCase().startsWith(locale)) {
                    return -1;
                }
                if (locale.startsWith(locales[index])) {
                    return index;
                }
            }
            return noMatch;
        }
        return noMatch;
    }
}
