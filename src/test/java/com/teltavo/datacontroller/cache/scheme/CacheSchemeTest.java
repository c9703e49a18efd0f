/*
 * Checks the three cache schemes through the IDataController proxies that
 * CacheSchemeDataControllerFactory builds over the administrator's test controller. A read served
 * from a cache is told apart from a fresh one by object identity: assertSame for a hit,
 * assertNotSame for a new load. Value equality is checked separately. Each test saves its own
 * attributes under a name prefix, so tests sharing the database do not see each other's data.
 */
package com.teltavo.datacontroller.cache.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static com.teltavo.test.TestData.saveAssets;
import static com.teltavo.test.TestData.values;

import com.teltavo.datacontroller.profiler.DataControllerProfiler;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class CacheSchemeTest {
    /**
     * The single date used both to save and to read every attribute.
     */
    private static final LocalDate DATE = new LocalDate(2021, 3, 31);

    /**
     * JUnit 5 makes a new instance per test method by default, so each test gets its own
     * administrator controller.
     */
    private final IDataController dc = TestDatabase.admin();

    /** Saves two attributes named prefix.1 and prefix.2 over two assets; returns the values of prefix.1. */
    private Map<Asset, Double> save(String prefix) {
        Asset[] a = saveAssets(dc, prefix + ".A", prefix + ".B");
        // Only prefix.1 holds both assets; prefix.2 holds one value, so the two attributes differ
        // in content as well as in name.
        Map<Asset, Double> values = ImmutableMap.of(a[0], 1.5, a[1], 2.5);
        dc.saveAttributeSet(ImmutableSet.of(
                Attribute.getDoubleInstance(prefix + ".1", "d", DATE, UnitType.NUMBER, values, null),
                Attribute.getDoubleInstance(prefix + ".2", "d", DATE, UnitType.NUMBER, ImmutableMap.of(a[0], 9.0), null)));
        return values;
    }

    private static CustomCacheScheme cachingGetAttribute(IDataController dc, String methodName, int expiryMillis) {
        CustomCacheScheme scheme = new CustomCacheScheme(dc);
        // Registers, for the method of that name taking String and LocalDate, an
        // expire-after-write time in milliseconds under the cache named attributes.
        scheme.cache("attributes").getMethod(methodName, String.class, LocalDate.class)
                .expireAfterWrite(expiryMillis, TimeUnit.MILLISECONDS).create();
        return scheme;
    }

    private static IDataController proxy(ICacheScheme scheme) {
        scheme.init();
        return CacheSchemeDataControllerFactory.getSchemeDataController(scheme);
    }

    @Test
    void schemesServeRepeatedReadsFromTheirCache() {
        Map<Asset, Double> values = save("csSchemes");
        IDataController custom = proxy(cachingGetAttribute(dc, "getAttribute", 3_600_000));
        Attribute<?> first = custom.getAttribute("csSchemes.1", DATE);
        assertEquals(values, values(first));
        // Identity shows that the second read came from the cache; an equal but newly built
        // Attribute would fail here.
        assertSame(first, custom.getAttribute("csSchemes.1", DATE));
        Attribute<?> other = custom.getAttribute("csSchemes.2", DATE);
        // A different attribute name is a different key, so it is not served the first entry.
        assertNotSame(first, other);
        assertEquals("csSchemes.2", other.getName());

        IDataController plain = proxy(new DefaultCacheScheme(dc));
        Attribute<?> direct = plain.getAttribute("csSchemes.1", DATE);
        assertEquals(values, values(direct));
        // The default scheme has no getAttribute rule, so each read builds a new Attribute.
        assertNotSame(direct, plain.getAttribute("csSchemes.1", DATE));
        // A call with no rule gives the same result as the wrapped controller.
        assertEquals(dc.getAttributeNames(), plain.getAttributeNames());

        // The profiler scheme wraps a caching scheme; only equal values are asserted here, not
        // identity.
        IDataController profiler = proxy(new ProfilerCacheScheme(dc, cachingGetAttribute(dc, "getAttribute", 3_600_000)));
        assertEquals(values, values(profiler.getAttribute("csSchemes.1", DATE)));
        assertEquals(values, values(profiler.getAttribute("csSchemes.1", DATE)));
    }

    @Test
    void cacheRulesExpiryUnknownMethodAndProfiling() throws Exception {
        Map<Asset, Double> values = save("csRules");
        // A 50 ms expiry against a 200 ms sleep leaves a wide margin, so the second read happens
        // after the entry has expired.
        IDataController expiring = proxy(cachingGetAttribute(dc, "getAttribute", 50));
        Attribute<?> first = expiring.getAttribute("csRules.1", DATE);
        Thread.sleep(200);
        Attribute<?> second = expiring.getAttribute("csRules.1", DATE);
        assertNotSame(first, second);
        assertEquals(values, values(second));

        // A rule naming a method that does not exist still lets the scheme be created, and it
        // caches nothing, so two reads give distinct objects.
        IDataController unknown = proxy(cachingGetAttribute(dc, "noSuchMethod", 3_600_000));
        assertNotSame(unknown.getAttribute("csRules.1", DATE), unknown.getAttribute("csRules.1", DATE));

        Level level = DataControllerProfiler.LOG.getLevel();
        // With the profiler's logger at DEBUG, restored in finally, caching must still return the
        // same object.
        DataControllerProfiler.LOG.setLevel(Level.DEBUG);
        try {
            IDataController profiled = proxy(cachingGetAttribute(dc, "getAttribute", 3_600_000));
            Attribute<?> cached = profiled.getAttribute("csRules.1", DATE);
            assertSame(cached, profiled.getAttribute("csRules.1", DATE));
            assertEquals(values, values(cached));
        } finally {
            DataControllerProfiler.LOG.setLevel(level);
        }
    }
}
