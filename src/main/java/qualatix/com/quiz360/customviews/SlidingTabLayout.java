package qualatix.com.quiz360.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one tab per page, inflated from the layout given to setCustomTabView.
 * The tab's text view shows the page title (MainSlidingTabs gives an icon span as title), a tap on a
 * tab selects its page, and a line under the tabs follows the pager while it scrolls. The selected
 * tab is also marked with View.setSelected so the tab layout can style it.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private int tabLayoutId;
    private int tabTextId;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * layoutResId is inflated for every tab. textViewId gets the page title; imageViewId and
     * badgeViewId are the tab's icon and "new" badge views, left as the layout sets them.
     */
    public void setCustomTabView(int layoutResId, int imageViewId, int textViewId, int badgeViewId) {
        tabLayoutId = layoutResId;
        tabTextId = textViewId;
    }

    /**
     * When true, every tab gets the same share of the strip's width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Builds the tabs from the pager's adapter, so the adapter must be set first.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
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
            if (tabLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutId, tabStrip, false);
                titleView = (TextView) tabView.findViewById(tabTextId);
            } else {
                titleView = new TextView(getContext());
                tabView = titleView;
            }
            if (titleView != null) {
                titleView.setText(adapter.getPageTitle(i));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (distributeEvenly) {
                lp.width = 0;
                lp.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView, lp);
            tabView.setSelected(i == viewPager.getCurrentItem());
        }
        tabStrip.onPagerMoved(viewPager.getCurrentItem(), 0f);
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
        if (tab != null) {
            scrollTo(tab.getLeft() + positionOffset, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onPagerMoved(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            scrollToTab(position, tab != null ? (int) (positionOffset * tab.getWidth()) : 0);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A tap moves the pager without scroll callbacks, so the line is placed here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPagerMoved(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    }

    /**
     * Row of tabs that draws the selection line under the selected tab, moved part of the way to
     * the next tab while the pager is between pages.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            indicatorPaint.setColor(Color.WHITE);
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPagerMoved(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
