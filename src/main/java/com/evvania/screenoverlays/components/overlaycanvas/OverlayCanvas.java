package com.evvania.screenoverlays.components.overlaycanvas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.model.OverlayEllipse;
import com.evvania.screenoverlays.model.OverlayRect;
import com.evvania.screenoverlays.model.OverlayShape;
import com.evvania.screenoverlays.util.GraphicUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom {@link SurfaceView} used to display {@link OverlayShape}s on the screen.
 */
public class OverlayCanvas extends SurfaceView implements SurfaceHolder.Callback {

  /**
   * The refresh speeds that the {@link OverlayCanvas} can have when displaying the
   * {@link OverlayShape}s on it.
   */
  public enum CanvasRefreshSpeed {
    SLOW, MEDIUM, FAST
  }

  /**
   * The possible rotations that the {@link OverlayCanvas} can be rotated to.
   */
  public enum CanvasRotation {
    ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
  }

  private boolean isTransparent = true;
  private int backgroundColor;

  private boolean displayShapes = true;
  private boolean drawOutline;

  private CanvasRotation canvasRotation = CanvasRotation.ROTATION_0;

  private Bitmap rectBitmapBuffer;
  private Canvas rectCanvas;

  private Bitmap circleBitmapBuffer;
  private Canvas circleCanvas;

  private OverlayCanvasDrawingThread drawingThread;
  private CanvasRefreshSpeed pendingRefreshSpeed = null; // Used if the refresh speed is set before
                                                         // the drawing thread is created.

  private Map<Long, OverlayShape> shapes;

  public OverlayCanvas(Context context) {
    super(context);
    init(null, 0);
  }

  public OverlayCanvas(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public OverlayCanvas(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  private void init(AttributeSet attrs, int defStyle) {
    // Load attributes
    final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.OverlayCanvas, defStyle, 0);
    // The color is applied only when the attribute is present. Without it, the canvas stays
    // transparent, and the WHITE fallback is never used.
    if (typedArray.hasValue(R.styleable.OverlayCanvas_overlayCanvasBackgroundColor)) {
      setBackgroundColor(typedArray.getColor(R.styleable.OverlayCanvas_overlayCanvasBackgroundColor, Color.WHITE));
    }
    typedArray.recycle();

    // In edit mode no surface callback or shape map is set up. Shape methods would fail there, and
    // onDraw only fills the background color.
    if (!isInEditMode()) {
      // An alpha channel is required for the transparent background and for see-through shapes.
      getHolder().setFormat(PixelFormat.RGBA_8888);
      getHolder().addCallback(this);
      // LinkedHashMap iterates in insertion order, which is the drawing z-order: later shapes are
      // drawn on top. Replacing an existing Id keeps that shape's original position.
      shapes = new LinkedHashMap<Long, OverlayShape>();
    }
  }

  /**
   * Gets this {@link OverlayCanvas}'s refresh speed.
   *
   * @return The current refresh speed.
   */
  public synchronized CanvasRefreshSpeed getRefreshSpeed() {
    final CanvasRefreshSpeed refreshSpeed;

    // Without a drawing thread this reports the pending speed, or MEDIUM, the thread's default.
    if (drawingThread == null) {
      refreshSpeed = pendingRefreshSpeed != null ? pendingRefreshSpeed : CanvasRefreshSpeed.MEDIUM;
    } else {
      switch (drawingThread.getDrawingSpeed()) {
        case SLOW:
          refreshSpeed = CanvasRefreshSpeed.SLOW;
          break;
        case MEDIUM:
          refreshSpeed = CanvasRefreshSpeed.MEDIUM;
          break;
        case FAST:
          refreshSpeed = CanvasRefreshSpeed.FAST;
          break;
        default:
          refreshSpeed = CanvasRefreshSpeed.MEDIUM;
          break;
      }
    }

    return refreshSpeed;
  }

  /**
   * Sets this {@link OverlayCanvas}'s refresh speed.
   *
   * @param refreshSpeed The new refresh speed.
   */
  public synchronized void setRefreshSpeed(CanvasRefreshSpeed refreshSpeed) {
    // Before the surface exists there is no thread, so the speed is kept until surfaceCreated
    // applies it.
    if (drawingThread == null) {
      pendingRefreshSpeed = refreshSpeed;
    } else {
      setRefreshSpeedInternal(refreshSpeed);
    }
  }

  private void setRefreshSpeedInternal(CanvasRefreshSpeed refreshSpeed) {
    // A null speed throws here, because switching on a null enum raises NullPointerException.
    switch (refreshSpeed) {
      case SLOW:
        drawingThread.setDrawingSpeed(OverlayCanvasDrawingThread.DrawingSpeed.SLOW);
        break;
      case MEDIUM:
        drawingThread.setDrawingSpeed(OverlayCanvasDrawingThread.DrawingSpeed.MEDIUM);
        break;
      case FAST:
        drawingThread.setDrawingSpeed(OverlayCanvasDrawingThread.DrawingSpeed.FAST);
        break;
    } 
  }

  /**
   * Gets the {@link OverlayCanvas}'s background color.
   *
   * @return The background color.
   */
  public synchronized int getBackgroundColor() {
    return backgroundColor;
  }

  @Override
  public synchronized void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
    // Any call switches the frame from clearing to a color fill, even with a transparent color.
    // Nothing in this class sets the flag back to true.
    this.isTransparent = false;
    postInvalidate();
  }

  /**
   * Indicates whether this {@link OverlayCanvas} should display the {@link OverlayShape}s.
   *
   * @return <strong>true</strong> to display {@link OverlayShape}s, <strong>false</strong> otherwise.
   */
  public synchronized boolean displayShapes() {
    return displayShapes;
  }

  /**
   * Toggles the shape display on the screen.
   *
   * @return Returns <strong>true</strong> if the shapes' display gets enabled by the method,
   * returns <strong>false</strong> otherwise.
   */
  public synchronized boolean toggleDisplayShapes() {
    final boolean newValue = !displayShapes;
    setDisplayShapes(newValue);
    return newValue;
  }

  /**
   * Sets whether the {@link OverlayCanvas} should display the {@link OverlayShape}s.
   *
   * @param displayShapes <strong>true</strong> to display {@link OverlayShape}s,
   *                      <strong>false</strong> otherwise.
   */
  public synchronized void setDisplayShapes(boolean displayShapes) {
    // Redraw only when the value changes
    if (displayShapes != this.displayShapes) {
      this.displayShapes = displayShapes;
      invalidateDrawingThread();
    }
  }

  /**
   * Indicates whether this {@link OverlayCanvas} should draw the {@link OverlayShape}s outline.
   *
   * @return <strong>true</strong> if the {@link OverlayShape}s should be drawn with their outline,
   * <strong>false</strong> otherwise.
   */
  public synchronized boolean drawOutline() {
    return drawOutline;
  }

  /**
   * Sets whether the {@link OverlayCanvas} should draw the {@link OverlayShape}s outline.
   *
   * @param drawOutline <strong>true</strong> if the {@link OverlayShape}s should be drawn with
   *                    their outline, <strong>false</strong> otherwise.
   */
  public synchronized void setDrawOutline(boolean drawOutline) {
    this.drawOutline = drawOutline;
    invalidateDrawingThread();
  }

  /**
   * Gets this {@link OverlayCanvas}'s current rotation.
   *
   * @return The current rotation.
   */
  public synchronized CanvasRotation getCanvasRotation() {
    return canvasRotation;
  }

  /**
   * Sets this {@link OverlayCanvas}'s current rotation.
   *
   * @param canvasRotation The new rotation that the {@link OverlayCanvas} is to be set to.
   */
  public synchronized void setCanvasRotation(CanvasRotation canvasRotation) {
    this.canvasRotation = canvasRotation;
    invalidateDrawingThread();
  }

  /**
   * Adds a shape to this {@link OverlayCanvas}'s list of shapes.
   * If the list already contains a shape with the same Id, it will be replaced.
   *
   * @param shape The shape to add.
   */
  public synchronized void addShape(@NonNull OverlayShape shape) {
    shapes.put(shape.getId(), shape);
    invalidateDrawingThread();
  }

  /**
   * Removes the shape with the provided Id from this {@link OverlayCanvas}.
   *
   * @param shapeId The Id of the shape to remove.
   * @return <strong>true</strong> if a shape with the provided Id exists and got removed,
   * <strong>false</strong> otherwise.
   */
  public synchronized boolean removeShape(@NonNull Long shapeId) {
    // A redraw is requested even when no shape was removed.
    final boolean removedFlag = shapes.remove(shapeId) != null;
    invalidateDrawingThread();
    return removedFlag;
  }

  /**
   * Clears the list of shapes of this {@link OverlayCanvas}.
   */
  public synchronized void clear() {
    shapes.clear();
    invalidateDrawingThread();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // When the parent leaves the size open, the view falls back to 100 dp per side.
    final int defaultPixelSize = Math.round(GraphicUtils.dpToPx(getContext(), 100f));
    final int w = GraphicUtils.resolveAdjustedSize(defaultPixelSize, widthMeasureSpec);
    final int h = GraphicUtils.resolveAdjustedSize(defaultPixelSize, heightMeasureSpec);
    setMeasuredDimension(w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Outside edit mode the visible content belongs to the surface, so this only asks the drawing
    // thread for a frame.
    if (isInEditMode()) {
      // Preview
      canvas.drawColor(getBackgroundColor());
    } else {
      // Canvas drawing
      invalidateDrawingThread();
    }
  }

  /**
   * This is the internal method used to draw the {@link OverlayShape}
   * objects on the screen.
   * <p>
   * The desired {@link Canvas} is obtained by locking the canvas assigned to the
   * internal {@link SurfaceHolder} of this {@link OverlayCanvas}.
   * The actual task of drawing on the {@link Canvas} is performed by this
   * {@link OverlayCanvas}'s {@link OverlayCanvasDrawingThread}, which makes use of this method.
   *
   * @param canvas The {@link Canvas} that should be drawn on.
   */
  public synchronized void drawContent(Canvas canvas) {
    drawContent(canvas, isTransparent);
  }

  /**
   * This is the internal method used to draw the {@link OverlayShape}
   * objects on the screen.
   * <p>
   * The desired {@link Canvas} is obtained by locking the canvas assigned to the
   * internal {@link SurfaceHolder} of this {@link OverlayCanvas}.
   * The actual task of drawing on the {@link Canvas} is performed by this
   * {@link OverlayCanvas}'s {@link OverlayCanvasDrawingThread}, which makes use of this method.
   *
   * @param canvas        The {@link Canvas} that should be drawn on.
   * @param transparentBg Indicates whether the {@link Canvas} has a transparent background.
   */
  public synchronized void drawContent(Canvas canvas, boolean transparentBg) {
    if (transparentBg) {
      // Set background color for canvas
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    } else {
      // Set background color for canvas
      canvas.drawColor(backgroundColor);
    }

    if (displayShapes) {
      // Handle rotation
      if (this.canvasRotation != CanvasRotation.ROTATION_0) {
        canvas.save();
        switch (this.canvasRotation) {
          case ROTATION_90:
            // The canvas is rotated first and then shifted. For a width of 1080, a shape point (x,
            // y) lands at (1079 - y, x), so the shape's origin moves to the right edge.
            canvas.translate(canvas.getWidth() - 1, 0f);
            canvas.rotate(90f);
            break;
          case ROTATION_180:
            // A point (x, y) maps to (W - 1 - x, H - 1 - y), which turns the content upside down
            // inside the same bounds.
            canvas.translate(canvas.getWidth() - 1, canvas.getHeight() - 1);
            canvas.rotate(180f);
            break;
          case ROTATION_270:
            // A point (x, y) maps to (y, H - 1 - x), so the shape's origin moves to the bottom
            // edge.
            canvas.translate(0f, canvas.getHeight() - 1);
            canvas.rotate(270f);
            break;
        }
      }

      // Draw Shapes
      final Collection<OverlayShape> zOrderedShapes = shapes.values();

      for (final OverlayShape currShape : zOrderedShapes) {
        // Every rectangle reuses the same buffer pair, and every ellipse reuses the other one.
        // Shapes of any other type are skipped.
        if (currShape instanceof OverlayRect) {
          ((OverlayRect) currShape).draw(rectCanvas, rectBitmapBuffer, canvas, drawOutline);
        } else if (currShape instanceof OverlayEllipse) {
          ((OverlayEllipse) currShape).draw(circleCanvas, circleBitmapBuffer, canvas, drawOutline);
        }
      }

      // Undo rotation
      if (this.canvasRotation != CanvasRotation.ROTATION_0) {
        canvas.restore();
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    // Create ellipse/rect buffers
    this.rectBitmapBuffer = OverlayRect.createFullRectBitmap(GraphicUtils.getScreenSize(getContext()));
    // Buffers are sized to the full screen and are created before the thread starts, so the first
    // frame already has them.
    this.rectCanvas = new Canvas(this.rectBitmapBuffer);

    this.circleBitmapBuffer = OverlayEllipse.createFullCircleBitmap(GraphicUtils.getScreenSize(getContext()));
    this.circleCanvas = new Canvas(this.circleBitmapBuffer);

    // Start drawing thread and render current state
    synchronized (OverlayCanvas.this) {
      // The thread is created and the pending speed applied under the canvas lock. This way
      // setRefreshSpeed either stores a pending value that is consumed here or talks to the new
      // thread, and never leaves a value behind.
      this.drawingThread = new OverlayCanvasDrawingThread(this);
      if (pendingRefreshSpeed != null) {
        setRefreshSpeedInternal(pendingRefreshSpeed);
        pendingRefreshSpeed = null;
      }
    }
    // The flag must be set before start(), or run() sees false and exits at once.
    drawingThread.setRunning(true);
    drawingThread.start();
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    // Requests a redraw at the new surface size.
    this.postInvalidate();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    // Stop the drawing thread
    boolean retry = true;
    // The thread must be fully stopped before the bitmaps are recycled below. The loop retries the
    // join after an interrupt so it never goes on while the thread still draws into them.
    this.drawingThread.setRunning(false);
    while (retry) {
      try {
        this.drawingThread.join();
        retry = false;
      } catch (InterruptedException e) {
        // try again shutting down the thread
      }
    }
    // With the thread null, invalidations become no-ops and the thread's speed, and any later
    // change, is stored as pending until the next surfaceCreated.
    this.pendingRefreshSpeed = getRefreshSpeed();
    this.drawingThread = null;
    this.rectCanvas = null;
    this.circleCanvas = null;
    if (this.rectBitmapBuffer != null) {
      this.rectBitmapBuffer.recycle();
      this.rectBitmapBuffer = null;
    }
    if (this.circleBitmapBuffer != null) {
      this.circleBitmapBuffer.recycle();
      this.circleBitmapBuffer = null;
    }
  }

  /**
   * This is a no-op while no surface exists.
   */
  public synchronized void invalidateDrawingThread() {
    if (drawingThread != null) {
      drawingThread.invalidate();
    }
  }

  /**
   * Every invalidate overload also dirties the drawing thread, because the View's own invalidation
   * does not repaint surface content.
   */
  @Override
  public void invalidate() {
    super.invalidate();
    if (!isInEditMode()) {
      invalidateDrawingThread();
    }
  }

  @Override
  public void invalidate(Rect dirty) {
    super.invalidate(dirty);
    if (!isInEditMode()) {
      invalidateDrawingThread();
    }
  }

  @Override
  public void invalidate(int l, int t, int r, int b) {
    super.invalidate(l, t, r, b);
    if (!isInEditMode()) {
      invalidateDrawingThread();
    }
  }

  @Override
  public void postInvalidate() {
    super.postInvalidate();
    if (!isInEditMode()) {
      invalidateDrawingThread();
    }
  }

  @Override
  public void postInvalidate(int left, int top, int right, int bottom) {
    super.postInvalidate(left, top, right, bottom);
    if (!isInEditMode()) {
      invalidateDrawingThread();
    }
  }

  @Override
  public void postInvalidateDelayed(long delayMilliseconds) {
    super.postInvalidateDelayed(delayMilliseconds);
    if (!isInEditMode()) {
      invalidateDrawingThread();
    }
  }

  @Override
  public void postInvalidateDelayed(long delayMilliseconds, int left, int top, int right, int bottom) {
    super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom);
    if (!isInEditMode()) {
      invalidateDrawingThread();
    }
  }

  @Override
  public void postInvalidateOnAnimation() {
    super.postInvalidateOnAnimation();
    if (!isInEditMode()) {
      invalidateDrawingThread();
    }
  }

  @Override
  public void postInvalidateOnAnimation(int left, int top, int right, int bottom) {
    super.postInvalidateOnAnimation(left, top, right, bottom);
    if (!isInEditMode()) {
      invalidateDrawingThread();
    }
  }
}
