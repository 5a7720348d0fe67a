/*
 * Draws a one-shot confetti burst. playAnimation converts the start point to view coordinates,
 * gives each particle a random direction and speed, records the start time and invalidates. Each
 * onDraw places the particles by elapsed time under constant gravity, fades the paint linearly and
 * asks for another frame until DURATION has passed.
 */
package com.sylatia.commonlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Confetti: playAnimation bursts particles from a point (in window coordinates) in the colour set
 * by setColor; they fly out, fall and fade within DURATION.
 */
public class ParticleView extends View {
    private static final int PARTICLE_COUNT = 60;
    private static final float DURATION = 1500;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Used to scale speeds, gravity and square size from dp to pixels.
     */
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Horizontal and vertical speed of each particle, in pixels per second.
     */
    private final float[] velocities = new float[PARTICLE_COUNT * 2];
    private PointF origin;
    private long startTime;

    public ParticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void playAnimation(PointF from) {
        int[] location = new int[2];
        getLocationInWindow(location);
        // Subtracting this view's position in the window turns window coordinates into the view's
        // own drawing coordinates.
        origin = new PointF(from.x - location[0], from.y - location[1]);
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            // Speed ranges from 100 to 400 dp per second, converted to pixels.
            float speed = (100 + random.nextFloat() * 300) * density;
            velocities[2 * i] = (float) Math.cos(angle) * speed;
            velocities[2 * i + 1] = (float) Math.sin(angle) * speed;
        }
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float elapsed = SystemClock.uptimeMillis() - startTime;
        if (origin == null || elapsed > DURATION) return;
        float seconds = elapsed / 1000;
        // Gravity is 600 dp/s². For example, after 1 s at density 2 the fall is 600·2·1·1/2 = 600
        // px.
        float fall = 600 * density * seconds * seconds / 2;
        float size = 6 * density;
        // Alpha goes from 255 down to 0. At 750 ms it is (int)(255·0.5) = 127.
        paint.setAlpha((int) (255 * (1 - elapsed / DURATION)));
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            float x = origin.x + velocities[2 * i] * seconds;
            float y = origin.y + velocities[2 * i + 1] * seconds + fall;
            canvas.drawRect(x, y, x + size, y + size, paint);
        }
        // Keeps drawing every frame; the early return above stops the loop once elapsed exceeds
        // DURATION.
        postInvalidateOnAnimation();
    }
}
