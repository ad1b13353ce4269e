package com.evvania.screenoverlays.fragments.layers;

/**
 * Secondary output adapter interface. <br>
 * Defines callback methods to receive {@link LayerAdapter} output data
 */
public interface IOnLayerClickListener {
    void onLayerSelected(LayerData layerData);

    /**
     * Called after the adapter has already flipped the layer's visibility flag.
     */
    void onVisibilityChanged(LayerData layerData);

    void onDelete(LayerData layerData);
}
