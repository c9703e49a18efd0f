/*
 * Runs the controller's corporate-action storage against the test database as one ordered
 * scenario. Four action kinds for two assets are saved through the single and bulk save calls.
 * They are read back with asset and date filters, deleted by number and by asset, and replaced.
 * Refused and skipped input is checked last. Each assertion depends on the rows left by the steps
 * before it, so the steps cannot be reordered.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.corporateaction.Acquisition;
import com.teltavo.model.corporateaction.CashDividend;
import com.teltavo.model.corporateaction.CorporateAction;
import com.teltavo.model.corporateaction.Spinoff;
import com.teltavo.model.corporateaction.Termination;
import com.teltavo.test.TestDatabase;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class CorporateActionJobsTest {
    private static final LocalDate D1 = new LocalDate(2024, 1, 31);
    private static final LocalDate D2 = new LocalDate(2024, 2, 29);
    private static final LocalDate D3 = new LocalDate(2024, 3, 28);

    private final IDataController dc = TestDatabase.admin();

    @Test
    void saveGetAndDeleteEachKind() {
        String p = "caKind.";
        Asset a = AssetFactory.getSimpleAsset(p + "A");
        Asset b = AssetFactory.getSimpleAsset(p + "B");
        Asset n = AssetFactory.getSimpleAsset(p + "N");
        CashAsset cash = AssetFactory.getCashAsset(p + "CASH_USD");
        // The assets go in first, because the last block shows that actions naming an asset that
        // is not stored are dropped.
        dc.saveAssetSet(Set.of(a, b, n, cash));
        CashDividend div = new CashDividend(a, D1, "REGULAR", 1, 0.25, cash);
        Spinoff spin = new Spinoff(a, D1, 2, n, 0.5);
        Acquisition acq = new Acquisition(b, D2, 1, n, 12.5);
        Termination term = new Termination(b, D3, 1);
        // This save passes false and the bulk save passes true; the custom query further down
        // returns exactly the two actions saved with false.
        dc.saveCorporateActions(a, D1, Set.of(div, spin), false);
        dc.saveCorporateActionsBulk(Map.of(Pair.of(b, D2), Set.<CorporateAction>of(acq),
                Pair.of(b, D3), Set.<CorporateAction>of(term)), true);

        Set<Asset> ab = Set.of(a, b);
        assertEquals(Set.of(div, spin, acq, term), dc.getCorporateActions(ab, null, null));
        assertEquals(Set.of(acq), dc.getCorporateActions(ab, D2, D2));
        // Lookup follows each action's own asset. n is named inside acq and spin but has no
        // actions of its own, so only b's two actions from D2 on come back. A null end leaves the
        // range open.
        assertEquals(Set.of(acq, term), dc.getCorporateActions(Set.of(b, n), D2, null));
        // Custom actions are those saved unencrypted.
        assertEquals(Set.of(div, spin), dc.getCustomCorporateActions(ab, null, null));

        // The last argument selects by the number given to the constructor: spin was built with 2
        // and div with 1, so only div is left.
        dc.deleteCorporateActions(a, D1, 2);
        assertEquals(Set.of(div), dc.getCorporateActions(Set.of(a), null, null));
        // Null dates delete every action of b.
        dc.deleteCorporateActions(b, null, null);
        assertEquals(Set.of(div), dc.getCorporateActions(ab, null, null));
        // Saving replaces the actions of the asset and date.
        Termination t3 = new Termination(a, D1, 3);
        dc.saveCorporateActions(a, D1, Set.of(t3), false);
        assertEquals(Set.of(t3), dc.getCorporateActions(Set.of(a), null, null));

        // Every action must be of the asset and date it is saved under.
        assertThrows(IllegalArgumentException.class, () -> dc.saveCorporateActions(a, D2, Set.of(new Termination(a, D1, 4)), false));
        // Actions naming an unknown asset are skipped, the others saved.
        Asset unknown = AssetFactory.getSimpleAsset(p + "unknown");
        Termination t2 = new Termination(a, D2, 2);
        dc.saveCorporateActions(a, D2, Set.of(new Acquisition(a, D2, 1, unknown, 1.0), t2), false);
        assertEquals(Set.of(t2), dc.getCorporateActions(Set.of(a), D2, null));
        // When the action's own asset is unknown, the save neither stores anything nor throws.
        dc.saveCorporateActions(unknown, D2, Set.of(new Termination(unknown, D2, 2)), false);
        assertTrue(dc.getCorporateActions(Set.of(unknown), null, null).isEmpty());
    }
}
