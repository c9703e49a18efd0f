/*
 * Caches assets by symbol in a static ConcurrentHashMap shared by every caller, with one entry per
 * symbol whatever the asset's kind. Each getter hands get the class it wants, a test that the
 * cached asset's details match its arguments, and a supplier that makes a new asset. Calling clear
 * empties the cache for everyone.
 */
package com.teltavo.model.asset;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Makes assets and keeps one instance per symbol. A request for a symbol that is cached with
 * another kind or other details replaces the cached instance.
 */
public final class AssetFactory {

    private static final Map<String, Asset> ASSETS = new ConcurrentHashMap<>();

    private AssetFactory() {
    }

    public static SimpleAsset getSimpleAsset(String symbol) {
        return get(symbol, SimpleAsset.class, a -> true, () -> new SimpleAsset(symbol));
    }

    public static CashAsset getCashAsset(String symbol) {
        return get(symbol, CashAsset.class, a -> true, () -> new CashAsset(symbol));
    }

    public static CompositeAsset getCompositeAsset(String symbol, String compositionAttributeName) {
        return get(symbol, CompositeAsset.class,
                a -> Objects.equals(a.getCompositionAttributeName(), compositionAttributeName),
                () -> new CompositeAsset(symbol, compositionAttributeName));
    }

    public static FutureAsset getFutureAsset(String symbol, String benchmarkContainingComposition,
            String compositeAssetContainingComposition, String compositionAttributeName) {
        return get(symbol, FutureAsset.class,
                a -> Objects.equals(a.getBenchmarkContainingComposition(), benchmarkContainingComposition)
                        && Objects.equals(a.getCompositeAssetContainingComposition(), compositeAssetContainingComposition)
                        && Objects.equals(a.getCompositionAttributeName(), compositionAttributeName),
                () -> new FutureAsset(symbol, benchmarkContainingComposition, compositeAssetContainingComposition,
                        compositionAttributeName));
    }

    /**
     * Forgets every cached asset.
     */
    public static void clear() {
        ASSETS.clear();
    }

    private static <A extends Asset> A get(String symbol, Class<A> type, Predicate<A> sameDetails, Supplier<A> maker) {
        Objects.requireNonNull(symbol, "Asset symbol cannot be null");
        Asset cached = ASSETS.get(symbol);
        // The class must match exactly, so a FutureAsset cached under a symbol is not returned by
        // getCompositeAsset even though it extends CompositeAsset. The cast runs only after the
        // class check.
        if (cached != null && cached.getClass() == type && sameDetails.test(type.cast(cached))) {
            return type.cast(cached);
        }
        A asset = maker.get();
        // The new asset replaces any cached one, so an earlier caller may keep an instance that is
        // no longer cached; the two still compare equal by symbol.
        ASSETS.put(symbol, asset);
        return asset;
    }
}
