/*
 * Feeds an OverlayDataProvider's list into a RecyclerView of overlay cards that can be reordered
 * by drag. Each card's holder gets one click listener, shared by the card and its four buttons.
 * That listener reads the view id and forwards the overlay bound to that holder to the
 * IOnOverlayClickListener. Binding copies the overlay into the holder. Drag moves go to the
 * provider first and then to the RecyclerView.
 */
package com.evvania.screenoverlays.fragments.overlays;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.fragments.common.ViewUtils;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

public class OverlayAdapter extends RecyclerView.Adapter<OverlayViewHolder> implements DraggableItemAdapter<OverlayViewHolder> {

    // region private fields

    private static final String TAG = "OverlayAdapter";

    private OverlayDataProvider dataProvider;
    /**
     * May be null; then all card clicks are ignored, including the visibility toggle.
     */
    private IOnOverlayClickListener overlayClickListener;

    // endregion

    public OverlayAdapter(OverlayDataProvider dataProvider, IOnOverlayClickListener overlayClickListener) {
        this.dataProvider = dataProvider;
        this.overlayClickListener = overlayClickListener;
        // DraggableItemAdapter requires stable ID, and also have to implement the getItemId() method appropriately.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids hold only if every overlay in the provider has a distinct id.
        return dataProvider.getItem(position).getId();
    }

    @Override
    public OverlayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_overlays_overlay_card, parent, false);
        OverlayViewHolder holder = new OverlayViewHolder(v);
        // One listener per holder serves all five views; it tells them apart by view id in
        // onClick.
        OnOverlayClickListenerInterceptor interceptor = newOverlayClickListenerInterceptor(holder);
        holder.itemContainer.setOnClickListener(interceptor);
        holder.visibleBtn.setOnClickListener(interceptor);
        holder.deleteBtn.setOnClickListener(interceptor);
        holder.copyBtn.setOnClickListener(interceptor);
        holder.settingsBtn.setOnClickListener(interceptor);
        return holder;
    }

    private OnOverlayClickListenerInterceptor newOverlayClickListenerInterceptor(final OverlayViewHolder holder) {
        return new OnOverlayClickListenerInterceptor(holder) {
            @Override
            public void onClick(View v) {
                if (overlayClickListener != null) {
                    switch (v.getId()) {
                        case R.id.itemContainer:
                            // The holder's overlayData is the one set by the latest
                            // onBindViewHolder, so a recycled card reports its current item.
                            overlayClickListener.onOverlaySelected(holder.overlayData);
                            break;
                        case R.id.visibleBtn:
                            // The flag is flipped on the shared OverlayData before the listener
                            // runs; the icon changes only when the item is bound again.
                            holder.overlayData.setVisible(!holder.overlayData.isVisible());
                            overlayClickListener.onVisibilityChanged(holder.overlayData);
                            break;
                        case R.id.deleteBtn:
                            overlayClickListener.onDelete(holder.overlayData);
                            break;
                        case R.id.copyBtn:
                            overlayClickListener.onDuplicate(holder.overlayData);
                            break;
                        case R.id.settingsBtn:
                            overlayClickListener.onEditSettings(holder.overlayData);
                            break;
                    }
                }
            }
        };
    }

    @Override
    public void onBindViewHolder(OverlayViewHolder holder, final int position) {

        final OverlayData ITEM = dataProvider.getItem(position);

        // Must be set here because the click listener, made once in onCreateViewHolder, reads it
        // at click time.
        holder.overlayData = ITEM;
        holder.overlayNameLab.setText(ITEM.getName());
        if (ITEM.isVisible()) holder.visibleBtn.setImageResource(R.drawable.ic_visibility_black_24dp);
        else holder.visibleBtn.setImageResource(R.drawable.ic_visibility_off_black_24dp);
    }

    @Override
    public int getItemCount() {
        return dataProvider.size();
    }

    // region draggable implementation

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // The provider moves first so that the RecyclerView, once notified, reads the new order.
        dataProvider.moveItem(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanStartDrag(OverlayViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final View containerView = holder.itemContainer;
        final View dragHandleView = holder.dragHandle;

        // Container position plus its current translation, rounded by adding 0.5 before the int
        // cast: left 16 and translationX 2.6 give 16 + 3 = 19.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        // The touch point is converted to the container's coordinates, so a drag starts only when
        // it falls on the drag handle; x 40 with offset 19 tests point 21.
        return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(OverlayViewHolder holder, int position) {
        return null;
    }

    // endregion
}
