/*
 * Callbacks for taps on an overlay card and its buttons, each given that card's overlay.
 */
package com.evvania.screenoverlays.fragments.overlays;

public interface IOnOverlayClickListener {
    void onOverlaySelected(OverlayData data);
    void onVisibilityChanged(OverlayData data);
    void onDelete(OverlayData data);
    void onDuplicate(OverlayData data);
    void onEditSettings(OverlayData data);
}
