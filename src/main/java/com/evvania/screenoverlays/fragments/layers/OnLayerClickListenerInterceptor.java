/*
 * Base for click listeners that keep a reference to the card holder they handle.
 */
package com.evvania.screenoverlays.fragments.layers;

import android.view.View;

public abstract class OnLayerClickListenerInterceptor implements View.OnClickListener {
    protected LayerViewHolder holder;

    public OnLayerClickListenerInterceptor(LayerViewHolder holder) {
        this.holder = holder;
    }
}
