/*
 * Registers one touch-driven gamepad with SDL's native controller layer and forwards button and
 * axis events to it under one fixed device id. attach must run before button or axis do anything,
 * because both drop input while sAttached is false. attach and detach are synchronized and return
 * early when already in the target state.
 */
package org.libsdl.app;

public final class VirtualGamepad {

    private static final int DEVICE_ID = 2147352577;

    /**
     * Shared gate for every native call, set only by attach and cleared only by detach.
     */
    private static boolean sAttached;

    // 虚拟手柄的轴索引。
    public static final int AXIS_LEFT_X = 0;
    public static final int AXIS_LEFT_Y = 1;
    public static final int AXIS_RIGHT_X = 2;
    public static final int AXIS_RIGHT_Y = 3;
    public static final int AXIS_LEFT_TRIGGER = 4;
    public static final int AXIS_RIGHT_TRIGGER = 5;

    private VirtualGamepad() {
    }

    public static synchronized void attach() {
        if (sAttached) {
            return;
        }

        // 向 SDL 注册触屏虚拟手柄设备。
        SDLControllerManager.nativeAddJoystick(
                DEVICE_ID,
                "Touch Controller",
                "naruto-touch-gamepad",
                0,
                0,
                32767,
                6,
                63,
                0,
                false,
                false);
        // Set before the trigger resets below, since axis would otherwise return early and skip
        // them.
        sAttached = true;

        // 扳机键默认为抬起状态。
        axis(AXIS_LEFT_TRIGGER, -1f);
        axis(AXIS_RIGHT_TRIGGER, -1f);
    }

    public static synchronized void detach() {
        if (!sAttached) {
            return;
        }
        SDLControllerManager.nativeRemoveJoystick(DEVICE_ID);
        // From here on, button and axis calls are ignored until attach runs again.
        sAttached = false;
    }

    /**
     * The key code is passed unchanged to the pad-down or pad-up handler, chosen by down.
     */
    public static void button(int keyCode, boolean down) {
        if (!sAttached) {
            return;
        }
        if (down) {
            SDLControllerManager.onNativePadDown(DEVICE_ID, keyCode);
        } else {
            SDLControllerManager.onNativePadUp(DEVICE_ID, keyCode);
        }
    }

    /**
     * axisIndex is meant to be one of the AXIS_ constants above, and value is forwarded without
     * scaling or clamping.
     */
    public static void axis(int axisIndex, float value) {
        if (!sAttached) {
            return;
        }
        SDLControllerManager.onNativeJoy(DEVICE_ID, axisIndex, value);
    }
}
