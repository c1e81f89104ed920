/*
 * Drives the launcher the way a remote user would. It checks that Play starts focused, picks two
 * settings by clicking their choices, types a folder and presses Play. It then checks that the
 * started intent targets NarutoActivity, that the choices reached the preferences, and that an
 * activity built from that intent passes the folder as its first engine argument. Finally it
 * checks that emptying the field removes the stored folder.
 */
package dev.zenretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOs.class)
public class LauncherActivityTest {
    /** The first view under root, depth first, that is of the given class and, for a TextView, shows text. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // A non-null text works only with a TextView type, since the view is cast to TextView to
        // read its text.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) root).getChildCount(); child++) {
                T found = find(((ViewGroup) root).getChildAt(child), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void choose(LauncherActivity launcher, String setting, String choice) {
        // Going up from the label to its row scopes the next search, so a choice text such as Off,
        // which several rows share, resolves to this row's control.
        View row = (View) find(launcher.getWindow().getDecorView(), TextView.class, setting).getParent();
        find(row, TextView.class, choice).performClick();
    }

    @Test
    public void playStoresTheChoicesAndStartsTheGame() {
        // Started from a remote, out of touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = launcher.getWindow().getDecorView();
        LauncherViews.PlayButton play = find(root, LauncherViews.PlayButton.class, null);
        assertTrue(play.isFocused());
        choose(launcher, "Resolution", "1080p");
        choose(launcher, "Touch controls", "Off");
        EditText folder = find(root, EditText.class, null);
        folder.setText("/sdcard/games/naruto");
        play.performClick();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NarutoActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = Settings.get(launcher);
        assertEquals(Settings.RES_1080P, Settings.resolution(prefs));
        assertFalse(Settings.touch(prefs));
        assertEquals("/sdcard/games/naruto", prefs.getString(Settings.GAME_DIR, null));
        // Building NarutoActivity from the captured intent checks that the stored folder reaches
        // the engine arguments.
        Robolectric.buildActivity(NarutoActivity.class, next).setup();
        assertEquals("--game_data_root=/sdcard/games/naruto", SDLActivity.mainArguments[0]);

        folder.setText("");
        play.performClick();
        assertFalse(prefs.contains(Settings.GAME_DIR));
    }
}
