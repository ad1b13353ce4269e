package com.evvania.screenoverlays.util;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system bars through the anchor view's system UI flags and tells a listener,
 * so that the activity can slide its own controls in and out with them.
 */
public class SystemUiHider {

    /**
     * Hide the status bar when hidden.
     */
    public static final int FLAG_FULLSCREEN = 0x2;

    /**
     * Hide the navigation bar too when hidden.
     */
    public static final int FLAG_HIDE_NAVIGATION = 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final View anchorView;
    private final int showFlags;
    private final int hideFlags;
    private boolean visible = true;
    private OnVisibilityChangeListener onVisibilityChangeListener;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView, flags);
    }

    private SystemUiHider(View anchorView, int flags) {
        this.anchorView = anchorView;
        int show = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        int hide = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if ((flags & FLAG_FULLSCREEN) != 0) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hide |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
            show |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // Sticky, as the activity sets it up: a touch does not bring the bars back for good
            hide |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        this.showFlags = show;
        this.hideFlags = show | hide;
    }

    /**
     * Lays the content out as it is while the bars show, so that hiding them moves nothing.
     */
    public void setup() {
        anchorView.setSystemUiVisibility(showFlags);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.onVisibilityChangeListener = listener;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        anchorView.setSystemUiVisibility(showFlags);
        setVisible(true);
    }

    public void hide() {
        anchorView.setSystemUiVisibility(hideFlags);
        setVisible(false);
    }

    public void toggle() {
        if (visible) {
            hide();
        } else {
            show();
        }
    }

    private void setVisible(boolean visible) {
        this.visible = visible;
        if (onVisibilityChangeListener != null) {
            onVisibilityChangeListener.onVisibilityChange(visible);
        }
    }
}
