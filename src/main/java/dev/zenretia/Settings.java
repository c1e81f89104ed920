/*
 * Wraps one private SharedPreferences file and turns stored entries into ready-to-use settings.
 * Each reader supplies its own default and normalizes what it finds, so callers get a usable value
 * even when an entry is missing or out of range.
 */
package dev.zenretia;

import android.content.Context;
import android.content.SharedPreferences;

/** Launcher preferences shared by the menu and the native boot arguments. */
final class Settings {
    private static final String PREFS = "settings";
    static final String GAME_DIR = "game_dir";
    static final String RESOLUTION = "resolution";
    static final String FXAA = "fxaa";
    static final String UNLOCK_ALL = "unlock_all";
    // The touch overlay is on by default.
    static final String TOUCH = "touch";
    static final String TOUCH_SIZE = "touch_size";
    static final String TOUCH_OPACITY = "touch_opacity";

    static final String RES_720P = "720p";
    static final String RES_1080P = "1080p";

    private Settings() {
    }

    static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String resolution(SharedPreferences prefs) {
        // Any stored value other than exactly "1080p", including a missing one, reads as 720p.
        return RES_1080P.equals(prefs.getString(RESOLUTION, RES_720P)) ? RES_1080P : RES_720P;
    }

    static float renderScale(SharedPreferences prefs) {
        // 1080p maps to 1.5 because 720 × 1.5 = 1080; anything else gives 1.0.
        return RES_1080P.equals(resolution(prefs)) ? 1.5f : 1.0f;
    }

    static boolean fxaa(SharedPreferences prefs) {
        return prefs.getBoolean(FXAA, false);
    }

    static boolean unlockAll(SharedPreferences prefs) {
        return prefs.getBoolean(UNLOCK_ALL, false);
    }

    static boolean touch(SharedPreferences prefs) {
        return prefs.getBoolean(TOUCH, true);
    }

    // Size and resting opacity of the on-screen controls, each clamped to a fixed range.
    static float touchSize(SharedPreferences prefs) {
        // Missing gives 1.0; a stored 2.0 becomes 1.4 and 0.3 becomes 0.6.
        return Math.max(0.6f, Math.min(1.4f, prefs.getFloat(TOUCH_SIZE, 1.0f)));
    }

    static float touchOpacity(SharedPreferences prefs) {
        // Missing gives 0.7; a stored 0.1 becomes 0.2 and 1.5 becomes 1.0.
        return Math.max(0.2f, Math.min(1.0f, prefs.getFloat(TOUCH_OPACITY, 0.7f)));
    }
}
