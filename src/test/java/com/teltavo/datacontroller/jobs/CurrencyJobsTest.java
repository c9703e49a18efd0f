package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.currency.Currency;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.Test;

class CurrencyJobsTest {
    private final IDataController dc = TestDatabase.admin();

    @Test
    void saveGetAndDeleteCurrencies() {
        // Codes the JVM does not know, so they are read from the database.
        Currency a = new Currency("cuSave.A", "Currency A");
        Currency b = new Currency("cuSave.B", "Currency B");
        Currency c = new Currency("cuSave.C", "Currency C");
        dc.saveCurrencySet(ImmutableSet.of(a, b));
        dc.saveCurrency(c);

        assertEquals("Currency B", dc.getCurrency("cuSave.B").getDescription());
        assertTrue(dc.getCurrencySet().containsAll(ImmutableSet.of(a, b, c)));
        assertNull(dc.getCurrency("cuSave.none"));
        // A known ISO code comes from the JVM's list, stored or not.
        assertEquals("USD", dc.getCurrency("USD").getID());

        // Saving again changes nothing.
        dc.saveCurrency(new Currency("cuSave.A", "other"));
        assertEquals("Currency A", dc.getCurrency("cuSave.A").getDescription());

        dc.deleteCurrency("cuSave.B");
        assertNull(dc.getCurrency("cuSave.B"));
        assertFalse(dc.getCurrencySet().contains(b));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteCurrency("cuSave.B"));
        assertThrows(NullPointerException.class, () -> dc.getCurrency(null));
    }
}
