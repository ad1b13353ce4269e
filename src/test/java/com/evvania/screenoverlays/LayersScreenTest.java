/*
 * Robolectric tests for the layer editor of one overlay. Each test seeds the database through the
 * AppTest helpers, opens the editor by tapping the overlay's card, works its widgets, then checks
 * either the views or the stored layer and shape rows. Many edits are checked only after pause()
 * or after another layer is selected, since those are the points where these tests expect the
 * editor to have written to the database. openEditor sets the overlayId field that layers() and
 * shapeOf() read, so every test calls it before any lookup. The colour picker and positioning
 * tests go to another fragment or activity and check that its result comes back to the selected
 * layer.
 */
package com.evvania.screenoverlays;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evvania.screenoverlays.components.overlaycanvas.OverlayCanvas;
import com.evvania.screenoverlays.db.model.EllipsesDBEntry;
import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.db.model.RectanglesDBEntry;
import com.evvania.screenoverlays.db.services.LayersDBService;
import com.evvania.screenoverlays.db.services.OverlaysDBService;
import com.evvania.screenoverlays.db.services.ShapesDBService;
import com.evvania.screenoverlays.fragments.ColorPickerFragment;
import com.evvania.screenoverlays.fragments.LayersFragment;
import com.evvania.screenoverlays.fragments.OverlaysFragment;
import com.evvania.screenoverlays.model.OverlayEllipse;
import com.evvania.screenoverlays.model.OverlayRect;
import com.evvania.screenoverlays.model.OverlayShape;
import com.evvania.screenoverlays.services.OverlayService;
import com.evvania.screenoverlays.util.GraphicUtils;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LayersScreenTest extends AppTest {

    /**
     * Recycler of layer rows, passed to the AppTest row helpers such as row, rowCount and
     * clickInRow.
     */
    private static final int LIST = R.id.layersRecycler;
    /**
     * Set by openEditor and read by layers(), so it only holds a real id after openEditor has run
     * in the current test.
     */
    private long overlayId;

    /** An overlay with a green rectangle and a blue ellipse, opened in the layer editor. */
    private void openEditor(int layers) {
        // Visible overlay named "Day" at z order 0; its layers are added below before the activity
        // starts, so the editor loads them on first display.
        overlayId = insertOverlay("Day", true, 0);
        // The argument picks how many seed layers exist: 0 leaves the overlay empty, 1 adds the
        // rectangle at z 0, 2 also adds the ellipse at z 1 (the fourth insertLayer argument
        // selects the ellipse).
        if (layers > 0) insertLayer(overlayId, 0, true, false, Color.GREEN);
        if (layers > 1) insertLayer(overlayId, 1, true, true, Color.BLUE);
        startMain();
        // Tapping the first card is the route into the editor, so the seed overlay must be the
        // only one or the first row.
        clickInRow(R.id.overlaysRecycler, 0, R.id.itemContainer);
        // Fails early if navigation did not reach the editor, so later lookups do not silently hit
        // views of the overlays list.
        assertTrue(activeFragment() instanceof LayersFragment);
    }

    private List<LayersDBEntry> layers() {
        // Reads the database on every call, so it reflects what the editor has saved so far rather
        // than what it shows on screen.
        return new LayersDBService(db()).getLayersByOverlayId(overlayId);
    }

    private Object shapeOf(int index) {
        // Returns Object because the row may be a rectangle or an ellipse entry; callers cast to
        // the kind they expect, and a wrong kind fails with a cast error.
        return new ShapesDBService(db()).getShapeByLayerId(layers().get(index).getId());
    }

    private boolean checked(int id) {
        return ((ToggleButton) main.findViewById(id)).isChecked();
    }

    /** The editor's swatch, not a row's. */
    private View editorSwatch() {
        // Scoping to the editing container is needed because every list row also has a
        // shapeColorRect, and a lookup from the activity root could return a row's swatch.
        return main.findViewById(R.id.layerEditingControlsContainer).findViewById(R.id.shapeColorRect);
    }

    private int swatch() {
        // The swatch shows its colour as a ColorDrawable background; the cast fails if another
        // drawable is set.
        return ((ColorDrawable) editorSwatch().getBackground()).getColor();
    }

    private void pause() {
        // Pausing the activity is what makes the editor save pending edits; idle() then runs any
        // work it posted.
        mainController.pause();
        idle();
    }

    private int slide(int seekBarId, float fraction) {
        // Returns the progress the bar actually ends at, so tests compare stored values with that
        // number instead of computing it from the fraction.
        return slide((SeekBar) main.findViewById(seekBarId), fraction);
    }

    @Test
    public void listsLayersAndSelectsTheFirst() {
        openEditor(2);
        assertEquals(2, rowCount(LIST));
        assertEquals("Rectangle", ((TextView) row(LIST, 0).findViewById(R.id.shapeKindLab)).getText().toString());
        assertEquals("Ellipse", ((TextView) row(LIST, 1).findViewById(R.id.shapeKindLab)).getText().toString());
        assertEquals(Color.BLUE, ((ColorDrawable) row(LIST, 1).findViewById(R.id.shapeColorRect).getBackground()).getColor());
        // The first layer is selected on opening, so the kind buttons and swatch describe the
        // green rectangle, not the blue ellipse in row 1.
        assertTrue(checked(R.id.rectShapeBtn));
        assertFalse(checked(R.id.ellipseShapeBtn));
        assertEquals(Color.GREEN, swatch());
        // The bar shows the selected layer's stored opacity, which is 50 for the seed layers.
        assertEquals(50, ((SeekBar) main.findViewById(R.id.opacitySeekBar)).getProgress());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layerEditingControlsContainer).getVisibility());
    }

    @Test
    public void addCreatesRedSolidRectangleAcrossTheMiddle() {
        openEditor(0);
        // The add button stores a layer at once; nothing else in this test triggers a save before
        // the database is checked.
        click(R.id.addLayerFAB);
        assertEquals(1, rowCount(LIST));
        assertEquals(1, layers().size());
        RectanglesDBEntry rect = (RectanglesDBEntry) shapeOf(0);
        android.graphics.Point screen = GraphicUtils.getScreenSize(main);
        assertEquals(Color.RED, rect.getColor());
        assertEquals(15, rect.getOpacity());
        assertEquals(0, rect.getFillStyle());
        // The rectangle spans the full width and the middle half of the height: on a 480 by 800
        // screen it sits at x 0, y 200, with width 480 and height 400.
        assertEquals(0f, rect.getX(), 0.5f);
        // A tolerance of 1 allows for rounding when a quarter of an odd screen height is stored.
        assertEquals(screen.y * 0.25f, rect.getY(), 1f);
        assertEquals(screen.x, rect.getWidth(), 0.5f);
        assertEquals(screen.y * 0.5f, rect.getHeight(), 1f);
        // The new layer also becomes the selected one, since the editor swatch shows its red.
        assertEquals(Color.RED, swatch());
    }

    @Test
    public void freeEditionRefusesAThirdLayer() {
        openEditor(2);
        // With two layers already stored, the free edition refuses the add and shows a dialog
        // instead.
        click(R.id.addLayerFAB);
        assertEquals(2, layers().size());
        assertTrue(((AlertDialog) latestDialog()).isShowing());
    }

    @Test
    public void proEditionAddsAThirdLayer() {
        // The edition must be switched before the editor opens.
        makePro();
        openEditor(2);
        click(R.id.addLayerFAB);
        assertEquals(3, layers().size());
        // The new layer takes the next z order after the two seeded ones (0 and 1).
        assertEquals(2, layers().get(2).getZOrder());
    }

    @Test
    public void kindAndVisibilityEditIsSavedOnPause() {
        openEditor(1);
        // Turns the selected layer's visibility off and then switches its kind; neither change is
        // stored until pause.
        click(R.id.visibleSwitch);
        click(R.id.ellipseShapeBtn);
        // The preview canvas swaps in an ellipse at once, before anything is saved.
        assertTrue(shapes((OverlayCanvas) main.findViewById(R.id.exampleCanvas), main.findViewById(R.id.exampleCanvas))
                .values().iterator().next() instanceof OverlayEllipse);
        pause();
        // Changing kind replaces the shape row: the rectangle row is deleted, not kept beside the
        // new ellipse.
        assertEquals(0, count("RECTANGLES"));
        EllipsesDBEntry ellipse = (EllipsesDBEntry) shapeOf(0);
        assertEquals(Color.GREEN, ellipse.getColor());
        // The 100 width of the seeded rectangle carries over to the ellipse.
        assertEquals(100f, ellipse.getWidth(), 0.5f);
        // Visibility is stored as an int, 0 for hidden and 1 for visible.
        assertEquals(0, layers().get(0).getVisible());
    }

    @Test
    public void kindChangeBackToRectangleKeepsTheLayerFields() {
        openEditor(2);
        // Selects the blue ellipse, hides it and turns it into a rectangle; selecting row 0
        // afterwards is what saves those edits.
        clickInRow(LIST, 1, R.id.itemContainer);
        click(R.id.visibleSwitch);
        click(R.id.rectShapeBtn);
        clickInRow(LIST, 0, R.id.itemContainer);
        assertEquals(2, count("RECTANGLES"));
        assertEquals(0, count("ELLIPSES"));
        LayersDBEntry layer = layers().get(1);
        assertEquals(0, layer.getVisible());
        // The kind change keeps the layer row itself, so its z order and hidden flag stay as
        // edited.
        assertEquals(1, layer.getZOrder());
        assertEquals(Color.BLUE, ((RectanglesDBEntry) shapeOf(1)).getColor());
    }

    @Test
    public void opacityAndGradientAreSavedWhenAnotherLayerIsSelected() {
        openEditor(2);
        // A quarter of the bar's maximum; the seed value of 50 is then checked to differ so the
        // assertion below cannot pass by chance.
        int opacity = slide(R.id.opacitySeekBar, 0.25f);
        // Side-to-side is a gradient style, which is why the gradient bar can be used next.
        click(R.id.fillStyleSideToSideBtn);
        int gradient = slide(R.id.gradientSeekBar, 0.5f);
        // Selecting the other layer is the save point here, with no pause.
        clickInRow(LIST, 1, R.id.itemContainer);
        RectanglesDBEntry rect = (RectanglesDBEntry) shapeOf(0);
        assertEquals(opacity, rect.getOpacity());
        assertTrue(opacity != 50);
        // The stored fill style is the int that overlayRectToDBRectangleFillStyle maps the enum
        // to, not the enum itself.
        assertEquals(OverlayRect.overlayRectToDBRectangleFillStyle(OverlayRect.FillStyle.SIDE_TO_SIDE), rect.getFillStyle());
        assertEquals(gradient, rect.getGradientSize());
    }

    @Test
    public void fillStyleButtonsActAsOneChoice() {
        openEditor(1);
        // A solid fill hides the gradient controls; INVISIBLE keeps their layout space.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.gradientControls).getVisibility());
        // The fill style buttons behave as a radio group: checking one unchecks the others, and
        // only non-solid styles show the gradient controls.
        click(R.id.fillStyleSideMiddleSideBtn);
        assertTrue(checked(R.id.fillStyleSideMiddleSideBtn));
        assertFalse(checked(R.id.fillStyleSolidBtn));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gradientControls).getVisibility());
        click(R.id.fillStyleSideMiddleSideInverseBtn);
        assertFalse(checked(R.id.fillStyleSideMiddleSideBtn));
        click(R.id.fillStyleSolidBtn);
        assertFalse(checked(R.id.fillStyleSideMiddleSideInverseBtn));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.gradientControls).getVisibility());
    }

    @Test
    public void opacityMaximumFollowsTheFullOpacitySetting() {
        openEditor(1);
        // With full opacity off, the bar's maximum comes from an integer resource.
        assertEquals(app.getResources().getInteger(R.integer.constants_default_max_allowed_percent_opacity),
                ((SeekBar) main.findViewById(R.id.opacitySeekBar)).getMax());
        // The test leaves and reopens the editor so the new setting is read when the editor is
        // built again.
        settings().persistAllowFullOpacity(true, true);
        main.onBackPressed();
        idle();
        clickInRow(R.id.overlaysRecycler, 0, R.id.itemContainer);
        assertEquals(100, ((SeekBar) main.findViewById(R.id.opacitySeekBar)).getMax());
    }

    @Test
    public void pickedColourReachesTheLayer() {
        openEditor(1);
        editorSwatch().performClick();
        idle();
        assertTrue(activeFragment() instanceof ColorPickerFragment);
        // The picker receives the current colour as the "selectedColor" argument; the OR makes the
        // expected value opaque.
        assertEquals(Color.GREEN | 0xff000000, ((ColorPickerFragment) activeFragment()).getArguments().getInt("selectedColor"));
        // Choosing the red preset and going back must carry the colour to the swatch, and pause
        // then stores it.
        click(R.id.redRect);
        main.onBackPressed();
        idle();
        assertTrue(activeFragment() instanceof LayersFragment);
        assertEquals(0xffff0000, swatch());
        pause();
        assertEquals(0xffff0000, ((RectanglesDBEntry) shapeOf(0)).getColor());
    }

    @Test
    public void wheelHexFieldAndBarsPickTheColour() {
        openEditor(1);
        editorSwatch().performClick();
        idle();
        com.evvania.screenoverlays.components.colorpicker.ColorPickerView wheel =
                (com.evvania.screenoverlays.components.colorpicker.ColorPickerView) main.findViewById(R.id.colorPicker);
        EditText hex = (EditText) main.findViewById(R.id.hexColorEdit);
        SeekBar saturation = (SeekBar) main.findViewById(R.id.saturationBar);
        // The hex field holds six uppercase digits of the RGB part, without alpha.
        assertEquals("00FF00", hex.getText().toString());

        // Typing a hex value moves the wheel; fully saturated blue puts the saturation bar at 100.
        hex.setText("0000FF");
        idle();
        assertEquals(0xff0000ff, wheel.getSelectedColor());
        assertEquals(100, saturation.getProgress());

        // A touch on the ring at its right picks the wheel's colour there
        wheel.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // Five pixels inside the right padding, at half height, lies on the wheel's ring to the
        // right of its centre.
        float x = wheel.getWidth() - wheel.getPaddingRight() - 5;
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point make a tap; idleFor then lets the picker's posted updates
        // run.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(1000);
        assertTrue(wheel.getSelectedColor() != 0xff0000ff);
        // The hex field follows the wheel: the alpha byte is masked off and the rest formatted, so
        // 0xff00ff80 would read "00FF80".
        assertEquals(String.format("%06X", wheel.getSelectedColor() & 0xffffff), hex.getText().toString());

        // The saturation bar runs 0 to 100 and maps to HSV saturation, so a progress of 50 must
        // give about 0.5.
        int half = slide(R.id.saturationBar, 0.5f);
        float[] hsv = new float[3];
        Color.colorToHSV(wheel.getSelectedColor(), hsv);
        assertEquals(half / 100f, hsv[1], 0.02f);
        // Zero brightness gives opaque black whatever the hue, so both wheel and hex are exact.
        slide(R.id.brightnessBar, 0f);
        assertEquals(0xff000000, wheel.getSelectedColor());
        assertEquals("000000", hex.getText().toString());

        main.onBackPressed();
        idle();
        // Going back keeps the last picked colour, black here.
        assertEquals(0xff000000, swatch());
    }

    @Test
    public void setPositionResultReplacesTheShape() {
        // The positioning screen opens only with the overlay permission granted.
        grantOverlayPermission(true);
        openEditor(1);
        click(R.id.setPositionBtn);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PositioningScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The shape sent to the positioning screen is the layer's current one, still 100 wide.
        OverlayShape shape = ((PositioningScreenActivity.InputArguments) intent.getSerializableExtra(PositioningScreenActivity.ARG_INPUT_ARGUMENTS)).shape;
        assertEquals(100f, shape.getWidth(), 0.5f);

        // RectF(5, 6, 205, 56) is 200 wide and 50 high; the 30 passed here is what the stored
        // rotation must become.
        OverlayShape moved = new OverlayRect(GraphicUtils.getScreenSize(main), shape.getId(), new RectF(5, 6, 205, 56),
                Color.GREEN, 50, 30, OverlayRect.FillStyle.SOLID, 0, 0);
        PositioningScreenActivity.OutputArguments output = new PositioningScreenActivity.OutputArguments();
        output.shape = moved;
        // Delivering RESULT_OK with the output extra replaces the selected layer's shape; pause
        // then stores it.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(PositioningScreenActivity.ARG_OUTPUT_ARGUMENTS, output));
        idle();
        pause();
        RectanglesDBEntry rect = (RectanglesDBEntry) shapeOf(0);
        assertEquals(200f, rect.getWidth(), 0.5f);
        assertEquals(30, rect.getRotation());
    }

    @Test
    public void rowVisibilityIsSavedAtOnce() {
        openEditor(2);
        // The row's own visibility button writes at once, without a pause, and leaves the other
        // layer alone.
        clickInRow(LIST, 1, R.id.visibleBtn);
        assertEquals(0, layers().get(1).getVisible());
        assertEquals(1, layers().get(0).getVisible());
    }

    @Test
    public void deleteWithUndoAndCascadeOfTheShape() {
        openEditor(2);
        // Deleting removes the row at once and offers undo in a snackbar; the undo brings the row
        // back.
        clickInRow(LIST, 0, R.id.deleteBtn);
        assertEquals(1, rowCount(LIST));
        main.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(2, rowCount(LIST));

        // Deleting the ellipse layer and pausing commits the delete, and its ELLIPSES row goes
        // with it while the rectangle stays.
        clickInRow(LIST, 1, R.id.deleteBtn);
        pause();
        assertEquals(1, layers().size());
        assertEquals(0, count("ELLIPSES"));
        assertEquals(1, count("RECTANGLES"));
    }

    @Test
    public void deletingTheFirstLayerRenumbersTheStoredZOrders() {
        openEditor(2);
        long second = layers().get(1).getId();
        clickInRow(LIST, 0, R.id.deleteBtn);
        // Waiting past the snackbar's timeout commits the delete before the next add.
        idleFor(4000);
        click(R.id.addLayerFAB);
        pause();
        // The surviving layer moves down to z 0, and the added layer takes z 1 after it.
        assertEquals(0, new LayersDBService(db()).getLayerById(second).getZOrder());
        assertEquals(1, layers().get(1).getZOrder());
    }

    @Test
    public void draggingReordersLayersAndPauseStoresZOrders() {
        grantOverlayPermission(true);
        // The service is running and the app is active so the editor can bind to it and push the
        // new order.
        settings().persistIsActive(true, true);
        openEditor(2);
        long first = layers().get(0).getId();
        long second = layers().get(1).getId();
        OverlayService service = startOverlayService(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        // The first row is drawn last, on top
        assertDrawnInOrder(service, second, first);
        // Back on the editor, it binds to the running service
        mainController.pause().resume();
        View row = row(LIST, 0);
        // Dragging the handle by 1.6 row heights moves the first row below the second.
        dragInList(LIST, row.findViewById(R.id.dragHandle), row.getHeight() * 1.6f);
        pause();
        // Pause stores the new order: the formerly first layer is now second with z 1, and the
        // service draws it first, underneath.
        assertEquals(first, layers().get(1).getId());
        assertEquals(1, new LayersDBService(db()).getLayerById(first).getZOrder());
        assertDrawnInOrder(service, first, second);
    }

    @Test
    public void renameIsSavedShownAndReachesTheOverlaysScreen() {
        openEditor(1);
        menu(R.id.editOverlayNameAction);
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.nameEdit)).setText("Evening");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Evening", new OverlaysDBService(db()).getOverlayById(overlayId).getName());
        assertEquals("Evening", main.getTitle().toString());

        main.onBackPressed();
        idle();
        assertTrue(activeFragment() instanceof OverlaysFragment);
        assertEquals("Evening", ((TextView) row(R.id.overlaysRecycler, 0).findViewById(R.id.overlayNameLab)).getText().toString());
    }

    @Test
    public void testActionShowsThisOverlay() {
        grantOverlayPermission(true);
        openEditor(1);
        menu(R.id.testAction);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TestScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The test screen receives the id of the overlay being edited.
        assertEquals(overlayId, ((TestScreenActivity.InputArguments) intent.getSerializableExtra(TestScreenActivity.ARG_INPUT_ARGUMENTS)).getOverlayId());
    }

    @Test
    public void testActionWithoutPermissionExplains() {
        // Without permission no activity starts and a dialog explains why.
        grantOverlayPermission(false);
        openEditor(1);
        menu(R.id.testAction);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(latestDialog().isShowing());
    }
}
