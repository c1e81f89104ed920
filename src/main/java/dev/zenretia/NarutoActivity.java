/*
 * Starts the native game through SDL's activity, preparing files and environment variables before
 * the superclass's onCreate runs. configureRenderer copies the bundled shader cache when the app's
 * install time changes and exports settings as environment variables; lines from env.txt are
 * applied after these and can override them. getArguments seeds a config file and passes data
 * paths plus fixed flags. After the superclass sets up its layout, the window is tuned and, if
 * enabled, a touch overlay is added.
 */
package dev.zenretia;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.libsdl.app.SDLActivity;

public class NarutoActivity extends SDLActivity {
    private static final String TAG = "ZenreTia";
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // configureRenderer and getArguments both read prefs, so it must be loaded first.
        prefs = Settings.get(this);
        configureRenderer();
        super.onCreate(savedInstanceState);
        configureWindow();
        // The overlay is added last and fills the whole layout, so it is drawn above the views
        // already in it. The touch setting defaults to on.
        if (mLayout != null && Settings.touch(prefs)) {
            TouchControlsView overlay = new TouchControlsView(this);
            overlay.setLook(Settings.touchSize(prefs), Settings.touchOpacity(prefs));
            mLayout.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // End the whole process once the activity is finishing.
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void setOrientationBis(int width, int height, boolean resizable, String hint) {
        // Ignores the requested size, resizable flag and hint, and always asks for landscape,
        // either way up depending on the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected String[] getLibraries() {
        return new String[] { "c++_shared", "rexruntime", "main" };
    }

    @Override
    protected String getMainFunction() {
        return "main";
    }

    @Override
    protected String[] getArguments() {
        File storageRoot = getExternalFilesDir(null);
        File userRoot = new File(storageRoot, "user");
        userRoot.mkdirs();
        File config = new File(userRoot, "naruto.toml");
        // Copies the bundled config only when the file is missing, so an existing config is never
        // replaced.
        seedConfig(config);
        // Without a stored GAME_DIR, game data is expected in a game folder under the app's
        // external files directory.
        String game = prefs.getString(Settings.GAME_DIR, new File(storageRoot, "game").getAbsolutePath());
        return new String[] {
                "--game_data_root=" + game,
                "--user_data_root=" + userRoot.getAbsolutePath(),
                "--log_file=" + new File(storageRoot, "naruto.log").getAbsolutePath(),
                "--gpu_plugin=xenos",
                "--fullscreen=true",
                "--vulkan_skip_rendering=true",
                "--async_shader_compilation=true",
                "--vulkan_validation_enabled=false",
                "--gpu_debug_markers=false"
        };
    }

    private void configureRenderer() {
        File out = new File(getExternalFilesDir(null), "out");
        File shaderRoot = new File(out, "shaders");
        shaderRoot.mkdirs();
        File shaderCache = new File(shaderRoot, "naruto_shaders.bin");
        updateShaderCache(shaderCache);
        setenv("NARUTO_NATIVE_VIEW", "1");
        setenv("NARUTO_NATIVE_VIEW_ONLY", "1");
        // renderScale returns exactly 1.5 or 1.0, so this float comparison is exact.
        setenv("NARUTO_NATIVE_VIEW_SCALE", Settings.renderScale(prefs) == 1.5f ? "1.5" : "1");
        setenv("NARUTO_NATIVE_VIEW_FXAA", Settings.fxaa(prefs) ? "1" : "0");
        setenv("NARUTO_NATIVE_VIEW_ASPECT", "fill");
        setenv("NARUTO_NATIVE_VIEW_UPSCALER", "linear");
        setenv("NARUTO_OUT_DIR", out.getAbsolutePath());
        setenv("NARUTO_SHADER_CACHE", shaderCache.getAbsolutePath());
        setenv("NARUTO_UNLOCK_ALL", Settings.unlockAll(prefs) ? "1" : "0");
        // Each NAME=VALUE line here is applied after the built-in variables, so it can override
        // them. Lines starting with # or lacking an = after the first character are skipped. Only
        // the first = splits the line, so A=B=C sets A to B=C, and both parts are trimmed.
        File env = new File(getExternalFilesDir(null), "env.txt");
        if (env.isFile()) {
            try {
                for (String line : Files.readAllLines(env.toPath())) {
                    int equals = line.indexOf('=');
                    if (equals <= 0 || line.startsWith("#")) {
                        continue;
                    }
                    setenv(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            } catch (IOException e) {
                // If reading fails, the variables already set are kept.
                Log.w(TAG, "Could not read " + env, e);
            }
        }
    }

    private void configureWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode selected = null;
        for (Display.Mode mode : display.getSupportedModes()) {
            float refresh = mode.getRefreshRate();
            // Refresh rates within 0.05 of a multiple of 30 count: 60 gives 2.0, 59.94 gives 1.998
            // and both are kept; 144 gives 4.8 and is dropped.
            boolean multipleOf30 = Math.abs(refresh / 30f - Math.round(refresh / 30f)) < 0.05f;
            if (mode.getPhysicalWidth() != current.getPhysicalWidth() || mode.getPhysicalHeight() != current.getPhysicalHeight()
                    || !multipleOf30 || refresh < 29) {
                continue;
            }
            // Keeps the lowest qualifying rate at the current resolution; offered 60, 90 and 120
            // Hz, it picks 60. The refresh < 29 test excludes 0, which would otherwise pass the
            // multiple-of-30 check.
            if (selected == null || refresh < selected.getRefreshRate()) {
                selected = mode;
            }
        }
        // If no mode qualifies, the preferred mode is left unchanged.
        if (selected != null) {
            attrs.preferredDisplayModeId = selected.getModeId();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the window extend into a cutout on the screen's short edges.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(attrs);
        PowerManager power = getSystemService(PowerManager.class);
        if (power != null && power.isSustainedPerformanceModeSupported()) {
            getWindow().setSustainedPerformanceMode(true);
        }
    }

    /**
     * Overwrite is true, so a later call for the same name replaces the earlier value; failures
     * are only logged.
     */
    private static void setenv(String name, String value) {
        try {
            Os.setenv(name, value, true);
        } catch (ErrnoException e) {
            Log.w(TAG, "Could not set " + name, e);
        }
    }

    /**
     * The cache is copied again whenever the file is missing or the stored install time differs
     * from lastUpdateTime. The time is saved only after a successful copy, so a failed copy is
     * retried on the next launch.
     */
    private void updateShaderCache(File destination) {
        long updatedAt;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            updatedAt = info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, no copy is attempted.
            return;
        }
        if (destination.exists() && prefs.getLong("shader_cache_install", 0) == updatedAt) {
            return;
        }
        if (copyAsset("naruto_shaders.bin", destination)) {
            prefs.edit().putLong("shader_cache_install", updatedAt).apply();
        }
    }

    private void seedConfig(File destination) {
        if (destination.exists()) {
            return;
        }
        copyAsset("naruto.toml", destination);
    }

    private boolean copyAsset(String name, File destination) {
        // FileOutputStream replaces any existing content. The loop copies in 64 KiB chunks until
        // read stops returning a positive count.
        try (InputStream input = getAssets().open(name); OutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Could not write " + name + " to " + destination, e);
            return false;
        }
    }
}
