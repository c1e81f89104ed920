/*
 * Stand-in for SDL's controller bridge into the native engine, which no package registry serves. It keeps what the
 * engine would receive: the devices attached, the buttons held and each axis's last value.
 */
package org.libsdl.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SDLControllerManager {
    /** Device names by id, and by device id all input received: the key codes held and each axis's last value. */
    public static final Map<Integer, String> joysticks = new HashMap<>();
    public static final Map<Integer, Set<Integer>> buttons = new HashMap<>();
    public static final Map<Integer, Map<Integer, Float>> axes = new HashMap<>();

    public static void nativeAddJoystick(int deviceId, String name, String descriptor, int vendorId, int productId,
            int buttonMask, int axisCount, int axisMask, int hatCount, boolean canRumble, boolean hasRgbLed) {
        joysticks.put(deviceId, name);
    }

    public static void nativeRemoveJoystick(int deviceId) {
        joysticks.remove(deviceId);
        buttons.remove(deviceId);
        axes.remove(deviceId);
    }

    public static void onNativePadDown(int deviceId, int keyCode) {
        buttons.computeIfAbsent(deviceId, id -> new HashSet<>()).add(keyCode);
    }

    public static void onNativePadUp(int deviceId, int keyCode) {
        buttons.computeIfAbsent(deviceId, id -> new HashSet<>()).remove(keyCode);
    }

    public static void onNativeJoy(int deviceId, int axis, float value) {
        axes.computeIfAbsent(deviceId, id -> new HashMap<>()).put(axis, value);
    }
}
