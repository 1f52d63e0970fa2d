package com.sybetec.tvhome;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Stroked line icon drawn from a small list of path ops, laid out in a
 * 240×240 design box and scaled to whatever bounds it's given. Ops:
 * 0=moveTo {x,y}, 1=lineTo {x,y}, 2=close, 3=circle {cx,cy,r},
 * 4=arc {cx,cy,r,startDeg,sweepDeg}. Drawn with round caps and joins.
 */
final class LineIcon extends Drawable {

    // ─── icon paths ──────────────────────────────────────────────────────
    static final int[] PLAY = {0,60,45, 1,60,195, 1,190,120, 2};
    static final int[] HDMI = {0,30,90, 1,210,90, 1,210,130, 1,185,160,
        1,55,160, 1,30,130, 2, 0,80,120, 1,160,120};
    // Two slider tracks, each with a round knob.
    static final int[] SETTINGS = {0,40,70, 1,140,70, 0,180,70, 1,200,70,
        0,40,170, 1,60,170, 0,100,170, 1,200,170,
        3,160,70,20, 3,80,170,20};
    static final int[] PLUS = {0,120,50, 1,120,190, 0,50,120, 1,190,120};

    // Three arcs above a dot.
    static final int[] WIFI = {4,120,195,135,225,90, 4,120,195,92,225,90,
        4,120,195,50,225,90, 3,120,195,4};
    // Weaker signal: two arcs, then one arc, above the dot.
    static final int[] WIFI_2 = {4,120,195,92,225,90, 4,120,195,50,225,90,
            3,120,195,4};
    static final int[] WIFI_1 = {4,120,195,50,225,90, 3,120,195,4};
    // A single diagonal slash.
    static final int[] SLASH = {0,50,45, 1,190,205};

    static final int[] BLUETOOTH = {0,70,80, 1,170,160, 1,120,205,
        1,120,35, 1,170,80, 1,70,160};

    // Speaker outline with two sound-wave arcs.
    static final int[] SOUND = {0,35,95, 1,75,95, 1,120,55, 1,120,185,
        1,75,145, 1,35,145, 2,
        4,120,120,40,-45,90, 4,120,120,78,-45,90};

    // Plug outline with three pins.
    static final int[] ETHERNET = {0,40,60, 1,200,60, 1,200,165, 1,160,165,
        1,160,195, 1,80,195, 1,80,165, 1,40,165, 2,
        0,85,60, 1,85,100, 0,120,60, 1,120,100, 0,155,60, 1,155,100};

    // Screen frame on a stand.
    static final int[] PICTURE = {0,30,50, 1,210,50, 1,210,165, 1,30,165, 2,
        0,120,165, 1,120,200, 0,80,200, 1,160,200};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arc = new RectF();

    private final int[] ops;

    LineIcon(int[] ops) {
        this.ops = ops;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // This is white with alpha 0xeb. A later setAlpha replaces that alpha.
        paint.setColor(0xebffffff);
    }

    @Override public void draw(Canvas canvas) {
        if (ops == null) return;
        // Scale comes from the width alone, so the design box is assumed square. At the intrinsic
        // 44 px, s ≈ 0.183 and the stroke is 16 × 0.183 ≈ 2.9 px.
        float s = getBounds().width() / 240f;
        paint.setStrokeWidth(16f * s);
        // The shared path is rebuilt on every draw because the scale follows the current bounds.
        path.reset();
        for (int i = 0; i < ops.length; ) switch (ops[i]) {
            case 0: path.moveTo(ops[i + 1] * s, ops[i + 2] * s); i += 3; break;
            case 1: path.lineTo(ops[i + 1] * s, ops[i + 2] * s); i += 3; break;
            case 2: path.close(); i += 1; break;
            case 3:
                float cx = ops[i + 1] * s, cy = ops[i + 2] * s, r = ops[i + 3] * s;
                path.addCircle(cx, cy, r, Path.Direction.CW);
                i += 4; break;
            // Any op code other than 0 to 3 lands here and reads five more values. A truncated or
            // misspelled op list therefore throws an index error instead of being skipped.
            default:  // 4: arc {4, cx,cy, r, startDeg, sweepDeg}
                float ax = ops[i + 1] * s, ay = ops[i + 2] * s, ar = ops[i + 3] * s;
                arc.set(ax - ar, ay - ar, ax + ar, ay + ar);
                // Angles are in degrees, clockwise from three o'clock. Start 225 with sweep 90
                // runs across the top from upper-left to upper-right.
                path.addArc(arc, ops[i + 4], ops[i + 5]);
                i += 6; break;
        }
        canvas.save();
        // The path is built at the origin, so the canvas is shifted to the bounds' corner and
        // restored afterwards.
        canvas.translate(getBounds().left, getBounds().top);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    /**
     * Only strokes are painted, so the rest of the bounds stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return 44; }
    @Override public int getIntrinsicHeight() { return 44; }
}
