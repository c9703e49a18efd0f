/*
 * Checks that trading dates are saved per model family name, read back sorted and cut by optional
 * bounds, and replaced as a whole on each save. Each family is listed among the model family names
 * once saved, even when its latest save has no dates.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class TradingCalendarJobsTest {
    private static final LocalDate D1 = new LocalDate(2020, 1, 2);
    private static final LocalDate D2 = new LocalDate(2020, 1, 3);
    private static final LocalDate D3 = new LocalDate(2020, 1, 6);

    private final IDataController dc = TestDatabase.admin();

    @Test
    void saveAndGetTradingDates() {
        // Dates are saved out of order, D3, D1, D2, and must come back sorted.
        dc.saveTradingDatesForModel("tcSave.US", ImmutableList.of(D3, D1, D2));
        dc.saveTradingDatesForModel("tcSave.JP", ImmutableList.of(D1, D3));
        assertEquals(ImmutableSortedSet.of(D1, D2, D3), dc.getTradingDatesForModel("tcSave.US", null, null));
        // Both bounds are inclusive and null means unbounded: from D2 gives D2 and D3, up to D2
        // gives D1 and D2.
        assertEquals(ImmutableSortedSet.of(D2, D3), dc.getTradingDatesForModel("tcSave.US", D2, null));
        assertEquals(ImmutableSortedSet.of(D1, D2), dc.getTradingDatesForModel("tcSave.US", null, D2));
        assertEquals(ImmutableSortedSet.of(D1, D3), dc.getTradingDatesForModel("tcSave.JP", null, null));
        assertTrue(dc.getModelFamilyNames().containsAll(ImmutableSet.of("tcSave.US", "tcSave.JP")));

        // a new save replaces the family's dates; an empty list keeps the family without dates
        dc.saveTradingDatesForModel("tcSave.US", ImmutableList.of(D2));
        assertEquals(ImmutableSortedSet.of(D2), dc.getTradingDatesForModel("tcSave.US", null, null));
        dc.saveTradingDatesForModel("tcSave.JP", ImmutableList.of());
        assertEquals(ImmutableSortedSet.of(), dc.getTradingDatesForModel("tcSave.JP", null, null));
        assertTrue(dc.getModelFamilyNames().contains("tcSave.JP"));
        // A family never saved gives an empty set rather than null or an exception.
        assertEquals(ImmutableSortedSet.of(), dc.getTradingDatesForModel("tcSave.none", null, null));
        // A null family name is refused on both save and read.
        assertThrows(NullPointerException.class, () -> dc.saveTradingDatesForModel(null, ImmutableList.of(D1)));
        assertThrows(NullPointerException.class, () -> dc.getTradingDatesForModel(null, null, null));
    }
}
