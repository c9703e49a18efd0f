/*
 * Serves asset and primary-symbol queries and updates as a thin facade over two injected managers.
 * AssetManager handles assets and the liveness checks, and PrimarySymbolManager handles the
 * primary symbol's name and description. Most methods forward their arguments directly. The save,
 * delete and future-asset composition calls also append the current context's user credentials.
 * Some inputs are null-checked with Guava Preconditions before delegation, while date-range bounds
 * may be null.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.AssetManager;
import com.teltavo.datacontroller.internal.manager.PrimarySymbolManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerAsset;
import com.teltavo.idatacontroller.enums.AssetType;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.LocalDate;

@Transactional
public class DataControllerAsset extends AbstractDataController implements IDataControllerAsset {
    @Inject
    private AssetManager assetManager;
    @Inject
    private PrimarySymbolManager primarySymbolManager;

    @Override
    public SortedSet<Asset> getAssetSet(@Nullable LocalDate startDate, @Nullable LocalDate endDate) {
        // Both bounds are Nullable and are passed to the manager unchanged, so an open-ended range
        // is expressed with null.
        return assetManager.getAssets(startDate, endDate);
    }

    @Override
    public SortedSet<Asset> getAssetSet(@Nullable LocalDate startDate, @Nullable LocalDate endDate, String type) {
        // Takes the same nullable range plus a type string, which is forwarded verbatim without a
        // null check.
        return assetManager.getAssets(startDate, endDate, type);
    }

    @Override
    public Asset getAsset(String name) {
        // No message is supplied, so a null name throws a NullPointerException that does not name
        // the argument.
        Preconditions.checkNotNull(name);
        return assetManager.getAsset(name);
    }

    @Override
    public SortedSet<Asset> getAssetSet() {
        // Copies the manager's set into a new TreeSet, so the order comes from Asset's natural
        // ordering and the caller receives a separate set.
        return Sets.newTreeSet(assetManager.getSet());
    }

    @Override
    public Set<Asset> getUnsortedAssetSet() {
        // Returns the manager's result as-is, without the TreeSet copy and sort done by
        // getAssetSet().
        return assetManager.getSet();
    }

    @Override
    public SortedSet<? extends Asset> getAssetSet(AssetType type) {
        return assetManager.getAssetSet(type);
    }

    @Override
    public void saveAsset(Asset entity) {
        Preconditions.checkNotNull(entity, "asset");
        assetManager.save(entity, getContext().getUserCredentials());
    }

    @Override
    public void saveAssetSet(Set<? extends Asset> entities) {
        // Only the reference is checked; unlike saveAccountSet, an empty set is not rejected.
        Preconditions.checkNotNull(entities, "asset");
        assetManager.saveSet(entities, getContext().getUserCredentials());
    }

    @Override
    public void updateSimpleAssetsToCompositeAssets(Set<CompositeAsset> entities) {
        // Only the set reference is checked; its elements go to the manager as they are.
        Preconditions.checkNotNull(entities, "asset");
        assetManager.updateSimpleAssetsToCompositeAssets(entities, getContext().getUserCredentials());
    }

    @Override
    public String getPrimarySymbolDesc() {
        return primarySymbolManager.getPrimarySymbolDesc();
    }

    @Override
    public String getPrimarySymbolName() {
        return primarySymbolManager.getPrimarySymbolName();
    }

    @Override
    public void savePrimarySymbolInfo(String name, String desc) {
        // Both values must be non-null, but neither is checked for being empty.
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(desc, "desc");
        primarySymbolManager.savePrimarySymbolInfo(name, desc);
    }

    @Override
    public void deleteAsset(String name) {
        Preconditions.checkNotNull(name, "name");
        assetManager.deleteAsset(name, getContext().getUserCredentials());
    }

    @Override
    public void renameAsset(String oldName, String newName) {
        Preconditions.checkNotNull(oldName, "oldName");
        Preconditions.checkNotNull(newName, "newName");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Set<String> getPrimarySymbolsForDate(LocalDate date) {
        // The date is not null-checked here; it reaches the manager unchanged.
        return assetManager.getPrimarySymbolsForDate(date);
    }

    @Override
    public boolean isMarketAssetLive(String primarySymbol, LocalDate date) {
        return assetManager.isMarketAssetLive(primarySymbol, date);
    }

    @Override
    public Set<String> areMarketAssetLive(Set<String> symbols, LocalDate date) {
        // Neither the symbols nor the date is checked; both are forwarded with no credentials.
        return assetManager.areMarketAssetLive(symbols, date);
    }

    @Override
    public Attribute<?> getUnderlyingCompositionAttributeForFutureAsset(final CompositeAsset futureAsset,
            final LocalDate date, final int lookBackDays, final Map<CompositeAsset, RuntimeException> skippedAssets) {
        // The four caller arguments are passed on unchanged with the context credentials appended,
        // and none of them is null-checked at this level.
        return assetManager.getUnderlyingCompositionAttributeForFutureAsset(futureAsset, date, lookBackDays,
                skippedAssets, getContext().getUserCredentials());
    }

    @Override
    public Set<Asset> getAssets(Set<String> assetSymbols) {
        // Looks up assets by a set of symbols with no null check and no credentials.
        return assetManager.getAssets(assetSymbols);
    }

}
