/*
 * Keeps the layers in an ordered list whose index is the card position, and can undo the last
 * single removal. Positions and ids are looked up by scanning from the front. A removal saves the
 * item and its index. A move clears the saved index but keeps the item, so undo after a move
 * appends at the end.
 */
package com.evvania.screenoverlays.fragments.layers;

import com.evvania.screenoverlays.fragments.common.AbstractDraggableDataProvider;

import java.util.LinkedList;
import java.util.List;

public class LayerDataProvider extends AbstractDraggableDataProvider<LayerData> {
    private List<LayerData> data;
    private LayerData lastRemovedData;
    /**
     * -1 means there is no saved position.
     */
    private int lastRemovedPosition = -1;

    public LayerDataProvider() {
        data = new LinkedList<>();
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public int addItem(LayerData item) {
        if (item == null) {
            throw new IllegalArgumentException("item cannot be null");
        }

        // Appends, so the result is the old size: with 3 items the new one lands at 3.
        int insertPosition = data.size();
        data.add(item);

        return insertPosition;
    }

    @Override
    public LayerData getItem(int position) {
        if (position < 0 || position >= size()) {
            throw new IndexOutOfBoundsException("position = " + position);
        }

        return data.get(position);
    }

    /**
     * Returns the first match, or null when no item has the id.
     */
    @Override
    public LayerData getItemById(long id) {
        LayerData layerData;
        final int ITEMS_COUNT = data.size();
        for (int i = 0; i < ITEMS_COUNT; i++) {
            layerData = data.get(i);
            if (layerData.getId() == id) {
                return layerData;
            }
        }

        return null;
    }

    @Override
    public int getItemPosition(LayerData item) {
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
        int undoPosition;
        if (lastRemovedData != null) {
            // Example: item removed at 2 from 5 items leaves 4, and undo inserts it back at 2. If
            // the list has since shrunk to 1 item, 2 is out of range and the item is appended at
            // 1. Either way the saved state is cleared, so only one removal can be undone.
            if (lastRemovedPosition >= 0 && lastRemovedPosition < data.size()) {
                undoPosition = lastRemovedPosition;
            } else {
                undoPosition = data.size();
            }

            data.add(undoPosition, lastRemovedData);

            lastRemovedData = null;
            lastRemovedPosition = -1;
        } else {
            undoPosition = -1;
        }

        return undoPosition;
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) return;

        // toPosition is taken as an index into the list after the removal. Example: [A,B,C] moving
        // 0 to 2 gives [B,C] and then [B,C,A].
        final LayerData item = data.remove(fromPosition);

        data.add(toPosition, item);
        lastRemovedPosition = -1;

        notifyItemMoved(item, fromPosition, toPosition);
    }

    @Override
    public void removeItem(int position) {
        // A bad position makes List.remove throw before anything is saved. Each removal replaces
        // the previous one, so only the latest can be undone.
        LayerData removedItem = data.remove(position);

        lastRemovedData = removedItem;
        lastRemovedPosition = position;
    }
}
