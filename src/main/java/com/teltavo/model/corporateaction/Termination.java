/*
 * Marks the end of an asset on a date. Its details list is empty, so two terminations are equal
 * when asset, date and sequence number match.
 */
package com.teltavo.model.corporateaction;

import com.teltavo.model.asset.Asset;

import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * The asset stops existing.
 */
public class Termination extends CorporateAction {
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "TERMINATION";

    public Termination(Asset asset, LocalDate date, Integer sequenceNumber) {
        super(asset, date, TYPE, null, sequenceNumber);
    }

    @Override
    protected List<Object> details() {
        return Collections.emptyList();
    }
}
