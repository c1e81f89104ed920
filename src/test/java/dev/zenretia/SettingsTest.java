/*
 * Checks how Settings reads preferences. An empty store gives the defaults, and any resolution but
 * 1080p reads as 720p; 1080p gives a render scale of 1.5. Touch size is clamped to 0.6 to 1.4 and
 * opacity to 0.2 to 1.0.
 */
package dev.zenretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences prefs = Settings.get(RuntimeEnvironment.getApplication());

    @Test
    public void defaults() {
        assertEquals(Settings.RES_720P, Settings.resolution(prefs));
        // Render scale follows resolution, and 720p gives 1.0.
        assertEquals(1.0f, Settings.renderScale(prefs), 0);
        assertFalse(Settings.fxaa(prefs));
        assertFalse(Settings.unlockAll(prefs));
        assertTrue(Settings.touch(prefs));
        assertEquals(1.0f, Settings.touchSize(prefs), 0);
        assertEquals(0.7f, Settings.touchOpacity(prefs), 0);
    }

    @Test
    public void anyResolutionBut1080pReadsAs720p() {
        // An unknown string is not an error; it reads as the default.
        prefs.edit().putString(Settings.RESOLUTION, "4k").commit();
        assertEquals(Settings.RES_720P, Settings.resolution(prefs));
        prefs.edit().putString(Settings.RESOLUTION, Settings.RES_1080P).commit();
        assertEquals(Settings.RES_1080P, Settings.resolution(prefs));
        assertEquals(1.5f, Settings.renderScale(prefs), 0);
    }

    @Test
    public void touchSizeAndOpacityAreClamped() {
        // Past the top of the size range and below the bottom of the opacity range: 2.0 falls to
        // the 1.4 ceiling and 0 rises to the 0.2 floor.
        prefs.edit().putFloat(Settings.TOUCH_SIZE, 2.0f).putFloat(Settings.TOUCH_OPACITY, 0f).commit();
        assertEquals(1.4f, Settings.touchSize(prefs), 0);
        assertEquals(0.2f, Settings.touchOpacity(prefs), 0);
        // The other ends: 0.3 rises to the 0.6 floor and 3 falls to 1.0.
        prefs.edit().putFloat(Settings.TOUCH_SIZE, 0.3f).putFloat(Settings.TOUCH_OPACITY, 3f).commit();
        assertEquals(0.6f, Settings.touchSize(prefs), 0);
        assertEquals(1.0f, Settings.touchOpacity(prefs), 0);
    }
}
