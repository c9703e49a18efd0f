package com.teltavo.model.corporateaction;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CashAsset;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * A dividend of value units of a cash asset per unit of the asset; the subtype tells its kind.
 */
public class CashDividend extends CorporateAction {
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "CASH_DIV";

    private final double value;
    private final CashAsset cashAsset;

    public CashDividend(Asset asset, LocalDate date, String subType, Integer sequenceNumber, double value,
            CashAsset cashAsset) {
        super(asset, date, TYPE, subType, sequenceNumber);
        this.value = value;
        this.cashAsset = cashAsset;
    }

    public double getValue() {
        return value;
    }

    public CashAsset getCashAsset() {
        return cashAsset;
    }

    @Override
    protected List<Object> details() {
        return list(value, cashAsset);
    }
}
