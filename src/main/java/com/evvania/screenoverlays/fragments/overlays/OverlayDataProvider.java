/*
 * Keeps the overlays as an ordered list, looked up by position or by id, with a one-step undo for
 * the latest removal. removeItem stores the item and its index, undoLastRemoval puts it back, and
 * moveItem clears the stored index.
 */
package com.evvania.screenoverlays.fragments.overlays;

import com.evvania.screenoverlays.fragments.common.AbstractDraggableDataProvider;

import java.util.LinkedList;
import java.util.List;

public class OverlayDataProvider extends AbstractDraggableDataProvider<OverlayData> {

    private List<OverlayData> data;

    /**
     * Only the latest removal is kept; each removeItem overwrites both fields.
     */
    private OverlayData lastRemovedData;
    private int lastRemovedPosition = -1;

    public OverlayDataProvider() {
        data = new LinkedList<>();
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public int addItem(OverlayData item) {

        if (item == null) {
            throw new IllegalArgumentException("item cannot be null");
        }

        data.add(item);
        // New items go to the end, so the returned index is the old size: the fourth item added to
        // an empty provider returns 3.
        return data.size() - 1;
    }

    @Override
    public OverlayData getItem(int position) {
        if (position < 0 || position >= size()) {
            throw new IndexOutOfBoundsException("position = " + position);
        }

        return data.get(position);
    }

    @Override
    public OverlayData getItemById(long id) {
        final int ITEMS_COUNT = data.size();
        OverlayData overlayData;

        for (int i = 0; i < ITEMS_COUNT; i++) {
            overlayData = data.get(i);

            if (overlayData.getId() == id) {
                return overlayData;
            }
        }

        return null;
    }

    @Override
    public int getItemPosition(OverlayData item) {

        if (item == null) {
            throw new IllegalArgumentException("item cannot be null");
        }

        return getItemPositionById(item.getId());
    }

    @Override
    public int getItemPositionById(long id) {
        final int ITEMS_COUNT = data.size();

        for (int i = 0; i < ITEMS_COUNT; i++) {
            if (data.get(i).getId() == id) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int undoLastRemoval() {
        int insertedPosition;
        if (lastRemovedData != null) {
            // Reinsert at the saved index if it is still inside the list, else append: removing
            // index 4 from five items leaves four, 4 is not below 4, so the item goes to the end,
            // which is the same place.
            insertedPosition = lastRemovedPosition >= 0 && lastRemovedPosition < data.size()
                    ? lastRemovedPosition : data.size();

            data.add(insertedPosition, lastRemovedData);

            lastRemovedData = null;
            lastRemovedPosition = -1;
        } else {
            // -1 means nothing to undo, which is also the result after a first undo has cleared
            // the stored item.
            insertedPosition = -1;
        }

        return insertedPosition;
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // Remove then insert: moving from 0 to 2 in [A,B,C,D] gives [B,C,A,D], with A ending at
        // index 2.
        final OverlayData item = data.remove(fromPosition);

        data.add(toPosition, item);
        // With the index cleared, a later undo appends the removed item at the end.
        lastRemovedPosition = -1;

        notifyItemMoved(item, fromPosition, toPosition);
    }

    @Override
    public void removeItem(int position) {
        final OverlayData removedItem = data.remove(position);

        lastRemovedData = removedItem;
        lastRemovedPosition = position;
    }
}
