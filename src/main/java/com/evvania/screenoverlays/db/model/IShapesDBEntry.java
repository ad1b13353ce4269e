/*
 * Accessors shared by shape entries: a row id and its owning layer.
 */
package com.evvania.screenoverlays.db.model;

public interface IShapesDBEntry {
    public long getId();

    public void setId(long id);

    public LayersDBEntry getLayer();

    public void setLayer(LayersDBEntry layer);
}
