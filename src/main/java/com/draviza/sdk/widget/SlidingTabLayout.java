/*
 * Keeps a scrolling row of tabs in step with a ViewPager. setViewPager builds one tab per adapter
 * page, from setCustomTabView's layout or else a plain TextView, and registers a PageListener.
 * That listener passes swipe progress to TabStrip, which draws the indicator between two tabs, and
 * scrolls the row to follow the moving tab. setDistributeEvenly and setCustomTabView are read only
 * while tabs are built, so they must be called before setViewPager. The colour and margin setters
 * redraw at once.
 */
package com.draviza.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab strip over a ViewPager: one tab per page, titled with the adapter's page title, and an
 * indicator line under the selected tab that follows the pager while it is swiped. Tapping a tab
 * shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * A tab scrolled to, other than the first, is placed this far from the left edge so the
     * previous tab stays partly visible. The value is converted to pixels once, in the
     * constructor.
     */
    private static final int TITLE_OFFSET_DP = 24;

    private final TabStrip tabStrip;
    private final int titleOffset;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;
    private boolean distributeEvenly;
    private int tabViewLayoutId;
    private int tabViewTextViewId;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width when the tabs are narrower than the view, which
        // even distribution relies on.
        setFillViewport(true);
        titleOffset = dpToPx(TITLE_OFFSET_DP);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Gives every tab the same width, filling the strip. Call before setViewPager. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Indicator colours, used in turn by tab position. */
    public void setSelectedIndicatorColors(int... colors) {
        // The array is read on every draw; calling with no colours hides the indicator.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /** Colours of the lines between tabs, used in turn by tab position; 0 hides them. */
    public void setDividerColors(int... colors) {
        tabStrip.dividerColors = colors;
        tabStrip.invalidate();
    }

    /** Insets the indicator by this many dp on each side of the selected tab. */
    public void setIndicatorLeftRightMargin(float marginDp) {
        // The margin is converted to pixels now, using the display density.
        tabStrip.indicatorMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp,
                getResources().getDisplayMetrics());
        tabStrip.invalidate();
    }

    /** Builds each tab from this layout and writes the page title into its TextView textViewId. */
    public void setCustomTabView(int layoutResId, int textViewId) {
        // Read only by populateTabStrip, so a change after setViewPager has no effect until a
        // pager is set again.
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /** Makes one tab per page of the pager's adapter and keeps the selection in step with it. */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so its page changes no longer move this strip; the tabs
        // are then rebuilt from scratch.
        if (this.viewPager != null && pageListener != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            pageListener = new PageListener();
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            // A custom layout may lack the text view, in which case findViewById gives null; the
            // null check below allows for that.
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                // Gives 16 dp sideways and 8 dp vertical padding, which is 32 px and 16 px at
                // density 2.
                int padding = dpToPx(16);
                titleView.setPadding(padding, padding / 2, padding, padding / 2);
                tabView = titleView;
            }
            // Keeps the inflated layout's own LinearLayout params when it has them; otherwise the
            // tab wraps its width and fills the height.
            LinearLayout.LayoutParams lp = tabView.getLayoutParams() instanceof LinearLayout.LayoutParams
                    ? (LinearLayout.LayoutParams) tabView.getLayoutParams()
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Width 0 with weight 1 splits the strip equally, so three tabs in a 900 px strip get
            // 300 px each.
            if (distributeEvenly) {
                lp.width = 0;
                lp.weight = 1;
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // The starting selected state matches the pager's current page.
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView, lp);
        }
        // Places the indicator under the current page with no offset once every tab exists.
        tabStrip.onPageMoved(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int position, int positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // The target is the tab's left edge plus the swipe progress, minus titleOffset except when
        // resting exactly on the first tab. For a tab at 400 px, half-way across a 200 px tab, at
        // density 2: 400 + 100 - 48 = 452.
        int target = tab.getLeft() + positionOffset;
        if (position > 0 || positionOffset > 0) {
            target -= titleOffset;
        }
        scrollTo(target, 0);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 24 dp at density 1.5 gives 36 + 0.5, which truncates to 36.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A position without a tab is ignored, since getChildAt would return null for it.
            if (position < 0 || position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onPageMoved(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            // positionOffset is the fraction of the way to the next page, so 0.25 of a 200 px tab
            // becomes a 50 px scroll.
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While a scroll is in progress, onPageScrolled moves the indicator, so it is placed
            // here only when the state is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageMoved(position, 0f);
                scrollToTab(position, 0);
            }
            // Updates every tab, so only the new page's tab ends up selected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    }

    /** The row of tabs; draws the indicator and the dividers. */
    private static class TabStrip extends LinearLayout {
        /**
         * These are package-visible so the outer setters can replace them. An empty array turns
         * off the dividers or the indicator (see onDraw).
         */
        int[] indicatorColors = {0xFF33B5E5};
        int[] dividerColors = {0x20000000};
        /**
         * In pixels; 0 by default, so the indicator spans the whole tab.
         */
        float indicatorMargin;
        private final int indicatorThickness;
        private final int dividerWidth;
        private final Paint paint = new Paint();
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so drawing has to be enabled for the indicator
            // and dividers to appear.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            indicatorThickness = (int) (3 * density);
            // At least 1 px, so the divider never disappears at densities below 1.
            dividerWidth = Math.max(1, (int) density);
        }

        void onPageMoved(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int count = getChildCount();
            int height = getHeight();
            // Draws a divider on the right edge of each tab except the last, over the middle half
            // of the height. Colours cycle, so with two colours the third tab uses colours[0].
            for (int i = 0; i < count - 1 && dividerColors.length > 0; i++) {
                View child = getChildAt(i);
                paint.setColor(dividerColors[i % dividerColors.length]);
                canvas.drawRect(child.getRight() - dividerWidth / 2f, height / 4f,
                        child.getRight() + dividerWidth / 2f, height * 3 / 4f, paint);
            }
            // Nothing is drawn when the position has no tab, for example when count is 0, or when
            // no colours are set.
            if (selectedPosition >= count || indicatorColors.length == 0) {
                return;
            }
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Interpolates linearly toward the next tab. With offset 0.25, this tab at 0–200
                // and the next at 200–500, left becomes 50 and right 275.
                left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
            }
            // The colour follows the tab the indicator starts from, cycling through the array.
            paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            canvas.drawRect(left + indicatorMargin, height - indicatorThickness,
                    right - indicatorMargin, height, paint);
        }
    }
}
