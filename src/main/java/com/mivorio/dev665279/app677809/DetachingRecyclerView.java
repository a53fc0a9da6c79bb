/*
 * RecyclerView that drops its adapter whenever it leaves its window, so a detached view keeps no
 * reference to the adapter.
 */
package com.mivorio.dev665279.app677809;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Superclass detach runs first; the true argument also removes and recycles the existing
        // item views.
        super.onDetachedFromWindow();

        // Detach the adapter (remove the data) from the view
        swapAdapter(null, true);
    }
}
