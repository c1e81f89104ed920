/*
 * Builds the launcher's custom controls from Android drawables and Canvas drawing, all sharing one
 * palette of color constants. background() and rounded() make rounded backgrounds that change with
 * view state. Segmented builds these backgrounds again for every option whenever its selection
 * changes. PlayButton and ArtBackground draw everything in onDraw from the view's current size,
 * reusing one Paint per view. ArtBackground gets its picture only through setArt, which triggers a
 * redraw.
 */
package dev.zenretia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Paint-drawn controls in the launcher's visual language: angular, italic, orange on ink. They take focus, so they
 * also work with a TV remote.
 */
final class LauncherViews {
    /**
     * Colors are packed ARGB ints whose top byte is alpha, so 0xFF is opaque and CARD's 0xE0 is
     * slightly translucent.
     */
    static final int ORANGE = 0xFFFF7A1A;
    static final int ORANGE_DEEP = 0xFFE0480E;
    static final int INK = 0xFF17110E;       // warm near-black
    static final int CARD = 0xE0151214;      // card fill, warmer than pure black
    static final int MUTED = 0xFFA79E98;     // dim text

    private LauncherViews() {
    }

    /** Focused = fill with an orange outline; pressed = pressed fill; idle = fill. */
    static StateListDrawable background(Context context, int fill, int pressedFill, float radiusDp) {
        // Dimensions are given in dp and multiplied by density to get pixels; for example radius
        // 10 at density 2.0 gives 20 px corners and a 4 px focus outline.
        float density = context.getResources().getDisplayMetrics().density;
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable focused = rounded(fill, radiusDp * density);
        focused.setStroke(Math.round(2 * density), ORANGE);
        // StateListDrawable uses the first entry whose states match, so order matters: a view that
        // is both focused and pressed shows the focused outline, and the empty state set added
        // last matches everything else.
        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        drawable.addState(new int[]{android.R.attr.state_pressed}, rounded(pressedFill, radiusDp * density));
        drawable.addState(new int[]{}, rounded(fill, radiusDp * density));
        return drawable;
    }

    /**
     * Unlike background, radius here is already in pixels.
     */
    static GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** A row of selectable options; each choice is {key, label}. */
    static final class Segmented extends LinearLayout {
        /**
         * options and keys are parallel lists filled in the same order, so index i in one belongs
         * to index i in the other; select depends on that.
         */
        private final List<TextView> options = new ArrayList<>();
        private final List<String> keys = new ArrayList<>();

        /**
         * Each choice must hold the key at index 0 and the label at index 1. The listener fires on
         * every click, including a click on the option that is already selected.
         */
        Segmented(Context context, String[][] choices, String selected, Listener listener) {
            super(context);
            setOrientation(HORIZONTAL);
            float density = context.getResources().getDisplayMetrics().density;
            for (String[] choice : choices) {
                TextView option = new TextView(context);
                option.setText(choice[1]);
                option.setTextSize(15);
                option.setTypeface(Typeface.DEFAULT_BOLD);
                option.setGravity(Gravity.CENTER);
                int horizontal = Math.round(18 * density);
                int vertical = Math.round(9 * density);
                option.setPadding(horizontal, vertical, horizontal, vertical);
                option.setFocusable(true);
                option.setClickable(true);
                String key = choice[0];
                // The row is restyled before the listener runs, so it already shows the new choice
                // when onChanged is called.
                option.setOnClickListener(clicked -> {
                    select(key);
                    listener.onChanged(key);
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 8 dp right margin is applied to every option, including the last one.
                params.rightMargin = Math.round(8 * density);
                addView(option, params);
                options.add(option);
                keys.add(key);
            }
            // If selected matches no key, every option starts out styled as inactive.
            select(selected);
        }

        /**
         * Every option gets a fresh background, not just the old and new selections. Keys are
         * compared with equals, so a null key marks none active, and duplicate keys would all show
         * as active.
         */
        void select(String key) {
            for (int index = 0; index < options.size(); index++) {
                boolean active = keys.get(index).equals(key);
                TextView option = options.get(index);
                option.setBackground(LauncherViews.background(getContext(), active ? ORANGE : 0xFF2A2426,
                        active ? 0xFFFF9A4A : 0xFF3A3234, 10));
                option.setTextColor(active ? INK : 0xFFF2EBE6);
            }
        }

        /**
         * Receives the key of the option that was clicked.
         */
        interface Listener {
            void onChanged(String key);
        }
    }

    /**
     * The play button: an italic parallelogram with a spiral and "PLAY" beside it. Takes focus, so a D-pad can reach
     * it and ENTER launches.
     */
    static final class PlayButton extends View {
        /**
         * One Paint serves every pass in onDraw, so each pass sets the style, shader, color and
         * width it needs. Settings that are not reset, such as the round stroke cap, typeface and
         * text size, carry over to the next frame.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        PlayButton(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            setFocusable(true);
            setClickable(true);
            setContentDescription("Play");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's constraints and always asks for 230 x 64 dp; at density 2.0
            // that is 460 x 128 px.
            setMeasuredDimension(Math.round(230 * density), Math.round(64 * density));
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            // onDraw changes colors and stroke width with focus and press, so a state change has
            // to trigger a redraw.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // At 128 px height the slant is about 41 px: the top edge starts that far in from the
            // left and the bottom edge stops that far short of the right.
            float slant = height * 0.32f; // italic shear
            Path parallelogram = new Path();
            parallelogram.moveTo(slant, 0);
            parallelogram.lineTo(width, 0);
            parallelogram.lineTo(width - slant, height);
            parallelogram.lineTo(0, height);
            parallelogram.close();

            boolean hot = isPressed() || isFocused();
            paint.setStyle(Paint.Style.FILL);
            // Enabled gives a diagonal gradient from top-left to bottom-right, brighter when hot;
            // disabled gives flat grey. The shader is cleared first because a set shader overrides
            // the plain color.
            if (isEnabled()) {
                paint.setShader(new LinearGradient(0, 0, width, height,
                        hot ? 0xFFFFC070 : 0xFFFFB347, hot ? 0xFFFF5A1A : ORANGE_DEEP, Shader.TileMode.CLAMP));
            } else {
                paint.setShader(null);
                paint.setColor(0xFF4A4440);
            }
            canvas.drawPath(parallelogram, paint);
            // Drop the gradient so the outline uses the plain color set next: a 3 dp white stroke
            // when hot, otherwise 2 dp blue.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((hot ? 3 : 2) * density);
            paint.setColor(hot ? 0xFFFFFFFF : 0xFF5FB4FF);
            canvas.drawPath(parallelogram, paint);

            // A spiral near the left edge, winding outward from its center.
            float spiralCenterX = slant + height * 0.42f;
            // The spiral is 2 × 0.28 = 0.56 of the height across and centred vertically, about
            // 0.42 heights to the right of the slanted left edge.
            float spiralCenterY = height * 0.5f;
            float spiralRadius = height * 0.28f;
            paint.setColor(INK);
            paint.setStrokeWidth(height * 0.07f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path spiral = new Path();
            int samples = 60;
            // Sixty segments cover 2.1 turns while the radius grows linearly from 0 to
            // spiralRadius. At sample 30 the spiral is half a turn past one full turn and at half
            // the radius.
            for (int sample = 0; sample <= samples; sample++) {
                double fraction = sample / (double) samples;
                double angle = fraction * Math.PI * 2 * 2.1;
                // At 128 px height the outermost point, at sample 60, sits 0.28 × 128 ≈ 35.8 px
                // from the center.
                float radius = (float) (sample * spiralRadius / (double) samples);
                float x = spiralCenterX + radius * (float) Math.cos(angle);
                float y = spiralCenterY + radius * (float) Math.sin(angle);
                if (sample == 0) {
                    spiral.moveTo(x, y);
                } else {
                    spiral.lineTo(x, y);
                }
            }
            canvas.drawPath(spiral, paint);

            // "PLAY" beside the spiral, bold condensed.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isEnabled() ? INK : 0xFF8A827C);
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            paint.setTextSize(height * 0.48f);
            paint.setLetterSpacing(0.25f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Centers the text between the spiral's right edge and the shape's bottom-right
            // corner, then nudges it right by a tenth of the height. At 460 x 128 px: slant 40.96,
            // spiral center 94.72, spiral right edge 130.56, so (130.56 + 460 − 40.96) / 2 + 12.8
            // = 287.6.
            float textCenter = (spiralCenterX + spiralRadius + width - slant) / 2 + height * 0.1f;
            // ascent is negative and descent is positive, so subtracting their average centres the
            // glyphs vertically on spiralCenterY.
            float baseline = spiralCenterY - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText("PLAY", textCenter, baseline, paint);
        }
    }

    /**
     * The launcher backdrop: the art cover-cropped under darkening gradients so text stays legible.
     */
    static final class ArtBackground extends View {
        /**
         * Stays null until setArt is called; null selects the drawn placeholder in onDraw.
         */
        private Bitmap art;
        /**
         * FILTER_BITMAP_FLAG smooths the bitmap when it is drawn scaled up or down.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        ArtBackground(Context context) {
            super(context);
        }

        /**
         * Keeps the given reference as is and redraws; passing null switches back to the
         * placeholder.
         */
        void setArt(Bitmap bitmap) {
            art = bitmap;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // The ink fill sits under everything, so it shows through any transparent pixels in
            // the art.
            canvas.drawColor(INK);
            if (art != null) {
                // The scale makes the art cover both dimensions, then adds 12% so there is room to
                // shift it. For a 1920 x 1080 view and 1280 x 720 art: max(1.5, 1.5) × 1.12 =
                // 1.68, giving 2150.4 x 1209.6.
                float scale = Math.max(width / (float) art.getWidth(), height / (float) art.getHeight()) * 1.12f;
                float drawWidth = art.getWidth() * scale;
                float drawHeight = art.getHeight() * scale;
                // Cover-crop, shifted so the art's right-of-center area lands in view.
                float left = Math.min(0, Math.max(width - drawWidth, width * 0.3f - drawWidth * 0.47f));
                // With the same numbers, 270 − 241.9 = 28.1 would leave a gap at the top, so
                // min(0, …) pulls top back to 0.
                float top = Math.min(0, Math.max(height - drawHeight, height * 0.25f - drawHeight * 0.2f));
                canvas.drawBitmap(art, null,
                        new RectF(left, top, left + drawWidth, top + drawHeight), paint);
            } else {
                // No art yet: a radial glow instead of an empty black box.
                paint.setShader(new RadialGradient(width * 0.28f, height * 0.45f,
                        height * 0.9f, 0xFF5A2A10, INK, Shader.TileMode.CLAMP));
                // CLAMP fills everything beyond 0.9 heights from the glow center with INK.
                canvas.drawRect(0, 0, width, height, paint);
                // Clear the shader so the rings use the plain color below.
                paint.setShader(null);
                // Faint concentric rings around the glow.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(ORANGE);
                // setAlpha comes after setColor because setColor replaces the alpha with the
                // color's own opaque byte; 60 of 255 is about 24%.
                paint.setAlpha(60);
                paint.setStrokeWidth(height * 0.012f);
                for (int ring = 1; ring <= 4; ring++) {
                    // Four rings with radii from 0.12 to 0.48 heights, all sharing the glow's
                    // center.
                    canvas.drawCircle(width * 0.28f, height * 0.45f, height * 0.12f * ring, paint);
                }
                // Back to FILL, because the overlays drawn next are filled rectangles.
                paint.setStyle(Paint.Style.FILL);
            }
            // Darken for text legibility: heavier at the left and right edges, lighter in the middle.
            paint.setShader(new LinearGradient(0, 0, width, 0,
                    new int[]{0x99000000, 0x22000000, 0xCC0B0809},
                    new float[]{0, 0.45f, 0.85f}, Shader.TileMode.CLAMP));
            // Stops: 0x99 black at the left edge, 0x22 at 45% of the width, then 0xCC from 85% to
            // the right edge because of CLAMP.
            canvas.drawRect(0, 0, width, height, paint);
            // Fade the lower part toward dark.
            paint.setShader(new LinearGradient(0, height * 0.4f, 0, height,
                    Color.TRANSPARENT, 0xDD0B0809, Shader.TileMode.CLAMP));
            // This overlay spans the full view, but CLAMP keeps it transparent above 40% of the
            // height.
            canvas.drawRect(0, 0, width, height, paint);
            // Clear the shader so the slash is drawn in flat color.
            paint.setShader(null);
            // A diagonal accent across the foot of the backdrop.
            Path slash = new Path();
            // A thin quadrilateral rising from the left edge (93% to 96.5% of the height) to about
            // 40% of the width (86% to 88.5%).
            slash.moveTo(0, height * 0.93f);
            slash.lineTo(width * 0.42f, height * 0.86f);
            slash.lineTo(width * 0.40f, height * 0.885f);
            slash.lineTo(0, height * 0.965f);
            slash.close();
            paint.setColor(ORANGE_DEEP);
            paint.setAlpha(220);
            canvas.drawPath(slash, paint);
            // drawBitmap at the top of onDraw uses this same paint, so leaving alpha at 220 would
            // draw the art translucent on the next frame.
            paint.setAlpha(255);
        }
    }

}
