/*
 * A lyrics source setting that is parsed from a stored name, shows a display label and steps
 * through its three modes in a cycle.
 */
package com.miretor.navidrome;

enum LyricsSourceMode {
    AUTO,
    API,
    EMBEDDED;

    /**
     * Matches the constant name case-sensitively; null or unknown text, such as "api", falls back
     * to AUTO.
     */
    static LyricsSourceMode fromString(String value) {
        if (value == null)
            return AUTO;
        try {
            return LyricsSourceMode.valueOf(value);
        } catch (Exception e) {
            return AUTO;
        }
    }

    String label() {
        switch (this) {
            case API:
                return "API";
            case EMBEDDED:
                return "Local";
            default:
                return "Auto";
        }
    }

    /**
     * Cycles AUTO to API, API to EMBEDDED, and EMBEDDED back to AUTO.
     */
    LyricsSourceMode next() {
        switch (this) {
            case AUTO:
                return API;
            case API:
                return EMBEDDED;
            default:
                return AUTO;
        }
    }
}
