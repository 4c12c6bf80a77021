// Stand-in for the Auto Image Slider library (com.smarteist.autoimageslider): its SliderViewAdapter,
// which supplies the pages of a SliderView. Written for this app.
package com.smarteist.autoimageslider;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Pages come from view holders: each page is a new holder from onCreateViewHolder, bound with
 * onBindViewHolder. notifyDataSetChanged() re-creates every page, so changed data is shown.
 */
public abstract class SliderViewAdapter<VH extends SliderViewAdapter.ViewHolder> extends PagerAdapter {

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH viewHolder, int position);

    @Override
    public abstract int getCount();

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        VH holder = onCreateViewHolder(container);
        onBindViewHolder(holder, position);
        container.addView(holder.pageView);
        return holder;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(((ViewHolder) object).pageView);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((ViewHolder) object).pageView == view;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page is rebuilt after notifyDataSetChanged().
        return POSITION_NONE;
    }

    /** Holds the view of one page. */
    public abstract static class ViewHolder {

        final View pageView;

        public ViewHolder(View itemView) {
            this.pageView = itemView;
        }
    }
}
