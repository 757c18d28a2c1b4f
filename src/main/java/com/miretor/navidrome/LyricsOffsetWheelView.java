/*
 * A narrow vertical ruler for choosing a lyrics offset. It draws one tick per second, scrolled so
 * the current offset sits under a centred label window. A vertical drag is turned into a snapped
 * offset and reported to the listener. The shown value changes only through setOffsetMs, so the
 * listener has to push each value back (LyricsOffsetManager does this through
 * previewLyricsOffsetMs). Lifting the finger confirms the last value set.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

final class LyricsOffsetWheelView extends View {
    interface OnOffsetChangeListener { void onOffsetChanged(long offsetMs, boolean fromUser); void onOffsetConfirmed(long offsetMs); }
    private final float density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint majorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint minorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint windowStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF windowRect = new RectF();
    private OnOffsetChangeListener listener;
    private long offsetMs;
    /**
     * The ±30 s limit matches the -30..30 tick range drawn in onDraw.
     */
    private long maxAbsOffsetMs = 30000L;
    private float touchDownY;
    /**
     * Keeps the finger position and offset at touch-down, so each move is measured from that
     * anchor rather than summed step by step.
     */
    private long touchDownOffsetMs;

    LyricsOffsetWheelView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setBackground(null);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        trackPaint.setColor(0x66475569);
        outlinePaint.setColor(0x3A94A3B8);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(density * 0.55f);
        majorTickPaint.setColor(0xCC64748B);
        majorTickPaint.setStrokeWidth(density * 1.15f);
        minorTickPaint.setColor(0xB294A3B8);
        minorTickPaint.setStrokeWidth(density * 0.70f);
        windowPaint.setColor(0x86FFFFFF);
        windowStrokePaint.setColor(0x6664748B);
        windowStrokePaint.setStyle(Paint.Style.STROKE);
        windowStrokePaint.setStrokeWidth(density * 0.55f);
        textPaint.setColor(0xFF111827);
        textPaint.setTextSize(density * 11f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    void setOnOffsetChangeListener(OnOffsetChangeListener listener) { this.listener = listener; }

    /**
     * The scale follows the finger (one second per 12 dp tick, up raises the offset) and tells the
     * listener; lifting the finger confirms.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                touchDownOffsetMs = offsetMs;
                return true;
            case MotionEvent.ACTION_MOVE:
                // With density 2 a tick is 24 px, so dragging up 48 px adds 2,000 ms to the offset
                // held at touch-down.
                long target = touchDownOffsetMs - Math.round((event.getY() - touchDownY) / (density * 12f) * 1000f);
                if (listener != null) listener.onOffsetChanged(clampAndSnap(target), true);
                return true;
            case MotionEvent.ACTION_UP:
                // Confirms the value last set through setOffsetMs, not the raw drag target.
                if (listener != null) listener.onOffsetConfirmed(offsetMs);
                return true;
            default:
                // Every other event, including CANCEL, is consumed without confirming.
                return true;
        }
    }

    void setOffsetMs(long offsetMs) { this.offsetMs = clampAndSnap(offsetMs); invalidate(); }
    /**
     * Clamps to ±maxAbsOffsetMs and rounds to the nearest 250 ms, then clamps again so the snapped
     * result stays in range.
     */
    private long clampAndSnap(long ms) { long clamped = Math.max(-maxAbsOffsetMs, Math.min(maxAbsOffsetMs, ms)); long snapped = Math.round(clamped / 250f) * 250; return Math.max(-maxAbsOffsetMs, Math.min(maxAbsOffsetMs, snapped)); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = Math.round(density * 48f);
        int h = Math.round(density * 170f);
        // Asks for 48 × 170 dp, but resolveSize lets the parent's measure spec take precedence.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(); float h = getHeight(); float cx = w / 2f; float cy = h / 2f; float r = density * 16f;
        RectF whole = new RectF(0, 0, w, h);
        canvas.drawRoundRect(whole, r, r, windowPaint);
        canvas.drawRoundRect(whole, r, r, outlinePaint);

        float trackPadY = density * 7f;
        float trackTop = trackPadY; float trackBottom = h - trackPadY;
        // One tick per second, scrolled so the current offset sits at the center
        float stepPx = density * 12f; float centerY = cy - (offsetMs / 1000f) * stepPx;
        canvas.drawLine(cx, trackTop + density * 1f, cx, trackBottom - density * 1f, trackPaint);
        for (int second = -30; second <= 30; second++) {
            float y = centerY + second * stepPx;
            // Ticks more than 8 dp beyond either end of the track are skipped.
            if (y < trackTop - density * 8f || y > trackBottom + density * 8f) continue;
            // Every fifth second, negative ones included, is drawn longer and thicker.
            boolean major = second % 5 == 0;
            float half = major ? density * 8f : density * 5f;
            canvas.drawLine(cx - half, y, cx + half, y, major ? majorTickPaint : minorTickPaint);
        }

        // The label window is 24 × 16 dp at the centre, and the text baseline sits 2.8 dp below
        // the centre line.
        windowRect.set(cx - density * 12f, cy - density * 8f, cx + density * 12f, cy + density * 8f);
        canvas.drawRoundRect(windowRect, density * 4.5f, density * 4.5f, windowStrokePaint);
        canvas.drawText(formatOffsetText(offsetMs), cx, cy + density * 2.8f, textPaint);
    }

    /**
     * Uses the same format as LyricsOffsetManager.formatLyricsOffset, so "+1.25s" for 1,250 ms and
     * "0ms" for zero.
     */
    private String formatOffsetText(long ms) {
        if (ms == 0L) return "0ms";
        long abs = Math.abs(ms);
        String value = abs % 1000L == 0L ? (abs / 1000L) + "s" : String.format(Locale.US, "%.2fs", abs / 1000f);
        return (ms > 0 ? "+" : "-") + value;
    }
}
