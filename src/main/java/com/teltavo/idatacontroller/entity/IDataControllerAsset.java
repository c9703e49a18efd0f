/*
 * Declares asset lookups by date range, type, name or symbol, saves, renames and deletes, plus
 * primary-symbol naming and market-asset liveness checks.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.idatacontroller.enums.AssetType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public interface IDataControllerAsset extends IDataControllerContextAware {

    SortedSet<Asset> getAssetSet(LocalDate startDate, LocalDate endDate);

    SortedSet<Asset> getAssetSet(LocalDate startDate, LocalDate endDate, String type);

    Asset getAsset(String name);

    SortedSet<Asset> getAssetSet();

    /**
     * Same element type as getAssetSet() but a plain Set, so no iteration order is promised.
     */
    Set<Asset> getUnsortedAssetSet();

    /**
     * The wildcard lets an implementation return a set of an Asset subtype; callers can read
     * Assets from it but cannot add anything except null.
     */
    SortedSet<? extends Asset> getAssetSet(AssetType type);

    void saveAsset(Asset entity);

    void saveAssetSet(Set<? extends Asset> entities);

    void updateSimpleAssetsToCompositeAssets(Set<CompositeAsset> entities);

    String getPrimarySymbolDesc();

    String getPrimarySymbolName();

    void savePrimarySymbolInfo(String name, String desc);

    void deleteAsset(String name);

    void renameAsset(String oldName, String newName);

    Set<String> getPrimarySymbolsForDate(LocalDate date);

    boolean isMarketAssetLive(String primarySymbol, LocalDate date);

    Set<String> areMarketAssetLive(Set<String> symbols, LocalDate date);

    /**
     * lookBackDays is a primitive int, so it cannot be null; skippedAssets is a map the caller
     * supplies, keyed by CompositeAsset with RuntimeException values.
     */
    Attribute<?> getUnderlyingCompositionAttributeForFutureAsset(CompositeAsset futureAsset, LocalDate date, int lookBackDays, Map<CompositeAsset, RuntimeException> skippedAssets);

    Set<Asset> getAssets(Set<String> assetSymbols);
}
