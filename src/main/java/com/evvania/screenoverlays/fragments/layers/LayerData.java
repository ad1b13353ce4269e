/*
 * Wraps one OverlayShape for the layers list. Id, visibility and color are read straight from the
 * shape, so setVisible changes the shape itself. The selected flag is the only state kept here.
 */
package com.evvania.screenoverlays.fragments.layers;

import android.support.annotation.NonNull;

import com.evvania.screenoverlays.fragments.common.AbstractDraggableDataProvider;
import com.evvania.screenoverlays.model.OverlayShape;

public class LayerData implements AbstractDraggableDataProvider.IData {
    private OverlayShape shape;
    /**
     * Selection lives only in this wrapper and is never stored on the shape.
     */
    private boolean isSelected;

    public LayerData(@NonNull OverlayShape shape) {
        this.shape = shape;
    }

    @Override
    public long getId() {
        return shape.getId();
    }

    public OverlayShape getShape() {
        return shape;
    }

    public void setShape(@NonNull OverlayShape shape) {
        this.shape = shape;
    }

    public boolean isVisible() {
        return shape.isVisible();
    }

    public void setVisible(boolean isVisible) {
        shape.setVisible(isVisible);
    }

    public int getShapeColor() {
        return shape.getColor();
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
