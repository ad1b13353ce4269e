/*
 * Serializes requests to add an OverlayCanvas to the system WindowManager or remove it, so that
 * only one request is in flight at a time. Public add and remove calls push a request onto a
 * queue. When no request is current, the oldest queued one becomes current and runs on the handler
 * after a short delay. Running it either calls addView/removeView and waits for the canvas's
 * attach or detach callback, or drops the request at once if the canvas is already in the wanted
 * state. Either way the current request is then cleared and the next queued one starts, so window
 * changes follow the order of the calls.
 */
package com.evvania.screenoverlays.services;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;

import com.evvania.screenoverlays.components.overlaycanvas.OverlayCanvas;
import com.evvania.screenoverlays.util.GraphicUtils;

import java.util.LinkedList;

/**
 * Wraps the WindowManager for the OverlayService. Its responsibility is to
 * execute 'addView' and 'removeView' of the OverlayCanvas on/from WindowManager
 * in a safe way. Synchronizes multiple requests to 'add' or 'remove'
 * the overlay canvas on/from WindowManager. Ensures that no multiple requests
 * for addition (or no multiple requests for removal) of OverlayCanvas are
 * executed simultaneously.
 */
@SuppressWarnings("WeakerAccess")
public class OverlayServiceWindowManager {
    /**
     * Milliseconds the handler waits before running the current request; each newly current
     * request restarts this wait.
     */
    private static final int REQUEST_PROCESSING_DELAY = 10;

    /**
     * Shared accessors let the runnable and the attach listener handle both request kinds through
     * one field.
     */
    private interface AddRemoveViewRequest {
        Context getContext();
        OverlayCanvas getOverlayCanvas();
    }

    private static class AddViewRequest implements AddRemoveViewRequest {
        private Context context;
        private OverlayCanvas overlayCanvas;
        /**
         * When true, the canvas's drawing thread is invalidated right after addView returns.
         */
        private boolean invalidateDrawingThread;

        public AddViewRequest(Context context, OverlayCanvas overlayCanvas, boolean invalidateDrawingThread) {
            this.context = context;
            this.overlayCanvas = overlayCanvas;
            this.invalidateDrawingThread = invalidateDrawingThread;
        }

        public Context getContext() { return context; }
        public OverlayCanvas getOverlayCanvas() { return overlayCanvas; }
        public boolean getInvalidateDrawingThread() { return invalidateDrawingThread; }
    }

    private static class RemoveViewRequest implements AddRemoveViewRequest {
        private Context context;
        private OverlayCanvas overlayCanvas;

        public RemoveViewRequest(Context context, OverlayCanvas overlayCanvas) {
            this.context = context;
            this.overlayCanvas = overlayCanvas;
        }

        public Context getContext() { return context; }
        public OverlayCanvas getOverlayCanvas() { return overlayCanvas; }
    }

    /**
     * New requests go in at the head and are taken from the tail, so they run in the order they
     * were made.
     */
    private LinkedList<AddRemoveViewRequest> pendingRequestsQueue = new LinkedList<>();
    /**
     * Flipped as soon as addView/removeView returns, before the attach or detach callback arrives;
     * requests that would not change it are skipped.
     */
    private boolean isAddedToWindowManager = false;
    /**
     * Non-null from the moment a request is taken off the queue until its attach/detach callback
     * fires or it is skipped; while set, queued requests wait.
     */
    private AddRemoveViewRequest currProcessedRequest = null;
    /**
     * Registered on the canvas only for the span of one request; either callback ends that
     * request, unregisters itself and starts the next one.
     */
    private View.OnAttachStateChangeListener overlayCanvasAttachStateChangeListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            synchronized (OverlayServiceWindowManager.this) {
                // Unregistering here keeps a later attach or detach of the same canvas from ending
                // a request it did not start.
                currProcessedRequest.getOverlayCanvas().removeOnAttachStateChangeListener(overlayCanvasAttachStateChangeListener);
                currProcessedRequest = null;
                checkPendingRequestsQueue(); // process next pending request (if any)
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            synchronized (OverlayServiceWindowManager.this) {
                currProcessedRequest.getOverlayCanvas().removeOnAttachStateChangeListener(overlayCanvasAttachStateChangeListener);
                currProcessedRequest = null;
                checkPendingRequestsQueue(); // process next pending request (if any)
            }
        }
    };

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs this
     * object.
     */
    private Handler requestProcessingHandler = new Handler();
    /**
     * Takes the same lock as the public methods and does nothing if no request is current.
     */
    private Runnable requestProcessingRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (OverlayServiceWindowManager.this) {
                if (currProcessedRequest instanceof AddViewRequest) {
                    addOverlayCanvasViewInternal((AddViewRequest)currProcessedRequest);
                } else if (currProcessedRequest instanceof RemoveViewRequest) {
                    removeOverlayCanvasViewInternal((RemoveViewRequest)currProcessedRequest);
                }
            }
        }
    };

    /**
     * Removing earlier posts first keeps at most one pending run of the runnable.
     */
    private synchronized void processRequestAsync(@NonNull AddRemoveViewRequest request) {
        currProcessedRequest = request;
        requestProcessingHandler.removeCallbacks(requestProcessingRunnable);
        requestProcessingHandler.postDelayed(requestProcessingRunnable, REQUEST_PROCESSING_DELAY);
    }

    private synchronized void checkPendingRequestsQueue() {
        // Starts the oldest queued request only when nothing is in flight; otherwise the
        // attach/detach callback or a skipped request calls this again later.
        if (currProcessedRequest == null &&
                !pendingRequestsQueue.isEmpty()) {
            processRequestAsync(pendingRequestsQueue.removeLast());
        }
    }

    /**
     * A call made while another request is in flight waits behind it, e.g. add then remove in
     * quick succession gives addView, then, after the attach callback, removeView.
     */
    public synchronized void addOverlayCanvasView(@NonNull Context context,
                                     @NonNull OverlayCanvas overlayCanvas,
                                     boolean invalidateDrawingThread) {
        pendingRequestsQueue.addFirst(new AddViewRequest(context,
                                                     overlayCanvas,
                                                     invalidateDrawingThread));
        checkPendingRequestsQueue();
    }

    /**
     * Queued exactly like an add request, so a removal never overtakes an earlier add.
     */
    public synchronized void removeOverlayCanvasView(@NonNull Context context,
                                        @NonNull OverlayCanvas overlayCanvas) {
        pendingRequestsQueue.addFirst(new RemoveViewRequest(context,
                                                        overlayCanvas));
        checkPendingRequestsQueue();
    }

    private synchronized void addOverlayCanvasViewInternal(@NonNull AddViewRequest addViewRequest) {
        if (!isAddedToWindowManager) {
            // The listener goes on before addView so the attach callback that ends this request
            // cannot be missed.
            addViewRequest.getOverlayCanvas().addOnAttachStateChangeListener(overlayCanvasAttachStateChangeListener);
            WindowManager wm = (WindowManager) addViewRequest.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.addView(addViewRequest.getOverlayCanvas(),
                    computeOverlayCanvasLayoutParams(addViewRequest.getContext()));
            isAddedToWindowManager = true;
            if (addViewRequest.getInvalidateDrawingThread()) {
                addViewRequest.getOverlayCanvas().invalidateDrawingThread();
            }
        } else {
            // Already added, so no attach callback will come; the request is ended here and the
            // queue moves on.
            currProcessedRequest = null;
            checkPendingRequestsQueue(); // process next pending request (if any)
        }
    }

    private synchronized void removeOverlayCanvasViewInternal(@NonNull RemoveViewRequest removeViewRequest) {
        if (isAddedToWindowManager) {
            // Registered before removeView so the detach callback that ends this request is
            // received.
            removeViewRequest.getOverlayCanvas().addOnAttachStateChangeListener(overlayCanvasAttachStateChangeListener);
            WindowManager wm = (WindowManager) removeViewRequest.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(removeViewRequest.getOverlayCanvas());
            isAddedToWindowManager = false;
        } else {
            // Already removed, so no detach callback will come; the request is ended here.
            currProcessedRequest = null;
            checkPendingRequestsQueue(); // process next pending request (if any)
        }
    }

    /**
     * Sizes the window to the full screen size from GraphicUtils and makes it a system overlay
     * that takes no focus or touches and also shows over the lock screen.
     */
    private WindowManager.LayoutParams computeOverlayCanvasLayoutParams(@NonNull Context context) {
        Point screenSize = GraphicUtils.getScreenSize(context);

        @SuppressWarnings("deprecation")
        int windowTypeOverlay = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

        // RGBA_8888 gives the window an alpha channel, so the canvas can draw with translucency
        // over other apps.
        WindowManager.LayoutParams lp =
                new WindowManager.LayoutParams(screenSize.x, screenSize.y, windowTypeOverlay,
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE // touch events pass through to the apps below
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN // use the whole screen
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.RGBA_8888);

        return lp;
    }

    /**
     * Reflects the last add or remove that ran, not requests still queued.
     */
    public synchronized boolean isOverlayCanvasAddedToWindowManager() {
        return isAddedToWindowManager;
    }

    /**
     * True between a request being dequeued and its completion or skip.
     */
    public synchronized boolean isProcessingAddRemoveRequest() { return currProcessedRequest != null; }
};
