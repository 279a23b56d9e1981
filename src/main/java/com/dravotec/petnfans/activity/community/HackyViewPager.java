/*
 * A ViewPager whose touch paging can be switched off with setLocked, and whose touch interception
 * returns false instead of throwing an IllegalArgumentException raised by ViewPager.
 */
package com.dravotec.petnfans.activity.community;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

    // While locked, touch paging is disabled.
    private boolean locked = false;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!locked) {
            // ViewPager may throw IllegalArgumentException here; ignore the touch instead of crashing.
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * While locked it returns false, so the touch is not consumed and the page does not move;
     * otherwise ViewPager handles the event as usual.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!locked) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    /**
     * Only the two touch methods check the flag, so setCurrentItem and other programmatic paging
     * still work while locked.
     */
    public void setLocked(boolean lock) {
        locked = lock;
    }

    public boolean isLocked() {
        return locked;
    }

}
