/*
 * Draws a few blurred, semi-transparent circles that drift on elliptical paths, and ignores clicks
 * and focus. Each time the view gets a non-zero size, particle positions, sizes, speeds and
 * colours are drawn from a per-instance Random with a fixed seed. An endless ValueAnimator started
 * on attach triggers a redraw every frame, and onDraw turns the animator's current play time into
 * an angle for each particle, so nothing is drawn until the view has been both sized and attached.
 */
package com.miretor.navidrome;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

final class ParticleBackgroundView extends View {
  private static final int DEFAULT_PARTICLE_COUNT = 5;
  private static final int TOP_LAYER_PARTICLE_COUNT = 3;
  private static final int[] PARTICLE_COLORS = {
    0x55F59E0B,
    0x55FB923C,
    0x55F87171,
    0x55FCA5A5
  };
  private static final int[] TOP_LAYER_COLORS = {
    0x88F59E0B,
    0x88FB923C,
    0x88F87171,
    0x88FCA5A5
  };
  /**
   * Cumulative weights for pickColor; they sum to 1.0, so the colours are picked 40, 30, 20 and 10
   * percent of the time.
   */
  private static final float[] COLOR_WEIGHTS = {0.40f, 0.30f, 0.20f, 0.10f};

  private final Random random;
  private final Particle[] particles;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final boolean topLayer;
  private ValueAnimator animator;

  ParticleBackgroundView(Context context) {
    this(context, false);
  }

  ParticleBackgroundView(Context context, boolean topLayer) {
    super(context);
    this.topLayer = topLayer;
    particles = new Particle[topLayer ? TOP_LAYER_PARTICLE_COUNT : DEFAULT_PARTICLE_COUNT];
    // A fixed seed makes the layout of a new instance repeat from run to run, and the top layer
    // uses a different seed so the two layers get different sequences.
    random = new Random(topLayer ? 20260602L : 20260601L);
    setClickable(false);
    setFocusable(false);
    // BlurMaskFilter takes effect only when drawing in software, hence the software layer.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    paint.setStyle(Paint.Style.FILL);
    paint.setMaskFilter(new BlurMaskFilter(topLayer ? 16f : 14f, BlurMaskFilter.Blur.NORMAL));
  }

  /**
   * One orbit: a centre, horizontal and vertical amplitudes, an angular speed omega in radians per
   * millisecond, a start angle and a yRatio that flattens the vertical swing.
   */
  private static final class Particle {
    int baseX;
    int baseY;
    int ampX;
    int ampY;
    float radius;
    int color;
    double omega;
    double baseAngle;
    double yRatio;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w <= 0 || h <= 0) {
      return;
    }
    int[] palette = topLayer ? TOP_LAYER_COLORS : PARTICLE_COLORS;
    for (int i = 0; i < particles.length; i++) {
      Particle particle = particles[i];
      if (particle == null) {
        particle = new Particle();
        particles[i] = particle;
      }
      // Centres may lie up to 18 percent of the width and 16 percent of the height outside the
      // view; for w = 1000, baseX ranges from -180 to 1180, so particles can drift in from the
      // edges.
      float edgePadX = w * 0.18f;
      float edgePadY = h * 0.16f;
      particle.baseX = Math.round(-edgePadX + random.nextFloat() * (w + edgePadX * 2f));
      particle.baseY = Math.round(-edgePadY + random.nextFloat() * (h + edgePadY * 2f));
      // The radius is 9 to 19 dp; amplitudes are at least 20 dp across and 24 dp down, and
      // otherwise 10 to 26 percent of the width and 8 to 28 percent of the height.
      particle.radius = ViewBuilderFactory.dp(9 + random.nextInt(11));
      particle.ampX = Math.max(ViewBuilderFactory.dp(20), Math.round(w * (0.10f + random.nextFloat() * 0.16f)));
      particle.ampY = Math.max(ViewBuilderFactory.dp(24), Math.round(h * (0.08f + random.nextFloat() * 0.20f)));
      // The period is 9000 to 17999 ms; for 12000 ms, omega is about 0.000524 rad/ms and the
      // particle completes one loop every 12 seconds.
      particle.omega = (2.0 * Math.PI) / (9000 + random.nextInt(9000));
      particle.baseAngle = random.nextDouble() * Math.PI * 2.0;
      // A yRatio from 0.72 to 1.0 scales the vertical amplitude down, which stretches each orbit
      // into a wider ellipse.
      particle.yRatio = 0.72 + random.nextDouble() * 0.28;
      particle.color = pickColor(palette);
    }
  }

  /**
   * Walks the cumulative weights: r = 0.75 passes 0.40 and 0.70 and stops at index 2 because 0.75
   * < 0.90; the final return covers an r left at or above the float sum by rounding.
   */
  private int pickColor(int[] palette) {
    float r = random.nextFloat();
    float accum = 0f;
    for (int i = 0; i < palette.length && i < COLOR_WEIGHTS.length; i++) {
      accum += COLOR_WEIGHTS[i];
      if (r < accum) return palette[i];
    }
    return palette[palette.length - 1];
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The animator is built once per attach, and its listener only invalidates, because onDraw
    // reads the play time itself.
    if (animator == null) {
      animator = ValueAnimator.ofFloat(0f, 1f);
      animator.setDuration(120000L);
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.setInterpolator(new LinearInterpolator());
      animator.addUpdateListener(animation -> invalidate());
      animator.start();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (animator != null) {
      animator.cancel();
      // Clearing the field stops onDraw from drawing and lets the next attach build a fresh
      // animator.
      animator = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // particles[0] stays null until the first onSizeChanged with a non-zero size.
    if (particles[0] == null || animator == null) return;
    long t = animator.getCurrentPlayTime();
    float w = getWidth();
    float h = getHeight();
    for (int i = 0; i < particles.length; i++) {
      Particle particle = particles[i];
      double angle = particle.baseAngle + particle.omega * t;
      float x = particle.baseX + (float) (Math.cos(angle) * particle.ampX);
      float y = particle.baseY + (float) (Math.sin(angle) * particle.ampY * particle.yRatio);
      // Particles whose centre lies more than one radius outside the view are skipped, not drawn.
      if (x < -particle.radius || x > w + particle.radius || y < -particle.radius || y > h + particle.radius) {
        continue;
      }
      paint.setColor(particle.color);
      canvas.drawCircle(x, y, particle.radius, paint);
    }
  }
}
