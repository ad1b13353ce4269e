package com.evvania.screenoverlays;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.evvania.screenoverlays.db.model.EllipsesDBEntry;
import com.evvania.screenoverlays.db.model.IShapesDBEntry;
import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.db.model.OverlaysDBEntry;
import com.evvania.screenoverlays.db.model.RectanglesDBEntry;
import com.evvania.screenoverlays.db.services.LayersDBService;
import com.evvania.screenoverlays.db.services.OverlaysDBService;
import com.evvania.screenoverlays.db.services.ShapesDBService;
import com.evvania.screenoverlays.services.OverlayService;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.evvania.screenoverlays.components.overlaycanvas.OverlayCanvas;
import com.evvania.screenoverlays.model.OverlayShape;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android joins it: MainActivity from the launcher intent, ApplicationExt from the
 * manifest. Only the host's part is done here (permission, service creation and binding, looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;
    protected ServiceController<OverlayService> serviceController;

    @After
    public void stopService() {
        if (serviceController != null && OverlayService.isRunning()) {
            serviceController.destroy();
        }
        // The service's window manager is shared by every service instance: let its last request finish
        idleFor(1000);
    }

    protected SQLiteDatabase db() {
        return ((ApplicationExt) app).getDBHelper().getDB();
    }

    protected SettingsManager settings() {
        return new SettingsManager(app);
    }

    protected void grantOverlayPermission(boolean granted) {
        ShadowSettings.setCanDrawOverlays(granted);
    }

    /** Starts the app past its first start, as the launcher does. */
    protected MainActivity startMain() {
        settings().persistFirstStart(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = mainController.get();
        idle();
        return main;
    }

    /** Recreates MainActivity from its saved state, written to a Parcel and read back as Android does. */
    protected void recreateMain() {
        Bundle saved = new Bundle();
        mainController.pause().saveInstanceState(saved).stop().destroy();
        mainController = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(parcelled(saved));
        main = mainController.get();
        idle();
    }

    protected Fragment activeFragment() {
        return main.getActiveFragment();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    protected void click(int viewId) {
        main.findViewById(viewId).performClick();
        idle();
    }

    protected void menu(int itemId) {
        shadowOf(main).clickMenuItem(itemId);
        idle();
    }

    /** The view of the card at position in the recycler with this id, laid out. */
    protected View row(int recyclerId, int position) {
        RecyclerView recycler = (RecyclerView) main.findViewById(recyclerId);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    protected int rowCount(int recyclerId) {
        return ((RecyclerView) main.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    protected void clickInRow(int recyclerId, int position, int viewId) {
        row(recyclerId, position).findViewById(viewId).performClick();
        idle();
    }

    /** Drags from the middle of this view, in the recycler with this id, by dy, as a finger does. */
    protected void dragInList(int recyclerId, View from, float dy) {
        RecyclerView recycler = (RecyclerView) main.findViewById(recyclerId);
        int[] at = new int[2];
        int[] origin = new int[2];
        from.getLocationInWindow(at);
        recycler.getLocationInWindow(origin);
        float x = at[0] - origin[0] + from.getWidth() / 2f;
        float y = at[1] - origin[1] + from.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
            // The drag manager's scroll runnable posts itself on every frame: run a few frames
            for (int frame = 0; frame < 5; frame++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        idleFor(1000);
    }

    /** Moves the bar as a finger does: down, then up at the given fraction of its track. */
    protected int slide(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return bar.getProgress();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    // region data, written through the app's own DB services

    protected long insertOverlay(String name, boolean visible, int zOrder) {
        OverlaysDBEntry overlay = new OverlaysDBEntry();
        overlay.setName(name);
        overlay.setVisible(visible ? 1 : 0);
        overlay.setZOrder(zOrder);
        overlay.setAlwaysActive(1);
        return new OverlaysDBService(db()).insertOverlay(overlay);
    }

    protected long insertLayer(long overlayId, int zOrder, boolean visible, boolean ellipse, int color) {
        LayersDBEntry layer = new LayersDBEntry();
        layer.setZOrder(zOrder);
        layer.setVisible(visible ? 1 : 0);
        layer.setOverlay(new OverlaysDBService(db()).getOverlayById(overlayId));
        layer.setId(new LayersDBService(db()).insertLayer(layer));
        IShapesDBEntry shape;
        if (ellipse) {
            EllipsesDBEntry e = new EllipsesDBEntry();
            e.setColor(color); e.setOpacity(50); e.setX(10); e.setY(20); e.setWidth(100); e.setHeight(50);
            shape = e;
        } else {
            RectanglesDBEntry r = new RectanglesDBEntry();
            r.setColor(color); r.setOpacity(50); r.setX(10); r.setY(20); r.setWidth(100); r.setHeight(50);
            shape = r;
        }
        shape.setLayer(layer);
        new ShapesDBService(db()).insertShape(shape);
        return layer.getId();
    }

    protected long insertLayer(long overlayId, int zOrder) {
        return insertLayer(overlayId, zOrder, true, false, Color.BLUE);
    }

    /** Makes the pro unlock package present with this app's signature: test code only. */
    protected void makePro() {
        Signature signature = new Signature("0a0b0c");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.evvania.screenoverlayspro";
        pro.signatures = new Signature[]{signature};
        shadowOf(app.getPackageManager()).installPackage(pro);
    }

    /** Starts OverlayService as Android would for this start mode and makes it bindable. */
    protected OverlayService startOverlayService(int startMode) {
        Intent intent = new Intent(app, OverlayService.class).putExtra(OverlayService.START_MODE_EXTRA_NAME, startMode);
        serviceController = Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OverlayService.class),
                serviceController.get().onBind(intent));
        idle();
        return serviceController.get();
    }

    /** The shapes a canvas holds, read once no loader holds the lock (the service or the test screen). */
    @SuppressWarnings("unchecked")
    protected Map<Long, OverlayShape> shapes(OverlayCanvas canvas, Object lock) {
        try {
            Field field = OverlayCanvas.class.getDeclaredField("shapes");
            field.setAccessible(true);
            synchronized (lock) {
                synchronized (canvas) {
                    return new LinkedHashMap<>((Map<Long, OverlayShape>) field.get(canvas));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the service's DB load thread to leave this many shapes on its canvas. */
    protected Map<Long, OverlayShape> awaitShapes(OverlayService service, int count) {
        return awaitShapes(service.getOverlayCanvas(), service, count);
    }

    /** Waits for a loader that holds lock while it loads to leave this many shapes on the canvas. */
    protected Map<Long, OverlayShape> awaitShapes(OverlayCanvas canvas, Object lock, int count) {
        return awaitShapes(canvas, lock, shapes -> shapes.size() == count);
    }

    /** Waits for the service's DB load thread to draw the shapes of these layers, bottom first. */
    protected void assertDrawnInOrder(OverlayService service, Long... layerIds) {
        List<Long> expected = Arrays.asList(layerIds);
        Map<Long, OverlayShape> drawn = awaitShapes(service.getOverlayCanvas(), service,
                shapes -> new ArrayList<>(shapes.keySet()).equals(expected));
        assertEquals(expected, new ArrayList<>(drawn.keySet()));
    }

    private Map<Long, OverlayShape> awaitShapes(OverlayCanvas canvas, Object lock, Predicate<Map<Long, OverlayShape>> done) {
        Map<Long, OverlayShape> result = null;
        for (int i = 0; i < 200; i++) {
            result = shapes(canvas, lock);
            if (done.test(result)) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return result;
    }

    /** The intent as the receiving activity gets it from another process: written to a Parcel and read back. */
    protected Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(getClass().getClassLoader());
        return copy;
    }

    /** Saved state as Android hands it back to a new instance: written to a Parcel and read back. */
    protected Bundle parcelled(Bundle saved) {
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        return restored;
    }

    protected int count(String table) {
        return (int) android.database.DatabaseUtils.queryNumEntries(db(), table);
    }

    // endregion
}
