package com.teltavo.model.asset;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * An asset, identified by its primary symbol: assets with the same symbol are equal whatever their
 * kind, and assets are ordered by symbol. Instances come from AssetFactory.
 */
public abstract class Asset implements Comparable<Asset>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String symbol;

    Asset(String symbol) {
        this.symbol = Preconditions.checkNotNull(symbol, "Asset symbol cannot be null");
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public int compareTo(Asset other) {
        return symbol.compareTo(other.symbol);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Asset && symbol.equals(((Asset) obj).symbol);
    }

    @Override
    public int hashCode() {
        return symbol.hashCode();
    }

    @Override
    public String toString() {
        return symbol;
    }
}
