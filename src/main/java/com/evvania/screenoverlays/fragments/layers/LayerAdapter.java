/*
 * Binds the layers held by a LayerDataProvider to cards in a RecyclerView and lets the user
 * reorder them by dragging. Each card shows the shape kind, a visibility icon, the shape's color
 * and accent colors when the layer is selected. Clicks on a card, its visibility button or its
 * delete button go to one IOnLayerClickListener. Drag moves are applied to the provider first and
 * only then announced to the RecyclerView, so the list and its data keep the same order.
 */
package com.evvania.screenoverlays.fragments.layers;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.fragments.common.ViewUtils;
import com.evvania.screenoverlays.model.OverlayEllipse;
import com.evvania.screenoverlays.model.OverlayRect;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

public class LayerAdapter extends RecyclerView.Adapter<LayerViewHolder>
        implements DraggableItemAdapter<LayerViewHolder> {
    private static final String TAG = LayerAdapter.class.getSimpleName();

    private LayerDataProvider dataProvider;
    private IOnLayerClickListener layerClickListener;

    public LayerAdapter(LayerDataProvider dataProvider, IOnLayerClickListener layerClickListener) {
        this.dataProvider = dataProvider;
        this.layerClickListener = layerClickListener;

        // Item ids come from the shape ids, so every shape in the provider needs its own id for
        // stable ids to track cards across moves.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return dataProvider.getItem(position).getId();
    }

    @Override
    public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_layers_layer_card, parent, false);

        // One interceptor per holder serves all three clickable views and tells them apart by view
        // id.
        LayerViewHolder holder = new LayerViewHolder(v);

        // Custom listener's
        OnLayerClickListenerInterceptor clickListenerInt = newLayerClickListenerInterceptor(holder);
        holder.itemContainer.setOnClickListener(clickListenerInt);
        holder.visibleBtn.setOnClickListener(clickListenerInt);
        holder.deleteBtn.setOnClickListener(clickListenerInt);

        return holder;
    }

    private OnLayerClickListenerInterceptor newLayerClickListenerInterceptor(LayerViewHolder holder) {
        return new OnLayerClickListenerInterceptor(holder) {
            @Override
            public void onClick(View v) {
                // holder here is the interceptor's own field and holds the last bound LayerData,
                // so a recycled card reports the item it shows now. With no listener, clicks do
                // nothing, not even the visibility toggle.
                if (layerClickListener != null) {
                    switch (v.getId()) {
                        case R.id.itemContainer:
                            layerClickListener.onLayerSelected(holder.layerData);
                            break;
                        case R.id.visibleBtn:
                            // Visibility is flipped on the shape itself before the listener hears
                            // of it. The adapter does not rebind the card here, so the icon
                            // changes only when the item is bound again.
                            holder.layerData.setVisible(!holder.layerData.isVisible());
                            layerClickListener.onVisibilityChanged(holder.layerData);
                            break;
                        case R.id.deleteBtn:
                            layerClickListener.onDelete(holder.layerData);
                            break;
                    }
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(LayerViewHolder holder, int position) {
        final LayerData ITEM = dataProvider.getItem(position);

        // Set whole data item
        holder.layerData = ITEM;

        final Context context = holder.itemContainer.getContext();

        // Set shape kind text depend on shape instance type
        String shapeKindText = "";
        if (ITEM.getShape() instanceof OverlayRect) {
            shapeKindText = context.getString(R.string.common_shape_rect);
        }
        if (ITEM.getShape() instanceof OverlayEllipse) {
            shapeKindText = context.getString(R.string.common_shape_ellipse);
        }
        holder.shapeKindLab.setText(shapeKindText);

        // Set visibility drawable
        if (ITEM.isVisible()) {
            holder.visibleBtn.setImageResource(R.drawable.ic_visibility_black_24dp);
        } else {
            holder.visibleBtn.setImageResource(R.drawable.ic_visibility_off_black_24dp);
        }

        holder.shapeColorRect.setBackgroundColor(ITEM.getShapeColor());

        // Both branches set the background and every tint, so a recycled card never keeps the
        // colors of its previous item.
        if (ITEM.isSelected()) {
            holder.itemContainer.setBackgroundResource(R.color.accent);

            final int fgColor = context.getResources().getColor(R.color.fg_with_accent_bg);
            holder.shapeKindLab.setTextColor(fgColor);
            holder.visibleBtn.setColorFilter(fgColor);
            holder.deleteBtn.setColorFilter(fgColor);
            holder.dragHandleUpArrow.setColorFilter(fgColor);
            holder.dragHandleDownArrow.setColorFilter(fgColor);
        } else {
            // Looks up the theme's selectableItemBackground. If it cannot be resolved,
            // getResourceId returns 0 and the background is cleared. The TypedArray must be
            // recycled after use.
            int[] attrs = new int[]{android.R.attr.selectableItemBackground};
            TypedArray typedArray = holder.itemContainer.getContext().obtainStyledAttributes(attrs);
            int backgroundResource = typedArray.getResourceId(0, 0);
            holder.itemContainer.setBackgroundResource(backgroundResource);
            typedArray.recycle();

            final int primaryTextColor = context.getResources().getColor(R.color.primary_text);
            final int secondaryTextColor = context.getResources().getColor(R.color.secondary_text);
            holder.shapeKindLab.setTextColor(primaryTextColor);
            holder.visibleBtn.setColorFilter(secondaryTextColor);
            holder.deleteBtn.setColorFilter(secondaryTextColor);
            holder.dragHandleUpArrow.setColorFilter(secondaryTextColor);
            holder.dragHandleDownArrow.setColorFilter(secondaryTextColor);
        }
    }

    @Override
    public int getItemCount() {
        return dataProvider.size();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Returning early on an equal position means neither the provider nor the RecyclerView
        // hears of a no-op move.
        if (fromPosition == toPosition) return;

        dataProvider.moveItem(fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanStartDrag(LayerViewHolder holder, int position, int x, int y) {
        final View containerView = holder.itemContainer;
        final View dragHandleView = holder.dragHandle;

        // Turns the touch point into coordinates inside the container by taking away its left/top
        // plus its translation, rounded by adding 0.5 before the cast. For example, with left 10
        // and translationX 2.6 the offset is 10 + (int) 3.1 = 13. A drag starts only if the hit
        // test accepts the point on the drag handle.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(LayerViewHolder holder, int position) {
        // No ItemDraggableRange is given for any item.
        return null;
    }
}
