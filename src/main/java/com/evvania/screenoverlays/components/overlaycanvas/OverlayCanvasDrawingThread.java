package com.evvania.screenoverlays.components.overlaycanvas;

import android.graphics.Canvas;
import android.support.annotation.NonNull;

/**
 * A {@link Thread} used to draw the {@link com.evvania.screenoverlays.model.OverlayShape}s
 * objects on the screen through {@link android.view.SurfaceView}s. It requires an
 * {@link OverlayCanvas} instance to provide the internal {@link android.view.SurfaceHolder} used
 * to get a {@link Canvas} instance to draw on.
 */
public class OverlayCanvasDrawingThread extends Thread {

  /**
   * This enum represents the possible speeds of this thread.
   */
  public enum DrawingSpeed {
    SLOW(300), MEDIUM(100), FAST(5);

    private final long SLEEP_TIME;

    DrawingSpeed(long milliseconds) {
      SLEEP_TIME = milliseconds;
    }

    public long sleepTime() {
      return this.SLEEP_TIME;
    }
  }

  private volatile boolean isRunning;
  private boolean isInvalidated;
  private final OverlayCanvas OVERLAY_CANVAS;
  private DrawingSpeed drawingSpeed;

  /**
   * Instantiates a new {@link OverlayCanvasDrawingThread} object.
   *
   * @param overlayCanvas The {@link OverlayCanvas} whose {@link android.view.SurfaceHolder} will
   *                      be used for drawing on. It should not be <strong>null</strong>.
   */
  public OverlayCanvasDrawingThread(@NonNull OverlayCanvas overlayCanvas) {
    super();
    this.isRunning = false;
    // Starts dirty so the first pass draws the initial state.
    this.isInvalidated = true;
    this.OVERLAY_CANVAS = overlayCanvas;
    this.drawingSpeed = DrawingSpeed.MEDIUM;
  }

  /**
   * Sets whether this {@link OverlayCanvasDrawingThread} is running.
   *
   * @param isRunning Indicates whether this {@link OverlayCanvasDrawingThread} will be running.
   *                  <strong>false</strong> by default.
   */
  public void setRunning(boolean isRunning) {
    this.isRunning = isRunning;
  }

  /**
   * Marks the canvas content as needing a redraw.
   */
  public synchronized void invalidate() {
    isInvalidated = true;
  }

  public synchronized DrawingSpeed getDrawingSpeed() {
    return drawingSpeed;
  }

  public synchronized void setDrawingSpeed(DrawingSpeed drawingSpeed) {
    this.drawingSpeed = drawingSpeed;
  }

  @Override
  public void run() {
    while (isRunning) {
      Canvas canvas = null;

      // Check if there was an invalidation since the last update
      boolean mustRedraw = false;
      // The flag is read and cleared under one lock, so an invalidate that arrives during the draw
      // sets it again and gets its own frame.
      synchronized (this) {
        if (isInvalidated) {
          mustRedraw = true;
          isInvalidated = false;
        }
      }

      // modify the canvas
      synchronized (OVERLAY_CANVAS) {
        if (mustRedraw) {
          try {
            // Update only if there is something to update
            canvas = OVERLAY_CANVAS.getHolder().lockCanvas();
            // lockCanvas returns null while the surface is unavailable, and that frame is skipped.
            if (canvas != null) {
              OVERLAY_CANVAS.drawContent(canvas);
            }
          } finally {
            if (canvas != null) {
              OVERLAY_CANVAS.getHolder().unlockCanvasAndPost(canvas);
            }
          }
        }
      }

      // Sleep
      try {
        // The sleep runs on every pass, drawn or not. SLOW (300 ms) allows about 3 frames/s and
        // FAST (5 ms) about 200, so a change waits up to one sleep before it shows.
        sleep(drawingSpeed.sleepTime());
      } catch (InterruptedException e) {
        // If the sleeping is interrupted, skip it.
      }
    }
  }
}
