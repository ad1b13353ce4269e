/*
 * Looks up the child views of one layer card once, when the holder is built, and keeps them in
 * public fields for LayerAdapter to fill and style. layerData is set by the adapter on each bind
 * and read by the click handler, so it always matches the item the card shows.
 */
package com.evvania.screenoverlays.fragments.layers;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvania.screenoverlays.R;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public class LayerViewHolder extends AbstractDraggableItemViewHolder {
    public LayerData layerData;

    public RelativeLayout itemContainer;
    public TextView shapeKindLab;
    public ImageButton visibleBtn;
    public ImageButton deleteBtn;
    public View shapeColorRect;
    public View dragHandle;
    public ImageView dragHandleUpArrow;
    public ImageView dragHandleDownArrow;

    public LayerViewHolder(View v) {
        super(v);

        // The casts require the layout's views to have these exact types, or the constructor
        // throws ClassCastException.
        itemContainer = (RelativeLayout) v.findViewById(R.id.itemContainer);
        shapeKindLab = (TextView) v.findViewById(R.id.shapeKindLab);
        visibleBtn = (ImageButton) v.findViewById(R.id.visibleBtn);
        deleteBtn = (ImageButton) v.findViewById(R.id.deleteBtn);
        shapeColorRect = v.findViewById(R.id.shapeColorRect);
        dragHandle = v.findViewById(R.id.dragHandle);
        dragHandleUpArrow = (ImageView) v.findViewById(R.id.dragHandleUpArrow);
        dragHandleDownArrow = (ImageView) v.findViewById(R.id.dragHandleDownArrow);
    }
}
