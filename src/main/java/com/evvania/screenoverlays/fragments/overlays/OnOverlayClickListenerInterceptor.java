/*
 * Click listener base that keeps the view holder, so a click can reach the overlay bound to it.
 */
package com.evvania.screenoverlays.fragments.overlays;

import android.view.View;

public abstract class OnOverlayClickListenerInterceptor implements View.OnClickListener {

    protected OverlayViewHolder holder;

    public OnOverlayClickListenerInterceptor(OverlayViewHolder holder) {
        this.holder = holder;
    }
}
