package com.teltavo.model.corporateaction;

import com.teltavo.model.asset.Asset;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * An event changing an asset on a date. The type names the kind of action as it is stored; the
 * sequence number orders several actions of one asset on one date. Actions of the same kind with
 * equal fields are equal.
 */
public abstract class CorporateAction implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Asset asset;
    private final LocalDate date;
    private final String type;
    private final String subType;
    private final Integer sequenceNumber;

    /**
     * @param subType null for kinds without a subtype, stored as an empty string
     */
    protected CorporateAction(Asset asset, LocalDate date, String type, String subType, Integer sequenceNumber) {
        this.asset = asset;
        this.date = date;
        this.type = type;
        this.subType = (subType == null) ? "" : subType;
        this.sequenceNumber = sequenceNumber;
    }

    public Asset getAsset() {
        return asset;
    }

    public LocalDate getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * The fields of the kind of action, compared, hashed and printed with the common ones.
     */
    protected abstract List<Object> details();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CorporateAction other = (CorporateAction) obj;
        return Objects.equals(asset, other.asset) && Objects.equals(date, other.date) && subType.equals(other.subType)
                && Objects.equals(sequenceNumber, other.sequenceNumber) && details().equals(other.details());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), asset, date, subType, sequenceNumber, details());
    }

    @Override
    public String toString() {
        return type + (subType.isEmpty() ? "" : "/" + subType) + "[" + asset + ", " + date + ", #" + sequenceNumber
                + ", " + details() + "]";
    }

    static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }
}
