/*
 * A RecyclerView that drops its adapter whenever it leaves its window; the three constructors only
 * pass their arguments to RecyclerView.
 */
package com.elmemex.offline.okay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Releases the adapter once the view is detached from its window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views already shown, so none stay
        // attached to the old adapter.
        swapAdapter(null, true);
    }
}
