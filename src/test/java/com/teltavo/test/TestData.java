package com.teltavo.test;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.AbstractAttribute;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

public final class TestData {
    private TestData() {
    }

    /** The attribute's values by key, to compare with a map. */
    public static <K, V> Map<K, V> values(AbstractAttribute<K, V> attribute) {
        return ImmutableMap.copyOf(attribute.entrySet());
    }

    /** Saves simple assets of the given symbols and gives them in that order. */
    public static Asset[] saveAssets(IDataController dc, String... symbols) {
        Asset[] assets = new Asset[symbols.length];
        for (int i = 0; i < symbols.length; i++) {
            assets[i] = AssetFactory.getSimpleAsset(symbols[i]);
        }
        dc.saveAssetSet(ImmutableSet.copyOf(assets));
        return assets;
    }
}
