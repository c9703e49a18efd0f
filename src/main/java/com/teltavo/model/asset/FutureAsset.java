/*
 * Adds to a composite asset the names of the benchmark and of the composite asset that hold its
 * composition. AssetFactory compares these, together with the composition attribute name, before
 * reusing a cached future.
 */
package com.teltavo.model.asset;

/**
 * A future whose composition is that of a benchmark or, failing that, of a composite asset.
 */
public class FutureAsset extends CompositeAsset {
    private static final long serialVersionUID = 1L;

    private final String benchmarkContainingComposition;
    private final String compositeAssetContainingComposition;

    FutureAsset(String symbol, String benchmarkContainingComposition, String compositeAssetContainingComposition,
            String compositionAttributeName) {
        super(symbol, compositionAttributeName);
        this.benchmarkContainingComposition = benchmarkContainingComposition;
        this.compositeAssetContainingComposition = compositeAssetContainingComposition;
    }

    public String getBenchmarkContainingComposition() {
        return benchmarkContainingComposition;
    }

    public String getCompositeAssetContainingComposition() {
        return compositeAssetContainingComposition;
    }
}
