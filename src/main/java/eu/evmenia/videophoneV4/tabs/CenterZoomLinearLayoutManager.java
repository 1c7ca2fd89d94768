/*
 * A linear layout manager that shrinks list items the farther they sit from the center along the
 * scroll axis. After every scroll step and every layout pass, each visible child is scaled
 * linearly from 1.0 at the center down to 0.85 at 90% of half the list's extent, and stays at 0.85
 * beyond that. Only the scroll method that matches the orientation moves content; the other
 * returns 0.
 */
package eu.evmenia.videophoneV4.tabs;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterZoomLinearLayoutManager extends LinearLayoutManager
{
    /**
     * The smallest scale is 1 minus this, so 0.85.
     */
    private float shrinkAmount = 0.15f;
    /**
     * The fraction of half the list size at which the smallest scale is reached.
     */
    private float shrinkDistance = 0.9f;

    public CenterZoomLinearLayoutManager(Context context)
    {
        super(context);
    }

    public CenterZoomLinearLayoutManager(Context context, int orientation, boolean reverseLayout)
    {
        super(context, orientation, reverseLayout);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        if(getOrientation() == LinearLayoutManager.VERTICAL)
        {
            int scrolled = super.scrollVerticallyBy(dy, recycler, state);
            float midpoint = getHeight() / 2.f;
            float d0 = 0.f;
            float d1 = shrinkDistance * midpoint;
            float s0 = 1.f;
            float s1 = 1.f - shrinkAmount;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                float childMidpoint = (getDecoratedBottom(child) + getDecoratedTop(child)) / 2.f;
                // The distance is capped at d1, so the scale never drops below s1. For a height of
                // 1000, the midpoint is 500 and d1 is 450. A child centered at 275 has d = 225 and
                // a scale of 1 − 0.15 × 0.5 = 0.925, while one centered at 980 is capped to 450
                // and gets 0.85.
                float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
                float scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0);
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            return scrolled;
        }
        else
            return 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        if(getOrientation() == LinearLayoutManager.HORIZONTAL)
        {
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            float midpoint = getWidth() / 2.f;
            float d0 = 0.f;
            float d1 = shrinkDistance * midpoint;
            float s0 = 1.f;
            float s1 = 1.f - shrinkAmount;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                float childMidpoint = (getDecoratedRight(child) + getDecoratedLeft(child)) / 2.f;
                // Same interpolation as the vertical case, using the width and horizontal centers.
                float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
                float scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0);
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            return scrolled;
        }
        else
            return 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        super.onLayoutChildren(recycler, state);
        // A zero-length scroll applies the scaling right after layout without moving anything, so
        // the first frame and data changes already show scaled items.
        if(getOrientation() == LinearLayoutManager.VERTICAL)
            scrollVerticallyBy(0, recycler, state);
        else if(getOrientation() == LinearLayoutManager.HORIZONTAL)
            scrollHorizontallyBy(0, recycler, state);
    }
}
