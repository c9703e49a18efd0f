package com.teltavo.model.asset;

/**
 * An asset made of other assets, whose constituents and weights are the values of its composition
 * attribute.
 */
public class CompositeAsset extends Asset {
    private static final long serialVersionUID = 1L;

    private final String compositionAttributeName;

    CompositeAsset(String symbol, String compositionAttributeName) {
        super(symbol);
        this.compositionAttributeName = compositionAttributeName;
    }

    public String getCompositionAttributeName() {
        return compositionAttributeName;
    }
}
