/*
 * Tests the results stored against a task instance: a result document, per-date summary rows,
 * per-asset rows, per-entity rows (untyped and typed), composite-asset rows, and copying an
 * instance together with its results over a date range. In each test, running saves a task and a
 * RUNNING instance, and rows keyed by date are saved through it. The test then checks reads
 * filtered by an inclusive date range, asset or entity, statistic name and row limit, followed by
 * replace and delete. The instance helpers and the T1 and T2 values come from
 * TaskInstanceJobsTest. An instance built at T2 is never saved, so it serves as the missing
 * instance in the failure checks. Name prefixes keep statistic and entity names apart from those
 * written by other tests.
 */
package com.teltavo.datacontroller.jobs;

import static com.teltavo.datacontroller.jobs.TaskInstanceJobsTest.T1;
import static com.teltavo.datacontroller.jobs.TaskInstanceJobsTest.T2;
import static com.teltavo.datacontroller.jobs.TaskInstanceJobsTest.instance;
import static com.teltavo.datacontroller.jobs.TaskJobsTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.entity.IDataControllerTask.TypeOfData;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.task.PeriodAssetData;
import com.teltavo.model.task.PeriodAssetDataKey;
import com.teltavo.model.task.PeriodCompositeAssetData;
import com.teltavo.model.task.PeriodCompositeAssetDataKey;
import com.teltavo.model.task.PeriodEntityData;
import com.teltavo.model.task.PeriodEntityDataKey;
import com.teltavo.model.task.PeriodSummaryData;
import com.teltavo.model.task.PeriodSummaryDataKey;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskInstanceResult;
import com.teltavo.model.task.TaskInstanceStatus;
import com.teltavo.model.task.TaskType;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class TaskResultJobsTest {
    private static final TaskType RA = TaskType.RISK_ANALYSIS;
    /**
     * D1, D2 and D3 are consecutive days, and they serve as the inclusive bounds in the range
     * queries below.
     */
    private static final LocalDate D1 = new LocalDate(2022, 6, 1);
    private static final LocalDate D2 = new LocalDate(2022, 6, 2);
    private static final LocalDate D3 = new LocalDate(2022, 6, 3);

    private final IDataController dc = TestDatabase.admin();

    /** Saves a task of the type and a running instance of it. */
    private TaskInstance running(String name, TaskType type) {
        dc.saveTask(task(name, type));
        TaskInstance i = instance(name, type, T1, TaskInstanceStatus.RUNNING);
        dc.saveTaskInstance(i);
        return i;
    }

    /**
     * Arguments are alternating key/value pairs, so (risk, 1.5, label, "one") gives a map of two
     * entries. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void saveAndGetResultDocument() {
        String p = "trDoc.";
        TaskInstance i = running(p + "A", RA);
        // No result exists before one is saved, so the read returns null.
        assertNull(dc.getTaskInstanceResult(i));
        TaskInstance done = instance(p + "A", RA, T1, TaskInstanceStatus.SUCCEEDED);
        // The result is saved through a SUCCEEDED instance with the same name, type and T1, and
        // the stored instance's status then reads SUCCEEDED.
        dc.saveTaskInstanceResult(done, new TaskInstanceResult("<result>1</result>"));
        assertEquals("<result>1</result>", dc.getTaskInstanceResult(i).getResult());
        assertEquals(TaskInstanceStatus.SUCCEEDED, dc.getTaskInstance(i).getStatus());
        // A second save overwrites the first document and does not add to it.
        dc.saveTaskInstanceResult(done, new TaskInstanceResult("<result>2</result>"));
        assertEquals("<result>2</result>", dc.getTaskInstanceResult(i).getResult());

        // The T2 instance was never saved, so saving a result for it throws DataException, while
        // reading a result for it returns null.
        assertThrows(DataException.class, () -> dc.saveTaskInstanceResult(instance(p + "A", RA, T2, TaskInstanceStatus.RUNNING),
                new TaskInstanceResult("x")));
        assertNull(dc.getTaskInstanceResult(instance(p + "A", RA, T2, TaskInstanceStatus.RUNNING)));
        dc.deleteTaskInstance(i);
        // Deleting the instance also removes its result.
        assertNull(dc.getTaskInstanceResult(i));
    }

    @Test
    void summaryData() {
        String p = "trSummary.";
        TaskInstance i = running(p + "A", RA);
        PeriodSummaryData s1 = new PeriodSummaryData(new PeriodSummaryDataKey(D1), values(p + "risk", 1.5, p + "label", "one"));
        PeriodSummaryData s2 = new PeriodSummaryData(new PeriodSummaryDataKey(D2), values(p + "risk", 2.5, p + "label", "two"));
        // s3 has no label, so the label query below returns no entry for D3.
        PeriodSummaryData s3 = new PeriodSummaryData(new PeriodSummaryDataKey(D3), values(p + "risk", 3.5));
        // The set overload and the single-row overload both add rows for the same instance.
        dc.saveTaskInstanceResultSummaryData(i, ImmutableSet.of(s1, s2));
        dc.saveTaskInstanceResultSummaryData(i, s3);

        // Both range bounds are inclusive, so D1..D3 returns all three rows and D2..D2 returns
        // just s2.
        assertEquals(ImmutableSet.of(s1, s2, s3), new HashSet<>(dc.getTaskInstanceResultSummaryData(i, D1, D3, 100)));
        assertEquals(ImmutableSet.of(s2), new HashSet<>(dc.getTaskInstanceResultSummaryData(i, D2, D2, 100)));
        // Asking for one statistic returns a map from date to value, e.g. D2 maps to 2.5.
        assertEquals(ImmutableMap.of(D1, 1.5, D2, 2.5, D3, 3.5), dc.getTaskInstanceResultSummaryData(i, D1, D3, p + "risk", 100));
        // Null bounds cover every stored date.
        assertEquals(ImmutableMap.of(D1, "one", D2, "two"), dc.getTaskInstanceResultSummaryData(i, null, null, p + "label", 100));
        // A limit of 2 cuts the three dated values down to two entries.
        assertEquals(2, dc.getTaskInstanceResultSummaryData(i, D1, D3, p + "risk", 2).size());

        // Saving a date again replaces its values.
        PeriodSummaryData s2b = new PeriodSummaryData(new PeriodSummaryDataKey(D2), values(p + "risk", 9.0));
        dc.saveTaskInstanceResultSummaryData(i, s2b);
        // s2b has only risk, and since the whole D2 row equals s2b, its label "two" is gone.
        assertEquals(ImmutableSet.of(s1, s2b, s3), new HashSet<>(dc.getTaskInstanceResultSummaryData(i, D1, D3, 100)));

        dc.deleteTaskInstanceResultSummaryData(i, s1);
        assertEquals(ImmutableSet.of(s2b, s3), new HashSet<>(dc.getTaskInstanceResultSummaryData(i, D1, D3, 100)));
        // Range delete removes both remaining rows, from D2 to D3 inclusive.
        dc.deleteTaskInstanceResultSummaryData(i, D2, D3);
        assertTrue(dc.getTaskInstanceResultSummaryData(i, D1, D3, 100).isEmpty());

        // An Integer value, 3 here, is rejected with DataException; the stored values elsewhere
        // are doubles or strings.
        assertThrows(DataException.class, () -> dc.saveTaskInstanceResultSummaryData(i,
                new PeriodSummaryData(new PeriodSummaryDataKey(D1), values(p + "n", 3))));
        // Unlike the result document, which reads as null, summary reads for an unsaved instance
        // throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dc.getTaskInstanceResultSummaryData(
                instance(p + "A", RA, T2, TaskInstanceStatus.RUNNING), D1, D3, 100));
    }

    @Test
    void assetData() {
        String p = "trAsset.";
        Asset a = AssetFactory.getSimpleAsset(p + "A");
        Asset b = AssetFactory.getSimpleAsset(p + "B");
        dc.saveAssetSet(ImmutableSet.of(a, b));
        TaskInstance i = running(p + "T", RA);
        // late falls 45 days after D1, well past D3, so D1..D3 queries leave bLate out while the
        // unbounded ones include it.
        LocalDate late = D1.plusDays(45);
        PeriodAssetData a1 = new PeriodAssetData(new PeriodAssetDataKey(a, D1), values("ret", 1.0, "note", "x"));
        PeriodAssetData b1 = new PeriodAssetData(new PeriodAssetDataKey(b, D1), values("ret", 2.0));
        PeriodAssetData a2 = new PeriodAssetData(new PeriodAssetDataKey(a, D2), values("ret", 3.0));
        PeriodAssetData bLate = new PeriodAssetData(new PeriodAssetDataKey(b, late), values("ret", 4.0));
        dc.saveTaskInstanceResultAssetData(i, ImmutableSet.of(a1, b1, a2));
        dc.saveTaskInstanceResultAssetData(i, bLate);

        assertEquals(ImmutableSet.of(a1, b1, a2, bLate), new HashSet<>(dc.getTaskInstanceResultAssetData(i, null, null, null)));
        // The D1..D3 range together with asset a excludes both b rows.
        assertEquals(ImmutableSet.of(a1, a2), new HashSet<>(dc.getTaskInstanceResultAssetData(i, D1, D3, a)));
        // Extending the range to late adds nothing, because late holds only asset b.
        assertEquals(ImmutableMap.of(D1, 1.0, D2, 3.0), dc.getTaskInstanceResultAssetData(i, D1, late, a, "ret"));
        assertEquals(ImmutableMap.of(D1, "x"), dc.getTaskInstanceResultAssetData(i, null, null, a, "note"));
        // Read in chunks of days over the whole stored range.
        assertEquals(ImmutableMap.of(D1, ImmutableMap.of(a.getSymbol(), 1.0, b.getSymbol(), 2.0), D2, ImmutableMap.of(a.getSymbol(), 3.0),
                late, ImmutableMap.of(b.getSymbol(), 4.0)), dc.getTaskInstanceResultAllAssetsData(i, null, null, "ret"));
        // The D2..D3 range keeps only D2, keyed by a's symbol, since nothing is stored on D3.
        assertEquals(ImmutableMap.of(D2, ImmutableMap.of(a.getSymbol(), 3.0)), dc.getTaskInstanceResultAllAssetsData(i, D2, D3, "ret"));

        // Saving replaces the values of the saved assets over the saved dates; replacing, those of every asset.
        PeriodAssetData a1b = new PeriodAssetData(new PeriodAssetDataKey(a, D1), values("ret", 5.0));
        // Saving a1b replaces only a's values on D1; b1 on the same date stays.
        dc.saveTaskInstanceResultAssetData(i, ImmutableSet.of(a1b));
        assertEquals(ImmutableSet.of(a1b, b1, a2, bLate), new HashSet<>(dc.getTaskInstanceResultAssetData(i, null, null, null)));
        // Replacing with a1, dated D1, removes b1 as well, while a2 on D2 and bLate are kept.
        dc.replaceTaskInstanceResultAssetData(i, ImmutableSet.of(a1));
        assertEquals(ImmutableSet.of(a1, a2, bLate), new HashSet<>(dc.getTaskInstanceResultAssetData(i, null, null, null)));

        dc.deleteTaskInstanceResultAssetData(i, a2);
        assertEquals(ImmutableSet.of(a1, bLate), new HashSet<>(dc.getTaskInstanceResultAssetData(i, null, null, null)));
        // The D1..D3 delete removes a1, and bLate survives because it lies outside that range.
        dc.deleteTaskInstanceResultAssetData(i, D1, D3);
        assertEquals(ImmutableSet.of(bLate), new HashSet<>(dc.getTaskInstanceResultAssetData(i, null, null, null)));

        TaskInstance report = running(p + "R", TaskType.REPORT);
        // Asset data cannot be saved against a REPORT instance, which fails with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dc.saveTaskInstanceResultAssetData(report, a1));
        assertThrows(DataException.class, () -> dc.saveTaskInstanceResultAssetData(i,
                new PeriodAssetData(new PeriodAssetDataKey(a, D1), values("count", 1))));
        // A null statistic name throws NullPointerException.
        assertThrows(NullPointerException.class, () -> dc.getTaskInstanceResultAssetData(i, D1, D3, a, null));
    }

    @Test
    void entityData() {
        String p = "trEntity.";
        TaskInstance i = running(p + "T", RA);
        String e1 = p + "e1";
        String e2 = p + "e2";
        PeriodEntityData x1 = new PeriodEntityData(new PeriodEntityDataKey(e1, D1), values("pnl", 1.0, "tag", "a"));
        PeriodEntityData y1 = new PeriodEntityData(new PeriodEntityDataKey(e2, D1), values("pnl", 2.0));
        PeriodEntityData x2 = new PeriodEntityData(new PeriodEntityDataKey(e1, D2), values("pnl", 3.0));
        PeriodEntityData y3 = new PeriodEntityData(new PeriodEntityDataKey(e2, D3), values("pnl", 4.0));
        dc.saveTaskInstanceResultEntityData(i, ImmutableSet.of(x1, y1, x2));
        dc.saveTaskInstanceResultEntityData(i, y3);
        // saving again over dates with others in between leaves those others
        dc.saveTaskInstanceResultEntityData(i, ImmutableSet.of(x1, y3));

        // A limit of 0 returns all four rows, so 0 acts as no limit here.
        assertEquals(ImmutableSet.of(x1, y1, x2, y3), new HashSet<>(dc.getTaskInstanceResultEntityData(i, D1, D3, null, 0)));
        assertEquals(ImmutableSet.of(x1, x2), new HashSet<>(dc.getTaskInstanceResultEntityData(i, null, null, e1, 0)));
        // A limit of 2 returns only the two D1 rows, x1 and y1.
        assertEquals(ImmutableSet.of(x1, y1), new HashSet<>(dc.getTaskInstanceResultEntityData(i, D1, D3, null, 2)));
        // Reading up to D3 with limit 2 returns x2 and y3, the rows nearest to the end date; for
        // entity e1 with limit 1 up to D2, it returns only x2.
        assertEquals(ImmutableSet.of(x2, y3), new HashSet<>(dc.getTaskInstanceResultEntityDataWithDateLimit(i, D3, null, 2)));
        assertEquals(ImmutableSet.of(x2), new HashSet<>(dc.getTaskInstanceResultEntityDataWithDateLimit(i, D2, e1, 1)));
        assertEquals(ImmutableMap.of(D1, 1.0, D2, 3.0), dc.getTaskInstanceResultEntityData(i, D1, D3, e1, "pnl", 0));
        assertEquals(ImmutableMap.of(D3, 4.0), dc.getTaskInstanceResultEntityDataWithDateLimit(i, D3, e2, "pnl", 1));
        // The statistic read nests date, then entity, then value, e.g. D1 maps to e1 1.0 and e2
        // 2.0.
        assertEquals(ImmutableMap.of(D1, ImmutableMap.of(e1, 1.0, e2, 2.0), D2, ImmutableMap.of(e1, 3.0), D3, ImmutableMap.of(e2, 4.0)),
                dc.getTaskInstanceResultEntityStatisticData(i, null, null, "pnl"));
        // For the single date D1 and two statistics, the result maps each statistic to entity
        // values; tag exists only for e1.
        assertEquals(ImmutableMap.of("pnl", ImmutableMap.of(e1, 1.0, e2, 2.0), "tag", ImmutableMap.of(e1, "a")),
                dc.getTaskInstanceResultEntityData(i, D1, ImmutableSet.of("pnl", "tag"), 0));

        // Typed data goes to its own tables, and is read and deleted by type.
        PeriodEntityData t1 = new PeriodEntityData(new PeriodEntityDataKey(e1, D1), values("pnl", 7.0));
        PeriodEntityData t2 = new PeriodEntityData(new PeriodEntityDataKey(e2, D2), values("pnl", 8.0));
        // These typed rows share keys with the untyped x1 and x2 rows but are read back only by
        // type.
        dc.saveTaskInstanceResultEntityData(i, ImmutableSet.of(t1, t2), TypeOfData.TEMPORAL);
        assertEquals(ImmutableSet.of(t1, t2), new HashSet<>(dc.getTaskInstanceResultEntityData(i, D1, D3, null, TypeOfData.TEMPORAL, 0)));
        // Limit 1 up to D3 returns t2, the only typed row on or before D3 at D2.
        assertEquals(ImmutableSet.of(t2), new HashSet<>(dc.getTaskInstanceResultEntityDataWithDateLimit(i, D3, null, TypeOfData.TEMPORAL, 1)));
        // Nothing was saved as NON_TEMPORAL, so that type reads empty.
        assertTrue(dc.getTaskInstanceResultEntityData(i, D1, D3, null, TypeOfData.NON_TEMPORAL, 0).isEmpty());
        PeriodEntityData t3 = new PeriodEntityData(new PeriodEntityDataKey(e1, D3), values("pnl", 9.0));
        // After replacing with t1 and t3, dated D1 and D3, t2 on D2 between them is gone.
        dc.replaceTaskInstanceResultEntityDataSet(i, ImmutableSet.of(t1, t3), TypeOfData.TEMPORAL);
        assertEquals(ImmutableSet.of(t1, t3), new HashSet<>(dc.getTaskInstanceResultEntityData(i, D1, D3, null, TypeOfData.TEMPORAL, 0)));
        // Deleting D1..D2 by type removes t1, leaving t3.
        dc.deleteTaskInstanceResultEntityDataByType(i, D1, D2, TypeOfData.TEMPORAL);
        assertEquals(ImmutableSet.of(t3), new HashSet<>(dc.getTaskInstanceResultEntityData(i, D1, D3, null, TypeOfData.TEMPORAL, 0)));
        dc.deleteTaskInstanceResultEntityDataByType(i, t3, TypeOfData.TEMPORAL);
        assertTrue(dc.getTaskInstanceResultEntityData(i, D1, D3, null, TypeOfData.TEMPORAL, 0).isEmpty());
        // Typed deletes leave the four untyped rows untouched.
        assertEquals(4, dc.getTaskInstanceResultEntityData(i, D1, D3, null, 0).size());

        PeriodEntityData x1b = new PeriodEntityData(new PeriodEntityDataKey(e1, D1), values("pnl", 6.0));
        // Untyped replace with x1b, dated D1, drops y1 on D1 but keeps x2 and y3.
        dc.replaceTaskInstanceResultEntityDataSet(i, ImmutableSet.of(x1b));
        assertEquals(ImmutableSet.of(x1b, x2, y3), new HashSet<>(dc.getTaskInstanceResultEntityData(i, D1, D3, null, 0)));
        dc.deleteTaskInstanceResultEntityData(i, y1);
        dc.deleteTaskInstanceResultEntityData(i, D2, D2);
        assertEquals(ImmutableSet.of(x1b, y3), new HashSet<>(dc.getTaskInstanceResultEntityData(i, D1, D3, null, 0)));

        assertThrows(DataException.class, () -> dc.saveTaskInstanceResultEntityData(i,
                new PeriodEntityData(new PeriodEntityDataKey(e1, D1), values("n", 1))));
        // A null entity combined with a statistic name throws NullPointerException, whereas the
        // row read above accepted a null entity.
        assertThrows(NullPointerException.class, () -> dc.getTaskInstanceResultEntityData(i, D1, D3, null, "pnl", 0));
        assertThrows(IllegalArgumentException.class, () -> dc.getTaskInstanceResultEntityData(
                instance(p + "T", RA, T2, TaskInstanceStatus.RUNNING), D1, D3, null, 0));
    }

    @Test
    void compositeAssetData() {
        String p = "trComposite.";
        Asset a = AssetFactory.getSimpleAsset(p + "A");
        Asset b = AssetFactory.getSimpleAsset(p + "B");
        dc.saveAssetSet(ImmutableSet.of(a, b));
        TaskInstance i = running(p + "T", RA);
        // Composite keys carry the asset, the date and one or more labels, so a1 and a1x share
        // asset a and D1 but are separate rows.
        PeriodCompositeAssetData a1 = new PeriodCompositeAssetData(new PeriodCompositeAssetDataKey(a, D1, "Europe", "Banks"), values("w", 0.25));
        PeriodCompositeAssetData a1x = new PeriodCompositeAssetData(new PeriodCompositeAssetDataKey(a, D1, "Asia"), values("w", 0.75));
        PeriodCompositeAssetData b2 = new PeriodCompositeAssetData(new PeriodCompositeAssetDataKey(b, D2, "Europe"), values("w", 0.5, "n", "b"));
        dc.saveTaskInstanceCompositeAssetData(i, ImmutableSet.of(a1, a1x));
        dc.saveTaskInstanceCompositeAssetData(i, b2);

        // Only the values of the statistic are read.
        PeriodCompositeAssetData b2w = new PeriodCompositeAssetData(b2.getKey(), values("w", 0.5));
        assertEquals(ImmutableMap.of(D1, ImmutableSet.of(a1, a1x), D2, ImmutableSet.of(b2w)),
                dc.getTaskInstanceResultAllCompositeAssetsData(i, D1, D3, "w"));
        // The map form keys values by asset symbol, and only b2 carries n.
        assertEquals(ImmutableMap.of(D2, ImmutableMap.of(b.getSymbol(), "b")), dc.getTaskInstanceResultAllCompositeAssetsDataMap(i, null, null, "n"));
        assertEquals(ImmutableSet.of(D1, D2), dc.getTaskInstanceResultAllCompositeAssetsDataMap(i, null, null, "w").keySet());

        PeriodCompositeAssetData b2b = new PeriodCompositeAssetData(new PeriodCompositeAssetDataKey(b, D2, "Europe"), values("w", 0.125));
        // Replacing with b2b, dated D2, leaves the D1 rows intact.
        dc.replaceTaskInstanceCompositeAssetData(i, ImmutableSet.of(b2b));
        assertEquals(ImmutableMap.of(D1, ImmutableSet.of(a1, a1x), D2, ImmutableSet.of(b2b)),
                dc.getTaskInstanceResultAllCompositeAssetsData(i, D1, D3, "w"));
        // Deleting by a single date removes both D1 rows.
        dc.deleteTaskInstanceCompositeAssetData(i, D1);
        assertEquals(ImmutableMap.of(D2, ImmutableSet.of(b2b)), dc.getTaskInstanceResultAllCompositeAssetsData(i, D1, D3, "w"));

        TaskInstance report = running(p + "R", TaskType.REPORT);
        // Composite data for a REPORT instance or for the unsaved T2 instance fails with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dc.saveTaskInstanceCompositeAssetData(report, a1));
        assertThrows(IllegalArgumentException.class, () -> dc.saveTaskInstanceCompositeAssetData(
                instance(p + "T", RA, T2, TaskInstanceStatus.RUNNING), a1));
    }

    @Test
    void copyTaskInstanceWithResults() {
        String p = "trCopy.";
        Asset a = AssetFactory.getSimpleAsset(p + "A");
        dc.saveAsset(a);
        TaskInstance i = running(p + "T", RA);
        // The added parameter is saved again so that the copy check can see it.
        i.put("portfolioName", "P");
        dc.saveTaskInstance(i);
        dc.saveTaskInstanceResultSummaryData(i, ImmutableSet.of(new PeriodSummaryData(new PeriodSummaryDataKey(D1), values(p + "s", 1.0)),
                new PeriodSummaryData(new PeriodSummaryDataKey(D3), values(p + "s", 3.0))));
        dc.saveTaskInstanceResultAssetData(i, ImmutableSet.of(new PeriodAssetData(new PeriodAssetDataKey(a, D1), values("ret", 1.0)),
                new PeriodAssetData(new PeriodAssetDataKey(a, D2), values("ret", 2.0))));
        dc.saveTaskInstanceResultEntityData(i, ImmutableSet.of(new PeriodEntityData(new PeriodEntityDataKey(p + "e", D2), values("pnl", 2.0))));
        dc.saveTaskInstanceCompositeAssetData(i, new PeriodCompositeAssetData(new PeriodCompositeAssetDataKey(a, D2, "L"), values("w", 1.0)));

        // The copy covers D2..D3, so rows dated D1 are left out of it.
        TaskInstance copy = dc.copyTaskInstance(i, D2, D3);
        TaskInstance got = dc.getTaskInstance(copy);
        // The copy reads SUCCEEDED even though its source is RUNNING.
        assertEquals(TaskInstanceStatus.SUCCEEDED, got.getStatus());
        assertEquals("P", got.get("portfolioName"));
        // Source and copy now both appear as headers under the same task name and type.
        assertEquals(2, dc.getTaskInstanceHeaders(p + "T", RA, false).size());
        // Of the summary dates D1 and D3, only D3 lies in D2..D3.
        assertEquals(ImmutableMap.of(D3, 3.0), dc.getTaskInstanceResultSummaryData(copy, null, null, p + "s", 0));
        assertEquals(ImmutableMap.of(D2, 2.0), dc.getTaskInstanceResultAssetData(copy, null, null, a, "ret"));
        assertEquals(ImmutableMap.of(D2, 2.0), dc.getTaskInstanceResultEntityData(copy, null, null, p + "e", "pnl", 0));
        assertEquals(ImmutableSet.of(D2), dc.getTaskInstanceResultAllCompositeAssetsData(copy, null, null, "w").keySet());
        // The source keeps its status and all its results.
        assertEquals(TaskInstanceStatus.RUNNING, dc.getTaskInstance(i).getStatus());
        assertEquals(ImmutableMap.of(D1, 1.0, D3, 3.0), dc.getTaskInstanceResultSummaryData(i, null, null, p + "s", 0));

        dc.deleteTaskInstance(copy);
        assertNull(dc.getTaskInstance(copy));
        // Deleting the copy leaves the source's asset rows, D1 and D2, in place.
        assertEquals(ImmutableMap.of(D1, 1.0, D2, 2.0), dc.getTaskInstanceResultAssetData(i, null, null, a, "ret"));
        // Copying the never-saved T2 instance throws ModelObjectNotFoundException.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.copyTaskInstance(instance(p + "T", RA, T2, TaskInstanceStatus.RUNNING), D1, D2));
    }
}
