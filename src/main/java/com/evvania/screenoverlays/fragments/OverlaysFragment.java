/*
 * Shows the stored overlays in a drag-sortable list and lets the user add, duplicate, hide,
 * reorder, delete with undo, and open edit screens through the host activity. The list is loaded
 * from OverlaysDBService in onCreate, or rebuilt from the saved InstanceState when the fragment is
 * recreated. Most edits are written to the database straight away, but z-orders are only written
 * in onPause, and a deletion waits until its undo snackbar goes away. Results from LayersFragment
 * and OverlaySettingsFragment arrive through getResultReceiverForFragment; if the list is not
 * visible they are parked in PendingReceivedResults and applied in onViewStateRestored. After a
 * change the bound OverlayService is asked to reload visible overlays, or a flag is set that is
 * honored once the connection comes up, with binding in onResume and unbinding in onPause.
 */
package com.evvania.screenoverlays.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.screenoverlays.ApplicationExt;
import com.evvania.screenoverlays.FreemiumManager;
import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.SettingsManager;
import com.evvania.screenoverlays.TestScreenActivity;
import com.evvania.screenoverlays.db.DBHelper;
import com.evvania.screenoverlays.db.model.DBConsts;
import com.evvania.screenoverlays.db.model.DBModelUtils;
import com.evvania.screenoverlays.db.model.OverlaysDBEntry;
import com.evvania.screenoverlays.db.services.OverlaysDBService;
import com.evvania.screenoverlays.fragments.common.AbstractDraggableDataProvider;
import com.evvania.screenoverlays.fragments.common.IFragmentManagerActivity;
import com.evvania.screenoverlays.fragments.common.IFragmentResultReceiver;
import com.evvania.screenoverlays.fragments.overlays.IOnOverlayClickListener;
import com.evvania.screenoverlays.fragments.overlays.OverlayAdapter;
import com.evvania.screenoverlays.fragments.overlays.OverlayData;
import com.evvania.screenoverlays.fragments.overlays.OverlayDataProvider;
import com.evvania.screenoverlays.permissions.SystemAlertWindowFragmentPermissionChecker;
import com.evvania.screenoverlays.services.OverlayService;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also acts as the result receiver that hands callback objects to LayersFragment and
 * OverlaySettingsFragment instances that ask for them.
 */
@SuppressWarnings("deprecation")
public class OverlaysFragment extends Fragment implements IFragmentResultReceiver {

    /**
     * Implemented by the host activity and reached through IFragmentManagerActivity in onAttach;
     * row selection calls editOverlay, and the settings action passes the overlay's current
     * schedule to editOverlaySettings.
     */
    public interface IActivityListener {
        void editOverlay(long overlayId, String overlayName);
        void editOverlaySettings(long overlayId, String overlayName, boolean alwaysActive,
                                 Calendar activationTime, Calendar deactivationTime);
    }

    public static final String FRAGMENT_TAG = "OverlaysFragment";

    /**
     * Read only in bindOverlayService, where isActive() decides whether the service may be bound.
     */
    private SettingsManager settingsManager;
    /**
     * Set in onAttach only when the host implements IFragmentManagerActivity, and cleared in
     * onDetach.
     */
    private IActivityListener activityListener;
    /**
     * Created for each view in onCreateView; it gates the test screen and receives every
     * onActivityResult.
     */
    private SystemAlertWindowFragmentPermissionChecker systemAlertWindowPermissionChecker;

    /**
     * Request code given to the permission checker when it is built.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE = 200;

    private CoordinatorLayout mainContainer;
    private RecyclerView overlaysRecycler;
    private FloatingActionButton addOverlayFAB;

    /**
     * Lives from onViewCreated to onDestroyView; onPause calls cancelDrag on it, so it must exist
     * whenever the fragment pauses.
     */
    private RecyclerViewDragDropManager overlaysRecyclerDragDropManager;
    /**
     * The drag-drop wrapper around OverlayAdapter; the RecyclerView holds this wrapper, so all
     * notifyItem calls go through it. It is null between onDestroyView and the next onViewCreated.
     */
    private RecyclerView.Adapter overlaysRecyclerWrappedAdapter;
    /**
     * Set by drag moves and deletions; while true, onPause writes every list index to the database
     * as that overlay's z-order and then clears it.
     */
    private boolean areOverlaysZOrdersChanged;
    /**
     * Runs after the provider has moved an item. Only the z-orders between the two positions are
     * renumbered in memory, because items outside that range keep their index. For example, a move
     * from 4 to 1 sets positions 1 through 4 to z-orders 1 through 4. The database write waits for
     * onPause.
     */
    private AbstractDraggableDataProvider.OnItemMovedListener<OverlayData> overlaysDPItemMovedListener =
            new AbstractDraggableDataProvider.OnItemMovedListener<OverlayData>() {

                @Override
                public void onItemMoved(OverlayData item, int fromPosition, int toPosition) {

                    updateOverlaysZOrders(fromPosition, toPosition);
                    areOverlaysZOrdersChanged = true;

                    reloadVisibleOverlaysInService();
                }
            };

    /**
     * In-memory overlay list shown by the adapter; after updateOverlaysZOrders or the onPause
     * pass, each item's z-order equals its index.
     */
    private OverlayDataProvider overlaysDP;
    private static final String STATE_BUNDLE_RECYCLERVIEW = "RecyclerViewState";
    private static final String STATE_BUNDLE_INSTANCE = "InstanceState";
    /**
     * LayoutManager scroll state, captured in onDestroyView and onSaveInstanceState and written to
     * the bundle. It is cleared in onCreateView and onDestroy; the restore itself reads the bundle
     * in onViewStateRestored.
     */
    private Parcelable overlaysRecyclerInstanceState;

    // Interfaces implementations
    private LayersFragment.IFragmentResult layersFragmentResult = new LayersFragment.IFragmentResult() {
        // Only the in-memory name and its row are updated here; no database write is made for the
        // name in this fragment.
        @Override
        public void onOverlayEdited(long overlayId, String newOverlayName) {

            // While not visible the wrapped adapter may already be released and null after
            // onDestroyView, so the result is stored and applied later in onViewStateRestored.
            if (isVisible()) {
                // The position is looked up by id because drags and deletions may have moved the
                // row since editing started.
                int overlayPosition = overlaysDP.getItemPositionById(overlayId);
                overlaysDP.getItem(overlayPosition).setName(newOverlayName);
                overlaysRecyclerWrappedAdapter.notifyItemChanged(overlayPosition);
            } else {
                pendingReceivedResults.setEditedOverlay(overlayId, newOverlayName);
            }
        }
    };
    /**
     * Copies the new schedule into the overlay, saves it through updateOverlaySettings with the
     * Calendars converted by DBModelUtils, refreshes the row and reloads the service. When not
     * visible it defers the result, as the rename callback does.
     */
    private OverlaySettingsFragment.IFragmentResult overlaySettingsFragmentResult = new OverlaySettingsFragment.IFragmentResult() {
        @Override
        public void onOverlaySettingsChanged(long overlayId, boolean alwaysActive,
                                             Calendar activationTime, Calendar deactivationTime) {

            if (isVisible()) {
                int overlayPosition = overlaysDP.getItemPositionById(overlayId);
                OverlayData overlayData = overlaysDP.getItem(overlayPosition);

                // update overlay
                overlayData.setAlwaysActive(alwaysActive);
                overlayData.setActivationTime(activationTime);
                overlayData.setDeactivationTime(deactivationTime);

                // The values saved are read back from overlayData, the same ones just set, so
                // memory and database agree.
                overlaysDBService.updateOverlaySettings(overlayData.getId(), overlayData.isAlwaysActive(),
                        DBModelUtils.calendarToDBTime(overlayData.getActivationTime()),
                        DBModelUtils.calendarToDBTime(overlayData.getDeactivationTime()));
                overlaysRecyclerWrappedAdapter.notifyItemChanged(overlayPosition);

                reloadVisibleOverlaysInService();
            } else {
                pendingReceivedResults.setEditedOverlaySettings(overlayId, alwaysActive, activationTime, deactivationTime);
            }
        }
    };
    /**
     * Handed to OverlayAdapter in onViewCreated and called for actions on individual rows.
     */
    private IOnOverlayClickListener onOverlayClickListener = new IOnOverlayClickListener() {
        @Override
        public void onOverlaySelected(OverlayData overlayData) {
            activityListener.editOverlay(overlayData.getId(), overlayData.getName());
        }

        @Override
        public void onVisibilityChanged(OverlayData overlayData) {
            // Saves the visibility that overlayData already carries; this method does not flip it
            // itself.
            overlaysDBService.updateOverlayVisibility(overlayData.getId(), overlayData.isVisible());
            overlaysRecyclerWrappedAdapter.notifyItemChanged(overlaysDP.getItemPosition(overlayData));

            reloadVisibleOverlaysInService();
        }

        // Deletion is deferred so it can be undone. An earlier pending deletion is committed
        // first, so at most one overlay waits at a time. The row is then removed from the list and
        // the rows after it are renumbered, but the database row stays until the snackbar is
        // swiped or times out, another overlay is deleted, or the fragment pauses.
        @Override
        public void onDelete(OverlayData overlayData) {

            checkPendingOverlayDeletionFromDB();

            pendingDeletionOverlayId = overlayData.getId();

            int itemPosition = overlaysDP.getItemPosition(overlayData);
            overlaysDP.removeItem(itemPosition);

            // For example, removing position 2 from six rows leaves five, and positions 2 through
            // 4 get z-orders 2 through 4. Removing the last row gives a range that fails the
            // bounds check in updateOverlaysZOrders, so nothing is renumbered.
            updateOverlaysZOrders(itemPosition, overlaysDP.size()-1);
            areOverlaysZOrdersChanged = true;

            overlaysRecyclerWrappedAdapter.notifyItemRemoved(itemPosition);

            // The snackbar is anchored to the CoordinatorLayout so its undo action stays reachable
            // while the pending id is set.
            Snackbar.make(
                    mainContainer,
                    getString(R.string.fragment_overlays_snackbar_overlay_deleted_msg),
                    Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.fragment_overlays_snackbar_undo_delete_action),
                            onSnackbarUndoDeleteClick)
                    .setCallback(snackbarCallback)
                    .show();

        }

        @Override
        public void onDuplicate(OverlayData overlayData) {
            duplicateOverlay(overlayData);
        }

        @Override
        public void onEditSettings(OverlayData overlayData) {
            activityListener.editOverlaySettings(
                    overlayData.getId(), overlayData.getName(),
                    overlayData.isAlwaysActive(), overlayData.getActivationTime(), overlayData.getDeactivationTime());

        }
    };
    /**
     * Only swipe and timeout commit the pending deletion. An undo click is handled by
     * onSnackbarUndoDeleteClick, which clears the id. Other dismiss events leave the deletion
     * pending until the next onDelete or onPause.
     */
    private Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);

            if (event == Snackbar.Callback.DISMISS_EVENT_SWIPE || event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                checkPendingOverlayDeletionFromDB();
            }
        }

        @Override
        public void onShown(Snackbar snackbar) {
            super.onShown(snackbar);
        }
    };
    /**
     * undoLastRemoval returns the position the item goes back to, which drives the insert
     * animation. Resetting the id to -1 stops any later commit. areOverlaysZOrdersChanged stays
     * set, so onPause still rewrites every index.
     */
    private View.OnClickListener onSnackbarUndoDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            overlaysRecyclerWrappedAdapter.notifyItemInserted(overlaysDP.undoLastRemoval());
            pendingDeletionOverlayId = -1;

        }
    };
    /**
     * Starts addNewOverlay, which may refuse because of the free overlay limit.
     */
    private View.OnClickListener addOverlayFABClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addNewOverlay();
        }
    };

    // Fragment Results and States handling
    private PendingReceivedResults pendingReceivedResults = new PendingReceivedResults();
    /**
     * Holds at most one rename and one settings change received while the list was not visible; a
     * later result of the same kind overwrites the earlier one. Either setter raises the shared
     * availability flag.
     */
    private static class PendingReceivedResults {

        /**
         * Checked first in onViewStateRestored, so nothing is applied unless at least one setter
         * ran since the last reset.
         */
        private boolean arePendingResultsAvailable = false;

        /**
         * -1 means no rename is stored; onViewStateRestored skips the rename when the id is -1 or
         * the name is null.
         */
        private long editedOverlayId = -1;
        private String editedOverlayNewName = null;

        /**
         * -1 means no settings change is stored.
         */
        private long editedOverlaySettingsId = -1;
        private boolean editedOverlaySettingsAlwaysActive;
        private Calendar editedOverlaySettingsActivationTime;
        private Calendar editedOverlaySettingsDeactivationTime;


        /**
         * Each kind of result has its own flag, so a rename alone does not apply stale settings
         * values or the reverse.
         */
        private boolean hasOverlayBeenEdited = false;
        private boolean haveOverlaySettingsBeenEdited = false;

        public boolean arePendingResultsAvailable() {
            return arePendingResultsAvailable;
        }

        /**
         * Only the flags are cleared; the stored ids and values remain, but they are ignored until
         * a setter raises the flags again.
         */
        public void resetPendingResultsAvailability() {
            hasOverlayBeenEdited = false;
            haveOverlaySettingsBeenEdited = false;

            arePendingResultsAvailable = false;
        }

        public long getEditedOverlayId() {
            return editedOverlayId;
        }

        public String getEditedOverlayNewName() {
            return editedOverlayNewName;
        }

        public long getEditedOverlaySettingsId() {
            return editedOverlaySettingsId;
        }

        public boolean isEditedOverlaySettingsAlwaysActive() {
            return editedOverlaySettingsAlwaysActive;
        }

        public Calendar getEditedOverlaySettingsActivationTime() {
            return editedOverlaySettingsActivationTime;
        }

        public Calendar getEditedOverlaySettingsDeactivationTime() {
            return editedOverlaySettingsDeactivationTime;
        }

        public boolean hasOverlayBeenEdited() {
            return hasOverlayBeenEdited;
        }

        public boolean haveOverlaySettingsBeenEdited() {
            return haveOverlaySettingsBeenEdited;
        }

        /**
         * Overwrites any earlier stored rename, so only the latest name survives.
         */
        public void setEditedOverlay(long overlayId, String newOverlayName) {
            this.editedOverlayId = overlayId;
            this.editedOverlayNewName = newOverlayName;

            hasOverlayBeenEdited = true;
            arePendingResultsAvailable = true;
        }

        /**
         * The Calendar references are stored as given.
         */
        public void setEditedOverlaySettings(long overlayId, boolean alwaysActive,
                                             Calendar activationTime, Calendar deactivationTime) {

            this.editedOverlaySettingsId = overlayId;
            this.editedOverlaySettingsAlwaysActive = alwaysActive;
            this.editedOverlaySettingsActivationTime = activationTime;
            this.editedOverlaySettingsDeactivationTime = deactivationTime;

            haveOverlaySettingsBeenEdited = true;
            arePendingResultsAvailable = true;
        }

    }
    /**
     * Bundle payload holding the whole overlay list. The stream format is an int count followed by
     * each OverlayData's own writeObject output, and readObject reads it back in the same order,
     * so the two methods must stay symmetrical.
     */
    private static class InstanceState implements Serializable {

        private static final long serialVersionUID = 1L;

        public List<OverlayData> overlays = new ArrayList<>();

        public InstanceState() { }

        @SuppressWarnings("all")
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            // Field initializers of a Serializable class do not run during deserialization, so the
            // list is created here; without this line it would be null.
            this.overlays = new ArrayList<>();

            // The count must match the number of OverlayData records written by writeObject.
            int OVERLAYS_COUNT = s.readInt();
            for (int i = 0; i < OVERLAYS_COUNT; ++i) {
                this.overlays.add(new OverlayData(s));
            }
        }

        private void writeObject(ObjectOutputStream s) throws IOException {
            int OVERLAYS_COUNT = this.overlays.size();
            s.writeInt(OVERLAYS_COUNT);
            for (int i = 0; i < OVERLAYS_COUNT; ++i) {
                OverlayData currOverlay = this.overlays.get(i);
                // OverlayData writes its own fields; the OverlayData(ObjectInputStream)
                // constructor in readObject must read them in the same order.
                currOverlay.writeObject(s);
            }
        }

    }

    // Overlay service
    private long pendingDeletionOverlayId = -1;
    /**
     * Non-null only between onServiceConnected and a disconnect or unbind; every read and write is
     * synchronized on the fragment.
     */
    private OverlayService overlayService;
    /**
     * The return value of bindService; unbindOverlayService unbinds only when this is true.
     */
    private boolean isOverlayServiceBindRequested;
    /**
     * Set when a reload was asked for with no connected service; the next onServiceConnected
     * performs it once and clears it.
     */
    private boolean pendingOverlayServiceShapesReload;
    /**
     * Casting to OverlayService.LocalBinder means the service's binder must be that class. Both
     * callbacks lock OverlaysFragment.this, the same monitor the synchronized methods below use.
     */
    private ServiceConnection overlayServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            synchronized (OverlaysFragment.this) {
                OverlayService.LocalBinder binder = (OverlayService.LocalBinder) service;
                overlayService = binder.getService();

                // Catches up on changes made while no connection existed, such as edits done
                // before the connection came up.
                if (pendingOverlayServiceShapesReload) {
                    overlayService.reloadVisibleOverlays();
                    pendingOverlayServiceShapesReload = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            synchronized (OverlaysFragment.this) {
                overlayService = null;
            }
        }
    };
    /**
     * Built in onCreate from the application's DBHelper; all overlay reads and writes go through
     * it.
     */
    private OverlaysDBService overlaysDBService;

    public static OverlaysFragment newInstance() {

        return new OverlaysFragment();
    }

    /**
     * A fresh start loads from the database. A recreation instead rebuilds the list from the
     * bundle without touching the database, and if the bundle has no InstanceState the list stays
     * empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settingsManager = new SettingsManager(this.getContext());

        // The Application must be ApplicationExt, or the cast throws ClassCastException.
        DBHelper dbHelper = ((ApplicationExt)getActivity().getApplication()).getDBHelper();
        this.overlaysDBService = new OverlaysDBService(dbHelper.getDB());

        setHasOptionsMenu(true);

        overlaysDP = new OverlayDataProvider();
        // The move listener is attached before any item is added, so every later move reaches
        // updateOverlaysZOrders.
        overlaysDP.setOnItemMovedListener(overlaysDPItemMovedListener);

        if (savedInstanceState == null) {
            loadOverlaysData(overlaysDP);
        } else {
            InstanceState instanceState = (InstanceState) savedInstanceState.getSerializable(STATE_BUNDLE_INSTANCE);

            if (instanceState != null) {
                List<OverlayData> OVERLAYS = instanceState.overlays;
                for (OverlayData currOverlay : OVERLAYS) {
                    overlaysDP.addItem(currOverlay);
                }

                // Kept only until onCreateView clears it; the layout state is actually applied
                // from the bundle in onViewStateRestored.
                this.overlaysRecyclerInstanceState = savedInstanceState.getParcelable(STATE_BUNDLE_RECYCLERVIEW);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_overlays, container, false);

        mainContainer = (CoordinatorLayout)view.findViewById(R.id.overlaysFragment);
        overlaysRecycler = (RecyclerView)view.findViewById(R.id.overlaysRecycler);
        addOverlayFAB = (FloatingActionButton)view.findViewById(R.id.addOverlayFAB);

        // Recycler
        this.overlaysRecycler.setHasFixedSize(true);
        // A vertical LinearLayoutManager matches the list order to the z-order order, top row
        // first.
        this.overlaysRecycler.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        // FAB
        addOverlayFAB.setOnClickListener(addOverlayFABClickListener);
        // Drops any earlier scroll state, because onViewStateRestored restores from the bundle
        // instead.
        this.overlaysRecyclerInstanceState = null;

        // The checker holds this fragment and the container of the current view, so it is rebuilt
        // for each new view.
        systemAlertWindowPermissionChecker = new SystemAlertWindowFragmentPermissionChecker(
                this,
                mainContainer,
                SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE);

        return view;
    }

    /**
     * OverlayAdapter reads the shared overlaysDP, so the list built in onCreate survives view
     * recreation. Only the drag-drop wrapper is given to the RecyclerView and stored for
     * notifications.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        overlaysRecyclerDragDropManager = new RecyclerViewDragDropManager();
        OverlayAdapter itemAdapter = new OverlayAdapter(overlaysDP, onOverlayClickListener);

        overlaysRecyclerWrappedAdapter = overlaysRecyclerDragDropManager.createWrappedAdapter(itemAdapter);
        overlaysRecycler.setAdapter(overlaysRecyclerWrappedAdapter);
        overlaysRecycler.setItemAnimator(new DefaultItemAnimator());

        overlaysRecyclerDragDropManager.attachRecyclerView(overlaysRecycler);
    }

    /**
     * Releases in order: the drag manager, then the RecyclerView after saving its layout state and
     * detaching the adapter, then the wrapper chain via WrapperAdapterUtils.releaseAll. Once the
     * fields are null, result callbacks must defer, which is what their isVisible checks do.
     */
    @Override
    public void onDestroyView() {

        if (overlaysRecyclerDragDropManager != null) {
            overlaysRecyclerDragDropManager.release();
            overlaysRecyclerDragDropManager = null;
        }

        if (overlaysRecycler != null) {
            // The layout state must be read while the layout manager still has its items, before
            // the adapter is detached below.
            overlaysRecyclerInstanceState = overlaysRecycler.getLayoutManager().onSaveInstanceState();

            overlaysRecycler.setItemAnimator(null);
            overlaysRecycler.setAdapter(null);
            overlaysRecycler = null;
        }

        if (overlaysRecyclerWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(overlaysRecyclerWrappedAdapter);
            overlaysRecyclerWrappedAdapter = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.overlaysRecyclerInstanceState = null;

        super.onDestroy();
    }

    /**
     * Runs after onViewCreated, so the wrapped adapter exists when deferred results are applied.
     * The scroll position is restored only when the bundle also carries the overlay list, so it
     * matches the same rows.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            InstanceState instanceState = (InstanceState)savedInstanceState.getSerializable(STATE_BUNDLE_INSTANCE);

            if (instanceState != null) {
                Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(STATE_BUNDLE_RECYCLERVIEW);
                overlaysRecycler.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
            }
        }

        if (pendingReceivedResults.arePendingResultsAvailable()) {

            // A rename is applied only to memory, like the live callback.
            if (pendingReceivedResults.hasOverlayBeenEdited() &&
                    pendingReceivedResults.getEditedOverlayId() != -1 &&
                    pendingReceivedResults.getEditedOverlayNewName() != null) {

                int overlayPosition = overlaysDP.getItemPositionById(pendingReceivedResults.getEditedOverlayId());
                overlaysDP.getItem(overlayPosition).setName(pendingReceivedResults.getEditedOverlayNewName());
                overlaysRecyclerWrappedAdapter.notifyItemChanged(overlayPosition);
            }

            // Settings are applied, saved and pushed to the service exactly as in
            // overlaySettingsFragmentResult.
            if (pendingReceivedResults.haveOverlaySettingsBeenEdited() &&
                    pendingReceivedResults.getEditedOverlaySettingsId() != -1) {

                int overlayPosition = overlaysDP.getItemPositionById(pendingReceivedResults.getEditedOverlaySettingsId());
                OverlayData overlayData = overlaysDP.getItem(overlayPosition);

                // update overlay
                overlayData.setAlwaysActive(pendingReceivedResults.isEditedOverlaySettingsAlwaysActive());
                overlayData.setActivationTime(pendingReceivedResults.getEditedOverlaySettingsActivationTime());
                overlayData.setDeactivationTime(pendingReceivedResults.getEditedOverlaySettingsDeactivationTime());

                overlaysDBService.updateOverlaySettings(overlayData.getId(), overlayData.isAlwaysActive(),
                        DBModelUtils.calendarToDBTime(overlayData.getActivationTime()),
                        DBModelUtils.calendarToDBTime(overlayData.getDeactivationTime()));
                overlaysRecyclerWrappedAdapter.notifyItemChanged(overlayPosition);

                reloadVisibleOverlaysInService();
            }

            // Lowers all flags so the same results are not applied again on the next view restore.
            pendingReceivedResults.resetPendingResultsAvailability();
        }

    }

    /**
     * The bundle gets the current list, including unsaved z-order changes and rows removed but not
     * yet deleted, plus the scroll state. That state comes from the live RecyclerView, or from the
     * value saved in onDestroyView if the view is gone.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        InstanceState instanceState = new InstanceState();

        int OVERLAYS_COUNT = overlaysDP.size();
        for (int i = 0; i < OVERLAYS_COUNT; ++i) {
            OverlayData overlayData = overlaysDP.getItem(i);

            instanceState.overlays.add(overlayData);
        }
        outState.putSerializable(STATE_BUNDLE_INSTANCE, instanceState);

        if (overlaysRecycler != null) {
            overlaysRecyclerInstanceState = overlaysRecycler.getLayoutManager().onSaveInstanceState();
        }
        outState.putParcelable(STATE_BUNDLE_RECYCLERVIEW, overlaysRecyclerInstanceState);
    }

    /**
     * The object the host returns is cast to IActivityListener; if it is something else, a
     * ClassCastException is thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof IFragmentManagerActivity) {
            this.activityListener = (IActivityListener) ((IFragmentManagerActivity)activity).getActivityListenerForFragment(this);
        }
    }

    @Override
    public void onDetach() {
        this.activityListener = null;

        super.onDetach();
    }

    /**
     * Results are forwarded to the permission checker together with their request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        systemAlertWindowPermissionChecker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The service is bound on every resume and unbound on every pause.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refresh Activity Title
        getActivity().setTitle(getString(R.string.fragment_overlays_title));

        // Overlay Service Connection
        bindOverlayService();
    }

    /**
     * Order matters: an active drag is cancelled before positions are saved, the pending deletion
     * is committed, and z-orders are written. Unbinding comes last, so the reloads requested above
     * still reach a connected service.
     */
    @Override
    public void onPause() {
        overlaysRecyclerDragDropManager.cancelDrag();

        checkPendingOverlayDeletionFromDB();

        // Update overlays Z-Orders
        if (areOverlaysZOrdersChanged) {
            // Stores each overlay's list index as its z-order. This runs only after a drag move or
            // a deletion set the flag.
            for (int i = 0; i < overlaysDP.size(); ++i) {
                OverlayData currOverlay = overlaysDP.getItem(i);

                // For example, a list ordered A, B, C stores z-orders 0, 1 and 2.
                overlaysDBService.updateOverlayZOrder(currOverlay.getId(), i);
            }
            areOverlaysZOrdersChanged = false;
            reloadVisibleOverlaysInService();
        }

        // Overlay Service Connection
        unbindOverlayService();

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_overlays_actionbar_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only testAction is handled here; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            case R.id.testAction:

                startTestScreenActivity();

                handled = true;
            break;
            default:
                handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * Returns the rename callback for LayersFragment, the settings callback for
     * OverlaySettingsFragment, and null for any other fragment.
     */
    @Override
    public Object getResultReceiverForFragment(Fragment fragmentInstance) {

        Object resultReceiver = null;

        if (fragmentInstance instanceof LayersFragment) {
            resultReceiver = this.layersFragmentResult;
        } else if (fragmentInstance instanceof OverlaySettingsFragment) {
            resultReceiver = this.overlaySettingsFragmentResult;
        }

        return resultReceiver;
    }

    /**
     * Opens TestScreenActivity only when the overlay-window permission check returns true, passing
     * default InputArguments.
     */
    private void startTestScreenActivity() {
        if (systemAlertWindowPermissionChecker.checkPermission()) {

            Intent intent = new Intent(this.getActivity(), TestScreenActivity.class);

            TestScreenActivity.InputArguments inputArguments = new TestScreenActivity.InputArguments();
            intent.putExtra(TestScreenActivity.ARG_INPUT_ARGUMENTS, inputArguments);

            startActivity(intent);
        }
    }

    /**
     * Builds the list in the order the database returns it. Flags count as true only when they
     * equal DBConsts.DB_TRUE_VALUE. A time that fails to parse is set to null and forces
     * always-active, so a bad schedule shows the overlay all the time. For example, if only the
     * activation time fails, the deactivation time is still parsed.
     */
    private void loadOverlaysData(OverlayDataProvider overlaysDP) {

        List<OverlaysDBEntry> overlays = this.overlaysDBService.getAllOverlays();

        for (OverlaysDBEntry currDBOverlay : overlays) {
            OverlayData currOverlay = new OverlayData(currDBOverlay.getId());

            currOverlay.setName(currDBOverlay.getName());
            currOverlay.setVisible(currDBOverlay.getVisible() == DBConsts.DB_TRUE_VALUE);
            currOverlay.setZOrder(currDBOverlay.getZOrder());

            currOverlay.setAlwaysActive(currDBOverlay.getAlwaysActive() == DBConsts.DB_TRUE_VALUE);

            try {
                currOverlay.setActivationTime(DBModelUtils.dbTimeToCalendar(currDBOverlay.getActivationTime()));
            } catch (ParseException e) {
                // This overrides the stored always-active value read just above.
                currOverlay.setAlwaysActive(true);
                currOverlay.setActivationTime(null);
            }
            try {
                currOverlay.setDeactivationTime(DBModelUtils.dbTimeToCalendar(currDBOverlay.getDeactivationTime()));
            } catch (ParseException e) {
                currOverlay.setAlwaysActive(true);
                currOverlay.setDeactivationTime(null);
            }

            overlaysDP.addItem(currOverlay);
        }
    }

    /**
     * Adds a visible, always-active overlay after the last row. Its z-order is the last row's
     * z-order plus 1, or 0 for an empty list, and its name is the prefix plus (size + 1). For
     * example, with three rows whose last z-order is 2, the new one is named with a 4 and gets
     * z-order 3.
     */
    private void addNewOverlay() {

        int lastItemZOrder;
        boolean allowAdding;

        allowAdding = true;
        if (!FreemiumManager.isPro(getContext())) {
            // The count limit applies only when FreemiumManager does not report pro; at or above
            // the limit a get-pro dialog is shown instead.
            if (overlaysDP.size() >= FreemiumManager.getFreeMaxOverlaysCount()) {
                allowAdding = false;

                FreemiumManager.displayGetProDialogForOverlaysCountLimit(getContext());
            }
        }

        if (allowAdding) {
            lastItemZOrder = -1;
            if (overlaysDP.size() > 0) {
                lastItemZOrder = overlaysDP.getItem(overlaysDP.size() - 1).getZOrder();
            }

            OverlaysDBEntry dbOverlay = new OverlaysDBEntry();
            dbOverlay.setName(getString(R.string.fragment_overlays_new_overlay_name_prefix) + " " + (overlaysDP.size() + 1));
            dbOverlay.setVisible(DBConsts.DB_TRUE_VALUE);
            dbOverlay.setZOrder(lastItemZOrder + 1);
            dbOverlay.setAlwaysActive(DBConsts.DB_TRUE_VALUE);

            // The id comes from the database insert and is copied into the OverlayData, so later
            // updates target the right row.
            long newOverlayId = overlaysDBService.insertOverlay(dbOverlay);
            dbOverlay.setId(newOverlayId);

            int newItemPosition;

            OverlayData overlayData = new OverlayData(newOverlayId);
            overlayData.setName(dbOverlay.getName());
            overlayData.setVisible(dbOverlay.getVisible() == DBConsts.DB_TRUE_VALUE);
            overlayData.setZOrder(dbOverlay.getZOrder());
            overlayData.setAlwaysActive(dbOverlay.getAlwaysActive() == DBConsts.DB_TRUE_VALUE);

            newItemPosition = overlaysDP.addItem(overlayData);

            overlaysRecyclerWrappedAdapter.notifyItemInserted(newItemPosition);
        }
    }

    /**
     * Puts the copy after the last row, using the same z-order rule as addNewOverlay, and adds a
     * space plus the suffix to its name. A null result from the service adds nothing. Times are
     * parsed with the same fallback as in loadOverlaysData.
     */
    private void duplicateOverlay(OverlayData targetOverlay) {

        int lastItemZOrder = -1;

        if (overlaysDP.size() > 0) {
            lastItemZOrder = overlaysDP.getItem(overlaysDP.size() - 1).getZOrder();
        }

        OverlaysDBEntry duplicateOverlay = overlaysDBService.duplicateOverlay(targetOverlay.getId(),
                " " + getString(R.string.fragment_overlays_duplicate_overlay_name_suffix),
                lastItemZOrder + 1);

        if (duplicateOverlay != null) {
            OverlayData newOverlayData = new OverlayData(duplicateOverlay.getId());

            newOverlayData.setName(duplicateOverlay.getName());
            newOverlayData.setVisible(duplicateOverlay.getVisible() == DBConsts.DB_TRUE_VALUE);
            newOverlayData.setZOrder(duplicateOverlay.getZOrder());
            newOverlayData.setAlwaysActive(duplicateOverlay.getAlwaysActive() == DBConsts.DB_TRUE_VALUE);
            try {
                newOverlayData.setActivationTime(DBModelUtils.dbTimeToCalendar(duplicateOverlay.getActivationTime()));
            } catch (ParseException e) {
                newOverlayData.setAlwaysActive(true);
                newOverlayData.setActivationTime(null);
            }
            try {
                newOverlayData.setDeactivationTime(DBModelUtils.dbTimeToCalendar(duplicateOverlay.getDeactivationTime()));
            } catch (ParseException e) {
                newOverlayData.setAlwaysActive(true);
                newOverlayData.setDeactivationTime(null);
            }

            int newItemPosition = overlaysDP.addItem(newOverlayData);
            overlaysRecyclerWrappedAdapter.notifyItemInserted(newItemPosition);

            reloadVisibleOverlaysInService();
        }

    }

    /**
     * A non-negative id means a deletion is waiting; the id is reset to -1 after the delete so the
     * row is never deleted twice. Called from onDelete, snackbar swipe or timeout, and onPause.
     */
    private void checkPendingOverlayDeletionFromDB() {

        // Check for any pending actual deletion of last deleted overlay ( by events on snackbar )
        if (pendingDeletionOverlayId >= 0) {
            overlaysDBService.deleteOverlay(pendingDeletionOverlayId);

            pendingDeletionOverlayId = -1;

            reloadVisibleOverlaysInService();
        }
    }

    /**
     * Sets zOrder to the index for every row between the two positions, inclusive, in either
     * direction. A range outside the list is skipped silently; for example, after the only row is
     * deleted the range is -1 to 0 and nothing changes.
     */
    private void updateOverlaysZOrders(int fromPosition, int toPosition) {

        int startPos = Math.min(fromPosition, toPosition);
        int endPos = Math.max(fromPosition, toPosition);

        if (startPos >= 0 && endPos < overlaysDP.size()) {
            for (int i = startPos; i <= endPos; ++i) {
                OverlayData currOverlay = overlaysDP.getItem(i);

                currOverlay.setZOrder(i);
            }
        }
    }

    /**
     * Binds only to a service that is already running while the settings are active. Flags 0 leave
     * out BIND_AUTO_CREATE, so binding never starts the service.
     */
    private synchronized void bindOverlayService() {

        if (OverlayService.isRunning() && this.settingsManager.isActive()) {

            Intent intent = new Intent(this.getActivity(), OverlayService.class);

            isOverlayServiceBindRequested = this.getActivity().bindService(intent, overlayServiceConnection, 0);
        }
    }

    /**
     * Unbinds whenever bindService succeeded, even if onServiceConnected never ran, and drops the
     * service reference at once.
     */
    private synchronized void unbindOverlayService() {

        // Unbinds whatever was bound, also before the connection came up or after the service
        // stopped.
        if (isOverlayServiceBindRequested) {
            this.getActivity().unbindService(overlayServiceConnection);
            isOverlayServiceBindRequested = false;
            overlayService = null;
        }
    }

    /**
     * Means connected, not just bind requested: it is true only after onServiceConnected.
     */
    private synchronized boolean isOverlayServiceBound() {
        return overlayService != null;
    }

    /**
     * Without a connection the reload is only flagged. The flag survives until some later
     * connection, so it stays set while the service is not running.
     */
    private synchronized void reloadVisibleOverlaysInService() {

        if (isOverlayServiceBound()) {
            overlayService.reloadVisibleOverlays();
        } else {
            pendingOverlayServiceShapesReload = true;
        }
    }

}
