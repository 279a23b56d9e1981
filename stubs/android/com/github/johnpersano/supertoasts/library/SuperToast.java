// Stand-in for SuperToasts 2.x (not served here): shows a plain Toast with the text and duration.
package com.github.johnpersano.supertoasts.library;

import android.content.Context;
import android.widget.Toast;

public class SuperToast {
    private final Context context;
    private String text = "";
    private int duration = 2000;
    private int animations;
    private int color;
    private int textSize;

    public SuperToast(Context context) {
        this.context = context;
    }

    public static SuperToast create(Context context, String text, int duration) {
        return new SuperToast(context).setText(text).setDuration(duration);
    }

    public SuperToast setAnimations(int animations) {
        this.animations = animations;
        return this;
    }

    public SuperToast setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public SuperToast setColor(int color) {
        this.color = color;
        return this;
    }

    public SuperToast setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public SuperToast setText(String text) {
        this.text = text;
        return this;
    }

    public void show() {
        Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
