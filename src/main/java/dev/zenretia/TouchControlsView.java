/*
 * Draws circular virtual controls over the game and turns touches on them into VirtualGamepad
 * button and axis calls. onSizeChanged rebuilds the control list from the view's size and the look
 * set by setLook. onTouchEvent records, in held, the control each pointer id landed on, and press
 * and release translate that control into key presses, trigger values or stick offsets. The down
 * flags and stick offsets that press sets are what onDraw reads to highlight controls and move
 * stick knobs.
 */
package dev.zenretia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.VirtualGamepad;

/**
 * The on-screen gamepad laid over the game, drawn in the launcher's palette. It registers VirtualGamepad while it is
 * attached, and each finger drives the control it went down on until it lifts.
 */
final class TouchControlsView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used for the layout unit and the stroke width.
     */
    private final float density;
    private final List<Control> controls = new ArrayList<>();
    // Pointer id to the control that the pointer went down on.
    private final SparseArray<Control> held = new SparseArray<>();
    /**
     * Read only in onSizeChanged, so changing it after layout moves nothing until the view's size
     * changes again.
     */
    private float size = 1.0f;
    /**
     * Alpha used while no finger holds a control; onTouchEvent restores it when the last one
     * lifts.
     */
    private float opacity = 1.0f;

    TouchControlsView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Size scales the controls, 1.0 being the base size; opacity applies at rest, and a held finger shows them fully. */
    void setLook(float size, float opacity) {
        this.size = size;
        this.opacity = opacity;
        setAlpha(opacity);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the virtual device when the view joins a window, so the gamepad exists only
        // while the overlay is shown.
        VirtualGamepad.attach();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Released before detaching because the gamepad drops input once detached; in the other
        // order the release calls for held buttons and deflected sticks would be dropped.
        releaseAll();
        VirtualGamepad.detach();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Positions and radii are in dp at size 1.0, shrunk where the screen is too small for them to stay apart.
        float unit = Math.min(size * density, Math.min(width / 660f, height / 320f));
        // The list is replaced on each size change rather than adjusted, so positions always
        // follow the current size.
        controls.clear();
        // Sticks carry two axes and no key code; their positions are measured from the bottom and
        // side edges, so they stay anchored to the lower corners at any aspect ratio.
        controls.add(new Control("L", 100 * unit, height - 100 * unit, 60 * unit, -1,
                VirtualGamepad.AXIS_LEFT_X, VirtualGamepad.AXIS_LEFT_Y));
        controls.add(new Control("R", width - 260 * unit, height - 100 * unit, 60 * unit, -1,
                VirtualGamepad.AXIS_RIGHT_X, VirtualGamepad.AXIS_RIGHT_Y));
        // Face buttons as a diamond, the D-pad as a cross.
        float faceX = width - 100 * unit;
        float faceY = height - 150 * unit;
        float face = 48 * unit;
        controls.add(new Control("A", faceX, faceY + face, 26 * unit, KeyEvent.KEYCODE_BUTTON_A, -1, -1));
        controls.add(new Control("B", faceX + face, faceY, 26 * unit, KeyEvent.KEYCODE_BUTTON_B, -1, -1));
        controls.add(new Control("X", faceX - face, faceY, 26 * unit, KeyEvent.KEYCODE_BUTTON_X, -1, -1));
        controls.add(new Control("Y", faceX, faceY - face, 26 * unit, KeyEvent.KEYCODE_BUTTON_Y, -1, -1));
        // The D-pad centre is 250 units from the left and 75 up, with each arm 42 from it; with
        // 22-unit radii, neighbouring arms (about 59 apart) don't overlap.
        float padX = 250 * unit;
        float padY = height - 75 * unit;
        float pad = 42 * unit;
        controls.add(new Control("▲", padX, padY - pad, 22 * unit, KeyEvent.KEYCODE_DPAD_UP, -1, -1));
        controls.add(new Control("▼", padX, padY + pad, 22 * unit, KeyEvent.KEYCODE_DPAD_DOWN, -1, -1));
        controls.add(new Control("◀", padX - pad, padY, 22 * unit, KeyEvent.KEYCODE_DPAD_LEFT, -1, -1));
        controls.add(new Control("▶", padX + pad, padY, 22 * unit, KeyEvent.KEYCODE_DPAD_RIGHT, -1, -1));
        // Triggers and bumpers at the top corners, Back and Start between them.
        controls.add(new Control("LT", 45 * unit, 45 * unit, 32 * unit, -1, VirtualGamepad.AXIS_LEFT_TRIGGER, -1));
        controls.add(new Control("LB", 125 * unit, 45 * unit, 32 * unit, KeyEvent.KEYCODE_BUTTON_L1, -1, -1));
        controls.add(new Control("RB", width - 125 * unit, 45 * unit, 32 * unit, KeyEvent.KEYCODE_BUTTON_R1, -1, -1));
        controls.add(new Control("RT", width - 45 * unit, 45 * unit, 32 * unit, -1,
                VirtualGamepad.AXIS_RIGHT_TRIGGER, -1));
        // Centred on the view's midline, 50 units to either side.
        controls.add(new Control("Back", width / 2f - 50 * unit, 40 * unit, 26 * unit,
                KeyEvent.KEYCODE_BUTTON_SELECT, -1, -1));
        controls.add(new Control("Start", width / 2f + 50 * unit, 40 * unit, 26 * unit,
                KeyEvent.KEYCODE_BUTTON_START, -1, -1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only meaningful for the down and up actions, where it names the pointer that changed;
        // MOVE walks every pointer instead.
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Controls are tested in list order, and the first whose circle contains the point
                // wins; a touch that hits none is not recorded, so its later moves and lift are
                // ignored.
                for (Control control : controls) {
                    if (Math.hypot(event.getX(index) - control.x, event.getY(index) - control.y) <= control.radius) {
                        held.put(event.getPointerId(index), control);
                        // For a stick, the first press already uses the landing point, so a stick
                        // touched off-centre deflects at once.
                        press(control, event.getX(index), event.getY(index));
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
                    // Only sticks follow the finger; a button or trigger stays held even if its
                    // finger slides off, until that finger lifts.
                    Control control = held.get(event.getPointerId(pointer));
                    if (control != null && control.axisY >= 0) {
                        press(control, event.getX(pointer), event.getY(pointer));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer's entry is dropped either way, and only a pointer that landed on a
                // control releases anything.
                Control lifted = held.get(event.getPointerId(index));
                held.remove(event.getPointerId(index));
                if (lifted != null) {
                    release(lifted);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture is taken away, so every held control is released at once, not only
                // the pointer named in the event.
                releaseAll();
                break;
            default:
                break;
        }
        // Full opacity while any finger holds a control, the configured opacity otherwise.
        setAlpha(held.size() == 0 ? opacity : 1f);
        invalidate();
        // Consumes every event, including touches that miss all controls, so the view keeps
        // receiving the rest of each gesture.
        return true;
    }

    private void press(Control control, float x, float y) {
        control.down = true;
        // Branch order matters: a stick also has axis set, so it must be tested by axisY before
        // the trigger case.
        if (control.axisY >= 0) {
            // The finger's offset from the centre over the radius, y positive downwards.
            control.offsetX = Math.max(-1f, Math.min(1f, (x - control.x) / control.radius));
            control.offsetY = Math.max(-1f, Math.min(1f, (y - control.y) / control.radius));
            VirtualGamepad.axis(control.axis, control.offsetX);
            VirtualGamepad.axis(control.axisY, control.offsetY);
        } else if (control.axis >= 0) {
            // A trigger has no partial travel here; any press sends the full 1.
            VirtualGamepad.axis(control.axis, 1f);
        } else {
            // A control with neither axis is a button and sends its key code.
            VirtualGamepad.button(control.keyCode, true);
        }
    }

    private void release(Control control) {
        control.down = false;
        if (control.axisY >= 0) {
            // Zeroed so the knob redraws centred, not only so the axes report rest.
            control.offsetX = 0;
            control.offsetY = 0;
            VirtualGamepad.axis(control.axis, 0f);
            VirtualGamepad.axis(control.axisY, 0f);
        } else if (control.axis >= 0) {
            // -1 is a trigger's rest value, as VirtualGamepad.attach sets it.
            VirtualGamepad.axis(control.axis, -1f);
        } else {
            VirtualGamepad.button(control.keyCode, false);
        }
    }

    private void releaseAll() {
        // valueAt walks held by position, reaching every entry whatever the pointer ids are; the
        // map is cleared only after all releases.
        for (int pointer = 0; pointer < held.size(); pointer++) {
            release(held.valueAt(pointer));
        }
        held.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Control control : controls) {
            // The paint is shared by all controls, so style, colour and text size are set again
            // for each one before drawing.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(control.down ? LauncherViews.ORANGE : LauncherViews.CARD);
            canvas.drawCircle(control.x, control.y, control.radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            // 2 dp, so the outline keeps the same apparent thickness on every screen density.
            paint.setStrokeWidth(2 * density);
            paint.setColor(control.down ? 0xFFFFFFFF : LauncherViews.ORANGE);
            canvas.drawCircle(control.x, control.y, control.radius, paint);
            float labelX = control.x;
            float labelY = control.y;
            paint.setStyle(Paint.Style.FILL);
            if (control.axisY >= 0) {
                // A stick's knob follows its finger.
                labelX += control.offsetX * control.radius * 0.55f;
                labelY += control.offsetY * control.radius * 0.55f;
                paint.setColor(LauncherViews.ORANGE_DEEP);
                canvas.drawCircle(labelX, labelY, control.radius * 0.45f, paint);
            }
            // Dark text on the orange fill of a held control or on a stick's knob, light text on
            // the resting card colour.
            paint.setColor(control.down || control.axisY >= 0 ? LauncherViews.INK : 0xFFF2EBE6);
            // Labels longer than two characters, Back and Start, get smaller text so they fit the
            // circle.
            paint.setTextSize(control.radius * (control.label.length() > 2 ? 0.45f : 0.7f));
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down until the glyphs are centred vertically on labelY.
            canvas.drawText(control.label, labelX, labelY - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    /** A button sends keyCode; a trigger moves axis; a stick moves axis and axisY. Unused codes are -1. */
    private static final class Control {
        final String label;
        final float x;
        final float y;
        final float radius;
        final int keyCode;
        final int axis;
        final int axisY;
        /**
         * Set by press and cleared by release; onDraw reads it to highlight the control.
         */
        boolean down;
        /**
         * Stick deflection in [-1, 1], with y positive downwards; stays 0 for buttons and
         * triggers.
         */
        float offsetX;
        float offsetY;

        Control(String label, float x, float y, float radius, int keyCode, int axis, int axisY) {
            this.label = label;
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.keyCode = keyCode;
            this.axis = axis;
            this.axisY = axisY;
        }
    }
}
