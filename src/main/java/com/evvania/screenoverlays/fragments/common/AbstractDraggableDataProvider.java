/*
 * Declares a positional item list keyed by long ids for subclasses to fill in, with add, move,
 * remove, undo of the last removal and lookups by index or id. Subclasses report moves through
 * notifyItemMoved to the single listener set with setOnItemMovedListener.
 */
package com.evvania.screenoverlays.fragments.common;

public abstract class AbstractDraggableDataProvider<T extends AbstractDraggableDataProvider.IData> {

    public interface IData {
        long getId();
    }

    public interface OnItemMovedListener<T> {
        void onItemMoved(T item, int fromPosition, int toPosition);
    }

    protected OnItemMovedListener<T> onItemMovedListener;

    public abstract int addItem(T item);

    public abstract void moveItem(int fromPosition, int toPosition);

    public abstract void removeItem(int position);
    public abstract int undoLastRemoval();

    public abstract T getItem(int index);
    public abstract T getItemById(long id);

    public abstract int getItemPosition(T item);
    public abstract int getItemPositionById(long id);

    public abstract int size();

    public void setOnItemMovedListener(OnItemMovedListener<T> onItemMovedListener) {
        this.onItemMovedListener = onItemMovedListener;
    }

    /**
     * Does nothing while no listener is set; a later setter call replaces the earlier listener.
     */
    protected void notifyItemMoved(T item, int fromPosition, int toPosition) {
        if (onItemMovedListener != null) {
            onItemMovedListener.onItemMoved(item, fromPosition, toPosition);
        }
    }

}
