/*
 * Adds nothing to Asset; its package-private constructor leaves creation to
 * AssetFactory.getSimpleAsset.
 */
package com.teltavo.model.asset;

/**
 * A plain tradable asset.
 */
public class SimpleAsset extends Asset {
    private static final long serialVersionUID = 1L;

    SimpleAsset(String symbol) {
        super(symbol);
    }
}
