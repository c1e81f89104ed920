/*
 * Exercises TouchControlsView and VirtualGamepad through the state SDLControllerManager records:
 * joysticks by device id, axis values and held buttons. The overlay tests start NarutoActivity so
 * the overlay is attached and laid out. They send synthetic multi-pointer MotionEvents at
 * positions given in layout units and read back what the gamepad reported. The last test drives
 * VirtualGamepad alone to check that it drops input while detached and registers only once.
 */
package dev.zenretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLControllerManager;
import org.libsdl.app.VirtualGamepad;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOs.class, qualifiers = "w800dp-h400dp-mdpi")
public class TouchControlsViewTest {
    /**
     * POINTER_DOWN with pointer index 1 packed into the action, so the second finger is the one
     * that changed.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    // At mdpi on 800x400 the controls stand at their dp positions times the touch size.
    private float unit = 1f;

    @Before
    public void detachLeftovers() {
        // Starts every test detached, so a registration left by an earlier test can't change what
        // attach does.
        VirtualGamepad.detach();
    }

    private static int device() {
        // Finds the device id by its name, failing the test when no touch gamepad is registered.
        for (Map.Entry<Integer, String> joystick : SDLControllerManager.joysticks.entrySet()) {
            if (joystick.getValue().equals("Touch Controller")) {
                return joystick.getKey();
            }
        }
        throw new AssertionError("no touch gamepad attached");
    }

    private static float axis(int axis) {
        return SDLControllerManager.axes.get(device()).get(axis);
    }

    private static boolean held(int keyCode) {
        // A device with no buttons recorded yet counts as holding none.
        return SDLControllerManager.buttons.getOrDefault(device(), Set.of()).contains(keyCode);
    }

    /** Sends one event whose pointers, with ids 0, 1, ..., stand at the given x, y pairs in units. */
    private void touch(View view, int action, float... points) {
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int pointer = 0; pointer < count; pointer++) {
            properties[pointer] = new MotionEvent.PointerProperties();
            properties[pointer].id = pointer;
            properties[pointer].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[pointer] = new MotionEvent.PointerCoords();
            coords[pointer].x = points[2 * pointer] * unit;
            coords[pointer].y = points[2 * pointer + 1] * unit;
        }
        // Fixed times and zero meta state; the view uses only the action, the pointers and their
        // positions.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void overlayDrivesTheTouchGamepad() {
        // 0.8 shrinks every control, and dividing the view's size by it below keeps all positions
        // in units.
        unit = 0.8f;
        Settings.get(RuntimeEnvironment.getApplication()).edit().putFloat(Settings.TOUCH_SIZE, unit).commit();
        ActivityController<NarutoActivity> game = Robolectric.buildActivity(NarutoActivity.class).setup();
        TouchControlsView overlay = NarutoActivityTest.overlay(game.get());
        float width = overlay.getWidth() / unit;
        float height = overlay.getHeight() / unit;
        // Attaching sets both triggers to their rest value of -1 before any touch.
        assertEquals(-1f, axis(VirtualGamepad.AXIS_LEFT_TRIGGER), 0);
        assertEquals(-1f, axis(VirtualGamepad.AXIS_RIGHT_TRIGGER), 0);

        // Face button A, at the foot of the diamond.
        touch(overlay, MotionEvent.ACTION_DOWN, width - 100, height - 102);
        assertTrue(held(KeyEvent.KEYCODE_BUTTON_A));
        // Alpha is 1 while a finger holds a control and returns to the default opacity of 0.7 on
        // lift.
        assertEquals(1f, overlay.getAlpha(), 0);
        touch(overlay, MotionEvent.ACTION_UP, width - 100, height - 102);
        assertFalse(held(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(0.7f, overlay.getAlpha(), 1e-6);

        // The left stick, dragged right and far up, then a second finger on the right trigger.
        touch(overlay, MotionEvent.ACTION_DOWN, 100, height - 100);
        // The stick's centre is (100, height - 100) and its radius 60: 30 right gives 30 / 60 =
        // 0.5, and 120 up gives -2, clamped to -1.
        touch(overlay, MotionEvent.ACTION_MOVE, 130, height - 220);
        assertEquals(0.5f, axis(VirtualGamepad.AXIS_LEFT_X), 1e-4);
        assertEquals(-1f, axis(VirtualGamepad.AXIS_LEFT_Y), 1e-4);
        // Only pointer index 1 is hit-tested, landing on the right trigger at (width - 45, 45);
        // pointer 0 keeps its stick.
        touch(overlay, SECOND_DOWN, 130, height - 220, width - 45, 45);
        // The stick finger moves to 15 left of centre, giving -15 / 60 = -0.25 with y back to 0,
        // while the trigger finger's move changes nothing.
        touch(overlay, MotionEvent.ACTION_MOVE, 85, height - 100, width - 45, 45);
        assertEquals(1f, axis(VirtualGamepad.AXIS_RIGHT_TRIGGER), 0);
        assertEquals(-0.25f, axis(VirtualGamepad.AXIS_LEFT_X), 1e-4);
        assertEquals(0f, axis(VirtualGamepad.AXIS_LEFT_Y), 1e-4);
        // Lifting the second pointer releases only the trigger, back to -1.
        touch(overlay, SECOND_UP, 85, height - 100, width - 45, 45);
        assertEquals(-1f, axis(VirtualGamepad.AXIS_RIGHT_TRIGGER), 0);
        touch(overlay, MotionEvent.ACTION_UP, 85, height - 100);
        assertEquals(0f, axis(VirtualGamepad.AXIS_LEFT_X), 0);

        // Destroying the activity detaches the overlay, which unregisters the gamepad.
        game.pause().stop().destroy();
        assertFalse(SDLControllerManager.joysticks.containsValue("Touch Controller"));
    }

    @Test
    public void cancelLetsGoOfEveryFinger() {
        TouchControlsView overlay =
                NarutoActivityTest.overlay(Robolectric.buildActivity(NarutoActivity.class).setup().get());
        float width = overlay.getWidth();
        // Size 1.0 at density 1 makes positions plain dp: LB at (125, 45) and RB at (width - 125,
        // 45).
        touch(overlay, MotionEvent.ACTION_DOWN, 125, 45);
        touch(overlay, SECOND_DOWN, 125, 45, width - 125, 45);
        assertTrue(held(KeyEvent.KEYCODE_BUTTON_L1) && held(KeyEvent.KEYCODE_BUTTON_R1));
        touch(overlay, MotionEvent.ACTION_CANCEL, 125, 45, width - 125, 45);
        assertFalse(held(KeyEvent.KEYCODE_BUTTON_L1) || held(KeyEvent.KEYCODE_BUTTON_R1));
    }

    @Test
    public void gamepadDropsInputWhileDetachedAndRegistersOnce() {
        // Calls before any attach must be dropped, leaving the manager's maps empty.
        VirtualGamepad.button(KeyEvent.KEYCODE_BUTTON_A, true);
        VirtualGamepad.axis(VirtualGamepad.AXIS_LEFT_X, 1f);
        assertTrue(SDLControllerManager.buttons.isEmpty() && SDLControllerManager.axes.isEmpty());

        VirtualGamepad.attach();
        VirtualGamepad.axis(VirtualGamepad.AXIS_LEFT_TRIGGER, 1f);
        // A second attach must not register again or reset the trigger, so the 1 set after the
        // first attach stays.
        VirtualGamepad.attach();
        assertEquals(1f, axis(VirtualGamepad.AXIS_LEFT_TRIGGER), 0);

        int device = device();
        VirtualGamepad.detach();
        // Input after detach is not recorded for the old device id.
        VirtualGamepad.button(KeyEvent.KEYCODE_BUTTON_A, true);
        assertNull(SDLControllerManager.buttons.get(device));
    }
}
