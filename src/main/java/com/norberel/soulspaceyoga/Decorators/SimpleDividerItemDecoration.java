/*
 * Gives every row except the last a bottom gap as tall as the divider in getItemOffsets. onDraw
 * then paints the divider into each of those gaps across the list's padded width. Both methods
 * apply the same last-row test against the item count in the State, so the gaps and the drawn
 * lines stay in step.
 */
package com.norberel.soulspaceyoga.Decorators;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a thin divider between rows of a vertical list, using the theme's list divider (or a
 * light grey line when the theme has none). No divider follows the last row.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration
{
    private final Drawable divider;
    private final int dividerHeight;

    public SimpleDividerItemDecoration(Context context)
    {
        // Reads the theme's listDivider attribute. The TypedArray is recycled as soon as the
        // drawable has been taken from it.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable themeDivider = attributes.getDrawable(0);
        attributes.recycle();

        divider = (themeDivider != null) ? themeDivider : new ColorDrawable(0xFFDDDDDD);
        // A ColorDrawable has no intrinsic height, so at least 1 px is used.
        dividerHeight = Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION covers a row that is being removed. With 5 items, positions 0 to 3 get the
        // gap and position 4 does not.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1)
        {
            outRect.set(0, 0, 0, dividerHeight);
        }
        else
        {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
    {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1)
            {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bottom margin and translationY are added so the line follows a row that is
            // moving during an item animation.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            int bottom = top + dividerHeight;

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
