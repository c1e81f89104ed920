/*
 * Stand-in for SDL's Java layer and the native engine behind it, which no package registry serves. It loads no
 * native code: it records what the engine would be started with, so the app's own code runs and can be checked.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The libraries, in load order, the main function and its arguments of the last start. */
    public static final List<String> loadedLibraries = new ArrayList<>();
    public static String mainFunction;
    public static String[] mainArguments;

    protected ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadedLibraries.clear();
        loadedLibraries.addAll(Arrays.asList(getLibraries()));
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
        mainFunction = getMainFunction();
        mainArguments = getArguments();
        Log.i(TAG, "Libraries " + loadedLibraries + ", running " + mainFunction + " with "
                + Arrays.toString(mainArguments));
        // The engine asks for an orientation when it opens its window.
        DisplayMetrics window = getResources().getDisplayMetrics();
        setOrientationBis(window.widthPixels, window.heightPixels, false, "");
    }

    protected abstract String[] getLibraries();

    protected abstract String getMainFunction();

    protected abstract String[] getArguments();

    public abstract void setOrientationBis(int width, int height, boolean resizable, String hint);
}
