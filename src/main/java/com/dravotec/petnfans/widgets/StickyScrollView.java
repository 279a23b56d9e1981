package com.dravotec.petnfans.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.dravotec.petnfans.activity.ActivityCallbacks;

public class StickyScrollView extends ScrollView {
    private ActivityCallbacks.ScrollChangeListener scrollChangeListener;

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStickyScrollChangeListener(ActivityCallbacks.ScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
