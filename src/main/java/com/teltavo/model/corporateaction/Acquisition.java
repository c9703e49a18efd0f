/*
 * Models a takeover of one asset on one date. The new asset and the units of it given per old unit
 * are kept, and details hands both to CorporateAction for equality, hashing and printing.
 */
package com.teltavo.model.corporateaction;

import com.teltavo.model.asset.Asset;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * The asset is taken over; each unit becomes value units of the new asset.
 */
public class Acquisition extends CorporateAction {
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "ACQUISITION";

    private final Asset newAsset;
    private final double value;

    public Acquisition(Asset asset, LocalDate date, Integer sequenceNumber, Asset newAsset, double value) {
        // Acquisitions have no subtype, so null is passed and the base class stores it as an empty
        // string.
        super(asset, date, TYPE, null, sequenceNumber);
        this.newAsset = newAsset;
        this.value = value;
    }

    public Asset getNewAsset() {
        return newAsset;
    }

    public double getValue() {
        return value;
    }

    @Override
    protected List<Object> details() {
        return list(newAsset, value);
    }
}
