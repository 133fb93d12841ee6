/*
 * Provides a ViewPager whose swipe paging can be switched off; it starts switched off because
 * pagingEnabled defaults to false.
 */
package com.telvetor.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WelcomeViewPager extends ViewPager {

    /**
     * Fields for paging
     */
    private boolean pagingEnabled;

    public WelcomeViewPager(Context context) {
        super(context);
    }

    public WelcomeViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is disabled, touches are neither intercepted nor handled, so the pages still
        // change through setCurrentItem but not through swipes.
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Set enable or disable paging.
     */
    public void setPagingEnable(boolean enabled) {
        // Takes effect from the next touch event.
        pagingEnabled = enabled;
    }

}
