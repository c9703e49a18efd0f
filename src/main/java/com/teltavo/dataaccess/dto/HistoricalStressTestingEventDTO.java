/*
 * Adds an event name, start and end dates, and a predefined flag to the fields inherited from its
 * base class, as a mutable bean.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

/**
 * A historical stress testing event: a named date range with its access model.
 */
public class HistoricalStressTestingEventDTO extends BaseAuthorizationDTO {
    private String eventName;
    private LocalDate startDate;
    /**
     * The start and end dates are stored separately, with no check that the start comes first.
     */
    private LocalDate endDate;
    /**
     * A boxed Boolean, so null means unset, which is different from false.
     */
    private Boolean predefined;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public Boolean getPredefined() {
        return predefined;
    }

    public void setPredefined(Boolean predefined) {
        this.predefined = predefined;
    }
}
