// Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp.sectionedrecyclerviewadapter):
// its StatelessSection, one section of a SectionedRecyclerViewAdapter. Written for this app.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A section: an optional header row, getContentItemsTotal() item rows and an optional footer
 * row, each inflated from the layout given to the constructor. A header is shown when a header
 * layout was given; a footer when one was given, until setHasFooter changes that.
 */
public abstract class StatelessSection {

    private static final int NO_LAYOUT = 0;

    final int headerResourceId;
    final int footerResourceId;
    final int itemResourceId;

    private final boolean hasHeader;
    private boolean hasFooter;

    /** A section with item rows only. */
    public StatelessSection(int itemResourceId) {
        this(NO_LAYOUT, NO_LAYOUT, itemResourceId);
    }

    /** A section with a header row and item rows. */
    public StatelessSection(int headerResourceId, int itemResourceId) {
        this(headerResourceId, NO_LAYOUT, itemResourceId);
    }

    /** A section with a header row, item rows and a footer row. */
    public StatelessSection(int headerResourceId, int footerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.footerResourceId = footerResourceId;
        this.itemResourceId = itemResourceId;
        this.hasHeader = headerResourceId != NO_LAYOUT;
        this.hasFooter = footerResourceId != NO_LAYOUT;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final boolean hasFooter() {
        return hasFooter;
    }

    /** Shows or hides the footer row; the adapter reads this after each getContentItemsTotal(). */
    public final void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    /** Number of item rows, not counting the header or footer. */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** Binds the item row at {@code position}, counted from 0 within this section. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new PlainViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        // The inflated header layout is shown as it is.
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new PlainViewHolder(view);
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        // The inflated footer layout is shown as it is.
    }

    private static final class PlainViewHolder extends RecyclerView.ViewHolder {

        PlainViewHolder(View itemView) {
            super(itemView);
        }
    }
}
