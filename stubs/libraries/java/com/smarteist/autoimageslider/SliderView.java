// Stand-in for the Auto Image Slider library (com.smarteist.autoimageslider): its SliderView, an
// auto-advancing page slider. Written for this app.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Shows the pages of a SliderViewAdapter in a ViewPager, which the user can swipe. While the
 * view is attached and there is more than one page, it moves to the next page every few
 * seconds, wrapping from the last page to the first.
 */
public class SliderView extends FrameLayout {

    private static final long ADVANCE_MILLIS = 4000;

    private final ViewPager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SliderViewAdapter<?> adapter;
    private boolean attached;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                // Selecting the page reschedules this runnable (see the page listener).
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            }
        }
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            scheduleAdvance();
        }
    };

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPager(context);
        pager.setId(generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A full interval follows every page change, whether automatic or swiped.
                scheduleAdvance();
            }
        });
    }

    /** Shows the adapter's pages, starting from the first. */
    public void setSliderAdapter(SliderViewAdapter<?> sliderAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = sliderAdapter;
        pager.setAdapter(sliderAdapter);
        if (sliderAdapter != null) {
            sliderAdapter.registerDataSetObserver(dataObserver);
        }
        scheduleAdvance();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleAdvance();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    private void scheduleAdvance() {
        handler.removeCallbacks(advance);
        if (attached && adapter != null && adapter.getCount() > 1) {
            handler.postDelayed(advance, ADVANCE_MILLIS);
        }
    }
}
