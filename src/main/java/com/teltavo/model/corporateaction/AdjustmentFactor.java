package com.teltavo.model.corporateaction;

import com.teltavo.model.asset.Asset;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * The number of shares is multiplied by a factor, as in a split; the subtype tells the cause.
 */
public class AdjustmentFactor extends CorporateAction {
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "ADJ_FACTOR";

    private final double sharesAdjustmentFactor;

    public AdjustmentFactor(Asset asset, LocalDate date, String subType, Integer sequenceNumber,
            double sharesAdjustmentFactor) {
        super(asset, date, TYPE, subType, sequenceNumber);
        this.sharesAdjustmentFactor = sharesAdjustmentFactor;
    }

    public double getSharesAdjustmentFactor() {
        return sharesAdjustmentFactor;
    }

    @Override
    protected List<Object> details() {
        return list(sharesAdjustmentFactor);
    }
}
