/*
 * Robolectric tests for the overlays list screen: ordering by z order, adding with the free limit
 * and the store link, visibility, delete with undo and deferred removal, cascades, duplication,
 * drag reordering, navigation to the editor and settings, the test action, and reloads of a
 * running service. Each test seeds rows with the AppTest helpers, starts the main activity and
 * drives the list by row position. Deletes stay pending while the undo snackbar is shown, so
 * several tests check the database only after a timeout, another delete or a pause.
 */
package com.evvania.screenoverlays;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvania.screenoverlays.db.model.OverlaysDBEntry;
import com.evvania.screenoverlays.db.services.OverlaysDBService;
import com.evvania.screenoverlays.fragments.LayersFragment;
import com.evvania.screenoverlays.fragments.OverlaySettingsFragment;
import com.evvania.screenoverlays.fragments.OverlaysFragment;
import com.evvania.screenoverlays.services.OverlayService;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OverlaysScreenTest extends AppTest {

    /**
     * Recycler of overlay cards, passed to the row helpers.
     */
    private static final int LIST = R.id.overlaysRecycler;

    private String name(int position) {
        return ((TextView) row(LIST, position).findViewById(R.id.overlayNameLab)).getText().toString();
    }

    private List<OverlaysDBEntry> stored() {
        // Reads the database on each call; the tests index it by z order position, as in
        // stored().get(1) having z 1.
        return new OverlaysDBService(db()).getAllOverlays();
    }

    private void undoSnackbar() {
        main.findViewById(R.id.snackbar_action).performClick();
        idle();
    }

    @Test
    public void listShowsOverlaysInZOrderAlsoAfterRecreation() {
        // Inserted in reverse, so the list order must come from the z order and not from insertion
        // order.
        insertOverlay("Night", true, 1);
        insertOverlay("Day", true, 0);
        startMain();
        assertEquals(2, rowCount(LIST));
        assertEquals("Day", name(0));
        assertEquals("Night", name(1));

        // Recreating the activity keeps the same order.
        recreateMain();
        assertEquals(2, rowCount(LIST));
        assertEquals("Night", name(1));
    }

    @Test
    public void addCreatesVisibleAlwaysActiveOverlay() {
        startMain();
        click(R.id.addOverlayFAB);
        // New overlays are numbered by count: the first is "Overlay 1" and, in the pro test, the
        // second is "Overlay 2".
        assertEquals("Overlay 1", name(0));
        OverlaysDBEntry entry = stored().get(0);
        assertEquals("Overlay 1", entry.getName());
        assertEquals(1, entry.getVisible());
        assertEquals(1, entry.getAlwaysActive());
        assertEquals(0, entry.getZOrder());
    }

    @Test
    public void freeEditionRefusesSecondOverlayAndOffersStore() {
        startMain();
        click(R.id.addOverlayFAB);
        // The second add hits the free limit of one overlay and shows a dialog instead of storing
        // anything.
        click(R.id.addOverlayFAB);
        assertEquals(1, rowCount(LIST));
        assertEquals(1, stored().size());
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());

        // Accepting the dialog opens the pro edition's store page through ACTION_VIEW, using a web
        // link when the store app is missing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.evvania.screenoverlayspro", store.getDataString());
    }

    @Test
    public void storeLinkUsesMarketWhenThePlayStoreIsInstalled() {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        // Installing the store app's package switches the link to the market scheme.
        shadowOf(app.getPackageManager()).installPackage(vending);
        startMain();
        click(R.id.addOverlayFAB);
        click(R.id.addOverlayFAB);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.evvania.screenoverlayspro", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void proEditionAddsMoreOverlays() {
        makePro();
        startMain();
        click(R.id.addOverlayFAB);
        click(R.id.addOverlayFAB);
        assertEquals(2, rowCount(LIST));
        assertEquals("Overlay 2", name(1));
        // The second overlay takes z 1 and no limit dialog is shown.
        assertEquals(1, stored().get(1).getZOrder());
        assertNull(latestDialog());
    }

    @Test
    public void visibleButtonFlipsVisibilityAndIcon() {
        long id = insertOverlay("Day", true, 0);
        startMain();
        clickInRow(LIST, 0, R.id.visibleBtn);
        // The eye button writes visibility at once and swaps the icon to the crossed-out one; a
        // second click stores visible again.
        assertEquals(0, new OverlaysDBService(db()).getOverlayById(id).getVisible());
        Drawable icon = ((ImageButton) row(LIST, 0).findViewById(R.id.visibleBtn)).getDrawable();
        assertEquals(R.drawable.ic_visibility_off_black_24dp, shadowOf(icon).getCreatedFromResId());

        clickInRow(LIST, 0, R.id.visibleBtn);
        assertEquals(1, new OverlaysDBService(db()).getOverlayById(id).getVisible());
    }

    @Test
    public void deleteOffersUndoThatBringsTheOverlayBack() {
        insertOverlay("Day", true, 0);
        startMain();
        clickInRow(LIST, 0, R.id.deleteBtn);
        assertEquals(0, rowCount(LIST));
        undoSnackbar();
        assertEquals(1, rowCount(LIST));
        assertEquals("Day", name(0));

        // After undo, pausing must not delete anything.
        mainController.pause();
        assertEquals(1, stored().size());
    }

    @Test
    public void deletedOverlayLeavesTheDbWhenTheSnackbarTimesOutOnNextDeleteOrOnPause() {
        insertOverlay("A", true, 0);
        insertOverlay("B", true, 1);
        insertOverlay("C", true, 2);
        startMain();
        // Delete is deferred: the row leaves the list but stays in the database until the snackbar
        // times out.
        clickInRow(LIST, 0, R.id.deleteBtn);
        assertEquals(3, stored().size());
        idleFor(4000);
        assertEquals(2, stored().size());

        // Of three overlays: after the timeout two remain; deleting B leaves it pending, deleting
        // C commits B (one left), and pause commits C (none left).
        clickInRow(LIST, 0, R.id.deleteBtn);
        clickInRow(LIST, 0, R.id.deleteBtn);
        assertEquals(1, stored().size());
        mainController.pause();
        assertEquals(0, stored().size());
    }

    @Test
    public void deletingAMiddleOverlayRenumbersTheStoredZOrders() {
        insertOverlay("A", true, 0);
        insertOverlay("B", true, 1);
        insertOverlay("C", true, 2);
        startMain();
        // B is removed after the timeout, C moves to row 1 and is copied; the copy is appended
        // after it.
        clickInRow(LIST, 1, R.id.deleteBtn);
        idleFor(4000);
        clickInRow(LIST, 1, R.id.copyBtn);
        mainController.pause();
        List<OverlaysDBEntry> overlays = stored();
        assertEquals("C copy", overlays.get(2).getName());
        // Renumbering closes the gap: C goes from z 2 to z 1 and the copy takes z 2.
        assertEquals(1, overlays.get(1).getZOrder());
        assertEquals(2, overlays.get(2).getZOrder());
    }

    @Test
    public void deleteCascadesToLayersAndShapes() {
        long id = insertOverlay("Day", true, 0);
        insertLayer(id, 0, true, false, 0xff00ff00);
        insertLayer(id, 1, true, true, 0xff0000ff);
        long other = insertOverlay("Night", true, 1);
        insertLayer(other, 0);
        startMain();
        clickInRow(LIST, 0, R.id.deleteBtn);
        mainController.pause();
        assertEquals(1, count("LAYERS"));
        assertEquals(1, count("RECTANGLES"));
        // Deleting Day removes its two layers, its rectangle and its ellipse; only Night's layer
        // and rectangle remain.
        assertEquals(0, count("ELLIPSES"));
    }

    @Test
    public void duplicateCopiesOverlayLayersAndShapes() {
        long id = insertOverlay("Day", false, 0);
        insertLayer(id, 0, true, false, 0xff00ff00);
        insertLayer(id, 1, false, true, 0xff0000ff);
        startMain();
        clickInRow(LIST, 0, R.id.copyBtn);
        assertEquals(2, rowCount(LIST));
        // The copy appears after the original with " copy" appended to its name.
        assertEquals("Day copy", name(1));

        OverlaysDBEntry copy = stored().get(1);
        assertEquals("Day copy", copy.getName());
        assertEquals(1, copy.getZOrder());
        // The copy keeps the original's hidden flag, and the original keeps its name.
        assertEquals(0, copy.getVisible());
        assertEquals("Day", stored().get(0).getName());
        // Each layer and its shape are duplicated: two layers become four, with two rectangles and
        // two ellipses.
        assertEquals(4, count("LAYERS"));
        assertEquals(2, count("RECTANGLES"));
        assertEquals(2, count("ELLIPSES"));
        com.evvania.screenoverlays.db.services.LayersDBService layers = new com.evvania.screenoverlays.db.services.LayersDBService(db());
        // The copied ellipse layer keeps its hidden flag and its blue colour.
        assertEquals(0, layers.getLayersByOverlayId(copy.getId()).get(1).getVisible());
        com.evvania.screenoverlays.db.model.EllipsesDBEntry ellipse = (com.evvania.screenoverlays.db.model.EllipsesDBEntry)
                new com.evvania.screenoverlays.db.services.ShapesDBService(db()).getShapeByLayerId(layers.getLayersByOverlayId(copy.getId()).get(1).getId());
        assertEquals(0xff0000ff, ellipse.getColor());
    }

    @Test
    public void draggingTheHandleReordersAndPauseStoresZOrders() {
        grantOverlayPermission(true);
        settings().persistIsActive(true, true);
        long a = insertOverlay("A", true, 0);
        long b = insertOverlay("B", true, 1);
        long layerA = insertLayer(a, 0);
        long layerB = insertLayer(b, 0);
        OverlayService overlayService = startOverlayService(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        // The first row is drawn last, on top
        assertDrawnInOrder(overlayService, layerB, layerA);
        startMain();
        View first = row(LIST, 0);
        // Dragging the first card's handle by 1.6 row heights moves it below the second, so the
        // list reads B then A.
        dragInList(LIST, first.findViewById(R.id.dragHandle), first.getHeight() * 1.6f);
        assertEquals("B", name(0));
        assertEquals("A", name(1));

        // Pause stores the new z orders and the running service redraws in the new order.
        mainController.pause();
        OverlaysDBService service = new OverlaysDBService(db());
        assertEquals(1, service.getOverlayById(a).getZOrder());
        assertEquals(0, service.getOverlayById(b).getZOrder());
        assertDrawnInOrder(overlayService, layerA, layerB);
    }

    @Test
    public void draggingOutsideTheHandleDoesNotReorder() {
        insertOverlay("A", true, 0);
        insertOverlay("B", true, 1);
        startMain();
        View first = row(LIST, 0);
        // A drag started on the name label, not the handle, leaves the order unchanged.
        dragInList(LIST, first.findViewById(R.id.overlayNameLab), first.getHeight() * 1.6f);
        assertEquals("A", name(0));
    }

    @Test
    public void tappingACardOpensTheLayerEditor() {
        long id = insertOverlay("Day", true, 0);
        startMain();
        clickInRow(LIST, 0, R.id.itemContainer);
        assertTrue(activeFragment() instanceof LayersFragment);
        assertEquals("Day", main.getTitle().toString());
        // The editor fragment receives the overlay's id as the "overlayId" argument and shows its
        // name as the title.
        assertEquals(id, activeFragment().getArguments().getLong("overlayId"));
    }

    @Test
    public void settingsButtonOpensTheOverlaySettings() {
        insertOverlay("Day", true, 0);
        startMain();
        clickInRow(LIST, 0, R.id.settingsBtn);
        assertTrue(activeFragment() instanceof OverlaySettingsFragment);
        assertEquals("Day", main.getTitle().toString());
    }

    @Test
    public void testActionStartsTestScreenWithPermission() {
        grantOverlayPermission(true);
        startMain();
        menu(R.id.testAction);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TestScreenActivity.class.getName(), intent.getComponent().getClassName());
        // From the list, the test screen is started with input arguments but no specific overlay
        // is checked.
        assertNotNull(intent.getSerializableExtra(TestScreenActivity.ARG_INPUT_ARGUMENTS));
    }

    @Test
    public void testActionWithoutPermissionExplains() {
        grantOverlayPermission(false);
        startMain();
        menu(R.id.testAction);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Without permission no activity starts and a dialog explains why.
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void changesReloadTheRunningService() {
        grantOverlayPermission(true);
        settings().persistIsActive(true, true);
        long id = insertOverlay("Day", true, 0);
        insertLayer(id, 0);
        OverlayService service = startOverlayService(OverlayService.START_MODE_APP_ACTIVATION_VALUE);
        assertEquals(1, awaitShapes(service, 1).size());
        startMain();
        assertTrue(activeFragment() instanceof OverlaysFragment);

        // Toggling visibility from the list makes the running service reload: hiding the only
        // overlay clears the canvas, and showing it again brings its one shape back.
        clickInRow(LIST, 0, R.id.visibleBtn);
        assertEquals(0, awaitShapes(service, 0).size());
        clickInRow(LIST, 0, R.id.visibleBtn);
        assertEquals(1, awaitShapes(service, 1).size());
    }
}
