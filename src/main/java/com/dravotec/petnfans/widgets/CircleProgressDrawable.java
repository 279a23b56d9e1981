package com.dravotec.petnfans.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircleProgressDrawable extends Drawable {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final int strokeWidth;
    private final int backgroundColor;
    private final int progressColor;
    private final boolean autoStart;
    private float progress;
    private float circleScale = 1f;
    private int centerColor;

    private CircleProgressDrawable(CircleProgressDrawableBuilder builder) {
        strokeWidth = builder.strokeWidth;
        backgroundColor = builder.backgroundColor;
        progressColor = builder.progressColor;
        centerColor = builder.circleColor;
        autoStart = builder.autoStart;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        centerPaint.setStyle(Paint.Style.FILL);
    }

    // The animated properties "progress", "circleScale" and "centerColor". With autoStart the
    // drawable redraws itself on each change; without it the owner has to invalidate it.
    public void setProgress(float progress) {
        this.progress = progress;
        changed();
    }

    public void setCircleScale(float circleScale) {
        this.circleScale = circleScale;
        changed();
    }

    public void setCenterColor(int centerColor) {
        this.centerColor = centerColor;
        changed();
    }

    private void changed() {
        if (autoStart) {
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float outer = Math.min(bounds.width(), bounds.height()) / 2f;
        float ringRadius = outer - strokeWidth / 2f;
        arcBounds.set(bounds.centerX() - ringRadius, bounds.centerY() - ringRadius,
                bounds.centerX() + ringRadius, bounds.centerY() + ringRadius);
        ringPaint.setColor(backgroundColor);
        canvas.drawOval(arcBounds, ringPaint);
        ringPaint.setColor(progressColor);
        canvas.drawArc(arcBounds, -90, 360 * progress, false, ringPaint);
        centerPaint.setColor(centerColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), (outer - strokeWidth) * circleScale, centerPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        ringPaint.setAlpha(alpha);
        centerPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
        centerPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class CircleProgressDrawableBuilder {
        private int strokeWidth;
        private int backgroundColor;
        private int progressColor;
        private int circleColor;
        private boolean autoStart;

        public CircleProgressDrawableBuilder strokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public CircleProgressDrawableBuilder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public CircleProgressDrawableBuilder progressColor(int progressColor) {
            this.progressColor = progressColor;
            return this;
        }

        public CircleProgressDrawableBuilder circleColor(int circleColor) {
            this.circleColor = circleColor;
            return this;
        }

        public CircleProgressDrawableBuilder autoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public CircleProgressDrawable build() {
            return new CircleProgressDrawable(this);
        }
    }
}
