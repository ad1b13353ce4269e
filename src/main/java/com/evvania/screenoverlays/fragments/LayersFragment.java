/*
 * Edits the layers of one overlay, where each layer holds one rectangle or ellipse shape. The
 * layers sit in a drag-to-reorder RecyclerView whose order sets their z-order, and below it are
 * controls for the selected layer's visibility, shape kind, color, opacity, fill style and
 * gradient, previewed on a sample canvas. Layers are read from the database in onCreate, or
 * rebuilt from the serialized InstanceState after recreation. Control edits change the in-memory
 * LayerData and set currSelectedLayerChanged; checkPendingDBUpdatesForSelectedLayer writes them to
 * the database before the selection moves and in onPause. Deletions wait behind an undo Snackbar,
 * and z-order changes are flushed in onPause. After each database change a bound OverlayService is
 * asked to reload visible overlays, or the request waits in pendingOverlayServiceShapesReload
 * until the service connects.
 */
package com.evvania.screenoverlays.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.evvania.screenoverlays.ApplicationExt;
import com.evvania.screenoverlays.FreemiumManager;
import com.evvania.screenoverlays.PositioningScreenActivity;
import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.SettingsManager;
import com.evvania.screenoverlays.TestScreenActivity;
import com.evvania.screenoverlays.components.overlaycanvas.OverlayCanvas;
import com.evvania.screenoverlays.db.DBHelper;
import com.evvania.screenoverlays.db.model.DBConsts;
import com.evvania.screenoverlays.db.model.EllipsesDBEntry;
import com.evvania.screenoverlays.db.model.IShapesDBEntry;
import com.evvania.screenoverlays.db.model.LayersDBEntry;
import com.evvania.screenoverlays.db.model.RectanglesDBEntry;
import com.evvania.screenoverlays.db.services.LayersDBService;
import com.evvania.screenoverlays.db.services.OverlaysDBService;
import com.evvania.screenoverlays.db.services.ShapesDBService;
import com.evvania.screenoverlays.fragments.common.AbstractDraggableDataProvider;
import com.evvania.screenoverlays.fragments.common.IFragmentManagerActivity;
import com.evvania.screenoverlays.fragments.common.IFragmentResultReceiver;
import com.evvania.screenoverlays.fragments.layers.IOnLayerClickListener;
import com.evvania.screenoverlays.fragments.layers.LayerAdapter;
import com.evvania.screenoverlays.fragments.layers.LayerData;
import com.evvania.screenoverlays.fragments.layers.LayerDataProvider;
import com.evvania.screenoverlays.fragments.layers.OverlayNameEditorDialog;
import com.evvania.screenoverlays.model.OverlayEllipse;
import com.evvania.screenoverlays.model.OverlayRect;
import com.evvania.screenoverlays.model.OverlayShape;
import com.evvania.screenoverlays.permissions.SystemAlertWindowFragmentPermissionChecker;
import com.evvania.screenoverlays.services.OverlayService;
import com.evvania.screenoverlays.util.GraphicUtils;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LayersFragment extends Fragment implements IFragmentResultReceiver {

    public static final String FRAGMENT_TAG = "LayersFragment";

    /**
     * Keys into the arguments Bundle built by newInstance. The name entry is rewritten by
     * onDialogOK, so the title set in onResume keeps a renamed overlay's name.
     */
    private static final String ARG_OVERLAY_ID = "overlayId";
    private static final String ARG_OVERLAY_NAME = "overlayName";

    /**
     * Bundle keys: one for the serialized shapes and selection, one for the layout manager's
     * Parcelable scroll state.
     */
    private static final String STATE_BUNDLE_INSTANCE = "InstanceState";
    private static final String STATE_BUNDLE_RECYCLERVIEW = "RecyclerViewState";

    /**
     * Request code for PositioningScreenActivity. It differs from the 200 used by the permission
     * checker, because onActivityResult passes every result to the checker and then tests for this
     * code.
     */
    private static final int SET_LAYER_POSITION_REQUEST_CODE = 0;

    /**
     * Implemented by the target fragment's result receiver; onDialogOK calls it with the overlay
     * id and the new name after the database update.
     */
    public interface IFragmentResult {
        void onOverlayEdited(long overlayId, String editedOverlayName);
    }

    /**
     * Obtained from the host activity in onAttach. startColorPicker is called when the color
     * swatch is tapped, and the chosen color comes back through
     * ColorPickerFragment.IFragmentResult.
     */
    public interface IActivityListener {
        void startColorPicker(int initialColor, String dialogTitle);
    }

    /**
     * Holds every layer's shape and the selected layer id across recreation. Custom readObject and
     * writeObject replace default field serialization with this stream layout: an int count, a
     * long selected id, then for each shape a UTF ShapeKind name followed by the shape's own data.
     */
    private static class InstanceState implements Serializable {

        private static final long serialVersionUID = 1L;

        public long selectedLayerId;
        public List<OverlayShape> layersShapes;

        /**
         * Starts with an empty list so onSaveInstanceState can add shapes straight away.
         */
        public InstanceState() {
            this.layersShapes = new ArrayList<>();
        }

        /**
         * Written to the stream as name() strings and read back with valueOf, so renaming a
         * constant makes earlier saved state unreadable.
         */
        private enum ShapeKind {
            RECT,
            ELLIPSE
        }

        /**
         * Re-creates the list because Java deserialization does not run this class's constructor,
         * which would leave layersShapes null.
         */
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            this.layersShapes = new ArrayList<>();
            // Reads in exactly the order writeObject wrote: the count first, then the selected id.
            int layersCount = s.readInt();
            this.selectedLayerId = s.readLong();
            for (int i = 0; i < layersCount; i++) {
                // valueOf throws IllegalArgumentException for a name that is not a ShapeKind
                // constant.
                ShapeKind shapeKind = ShapeKind.valueOf(s.readUTF());
                switch (shapeKind) {
                    case RECT:
                        // The stream constructor reads the data that the shape's writeObject
                        // produced after the tag.
                        this.layersShapes.add(new OverlayRect(s));
                        break;
                    case ELLIPSE:
                        this.layersShapes.add(new OverlayEllipse(s));
                        break;
                }
            }
        }

        /**
         * Writes the layout that readObject expects. The kind tag must come before each shape's
         * data, because the reader needs it to choose the matching constructor.
         */
        private void writeObject(ObjectOutputStream s) throws IOException {
            int layersCount = this.layersShapes.size();
            s.writeInt(layersCount);
            s.writeLong(this.selectedLayerId);
            for (int i = 0; i < layersCount; i++) {
                OverlayShape currShape = this.layersShapes.get(i);
                // The tag is chosen from the runtime class of the shape.
                if (currShape instanceof OverlayRect) {
                    s.writeUTF(ShapeKind.RECT.name());
                }
                else if (currShape instanceof OverlayEllipse) {
                    s.writeUTF(ShapeKind.ELLIPSE.name());
                }
                currShape.writeObject(s);
            }
        }
    }

    /**
     * Copied field by field into the arguments Bundle by newInstance.
     */
    public static class NewInstanceArguments {
        public long overlayId;
        public String overlayName;
    }

    private static final int SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE = 200;

    /**
     * Gates the test and positioning screens behind checkPermission and receives every
     * onActivityResult. It is rebuilt in each onCreateView because it takes the new mainContainer.
     */
    private SystemAlertWindowFragmentPermissionChecker systemAlertWindowPermissionChecker;

    /**
     * Null when the host activity does not implement IFragmentManagerActivity, and again after
     * onDetach. While it is null, tapping the color swatch does nothing.
     */
    private IActivityListener activityListener;
    private CoordinatorLayout mainContainer;
    private RecyclerView layersRecycler;
    /**
     * The adapter returned by the drag-drop manager around LayerAdapter. Every notify call in this
     * class goes through it, so the wrapper and the inner adapter stay in step.
     */
    private RecyclerView.Adapter layersRecyclerWrappedAdapter;
    private RecyclerViewDragDropManager layersRecyclerDragDropManager;
    /**
     * Layout manager scroll state captured when the view is torn down, so that onSaveInstanceState
     * can still store it while no RecyclerView exists.
     */
    private Parcelable layersRecyclerInstanceState;
    private FloatingActionButton addLayerFAB;
    private View layerEditingControlsContainer;
    private SwitchCompat visibleSwitch;
    private ToggleButton rectShapeBtn, ellipseShapeBtn;
    private View shapeColorRect;
    private AppCompatSeekBar opacitySeekBar;
    private ToggleButton fillStyleSolidBtn, fillStyleSideToSideBtn, fillStyleSideMiddleSideBtn, fillStyleSideMiddleSideInverseBtn;
    private View gradientControls;
    private AppCompatSeekBar gradientSeekBar;
    private OverlayCanvas exampleCanvas;
    private Button setPositionBtn;
    /**
     * The list order is the display order, and onPause writes each layer's index as its z-order.
     */
    private LayerDataProvider layersDP;
    /**
     * Device screen size from onCreate. It is passed to every shape conversion, and addNewLayer
     * swaps its axes for rotations of 90 and 270.
     */
    private Point screenSize;
    private SettingsManager settingsManager;
    private OverlaysDBService overlaysDBService;
    private LayersDBService layersDBService;
    private ShapesDBService shapesDBService;
    /**
     * The only LayerData whose selected flag is set. selectLayer keeps the flag and this field in
     * step.
     */
    private LayerData currSelectedLayer;
    /**
     * Marks in-memory edits to the selected layer that are not yet written to the database. It is
     * set by updateSelectedLayerData and onActivityResult, and cleared by
     * checkPendingDBUpdatesForSelectedLayer or by selecting nothing.
     */
    private boolean currSelectedLayerChanged;
    /**
     * Refreshed in each onResume; addNewLayer uses it to orient the default rectangle.
     */
    private int currDisplayRotation;
    /**
     * Id of a layer already removed from the list but not yet from the database; -1 means none.
     * The row is deleted on Snackbar swipe or timeout, on the next deletion, or in onPause, and
     * undo resets this to -1.
     */
    private long pendingDeletionLayerId = -1;
    /**
     * Set after a drag move or a deletion. onPause then rewrites the z-order of every layer.
     */
    private boolean areLayersZOrdersChanged;
    private OverlayService overlayService;
    /**
     * Result of bindService. It is true from the bind request onward, even before
     * onServiceConnected, so unbinding depends on it rather than on overlayService.
     */
    private boolean isOverlayServiceBindRequested;
    /**
     * Records a reload requested while no service was connected. onServiceConnected performs it
     * and clears the flag.
     */
    private boolean pendingOverlayServiceShapesReload;

    /**
     * Holds a color picker result that arrived while the fragment was not visible.
     * onViewStateRestored applies it.
     */
    private PendingReceivedResults pendingReceivedResults = new PendingReceivedResults();

    private static class PendingReceivedResults {
        private boolean arePendingResultsAvailable = false;
        private int selectedColor;

        public boolean arePendingResultsAvailable() {
            return arePendingResultsAvailable;
        }

        public void resetPendingResultsAvailability() {
            this.arePendingResultsAvailable = false;
        }

        public int getSelectedColor() {
            return selectedColor;
        }

        /**
         * Storing a color also raises the availability flag. A second result that arrives before
         * it is applied overwrites the first.
         */
        public void setSelectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            this.arePendingResultsAvailable = true;
        }
    }

    /**
     * With null arguments no Bundle is attached, yet onCreate and onResume read the overlay id and
     * name from getArguments().
     */
    public static LayersFragment newInstance(NewInstanceArguments arguments) {
        LayersFragment fragment = new LayersFragment();

        if (arguments != null) {
            Bundle args = new Bundle();
            args.putLong(ARG_OVERLAY_ID, arguments.overlayId);
            args.putString(ARG_OVERLAY_NAME, arguments.overlayName);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settingsManager = new SettingsManager(getContext());
        this.screenSize = GraphicUtils.getScreenSize(getActivity());
        // All three database services share the single database held by the application's
        // DBHelper, which requires the application object to be an ApplicationExt.
        DBHelper dbHelper = ((ApplicationExt) getActivity().getApplication()).getDBHelper();
        this.overlaysDBService = new OverlaysDBService(dbHelper.getDB());
        this.layersDBService = new LayersDBService(dbHelper.getDB());
        this.shapesDBService = new ShapesDBService(dbHelper.getDB());
        setHasOptionsMenu(true);

        // The move listener is registered before any items are added, so every later drag reports
        // its positions and marks z-orders as changed.
        this.layersDP = new LayerDataProvider();
        this.layersDP.setOnItemMovedListener(this.layersDPItemMovedListener);

        // On first creation the layers come from the database. On recreation they are rebuilt from
        // the serialized shapes, so unsaved edits survive without a database read.
        if (savedInstanceState == null) {
            loadLayersData(this.layersDP, getArguments().getLong(ARG_OVERLAY_ID));
        }
        else {
            // If the bundle lacks the entry, the list stays empty and nothing is selected.
            InstanceState instanceState = (InstanceState)savedInstanceState.getSerializable(STATE_BUNDLE_INSTANCE);

            if (instanceState != null) {
                List<OverlayShape> layersShapes = instanceState.layersShapes;
                for (OverlayShape currShape : layersShapes) {
                    LayerData layerData = new LayerData(currShape);
                    this.layersDP.addItem(layerData);

                    // Re-selects the layer whose id matches the saved selection. No adapter notify
                    // is needed because the adapter does not exist yet.
                    if (currShape.getId().equals(instanceState.selectedLayerId)) {
                        selectLayer(layerData);
                    }
                }

                this.layersRecyclerInstanceState = savedInstanceState.getParcelable(STATE_BUNDLE_RECYCLERVIEW);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layers, container, false);
        this.mainContainer = (CoordinatorLayout)view.findViewById(R.id.layersFragment);
        this.layersRecycler = (RecyclerView)view.findViewById(R.id.layersRecycler);
        this.layerEditingControlsContainer = view.findViewById(R.id.layerEditingControlsContainer);
        this.visibleSwitch = (SwitchCompat)view.findViewById(R.id.visibleSwitch);
        this.rectShapeBtn = (ToggleButton)view.findViewById(R.id.rectShapeBtn);
        this.ellipseShapeBtn = (ToggleButton)view.findViewById(R.id.ellipseShapeBtn);
        this.shapeColorRect = view.findViewById(R.id.shapeColorRect);
        this.opacitySeekBar = (AppCompatSeekBar) view.findViewById(R.id.opacitySeekBar);
        this.fillStyleSolidBtn = (ToggleButton)view.findViewById(R.id.fillStyleSolidBtn);
        this.fillStyleSideToSideBtn = (ToggleButton)view.findViewById(R.id.fillStyleSideToSideBtn);
        this.fillStyleSideMiddleSideBtn = (ToggleButton)view.findViewById(R.id.fillStyleSideMiddleSideBtn);
        this.fillStyleSideMiddleSideInverseBtn = (ToggleButton)view.findViewById(R.id.fillStyleSideMiddleSideInverseBtn);
        this.gradientControls = view.findViewById(R.id.gradientControls);
        this.gradientSeekBar = (AppCompatSeekBar)view.findViewById(R.id.gradientSeekBar);
        this.exampleCanvas = (OverlayCanvas)view.findViewById(R.id.exampleCanvas);
        // Sets the preview canvas's refresh rate to the MEDIUM level of
        // OverlayCanvas.CanvasRefreshSpeed.
        this.exampleCanvas.setRefreshSpeed(OverlayCanvas.CanvasRefreshSpeed.MEDIUM);
        this.setPositionBtn = (Button)view.findViewById(R.id.setPositionBtn);
        this.addLayerFAB = (FloatingActionButton)view.findViewById(R.id.addLayerFAB);

        // Opacity runs from 0 to the shape's maximum, and setSelectedOpacity clamps loaded values
        // to this range.
        this.opacitySeekBar.setMax(OverlayShape.getMaxAllowedOpacity());

        this.layersRecycler.setHasFixedSize(true);
        this.layersRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Buttons and the switch commit on click. The seek bars only redraw the preview while
        // moving and commit when the touch ends.
        this.visibleSwitch.setOnClickListener(this.visibleSwitchClickListener);
        this.rectShapeBtn.setOnClickListener(shapeBtnClickListener);
        this.ellipseShapeBtn.setOnClickListener(shapeBtnClickListener);
        this.shapeColorRect.setOnClickListener(this.shapeColorRectClickListener);
        this.opacitySeekBar.setOnSeekBarChangeListener(this.opacitySeekBarChangeListener);
        this.fillStyleSolidBtn.setOnClickListener(fillStyleBtnClickListener);
        this.fillStyleSideToSideBtn.setOnClickListener(fillStyleBtnClickListener);
        this.fillStyleSideMiddleSideBtn.setOnClickListener(fillStyleBtnClickListener);
        this.fillStyleSideMiddleSideInverseBtn.setOnClickListener(fillStyleBtnClickListener);
        this.gradientSeekBar.setOnSeekBarChangeListener(this.gradientSeekBarChangeListener);
        this.setPositionBtn.setOnClickListener(this.setPositionBtnClickListener);
        this.addLayerFAB.setOnClickListener(this.addLayerFABClickListener);

        // Cleared here; onViewStateRestored restores the scroll position straight from the saved
        // bundle.
        this.layersRecyclerInstanceState = null;

        this.systemAlertWindowPermissionChecker = new SystemAlertWindowFragmentPermissionChecker(this, this.mainContainer, SYSTEM_ALERT_WINDOW_PERMISSION_REQUEST_CODE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The drag manager wraps the item adapter. Adapter and animator are set before
        // attachRecyclerView hands the RecyclerView to the manager.
        this.layersRecyclerDragDropManager = new RecyclerViewDragDropManager();

        LayerAdapter itemAdapter = new LayerAdapter(this.layersDP, this.onLayerClickListener);
        this.layersRecyclerWrappedAdapter = this.layersRecyclerDragDropManager.createWrappedAdapter(itemAdapter);

        this.layersRecycler.setAdapter(this.layersRecyclerWrappedAdapter);
        this.layersRecycler.setItemAnimator(new RefactoredDefaultItemAnimator());
        this.layersRecyclerDragDropManager.attachRecyclerView(this.layersRecycler);

        // Only on first creation. On recreation onViewStateRestored loads the controls, and a null
        // selection hides them.
        if (savedInstanceState == null) {
            loadLayerControls(this.currSelectedLayer);
        }
    }

    @Override
    public void onDestroyView() {
        // Tears down in reverse order: the drag manager is released first, then the layout state
        // is captured before the adapter is detached, and finally the wrapper chain is released.
        if (this.layersRecyclerDragDropManager != null) {
            this.layersRecyclerDragDropManager.release();
            this.layersRecyclerDragDropManager = null;
        }

        if (this.layersRecycler != null) {
            this.layersRecyclerInstanceState = this.layersRecycler.getLayoutManager().onSaveInstanceState();
            this.layersRecycler.setItemAnimator(null);
            this.layersRecycler.setAdapter(null);
            this.layersRecycler = null;
        }

        if (this.layersRecyclerWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(this.layersRecyclerWrappedAdapter);
            this.layersRecyclerWrappedAdapter = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The fragment is going away for good, so the kept scroll state is dropped.
        this.layersRecyclerInstanceState = null;

        super.onDestroy();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onViewCreated, so the controls and RecyclerView exist. It fills the controls
        // for the restored selection and restores the scroll position.
        if (savedInstanceState != null) {
            InstanceState instanceState = (InstanceState) savedInstanceState.getSerializable(STATE_BUNDLE_INSTANCE);

            if (instanceState != null) {
                loadLayerControls(this.currSelectedLayer);

                Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(STATE_BUNDLE_RECYCLERVIEW);
                this.layersRecycler.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
            }
        }

        // A color that arrived while hidden is shown in the swatch. updateSelectedLayerData then
        // copies it into the selected layer and marks the layer changed.
        if (this.pendingReceivedResults.arePendingResultsAvailable()) {
            setSelectedColor(this.pendingReceivedResults.getSelectedColor());
            this.pendingReceivedResults.resetPendingResultsAvailability();
            updateSelectedLayerData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Snapshots every shape in list order. selectedLayerId keeps its default of 0 when no
        // layer is selected.
        InstanceState instanceState = new InstanceState();

        int layersCount = this.layersDP.size();
        for (int i = 0; i < layersCount; i++) {
            LayerData layerData = this.layersDP.getItem(i);
            instanceState.layersShapes.add(layerData.getShape());

            if (layerData.isSelected()) {
                instanceState.selectedLayerId = layerData.getId();
            }
        }

        outState.putSerializable(STATE_BUNDLE_INSTANCE, instanceState);

        // When the view is already destroyed, the state captured in onDestroyView is stored
        // instead.
        if (this.layersRecycler != null) {
            this.layersRecyclerInstanceState = this.layersRecycler.getLayoutManager().onSaveInstanceState();
        }

        outState.putParcelable(STATE_BUNDLE_RECYCLERVIEW, this.layersRecyclerInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is looked up through IFragmentManagerActivity and cast to
        // IActivityListener. A null result leaves the listener null.
        if (activity instanceof IFragmentManagerActivity) {
            this.activityListener = (IActivityListener)((IFragmentManagerActivity)activity).getActivityListenerForFragment(this);
        }
    }

    @Override
    public void onDetach() {
        this.activityListener = null;

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title comes from the arguments, which onDialogOK updates after a rename.
        getActivity().setTitle(getArguments().getString(ARG_OVERLAY_NAME));
        this.currDisplayRotation = GraphicUtils.getNaturalDisplayRotation(getContext());
        // Before the first layout the canvas has zero width and height, and updateExampleCanvas
        // sizes the preview from them. This one-shot listener draws once the size is known and
        // then removes itself, so later layout passes do not redraw.
        this.exampleCanvas.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                LayersFragment.this.exampleCanvas.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateExampleCanvas();
            }
        });

        // Binding happens on each resume and is undone in onPause, so the reference only lives
        // while the fragment is in the foreground.
        bindOverlayService();
    }

    @Override
    public void onPause() {
        // Cancels any drag first so the list order is final before z-orders are written.
        this.layersRecyclerDragDropManager.cancelDrag();

        // A pending deletion is committed first, then the selected layer's edits.
        // checkPendingDBUpdatesForSelectedLayer skips layers whose row no longer exists.
        checkPendingLayerDeletionFromDB();
        checkPendingDBUpdatesForSelectedLayer();

        if (this.areLayersZOrdersChanged) {
            // Each layer's z-order becomes its list index; for three layers, top to bottom, that
            // is 0, 1 and 2.
            for (int i = 0; i < this.layersDP.size(); i++) {
                LayerData currLayer = this.layersDP.getItem(i);
                this.layersDBService.updateLayerZOrder(currLayer.getId(), i);
            }
            this.areLayersZOrdersChanged = false;
            reloadVisibleOverlaysInService();
        }

        // Unbinds only after the reload requests above, so they can still reach a bound service.
        // If none was bound they leave the pending flag set for the next connection.
        unbindOverlayService();

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_layers_actionbar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only unknown items fall through to the superclass result.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.editOverlayNameAction:
                showOverlayNameEditorDialog();
                break;

            case R.id.testAction:
                startTestScreenActivity();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void startTestScreenActivity() {
        // When checkPermission returns false nothing is started here.
        if (this.systemAlertWindowPermissionChecker.checkPermission()) {
            Intent intent = new Intent(getActivity(), TestScreenActivity.class);
            // The test screen gets only the overlay id, so it sees what is stored in the database,
            // not unsaved in-memory edits.
            TestScreenActivity.InputArguments inputArguments = new TestScreenActivity.InputArguments(getArguments().getLong(ARG_OVERLAY_ID));
            intent.putExtra(TestScreenActivity.ARG_INPUT_ARGUMENTS, inputArguments);
            startActivity(intent);
        }
    }

    /**
     * Moves the selected flag from the old layer to the new one without notifying the adapter;
     * callers refresh the affected rows. Passing null clears the selection and drops the changed
     * flag, so callers first flush edits with checkPendingDBUpdatesForSelectedLayer.
     */
    private void selectLayer(LayerData layer) {
        if (this.currSelectedLayer != null) {
            this.currSelectedLayer.setSelected(false);
        }

        this.currSelectedLayer = layer;

        if (this.currSelectedLayer != null) {
            this.currSelectedLayer.setSelected(true);
        }
        else {
            this.currSelectedLayerChanged = false;
        }
    }

    /**
     * Writes the selected layer's in-memory shape to its layer row and shape row. If the layer was
     * switched between rectangle and ellipse, the old shape row is deleted and a new one of the
     * other kind is inserted under the same layer.
     */
    private void checkPendingDBUpdatesForSelectedLayer() {
        if ((this.currSelectedLayer != null) && this.currSelectedLayerChanged) {
            LayersDBEntry dbLayer = this.layersDBService.getLayerById(this.currSelectedLayer.getId());
            if (dbLayer != null) {
                IShapesDBEntry dbShape = this.shapesDBService.getShapeByLayerId(dbLayer.getId());
                if (dbShape != null) {
                    if (dbShape instanceof RectanglesDBEntry) {
                        if (this.currSelectedLayer.getShape() instanceof OverlayRect) {
                            // The conversion fills both the layer entry and the shape entry from
                            // the in-memory rectangle.
                            OverlayRect.overlayRectToDBLayerAndRectangle((OverlayRect)this.currSelectedLayer.getShape(), dbLayer, (RectanglesDBEntry)dbShape);
                            this.layersDBService.updateLayer(dbLayer);
                            this.shapesDBService.updateShape(dbShape);
                        }
                        else if (this.currSelectedLayer.getShape() instanceof OverlayEllipse) {
                            //The shape kind changed, so the old dbShape is deleted and a new one is inserted
                            this.shapesDBService.deleteShape(dbShape);
                            EllipsesDBEntry dbEllipse = new EllipsesDBEntry();
                            // Links the new shape row to the existing layer row before conversion
                            // and insertion.
                            dbEllipse.setLayer(dbLayer);
                            OverlayEllipse.overlayEllipseToDBLayerAndEllipse((OverlayEllipse) this.currSelectedLayer.getShape(), dbLayer, dbEllipse);
                            this.layersDBService.updateLayer(dbLayer);
                            this.shapesDBService.insertShape(dbEllipse);
                        }
                    }
                    else if (dbShape instanceof EllipsesDBEntry) {
                        if (this.currSelectedLayer.getShape() instanceof OverlayEllipse) {
                            OverlayEllipse.overlayEllipseToDBLayerAndEllipse((OverlayEllipse)this.currSelectedLayer.getShape(), dbLayer, (EllipsesDBEntry)dbShape);
                            this.layersDBService.updateLayer(dbLayer);
                            this.shapesDBService.updateShape(dbShape);
                        }
                        else if (this.currSelectedLayer.getShape() instanceof OverlayRect) {
                            //The shape kind changed, so the old dbShape is deleted and a new one is inserted
                            this.shapesDBService.deleteShape(dbShape);
                            RectanglesDBEntry dbRectangle = new RectanglesDBEntry();
                            dbRectangle.setLayer(dbLayer);
                            OverlayRect.overlayRectToDBLayerAndRectangle((OverlayRect)this.currSelectedLayer.getShape(), dbLayer, dbRectangle);
                            this.layersDBService.updateLayer(dbLayer);
                            this.shapesDBService.insertShape(dbRectangle);
                        }
                    }
                }
            }

            // The flag is cleared and the service reloaded even when no layer row was found, so a
            // missing row is not looked up again.
            this.currSelectedLayerChanged = false;
            reloadVisibleOverlaysInService();
        }
    }

    /**
     * Builds a LayerData for each layer row of the overlay. A layer is skipped when it has no
     * shape row or when its shape row is neither a rectangle nor an ellipse.
     */
    private void loadLayersData(LayerDataProvider layersDP, long overlayId) {
        List<LayersDBEntry> dbLayers = this.layersDBService.getLayersByOverlayId(overlayId);
        if (dbLayers != null) {
            for (LayersDBEntry currDBLayer : dbLayers) {
                IShapesDBEntry dbShape = this.shapesDBService.getShapeByLayerId(currDBLayer.getId());
                if (dbShape != null) {
                    OverlayShape shape = null;
                    if (dbShape instanceof RectanglesDBEntry) {
                        shape = OverlayRect.dbRectangleToOverlayRect(this.screenSize, currDBLayer, (RectanglesDBEntry)dbShape);
                    }
                    else if (dbShape instanceof EllipsesDBEntry) {
                        shape = OverlayEllipse.dbEllipseToOverlayEllipse(this.screenSize, currDBLayer, (EllipsesDBEntry)dbShape);
                    }
                    if (shape != null) {
                        LayerData layer = new LayerData(shape);
                        // Only DB_TRUE_VALUE counts as visible; any other stored value loads the
                        // layer hidden.
                        layer.setVisible(currDBLayer.getVisible() == DBConsts.DB_TRUE_VALUE);
                        layersDP.addItem(layer);
                    }
                }
            }

            // The first layer starts selected. No notify is needed because this runs in onCreate,
            // before the adapter exists.
            if (layersDP.size() > 0) {
                LayerData firstLayer = layersDP.getItem(0);
                selectLayer(firstLayer);
            }
        }
    }

    private void addNewLayer() {
        //Check if the limit for layers per overlay is reached
        if (FreemiumManager.isPro(getContext()) || (layersDP.size() < FreemiumManager.getFreeMaxLayersPerOverlayCount())) {
            // Saves the current layer's edits before the selection moves to the new layer.
            checkPendingDBUpdatesForSelectedLayer();

            // The new layer goes one above the last list item: an empty list gives z-order 0, and
            // a last z-order of 4 gives 5.
            int lastItemZOrder = -1;

            if (this.layersDP.size() > 0) {
                lastItemZOrder = this.layersDP.getItem(this.layersDP.size() - 1).getShape().getZOrder();
            }

            LayersDBEntry dbLayer = new LayersDBEntry();
            dbLayer.setZOrder(lastItemZOrder + 1);
            dbLayer.setVisible(DBConsts.DB_TRUE_VALUE);
            dbLayer.setOverlay(this.overlaysDBService.getOverlayById(getArguments().getLong(ARG_OVERLAY_ID)));
            // The id returned by the insert is stored on the entry, so the shape row and the
            // in-memory rectangle carry it.
            long newLayerId = this.layersDBService.insertLayer(dbLayer);
            dbLayer.setId(newLayerId);

            RectanglesDBEntry dbRectangle = new RectanglesDBEntry();
            int currScreenWidth = this.screenSize.x;
            int currScreenHeight = this.screenSize.y;
            // For rotations of 90 and 270 the axes are swapped. With a screenSize of 1080x1920 and
            // ROTATION_90, the rectangle is 1920 wide, starts at y 270 and is 540 high.
            if ((this.currDisplayRotation == Surface.ROTATION_90) || (this.currDisplayRotation == Surface.ROTATION_270)) {
                currScreenWidth = this.screenSize.y;
                currScreenHeight = this.screenSize.x;
            }
            // Default rectangle: red, opacity 15, no gradient, no rotation, solid, full width and
            // covering the middle half of the height, from 25% to 75%.
            dbRectangle.setColor(Color.RED);
            dbRectangle.setOpacity(15);
            dbRectangle.setGradientSize(0);
            dbRectangle.setRotation(0);
            dbRectangle.setX(0);
            dbRectangle.setY(currScreenHeight * 0.25f);
            dbRectangle.setWidth(currScreenWidth);
            dbRectangle.setHeight(currScreenHeight * 0.5f);
            dbRectangle.setFillStyle(OverlayRect.overlayRectToDBRectangleFillStyle(OverlayRect.FillStyle.SOLID));
            dbRectangle.setLayer(dbLayer);
            this.shapesDBService.insertShape(dbRectangle);

            // Converting back from the stored entries keeps the in-memory shape identical to what
            // was written.
            OverlayRect rectangle = OverlayRect.dbRectangleToOverlayRect(this.screenSize, dbLayer, dbRectangle);
            LayerData layerData = new LayerData(rectangle);
            int newItemPosition = this.layersDP.addItem(layerData);

            // The old selection's position is found before selectLayer clears its flag, so that
            // row can be redrawn as unselected.
            int prevSelectedLayerPosition = -1;
            if (this.currSelectedLayer != null) {
                prevSelectedLayerPosition = this.layersDP.getItemPositionById(this.currSelectedLayer.getId());
            }

            selectLayer(layerData);
            loadLayerControls(layerData);

            if (prevSelectedLayerPosition != -1) {
                this.layersRecyclerWrappedAdapter.notifyItemChanged(prevSelectedLayerPosition);
            }
            this.layersRecyclerWrappedAdapter.notifyItemInserted(newItemPosition);

            reloadVisibleOverlaysInService();
        }
        else {
            FreemiumManager.displayGetProDialogForLayersPerOverlayCountLimit(getContext());
        }
    }

    /**
     * Only updates the in-memory layer. The database write waits for
     * checkPendingDBUpdatesForSelectedLayer, unlike the list row's toggle, which writes at once.
     */
    private View.OnClickListener visibleSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            updateSelectedLayerData();
        }
    };

    private View.OnClickListener shapeColorRectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activityListener != null) {
                // The current color is read from the swatch's ColorDrawable background set by
                // setSelectedColor. The overlay name is passed as the picker's title.
                activityListener.startColorPicker(((ColorDrawable) shapeColorRect.getBackground()).getColor(), getArguments().getString(ARG_OVERLAY_NAME));
            }
        }
    };

    private View.OnClickListener shapeBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggling the button first keeps the two shape buttons exclusive;
            // updateSelectedLayerData then reads which one is checked.
            setSelectedShapeBtn((ToggleButton)view);
            updateSelectedLayerData();
        }
    };

    private SeekBar.OnSeekBarChangeListener opacitySeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only redraws the preview. The value reaches the layer when the touch ends, and
            // programmatic setProgress calls also land here.
            updateExampleCanvas();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Commits the final value once, at the end of the drag.
            updateSelectedLayerData();
        }
    };

    private View.OnClickListener fillStyleBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Makes the four fill style buttons exclusive before their state is read back into the
            // layer.
            setSelectedFillStyleBtn((ToggleButton)view);
            updateSelectedLayerData();
        }
    };

    private SeekBar.OnSeekBarChangeListener gradientSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateExampleCanvas();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // As with opacity, the layer is updated only when the touch ends.
            updateSelectedLayerData();
        }
    };

    private View.OnClickListener setPositionBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Needs a selected layer and the overlay permission. The current shape goes to the
            // positioning screen, and its result returns through onActivityResult under
            // SET_LAYER_POSITION_REQUEST_CODE.
            if (currSelectedLayer != null) {
                if (systemAlertWindowPermissionChecker.checkPermission()) {
                    Intent intent = new Intent(getActivity(), PositioningScreenActivity.class);
                    PositioningScreenActivity.InputArguments inputArguments = new PositioningScreenActivity.InputArguments();
                    inputArguments.shape = currSelectedLayer.getShape();
                    intent.putExtra(PositioningScreenActivity.ARG_INPUT_ARGUMENTS, inputArguments);
                    startActivityForResult(intent, SET_LAYER_POSITION_REQUEST_CODE);
                }
            }
        }
    };

    private AbstractDraggableDataProvider.OnItemMovedListener<LayerData> layersDPItemMovedListener = new AbstractDraggableDataProvider.OnItemMovedListener<LayerData>() {
        @Override
        public void onItemMoved(LayerData item, int fromPosition, int toPosition) {
            // Renumbers in memory only the moved range. Moving from 4 to 1 sets the z-orders at
            // positions 1 to 4 to 1, 2, 3 and 4; onPause writes them to the database.
            updateLayersZOrders(fromPosition, toPosition);
            areLayersZOrdersChanged = true;
        }
    };

    private View.OnClickListener addLayerFABClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addNewLayer();
        }
    };

    private IOnLayerClickListener onLayerClickListener = new IOnLayerClickListener() {
        @Override
        public void onLayerSelected(LayerData layerData) {
            // Flushes the outgoing layer's edits and redraws its row as unselected. Re-tapping the
            // selected layer goes through the same steps.
            if (currSelectedLayer != null) {
                checkPendingDBUpdatesForSelectedLayer();
                currSelectedLayer.setSelected(false);
                layersRecyclerWrappedAdapter.notifyItemChanged(layersDP.getItemPosition(currSelectedLayer));
            }

            selectLayer(layerData);
            loadLayerControls(currSelectedLayer);
            layersRecyclerWrappedAdapter.notifyItemChanged(layersDP.getItemPosition(currSelectedLayer));
        }

        @Override
        public void onVisibilityChanged(LayerData layerData) {
            // Visibility toggled from the list is written to the database immediately.
            layersDBService.updateLayerVisibility(layerData.getId(), layerData.isVisible());
            layersRecyclerWrappedAdapter.notifyItemChanged(layersDP.getItemPosition(layerData));

            // Keeps the editing switch in step when the toggled layer is the one being edited.
            if ((currSelectedLayer != null) && (currSelectedLayer.getId() == layerData.getId())) {
                visibleSwitch.setChecked(layerData.isVisible());
            }

            reloadVisibleOverlaysInService();
        }

        @Override
        public void onDelete(LayerData layerData) {
            // Deleting the selected layer moves the selection to the next layer, or to the
            // previous one when it was last, or to none when it was the only one. In a list of
            // three, deleting index 2 selects index 1, and deleting index 0 selects index 1.
            if ((currSelectedLayer != null) && (currSelectedLayer.getId() == layerData.getId())) {
                checkPendingDBUpdatesForSelectedLayer();

                int currSelectedLayerPosition = layersDP.getItemPosition(currSelectedLayer);
                LayerData newSelectedLayer = null;

                if (currSelectedLayerPosition == (layersDP.size() - 1)) {
                    if (layersDP.size() > 1) {
                        newSelectedLayer = layersDP.getItem(currSelectedLayerPosition - 1);
                    }
                }
                else {
                    newSelectedLayer = layersDP.getItem(currSelectedLayerPosition + 1);
                }

                selectLayer(newSelectedLayer);
                loadLayerControls(newSelectedLayer);

                if (newSelectedLayer != null) {
                    layersRecyclerWrappedAdapter.notifyItemChanged(layersDP.getItemPosition(newSelectedLayer));
                }
            }

            // Commits any earlier pending deletion first, so only the most recent deletion can be
            // undone.
            checkPendingLayerDeletionFromDB();
            pendingDeletionLayerId = layerData.getId();
            int itemPosition = layersDP.getItemPosition(layerData);
            // The removed item stays recoverable through undoLastRemoval until the Snackbar action
            // is used or another removal happens.
            layersDP.removeItem(itemPosition);
            // Renumbers the positions from the removed index to the end. Removing index 1 of five
            // renumbers positions 1 to 3. Removing the last item produces a range past the end, so
            // nothing changes.
            updateLayersZOrders(itemPosition, layersDP.size() - 1);
            areLayersZOrdersChanged = true;
            layersRecyclerWrappedAdapter.notifyItemRemoved(itemPosition);
            //noinspection WrongConstant
            Snackbar.make(mainContainer, getString(R.string.fragment_layers_snackbar_layer_deleted_msg), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.fragment_layers_snackbar_undo_delete_action), onSnackbarUndoDeleteClick)
                    .setCallback(snackbarCallback)
                    .show();
        }
    };

    /**
     * The database row is deleted only when the Snackbar is swiped away or times out. Other
     * dismissals leave the pending id for undo, the next deletion or onPause.
     */
    private Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);

            if ((event == DISMISS_EVENT_SWIPE) || (event == DISMISS_EVENT_TIMEOUT)) {
                checkPendingLayerDeletionFromDB();
            }
        }

        @Override
        public void onShown(Snackbar snackbar) {
            super.onShown(snackbar);
        }
    };

    private View.OnClickListener onSnackbarUndoDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // undoLastRemoval returns the position it restored, which is announced to the adapter.
            // Clearing the pending id keeps the row in the database.
            layersRecyclerWrappedAdapter.notifyItemInserted(layersDP.undoLastRemoval());
            pendingDeletionLayerId = -1;
        }
    };

    private ColorPickerFragment.IFragmentResult colorPickerFragmentResult = new ColorPickerFragment.IFragmentResult() {
        @Override
        public void onColorPickerResult(int selectedColor) {
            // A hidden fragment cannot update its controls, so the color is stored and applied in
            // onViewStateRestored.
            if (isVisible()) {
                setSelectedColor(selectedColor);
                updateSelectedLayerData();
            }
            else {
                pendingReceivedResults.setSelectedColor(selectedColor);
            }
        }
    };

    private OverlayNameEditorDialog.IFragmentResult overlayNameEditorDialogResult = new OverlayNameEditorDialog.IFragmentResult() {
        @Override
        public void onDialogOK(String overlayName) {
            // The new name goes to the title, the arguments Bundle (for later onResume calls) and
            // the database. The target fragment is then told.
            getActivity().setTitle(overlayName);
            getArguments().putString(ARG_OVERLAY_NAME, overlayName);
            LayersFragment.this.overlaysDBService.updateOverlayName(getArguments().getLong(ARG_OVERLAY_ID), overlayName);

            Fragment targetFragment = getTargetFragment();
            if ((targetFragment != null) && (targetFragment instanceof IFragmentResultReceiver)) {
                // The target's receiver for this fragment is cast to IFragmentResult.
                IFragmentResult resultManager = (IFragmentResult)((IFragmentResultReceiver)targetFragment).getResultReceiverForFragment(LayersFragment.this);
                resultManager.onOverlayEdited(getArguments().getLong(ARG_OVERLAY_ID), overlayName);
            }
        }

        @Override
        public void onDialogCancel() {

        }
    };

    /**
     * Fills the editing controls from a layer, or hides them for null. The setters only call
     * setChecked, setProgress and setBackgroundColor, none of which fire the click or
     * stop-tracking listeners, so loading never marks the layer changed.
     */
    private void loadLayerControls(LayerData layerData) {
        if (layerData != null) {
            this.layerEditingControlsContainer.setVisibility(View.VISIBLE);
            this.visibleSwitch.setChecked(layerData.isVisible());

            OverlayShape shape = layerData.getShape();
            if (shape instanceof OverlayRect) {
                // The shape button is set first because it also swaps the fill style icons to
                // match the shape.
                setSelectedShapeBtn(this.rectShapeBtn);
            }
            else if (shape instanceof OverlayEllipse) {
                setSelectedShapeBtn(this.ellipseShapeBtn);
            }

            setSelectedColor(shape.getColor());
            setSelectedOpacity(shape.getOpacity());

            if (shape instanceof OverlayRect) {
                OverlayRect.FillStyle fillStyle = ((OverlayRect)shape).getFillStyle();
                switch (fillStyle) {
                    case SOLID:
                        setSelectedFillStyleBtn(this.fillStyleSolidBtn);
                        break;

                    case SIDE_TO_SIDE:
                        setSelectedFillStyleBtn(this.fillStyleSideToSideBtn);
                        break;

                    case SIDE_MIDDLE_SIDE:
                        setSelectedFillStyleBtn(this.fillStyleSideMiddleSideBtn);
                        break;

                    case SIDE_MIDDLE_SIDE_INVERSE:
                        setSelectedFillStyleBtn(this.fillStyleSideMiddleSideInverseBtn);
                        break;
                }
            }
            else if (shape instanceof OverlayEllipse) {
                OverlayEllipse.FillStyle fillStyle = ((OverlayEllipse)shape).getFillStyle();
                switch (fillStyle) {
                    case SOLID:
                        setSelectedFillStyleBtn(this.fillStyleSolidBtn);
                        break;

                    case SIDE_TO_SIDE:
                        setSelectedFillStyleBtn(this.fillStyleSideToSideBtn);
                        break;

                    case SIDE_MIDDLE_SIDE:
                        setSelectedFillStyleBtn(this.fillStyleSideMiddleSideBtn);
                        break;

                    case SIDE_MIDDLE_SIDE_INVERSE:
                        setSelectedFillStyleBtn(this.fillStyleSideMiddleSideInverseBtn);
                        break;
                }
            }

            // Out-of-range gradient sizes are clamped to the seek bar's range.
            setSelectedGradient(shape.getGradientFullColorAreaSize());
        }
        else {
            // INVISIBLE rather than GONE keeps the layout's space reserved.
            this.layerEditingControlsContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies every control back into the selected layer. A shape kind change replaces the shape
     * through toEllipse or toRect, and the other properties are applied to the new object. The row
     * is redrawn and the layer marked changed, but the database write waits.
     */
    private void updateSelectedLayerData() {
        if (this.currSelectedLayer != null) {
            LayerData layerData = this.currSelectedLayer;
            layerData.setVisible(LayersFragment.this.visibleSwitch.isChecked());
            OverlayShape shape = layerData.getShape();

            if (shape instanceof OverlayRect) {
                if (ellipseShapeBtn.isChecked()) {
                    layerData.setShape(OverlayRect.toEllipse(this.screenSize, (OverlayRect)shape));
                    // The reference is refreshed so the following setters reach the converted
                    // shape, not the discarded one.
                    shape = layerData.getShape();
                }
            }
            else if (shape instanceof OverlayEllipse) {
                if (rectShapeBtn.isChecked()) {
                    layerData.setShape(OverlayEllipse.toRect(this.screenSize, (OverlayEllipse)shape));
                    shape = layerData.getShape();
                }
            }

            shape.setColor(((ColorDrawable) this.shapeColorRect.getBackground()).getColor());
            shape.setOpacity(this.opacitySeekBar.getProgress());

            if (shape instanceof OverlayRect) {
                // Of the three non-solid buttons, the first one checked wins; if none is checked
                // the fill style is SOLID.
                OverlayRect.FillStyle fillStyle = OverlayRect.FillStyle.SOLID;

                if (this.fillStyleSideToSideBtn.isChecked()) {
                    fillStyle = OverlayRect.FillStyle.SIDE_TO_SIDE;
                }
                else if (this.fillStyleSideMiddleSideBtn.isChecked()) {
                    fillStyle = OverlayRect.FillStyle.SIDE_MIDDLE_SIDE;
                }
                else if (this.fillStyleSideMiddleSideInverseBtn.isChecked()) {
                    fillStyle = OverlayRect.FillStyle.SIDE_MIDDLE_SIDE_INVERSE;
                }

                ((OverlayRect)shape).setFillStyle(fillStyle);
            }
            else if (shape instanceof OverlayEllipse) {
                OverlayEllipse.FillStyle fillStyle = OverlayEllipse.FillStyle.SOLID;

                if (this.fillStyleSideToSideBtn.isChecked()) {
                    fillStyle = OverlayEllipse.FillStyle.SIDE_TO_SIDE;
                }
                else if (this.fillStyleSideMiddleSideBtn.isChecked()) {
                    fillStyle = OverlayEllipse.FillStyle.SIDE_MIDDLE_SIDE;
                }
                else if (this.fillStyleSideMiddleSideInverseBtn.isChecked()) {
                    fillStyle = OverlayEllipse.FillStyle.SIDE_MIDDLE_SIDE_INVERSE;
                }

                ((OverlayEllipse)shape).setFillStyle(fillStyle);
            }

            // Gradient size is copied for every fill style, even though its controls are hidden
            // for SOLID.
            shape.setGradientFullColorAreaSize(this.gradientSeekBar.getProgress());

            this.layersRecyclerWrappedAdapter.notifyItemChanged(this.layersDP.getItemPosition(layerData));
            this.currSelectedLayerChanged = true;
        }
    }

    /**
     * Draws a single shape filling the whole canvas, built from the current control values rather
     * than the stored layer, so unsaved changes show at once. If neither shape button is checked
     * the canvas is only cleared.
     */
    private void updateExampleCanvas() {
        this.exampleCanvas.clear();

        if (this.rectShapeBtn.isChecked()) {
            OverlayRect.FillStyle fillStyle = OverlayRect.FillStyle.SOLID;

            if (this.fillStyleSideToSideBtn.isChecked()) {
                fillStyle = OverlayRect.FillStyle.SIDE_TO_SIDE;
            }
            else if (this.fillStyleSideMiddleSideBtn.isChecked()) {
                fillStyle = OverlayRect.FillStyle.SIDE_MIDDLE_SIDE;
            }
            else if (this.fillStyleSideMiddleSideInverseBtn.isChecked()) {
                fillStyle = OverlayRect.FillStyle.SIDE_MIDDLE_SIDE_INVERSE;
            }

            this.exampleCanvas.addShape(new OverlayRect(this.screenSize, 0L, new RectF(0, 0, this.exampleCanvas.getWidth(), this.exampleCanvas.getHeight()), ((ColorDrawable) shapeColorRect.getBackground()).getColor(), this.opacitySeekBar.getProgress(), 0, fillStyle, this.gradientSeekBar.getProgress(), 0));
        }
        else if (this.ellipseShapeBtn.isChecked()) {
            OverlayEllipse.FillStyle fillStyle = OverlayEllipse.FillStyle.SOLID;

            if (this.fillStyleSideToSideBtn.isChecked()) {
                fillStyle = OverlayEllipse.FillStyle.SIDE_TO_SIDE;
            }
            else if (this.fillStyleSideMiddleSideBtn.isChecked()) {
                fillStyle = OverlayEllipse.FillStyle.SIDE_MIDDLE_SIDE;
            }
            else if (this.fillStyleSideMiddleSideInverseBtn.isChecked()) {
                fillStyle = OverlayEllipse.FillStyle.SIDE_MIDDLE_SIDE_INVERSE;
            }

            this.exampleCanvas.addShape(new OverlayEllipse(this.screenSize, 0L, new RectF(0, 0, this.exampleCanvas.getWidth(), this.exampleCanvas.getHeight()), ((ColorDrawable) shapeColorRect.getBackground()).getColor(), this.opacitySeekBar.getProgress(), 0, fillStyle, this.gradientSeekBar.getProgress(), 0));
        }
    }

    /**
     * Keeps the two shape buttons exclusive and swaps the four fill style icons to the chosen
     * shape's set. Any other button only triggers a redraw.
     */
    private void setSelectedShapeBtn(ToggleButton selectedShapeBtn) {
        if (selectedShapeBtn == this.rectShapeBtn) {
            this.rectShapeBtn.setChecked(true);
            this.ellipseShapeBtn.setChecked(false);
            this.fillStyleSolidBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rect_solid_black_24dp, 0, 0, 0);
            this.fillStyleSideToSideBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rect_sidetoside_black_24dp, 0, 0, 0);
            this.fillStyleSideMiddleSideBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rect_sidemiddleside_black_24dp, 0, 0, 0);
            this.fillStyleSideMiddleSideInverseBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rect_sidemiddlesideinverse_black_24dp, 0, 0, 0);
        }
        else if (selectedShapeBtn == this.ellipseShapeBtn) {
            this.ellipseShapeBtn.setChecked(true);
            this.rectShapeBtn.setChecked(false);
            this.fillStyleSolidBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ellipse_solid_black_24dp, 0, 0, 0);
            this.fillStyleSideToSideBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ellipse_sidetoside_black_24dp, 0, 0, 0);
            this.fillStyleSideMiddleSideBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ellipse_sidemiddleside_black_24dp, 0, 0, 0);
            this.fillStyleSideMiddleSideInverseBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ellipse_sidemiddlesideinverse_black_24dp, 0, 0, 0);
        }

        updateExampleCanvas();
    }

    private void setSelectedColor(int color) {
        // The swatch background is where updateSelectedLayerData, updateExampleCanvas and the
        // picker launch read the color back from.
        this.shapeColorRect.setBackgroundColor(color);

        updateExampleCanvas();
    }

    /**
     * Checks the given fill style button and unchecks the other three. Gradient controls are shown
     * only for a non-solid style.
     */
    private void setSelectedFillStyleBtn(ToggleButton selectedFillStyleBtn) {
        selectedFillStyleBtn.setChecked(true);

        if (selectedFillStyleBtn != this.fillStyleSolidBtn) {
            this.fillStyleSolidBtn.setChecked(false);
            this.gradientControls.setVisibility(View.VISIBLE);
        }
        else {
            this.gradientControls.setVisibility(View.INVISIBLE);
        }

        if (selectedFillStyleBtn != this.fillStyleSideToSideBtn) {
            this.fillStyleSideToSideBtn.setChecked(false);
        }
        if (selectedFillStyleBtn != this.fillStyleSideMiddleSideBtn) {
            this.fillStyleSideMiddleSideBtn.setChecked(false);
        }
        if (selectedFillStyleBtn != this.fillStyleSideMiddleSideInverseBtn) {
            this.fillStyleSideMiddleSideInverseBtn.setChecked(false);
        }

        updateExampleCanvas();
    }

    private void setSelectedOpacity(int value) {
        // Clamps into the seek bar's range: with a maximum of 80, 95 becomes 80 and -3 becomes 0.
        value = Math.max(0, value);
        value = Math.min(this.opacitySeekBar.getMax(), value);
        this.opacitySeekBar.setProgress(value);

        updateExampleCanvas();
    }

    private void setSelectedGradient(int value) {
        // Same clamping, against the gradient seek bar's maximum.
        value = Math.max(0, value);
        value = Math.min(this.gradientSeekBar.getMax(), value);
        this.gradientSeekBar.setProgress(value);

        updateExampleCanvas();
    }

    private void showOverlayNameEditorDialog() {
        OverlayNameEditorDialog.NewInstanceArguments arguments = new OverlayNameEditorDialog.NewInstanceArguments();
        // The dialog starts from the activity title, which mirrors the current overlay name.
        arguments.overlayName = getActivity().getTitle().toString();
        DialogFragment dialog = OverlayNameEditorDialog.newInstance(arguments);
        // Shown as a child fragment; its result reaches this fragment through
        // getResultReceiverForFragment.
        dialog.show(getChildFragmentManager(), null);
    }

    private void checkPendingLayerDeletionFromDB() {
        // Database ids are taken to be non-negative here, so -1 serves as the empty value.
        if (this.pendingDeletionLayerId >= 0) {
            this.layersDBService.deleteLayer(this.pendingDeletionLayerId);
            this.pendingDeletionLayerId = -1;
            reloadVisibleOverlaysInService();
        }
    }

    /**
     * Sets each shape's z-order to its index over the inclusive range between the two positions,
     * in either order. A range that runs outside the list is skipped entirely.
     */
    private void updateLayersZOrders(int fromPosition, int toPosition) {
        int startPos = Math.min(fromPosition, toPosition);
        int endPos = Math.max(fromPosition, toPosition);

        if ((startPos >= 0) && (endPos < this.layersDP.size())) {
            for (int i = startPos; i <= endPos; i++) {
                LayerData currLayer = this.layersDP.getItem(i);
                currLayer.getShape().setZOrder(i);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the permission checker first, whatever its request code.
        this.systemAlertWindowPermissionChecker.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == SET_LAYER_POSITION_REQUEST_CODE) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            // The edited shape from the positioning screen replaces the selected layer's shape.
            // The controls and the row are refreshed, and the layer is marked for the next
            // database flush.
            PositioningScreenActivity.OutputArguments outputArguments = (PositioningScreenActivity.OutputArguments)data.getSerializableExtra(PositioningScreenActivity.ARG_OUTPUT_ARGUMENTS);
            if (outputArguments.shape != null) {
                this.currSelectedLayer.setShape(outputArguments.shape);
                loadLayerControls(this.currSelectedLayer);
                this.layersRecyclerWrappedAdapter.notifyItemChanged(this.layersDP.getItemPosition(this.currSelectedLayer));
                this.currSelectedLayerChanged = true;
            }
        }
    }

    @Override
    public Object getResultReceiverForFragment(Fragment fragmentInstance) {
        Object fragmentResultManager = null;

        if (fragmentInstance instanceof ColorPickerFragment) {
            fragmentResultManager = this.colorPickerFragmentResult;
        }
        else if (fragmentInstance instanceof OverlayNameEditorDialog) {
            fragmentResultManager = this.overlayNameEditorDialogResult;
        }

        return fragmentResultManager;
    }

    private synchronized void bindOverlayService() {
        // Binds only when the service is already running and overlays are active. Flags of 0 omit
        // BIND_AUTO_CREATE, so this bind never starts the service.
        if (OverlayService.isRunning() && this.settingsManager.isActive()) {
            Intent intent = new Intent(getActivity(), OverlayService.class);
            this.isOverlayServiceBindRequested = getActivity().bindService(intent, this.overlayServiceConnection, 0);
        }
    }

    private synchronized void unbindOverlayService() {
        // Unbinds whatever was bound, also before the connection came up or after the service
        // stopped.
        if (this.isOverlayServiceBindRequested) {
            getActivity().unbindService(this.overlayServiceConnection);
            this.isOverlayServiceBindRequested = false;
            this.overlayService = null;
        }
    }

    private synchronized boolean isOverlayServiceBound() {
        // Bound means connected: the bind request alone does not count.
        return (this.overlayService != null);
    }

    private synchronized void reloadVisibleOverlaysInService() {
        // Without a connection the reload is remembered and carried out by the next
        // onServiceConnected, possibly after a later onResume.
        if (isOverlayServiceBound()) {
            this.overlayService.reloadVisibleOverlays();
        }
        else {
            this.pendingOverlayServiceShapesReload = true;
        }
    }

    /**
     * Service callbacks take the same fragment lock as the synchronized bind, unbind and reload
     * methods.
     */
    private ServiceConnection overlayServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (LayersFragment.this) {
                // The binder is cast to the in-process LocalBinder type to obtain the service
                // object directly.
                OverlayService.LocalBinder binder = (OverlayService.LocalBinder)service;
                LayersFragment.this.overlayService = binder.getService();

                if (LayersFragment.this.pendingOverlayServiceShapesReload) {
                    LayersFragment.this.overlayService.reloadVisibleOverlays();
                    LayersFragment.this.pendingOverlayServiceShapesReload = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (LayersFragment.this) {
                // Only the reference is dropped. isOverlayServiceBindRequested stays true, so
                // onPause still unbinds.
                LayersFragment.this.overlayService = null;
            }
        }
    };
}
