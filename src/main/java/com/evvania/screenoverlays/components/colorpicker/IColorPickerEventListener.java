package com.evvania.screenoverlays.components.colorpicker;

/**
 * This {@link IColorPickerEventListener} interface is used to listen to events fired by the
 * color picker when a new color is selected.
 */
public interface IColorPickerEventListener {
    /**
     * Event fired by the color picker
     * whenever a new color is selected.
     *
     * @param color The new selected color.
     */
    void onSelectedColorChanged(int color);
}
