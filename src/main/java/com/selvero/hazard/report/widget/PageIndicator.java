/*
 * Draws a centred row of dots, one per adapter page, and follows the pager's selected page.
 * setViewPager stores the current page, registers this view as a page-change listener and asks for
 * a redraw. onPageSelected updates the stored index and calls invalidate, so onDraw repaints with
 * the new highlight.
 */
package com.selvero.hazard.report.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot for each page of a ViewPager; the current page's dot is filled dark.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int current;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        current = pager.getCurrentItem();
        pager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing until a pager with an adapter has been attached.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // The radius is 3 dp and the dots sit four radii apart, centre to centre, and x is the
        // first centre that keeps the row centred. Example: width 300 px, density 2 and 5 pages
        // give radius 6, step 24, and x = (300 − 24 × 4) / 2 = 102.
        float radius = getResources().getDisplayMetrics().density * 3;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the selected page changes the highlight; scroll offsets are not drawn.
        current = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
