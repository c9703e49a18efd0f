/*
 * Tests saving, reading, replacing and deleting historical stress-testing events through the admin
 * data controller. The event names share a prefix so they stay apart from other tests' rows.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.stress.HistoricalStressTestingEvent;
import com.teltavo.test.TestDatabase;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class StressTestEventJobsTest {
    private final IDataController dc = TestDatabase.admin();

    /**
     * Checks the start date, end date and predefined flag one by one, in addition to the string
     * form.
     */
    private static void assertSameEvent(HistoricalStressTestingEvent want, HistoricalStressTestingEvent got) {
        assertEquals(want.toString(), got.toString());
        assertEquals(want.getStartDate(), got.getStartDate());
        assertEquals(want.getEndDate(), got.getEndDate());
        assertEquals(want.isPredefined(), got.isPredefined());
    }

    @Test
    void saveGetAndDeleteStressTestEvents() {
        // One event is predefined and one is not, covering both values of the flag.
        HistoricalStressTestingEvent crash = new HistoricalStressTestingEvent("steSave.crash", new LocalDate(2008, 9, 15), new LocalDate(2009, 3, 9), true);
        HistoricalStressTestingEvent covid = new HistoricalStressTestingEvent("steSave.covid", new LocalDate(2020, 2, 20), new LocalDate(2020, 3, 23), false);
        dc.saveStressTestEvent(crash);
        dc.saveStressTestEvent(covid);
        assertSameEvent(crash, dc.getStressTestEvent("steSave.crash"));
        assertSameEvent(covid, dc.getStressTestEvent("steSave.covid"));
        assertTrue(dc.getAllStressTestEvents().containsAll(java.util.Set.of(crash, covid)));
        assertTrue(dc.existsStressTestEvent("steSave.covid"));

        HistoricalStressTestingEvent moved = new HistoricalStressTestingEvent("steSave.covid", new LocalDate(2020, 2, 1), new LocalDate(2020, 4, 1), true);
        dc.saveStressTestEvent(moved);
        assertSameEvent(moved, dc.getStressTestEvent("steSave.covid"));

        dc.deleteStressTestEvent("steSave.covid");
        assertFalse(dc.existsStressTestEvent("steSave.covid"));
        assertNull(dc.getStressTestEvent("steSave.covid"));
        assertTrue(dc.existsStressTestEvent("steSave.crash"));
        assertThrows(NullPointerException.class, () -> dc.getStressTestEvent(null));
    }
}
