/*
 * Card view holder for one overlay: finds the card's child views by id once and carries the
 * overlay the adapter last bound, which the click listener reads.
 */
package com.evvania.screenoverlays.fragments.overlays;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvania.screenoverlays.R;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public class OverlayViewHolder extends AbstractDraggableItemViewHolder {

    public OverlayData overlayData;

    public RelativeLayout itemContainer;
    public TextView overlayNameLab;
    public ImageButton visibleBtn;
    public ImageButton deleteBtn;
    public ImageButton copyBtn;
    public ImageButton settingsBtn;
    public View dragHandle;

    public OverlayViewHolder(View v) {
        super(v);

        // The casts require these ids to be a RelativeLayout, a TextView and ImageButtons in the
        // card layout.
        itemContainer = (RelativeLayout) v.findViewById(R.id.itemContainer);
        overlayNameLab = (TextView) v.findViewById(R.id.overlayNameLab);
        visibleBtn = (ImageButton) v.findViewById(R.id.visibleBtn);
        deleteBtn = (ImageButton) v.findViewById(R.id.deleteBtn);
        copyBtn = (ImageButton) v.findViewById(R.id.copyBtn);
        settingsBtn = (ImageButton) v.findViewById(R.id.settingsBtn);
        // Used only as a view; the adapter hit-tests it to decide whether a drag may start.
        dragHandle = v.findViewById(R.id.dragHandle);
    }
}
