// Stand-in for Leonids (com.plattysoft.leonids:LeonidsLib), which is not in this build.
// Own code written from this project's calls: a small particle effect drawn over the activity's
// content. Each particle is the given drawable, starts at the centre of the emitter view, flies in a
// random direction at a random speed from the speed range (dp per ms), turns at a random rotation
// speed (degrees per s), lives timeToLive ms and fades out over its last fade-out ms.
// oneShot(view, n) sends min(n, maxParticles) at once and removes itself when they are gone;
// emit(view, perSecond) sends particles continuously (at most maxParticles alive) until the activity's
// window goes away. getActiveParticleCount() tells how many are alive.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Unlike Leonids, this stub has no stopEmitting or cancel and no acceleration, scale or gravity
 * settings, so the caller cannot stop a continuous emit; it ends only when the activity's window
 * goes away.
 */
public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final int drawableRes;
    private final long timeToLive;
    private final Random random = new Random();
    private final List<Particle> particles = new ArrayList<>();

    private float speedMin;
    private float speedMax;
    private float rotationSpeedMin;
    private float rotationSpeedMax;
    private long fadeOut;

    private ParticleLayer layer;
    private ValueAnimator animator;
    private boolean continuous;
    private float perSecond;
    private float emitted;
    private float originX;
    private float originY;

    private static final class Particle {
        float x;
        float y;
        float vx;
        float vy;
        float angle;
        float rotationSpeed;
        long age;
    }

    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minDegreesPerSecond, float maxDegreesPerSecond) {
        this.rotationSpeedMin = minDegreesPerSecond;
        this.rotationSpeedMax = maxDegreesPerSecond;
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds) {
        this.fadeOut = milliseconds;
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
        if (!start(emitter)) {
            return;
        }
        for (int i = 0; i < Math.min(numParticles, maxParticles); i++) {
            spawn();
        }
        animate();
    }

    public void emit(View emitter, int particlesPerSecond) {
        if (!start(emitter)) {
            return;
        }
        continuous = true;
        perSecond = particlesPerSecond;
        animate();
    }

    public int getActiveParticleCount() {
        return particles.size();
    }

    private boolean start(View emitter) {
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup) || layer != null) {
            return false;
        }
        int[] contentAt = new int[2];
        int[] emitterAt = new int[2];
        content.getLocationInWindow(contentAt);
        emitter.getLocationInWindow(emitterAt);
        originX = emitterAt[0] - contentAt[0] + emitter.getWidth() / 2f;
        originY = emitterAt[1] - contentAt[1] + emitter.getHeight() / 2f;

        Drawable drawable = ContextCompat.getDrawable(activity, drawableRes);
        if (drawable == null) {
            return false;
        }
        layer = new ParticleLayer(activity, drawable.mutate());
        ((ViewGroup) content).addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    private void animate() {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(1L, timeToLive));
        animator.setInterpolator(new LinearInterpolator());
        if (continuous) {
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private long last;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long now = animation.getCurrentPlayTime();
                long delta = Math.max(0L, now - last);
                last = now;
                step(delta);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                stop();
            }
        });
        animator.start();
    }

    private void spawn() {
        float density = activity.getResources().getDisplayMetrics().density;
        Particle p = new Particle();
        p.x = originX;
        p.y = originY;
        double direction = random.nextDouble() * 2 * Math.PI;
        float speed = (speedMin + random.nextFloat() * (speedMax - speedMin)) * density;
        p.vx = (float) (Math.cos(direction) * speed);
        p.vy = (float) (Math.sin(direction) * speed);
        p.angle = random.nextFloat() * 360f;
        p.rotationSpeed = rotationSpeedMin + random.nextFloat() * (rotationSpeedMax - rotationSpeedMin);
        particles.add(p);
    }

    private void step(long deltaTime) {
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            Particle p = it.next();
            p.age += deltaTime;
            if (p.age >= timeToLive) {
                it.remove();
                continue;
            }
            p.x += p.vx * deltaTime;
            p.y += p.vy * deltaTime;
            p.angle += p.rotationSpeed * deltaTime / 1000f;
        }
        if (continuous) {
            emitted += perSecond * deltaTime / 1000f;
            while (emitted >= 1f) {
                emitted -= 1f;
                if (particles.size() < maxParticles) {
                    spawn();
                }
            }
        } else if (particles.isEmpty()) {
            stop();
            return;
        }
        layer.invalidate();
    }

    private void stop() {
        halt();
        if (layer != null && layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }

    /** Stops the animation (without its end callback) and drops the particles. */
    private void halt() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.removeAllListeners();
            running.removeAllUpdateListeners();
            running.cancel();
        }
        particles.clear();
    }

    private int alphaOf(Particle p) {
        long left = timeToLive - p.age;
        if (fadeOut <= 0 || left >= fadeOut) {
            return 255;
        }
        return (int) Math.max(0, 255 * left / fadeOut);
    }

    private final class ParticleLayer extends View {
        private final Drawable drawable;

        ParticleLayer(Context context, Drawable drawable) {
            super(context);
            this.drawable = drawable;
            setClickable(false);
        }

        @Override
        protected void onDetachedFromWindow() {
            halt();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int halfW = Math.max(1, drawable.getIntrinsicWidth()) / 2;
            int halfH = Math.max(1, drawable.getIntrinsicHeight()) / 2;
            for (Particle p : particles) {
                canvas.save();
                canvas.rotate(p.angle, p.x, p.y);
                drawable.setBounds((int) p.x - halfW, (int) p.y - halfH, (int) p.x + halfW, (int) p.y + halfH);
                drawable.setAlpha(alphaOf(p));
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
