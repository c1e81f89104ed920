/*
 * Starts NarutoActivity with the ShadowOs environment and checks what it hands the engine and the
 * system: libraries, entry point and arguments, seeded config and shader files, environment
 * variables, window attributes and display mode, the touch overlay, and when the process is
 * killed. Paths are checked under the app's external files directory. start() builds a fresh
 * activity each time, so a test can restart the game after changing preferences, files or display
 * modes.
 */
package dev.zenretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Process;
import android.system.Os;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOs.class)
public class NarutoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Settings.get(app);
    /**
     * Root of the paths the activity is expected to use, as the argument and environment checks
     * below spell out.
     */
    private final File storage = app.getExternalFilesDir(null);

    private static ActivityController<NarutoActivity> start() {
        return Robolectric.buildActivity(NarutoActivity.class).setup();
    }

    /** The overlay on the SDL layout, or null. */
    static TouchControlsView overlay(Activity activity) {
        // The content view's first child is the SDL layout, and the overlay is that layout's first
        // child; getChildAt gives null when touch controls are off, and the cast lets null
        // through.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TouchControlsView) layout.getChildAt(0);
    }

    @Test
    public void startHandsTheEngineItsLibrariesMainAndArguments() {
        start();
        // Compared as an ordered list, so the load order is part of what is checked.
        assertEquals(Arrays.asList("c++_shared", "rexruntime", "main"), SDLActivity.loadedLibraries);
        assertEquals("main", SDLActivity.mainFunction);
        // Defaults with no stored folder: game data, user data and the log all sit under the
        // external files directory.
        assertEquals(Arrays.asList(
                "--game_data_root=" + new File(storage, "game").getAbsolutePath(),
                "--user_data_root=" + new File(storage, "user").getAbsolutePath(),
                "--log_file=" + new File(storage, "naruto.log").getAbsolutePath(),
                "--gpu_plugin=xenos",
                "--fullscreen=true",
                "--vulkan_skip_rendering=true",
                "--async_shader_compilation=true",
                "--vulkan_validation_enabled=false",
                "--gpu_debug_markers=false"), Arrays.asList(SDLActivity.mainArguments));
    }

    @Test
    public void configIsSeededOnceAndShadersRecopiedOnlyAfterAnUpdate() throws IOException {
        File config = new File(storage, "user/naruto.toml");
        File shaders = new File(storage, "out/shaders/naruto_shaders.bin");
        start();
        assertArrayEquals(asset("naruto.toml"), Files.readAllBytes(config.toPath()));
        assertArrayEquals(asset("naruto_shaders.bin"), Files.readAllBytes(shaders.toPath()));

        // Edits to both files must survive an ordinary restart.
        Files.writeString(config.toPath(), "edited");
        Files.writeString(shaders.toPath(), "stale");
        start();
        assertEquals("edited", Files.readString(config.toPath()));
        assertEquals("stale", Files.readString(shaders.toPath()));

        // Changing the package's lastUpdateTime, as an app update does, makes the next start copy
        // the shaders again while the edited config is kept.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 42;
        start();
        assertEquals("edited", Files.readString(config.toPath()));
        assertArrayEquals(asset("naruto_shaders.bin"), Files.readAllBytes(shaders.toPath()));
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream input = app.getAssets().open(name)) {
            return input.readAllBytes();
        }
    }

    @Test
    public void environmentFollowsSettingsAndEnvTxtOverridesIt() throws IOException {
        start();
        // Defaults: 720p maps to scale 1, and the two flags are written as 0 or 1.
        assertEquals("1", Os.getenv("NARUTO_NATIVE_VIEW_SCALE"));
        assertEquals("0", Os.getenv("NARUTO_NATIVE_VIEW_FXAA"));
        assertEquals("0", Os.getenv("NARUTO_UNLOCK_ALL"));

        prefs.edit().putString(Settings.RESOLUTION, Settings.RES_1080P).putBoolean(Settings.FXAA, true)
                .putBoolean(Settings.UNLOCK_ALL, true).commit();
        // Each line is a case. The # line is ignored, so unlock stays as the settings give it;
        // spaces around the name and value are trimmed, and that line sets FXAA back to 0; an
        // empty name is skipped; a line without = is ignored; and only the first = splits, so the
        // value keeps a=b.
        Files.writeString(new File(storage, "env.txt").toPath(),
                "# NARUTO_UNLOCK_ALL=0\n NARUTO_NATIVE_VIEW_FXAA = 0 \n=skipped\nno equals\nNARUTO_EXTRA=a=b\n");
        start();
        // 1080p maps to scale 1.5.
        assertEquals("1.5", Os.getenv("NARUTO_NATIVE_VIEW_SCALE"));
        assertEquals("0", Os.getenv("NARUTO_NATIVE_VIEW_FXAA"));
        assertEquals("1", Os.getenv("NARUTO_UNLOCK_ALL"));
        assertEquals("a=b", Os.getenv("NARUTO_EXTRA"));
        assertNull(Os.getenv(""));
        assertEquals(new File(storage, "out").getAbsolutePath(), Os.getenv("NARUTO_OUT_DIR"));
        assertEquals(new File(storage, "out/shaders/naruto_shaders.bin").getAbsolutePath(),
                Os.getenv("NARUTO_SHADER_CACHE"));
    }

    @Test
    public void windowPrefersTheLowestMultipleOf30AtTheCurrentSize() {
        Display.Mode current = app.getSystemService(WindowManager.class).getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // At the current size the refresh rates are 50, 120, 60 and 1, plus a 30 Hz mode at double
        // size that must not count; 60 and 120 are multiples of 30 and 60 is lower, so mode 3 is
        // expected.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, width, height, 50f),
                new Display.Mode(2, width, height, 120f), new Display.Mode(3, width, height, 60f),
                new Display.Mode(4, width, height, 1f), new Display.Mode(5, width * 2, height * 2, 30f));
        NarutoActivity activity = start().get();
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(3, attrs.preferredDisplayModeId);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                attrs.layoutInDisplayCutoutMode);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // With no multiple of 30 at the current size, preferredDisplayModeId stays 0, leaving the
        // choice to the system.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, width, height, 50f));
        assertEquals(0, start().get().getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void touchOverlayFollowsTheSetting() {
        // Opacity becomes the overlay's resting alpha, read here while no finger is down.
        prefs.edit().putFloat(Settings.TOUCH_OPACITY, 0.4f).commit();
        assertEquals(0.4f, overlay(start().get()).getAlpha(), 1e-6);

        prefs.edit().putBoolean(Settings.TOUCH, false).commit();
        assertNull(overlay(start().get()));
    }

    @Test
    public void onlyFinishingEndsTheProcess() {
        // A destroy without finish leaves the process alive; only a finishing activity kills it.
        start().pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        ActivityController<NarutoActivity> controller = start();
        controller.get().finish();
        controller.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
