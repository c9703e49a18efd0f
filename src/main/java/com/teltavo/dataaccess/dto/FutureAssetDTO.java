/*
 * Links a future's primary symbol to the names of a benchmark and a composite asset that represent
 * futures, plus the composite's composition attribute name. All four are plain Strings in a
 * mutable bean.
 */
package com.teltavo.dataaccess.dto;

/**
 * A future asset with the benchmark and the composite asset whose compositions represent it. The
 * composite's composition attribute name is read from the composite asset, never stored.
 */
public class FutureAssetDTO {
    private String primarySymbol;
    /**
     * The benchmark and the composite asset are held by name, not by id or by object, so the
     * caller must look them up.
     */
    private String benchmarkRepresentingFutures;
    private String compositeAssetRepresentingFutures;
    /**
     * This field, like the other three, starts null and takes its setter's argument unchanged.
     */
    private String compAssetCompositionAttributeName;

    public String getPrimarySymbol() {
        return primarySymbol;
    }

    public void setPrimarySymbol(String primarySymbol) {
        this.primarySymbol = primarySymbol;
    }

    public String getBenchmarkRepresentingFutures() {
        return benchmarkRepresentingFutures;
    }

    public void setBenchmarkRepresentingFutures(String benchmarkRepresentingFutures) {
        this.benchmarkRepresentingFutures = benchmarkRepresentingFutures;
    }

    public String getCompositeAssetRepresentingFutures() {
        return compositeAssetRepresentingFutures;
    }

    public void setCompositeAssetRepresentingFutures(String compositeAssetRepresentingFutures) {
        this.compositeAssetRepresentingFutures = compositeAssetRepresentingFutures;
    }

    public String getCompAssetCompositionAttributeName() {
        return compAssetCompositionAttributeName;
    }

    public void setCompAssetCompositionAttributeName(String compAssetCompositionAttributeName) {
        this.compAssetCompositionAttributeName = compAssetCompositionAttributeName;
    }
}
