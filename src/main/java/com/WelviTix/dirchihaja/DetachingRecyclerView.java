/*
 * A RecyclerView whose constructors only pass their arguments to the superclass; its one added
 * behaviour is clearing the adapter on detach.
 */
package com.WelviTix.dirchihaja;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// drops its adapter when detached from the window so the adapter's views are released
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; if the view is attached again,
        // it shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
