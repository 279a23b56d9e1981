package com.dravotec.petnfans.widgets;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class FlipImageView extends ImageView {
    private Drawable drawable;
    private Drawable flippedDrawable;
    private Interpolator interpolator;
    private boolean rotationXEnabled;
    private boolean rotationYEnabled;
    private boolean rotationZEnabled;
    private boolean rotationReversed;
    private int duration;
    private boolean flipped;

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (!flipped) {
            setImageDrawable(drawable);
        }
    }

    public void setFlippedDrawable(Drawable flippedDrawable) {
        this.flippedDrawable = flippedDrawable;
        if (flipped) {
            setImageDrawable(flippedDrawable);
        }
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setRotationXEnabled(boolean enabled) {
        rotationXEnabled = enabled;
    }

    public void setRotationYEnabled(boolean enabled) {
        rotationYEnabled = enabled;
    }

    public void setRotationZEnabled(boolean enabled) {
        rotationZEnabled = enabled;
    }

    public void setRotationReversed(boolean reversed) {
        rotationReversed = reversed;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped, boolean animate) {
        this.flipped = flipped;
        if (animate) {
            FlipAnimation animation = new FlipAnimation();
            animation.setDuration(duration);
            if (interpolator != null) {
                animation.setInterpolator(interpolator);
            }
            startAnimation(animation);
        } else {
            clearAnimation();
            setImageDrawable(flipped ? flippedDrawable : drawable);
        }
    }

    public void clearFlipAnimation() {
        clearAnimation();
        setImageDrawable(flipped ? flippedDrawable : drawable);
    }

    // First half turns (or shrinks) the old image away, second half brings the new one in.
    private class FlipAnimation extends Animation {
        private final Camera camera = new Camera();
        private boolean swapped;

        @Override
        protected void applyTransformation(float t, Transformation transformation) {
            if (t >= 0.5f && !swapped) {
                swapped = true;
                setImageDrawable(flipped ? flippedDrawable : drawable);
            }
            float turn = t < 0.5f ? 2 * t : 2 * t - 2;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            Matrix matrix = transformation.getMatrix();
            if (rotationXEnabled || rotationYEnabled || rotationZEnabled) {
                float degrees = 90 * turn * (rotationReversed ? -1 : 1);
                camera.save();
                camera.rotate(rotationXEnabled ? degrees : 0, rotationYEnabled ? degrees : 0, rotationZEnabled ? degrees : 0);
                camera.getMatrix(matrix);
                camera.restore();
            } else {
                float scale = Math.abs(1 - 2 * t);
                matrix.setScale(scale, scale);
            }
            matrix.preTranslate(-cx, -cy);
            matrix.postTranslate(cx, cy);
        }
    }
}
