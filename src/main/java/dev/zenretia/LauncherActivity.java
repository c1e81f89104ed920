/*
 * Builds the launcher screen in code: an art background fills a FrameLayout, and a ScrollView on
 * top holds the title, a card of segmented setting rows with a game-folder field, and the Play
 * button. Each row's listener writes its preference with SharedPreferences.apply as soon as a
 * choice is made. The folder text is stored only when Play is pressed, just before NarutoActivity
 * is started. The Settings helpers supply both the initial selections and the keys written back.
 */
package dev.zenretia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/** The launcher menu: the settings that NarutoActivity reads, and Play. Built in code, as LauncherViews is. */
public class LauncherActivity extends Activity {
    private static final String TAG = "ZenreTia";
    /**
     * Keys are the text String.valueOf gives for a boolean, so the stored setting selects the
     * matching entry, and Boolean.parseBoolean turns the chosen key back into the value written.
     */
    private static final String[][] OFF_ON = { { "false", "Off" }, { "true", "On" } };
    /**
     * Loaded once in onCreate; every row listener and the Play handler write through this same
     * instance.
     */
    private SharedPreferences prefs;
    /**
     * Pixels per dp, cached for dp().
     */
    private float density;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = Settings.get(this);
        density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        LauncherViews.ArtBackground art = new LauncherViews.ArtBackground(this);
        // Try-with-resources closes the stream either way; if the asset can't be opened, the
        // background is left without art and only a warning is logged.
        try (InputStream input = getAssets().open("art.png")) {
            art.setArt(BitmapFactory.decodeStream(input));
        } catch (IOException e) {
            Log.w(TAG, "Could not read art.png", e);
        }
        root.addView(art, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        // For example, 48 px at density 2.0.
        int margin = dp(24);
        menu.setPadding(margin, margin, margin, margin);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(34);
        title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        title.setTextColor(LauncherViews.ORANGE);
        menu.addView(title);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(LauncherViews.rounded(LauncherViews.CARD, dp(14)));
        panel.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Each row is preselected from the value Settings reads back, so a fresh install shows the
        // Settings defaults.
        addRow(panel, "Resolution", new String[][] { { Settings.RES_720P, "720p" }, { Settings.RES_1080P, "1080p" } },
                Settings.resolution(prefs), key -> prefs.edit().putString(Settings.RESOLUTION, key).apply());
        addRow(panel, "FXAA", OFF_ON, String.valueOf(Settings.fxaa(prefs)),
                key -> prefs.edit().putBoolean(Settings.FXAA, Boolean.parseBoolean(key)).apply());
        addRow(panel, "Unlock all", OFF_ON, String.valueOf(Settings.unlockAll(prefs)),
                key -> prefs.edit().putBoolean(Settings.UNLOCK_ALL, Boolean.parseBoolean(key)).apply());
        addRow(panel, "Touch controls", OFF_ON, String.valueOf(Settings.touch(prefs)),
                key -> prefs.edit().putBoolean(Settings.TOUCH, Boolean.parseBoolean(key)).apply());
        // The selection is matched as text: Float.toString of the stored size must equal a key, as
        // 0.8f gives "0.8", so a stored value that is none of the three strings matches no key.
        addRow(panel, "Touch size", new String[][] { { "0.8", "Small" }, { "1.0", "Medium" }, { "1.2", "Large" } },
                String.valueOf(Settings.touchSize(prefs)),
                key -> prefs.edit().putFloat(Settings.TOUCH_SIZE, Float.parseFloat(key)).apply());
        addRow(panel, "Touch opacity", new String[][] { { "0.4", "Low" }, { "0.7", "Medium" }, { "1.0", "High" } },
                String.valueOf(Settings.touchOpacity(prefs)),
                key -> prefs.edit().putFloat(Settings.TOUCH_OPACITY, Float.parseFloat(key)).apply());

        // Empty means no stored folder, so NarutoActivity's default applies.
        EditText folder = new EditText(this);
        folder.setSingleLine(true);
        folder.setHint("Game folder");
        folder.setHintTextColor(LauncherViews.MUTED);
        folder.setTextColor(0xFFF2EBE6);
        // Shows the stored folder, or an empty field when none is stored.
        folder.setText(prefs.getString(Settings.GAME_DIR, ""));
        panel.addView(folder, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        menu.addView(panel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LauncherViews.PlayButton play = new LauncherViews.PlayButton(this);
        // The folder is saved here rather than on every keystroke, and before startActivity,
        // because apply updates the in-memory preferences at once and NarutoActivity then reads
        // the value just typed.
        play.setOnClickListener(clicked -> {
            // Trimmed, so a field of only spaces counts as empty and removes the key rather than
            // storing blanks.
            String game = folder.getText().toString().trim();
            if (game.isEmpty()) {
                prefs.edit().remove(Settings.GAME_DIR).apply();
            } else {
                prefs.edit().putString(Settings.GAME_DIR, game).apply();
            }
            startActivity(new Intent(this, NarutoActivity.class));
        });
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        playParams.topMargin = dp(16);
        menu.addView(play, playParams);

        // Wraps the menu so it can scroll when the screen is shorter than the menu, while the art
        // stays fixed behind it.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(menu);
        root.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Focused first, so a remote's ENTER plays; posted, so it runs once the window's touch mode is known.
        play.post(play::requestFocus);
    }

    /**
     * Adds one labelled row. The fixed 140 dp label column keeps the segmented controls of all
     * rows aligned, and the listener is handed the chosen key string.
     */
    private void addRow(LinearLayout panel, String label, String[][] choices, String selected,
            LauncherViews.Segmented.Listener listener) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(6), 0, dp(6));
        TextView name = new TextView(this);
        name.setText(label);
        name.setTextSize(15);
        name.setTextColor(LauncherViews.MUTED);
        row.addView(name, new LinearLayout.LayoutParams(dp(140), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(new LauncherViews.Segmented(this, choices, selected, listener));
        panel.addView(row);
    }

    /**
     * Converts dp to whole pixels, rounding to nearest: 14 dp at density 1.5 is 21 px.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }
}
