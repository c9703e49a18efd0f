/*
 * Tests the account jobs of IDataController as administrator on the shared test database. Covered
 * are saving accounts singly and in sets, reading them whole or as headers, lookups by name and
 * tag, rename and delete, and turning a portfolio and a benchmark attribute into composite assets.
 * Each test prefixes its names, so data left by other tests does not change the exact-equality
 * checks.
 */
package com.teltavo.datacontroller.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.idatacontroller.exception.ModelObjectNotFoundException;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.Account;
import com.teltavo.model.account.WeightBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.test.TestDatabase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class AccountJobsTest {
    private final IDataController dc = TestDatabase.admin();

    /**
     * The description is "desc " plus the name; a null tag gives null tags rather than an empty
     * set. Portfolios are added by name.
     */
    private static Account account(String name, Tag tag, String... portfolios) {
        Account account = new Account(name, "desc " + name, tag == null ? null : ImmutableSet.of(tag));
        for (String portfolio : portfolios) {
            account.addPortfolio(portfolio);
        }
        return account;
    }

    @Test
    void saveAndGetAccounts() {
        Tag tag = new Tag("acSave.tag", "accounts");
        Account a = account("acSave.a", tag, "acSave.p1", "acSave.p2");
        Account b = account("acSave.b", tag, "acSave.p3");
        dc.saveAccountSet(ImmutableSet.of(a, b));
        dc.saveAccount(account("acSave.c", null));
        // Saving leaves the passed account's own portfolio set unchanged.
        assertEquals(ImmutableSet.of("acSave.p1", "acSave.p2"), a.getPortfolios());

        // Lookup uses only the probe account's name; its description and tags are null.
        Account got = dc.getAccount(new Account("acSave.a", null, null));
        assertEquals("desc acSave.a", got.getDescription());
        assertEquals(ImmutableSet.of("acSave.p1", "acSave.p2"), got.getPortfolios());
        assertEquals(ImmutableSet.of(tag), got.getTags());
        // Headers carry tags but not portfolios.
        Account header = dc.getAccountHeaders("acSave.b").first();
        assertEquals(ImmutableSet.of(tag), header.getTags());
        assertTrue(header.getPortfolios().isEmpty());
        // Exact equality holds because only a and b carry this tag; c was saved without one.
        assertEquals(ImmutableSortedSet.of(a, b), dc.getAccountHeadersForTag(tag));
        // A null name asks for the headers of every account.
        assertTrue(dc.getAccountHeaders(null).containsAll(ImmutableSet.of(a, b)));
        assertTrue(dc.getAccountNames().containsAll(ImmutableSet.of("acSave.a", "acSave.b", "acSave.c")));
        assertEquals(ImmutableSortedSet.of("acSave.a", "acSave.b"), dc.getAccountNamesForTag(tag));
        assertEquals(ImmutableSet.of(tag), dc.getTagsForAccountName("acSave.b"));

        // Saving an existing account replaces its portfolios rather than merging them: p1 is gone
        // and p4 is added.
        dc.saveAccount(account("acSave.a", tag, "acSave.p2", "acSave.p4"));
        assertEquals(ImmutableSet.of("acSave.p2", "acSave.p4"), dc.getAccount(a).getPortfolios());
        // An unknown account reads as null, not as an error.
        assertNull(dc.getAccount(new Account("acSave.none", null, null)));
        // An empty set is refused, and an account without a name fails with NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> dc.saveAccountSet(ImmutableSet.of()));
        assertThrows(NullPointerException.class, () -> dc.saveAccount(new Account(null, null, null)));
    }

    @Test
    void renameAndDeleteAccounts() {
        Tag tag = new Tag("acRename.tag", "accounts");
        dc.saveAccountSet(ImmutableSet.of(account("acRename.a", tag, "acRename.p1", "acRename.p2"), account("acRename.b", null)));
        // Renaming keeps the description, the portfolios and the tag link, which now lists the new
        // name.
        dc.renameAccount("acRename.a", "acRename.z");
        Account renamed = dc.getAccount(new Account("acRename.z", null, null));
        assertEquals("desc acRename.a", renamed.getDescription());
        assertEquals(ImmutableSet.of("acRename.p1", "acRename.p2"), renamed.getPortfolios());
        assertEquals(ImmutableSortedSet.of("acRename.z"), dc.getAccountNamesForTag(tag));
        assertTrue(dc.getAccountHeaders("acRename.a").isEmpty());

        // Deleting also removes the account from its tag and leaves other accounts in place.
        dc.deleteAccount("acRename.z");
        assertTrue(dc.getAccountHeaders("acRename.z").isEmpty());
        assertTrue(dc.getAccountNamesForTag(tag).isEmpty());
        assertEquals(1, dc.getAccountHeaders("acRename.b").size());

        // Rename and delete of an unknown name throw not found, unlike getAccount, which returns
        // null.
        assertThrows(ModelObjectNotFoundException.class, () -> dc.renameAccount("acRename.none", "acRename.x"));
        assertThrows(ModelObjectNotFoundException.class, () -> dc.deleteAccount("acRename.none"));
        dc.saveAccount(account("acRename.c", null));
        // Renaming onto an existing account's name c fails.
        assertThrows(DataException.class, () -> dc.renameAccount("acRename.b", "acRename.c"));
    }

    @Test
    void fundsOfFunds() {
        Asset a = AssetFactory.getSimpleAsset("acFund.A"), b = AssetFactory.getSimpleAsset("acFund.B");
        dc.saveAssetSet(ImmutableSet.of(a, b));
        LocalDate d1 = new LocalDate(2020, 1, 31), d2 = new LocalDate(2020, 2, 28);
        // On both month-ends the portfolio holds A and B at 0.5 each, the benchmark holds A at
        // 1.0, and market.Price gives A 10.0 USD.
        for (LocalDate d : ImmutableList.of(d1, d2)) {
            dc.savePortfolio(new WeightBasedPortfolio("acFund.p", null, d, null,
                    Attribute.getDoubleInstance("acFund.p", null, d, UnitType.NUMBER, ImmutableMap.of(a, 0.5, b, 0.5), null)));
            dc.saveAttribute(Attribute.getDoubleInstance("acFund.bench", null, d, UnitType.NUMBER, ImmutableMap.of(a, 1.0), null));
            dc.saveAttribute(Attribute.getCurrencyValueInstance("market.Price", null, d, UnitType.CURRENCY,
                    ImmutableMap.of(a, new CurrencyValue(CurrencyFactory.getCurrency("USD", "US Dollar"), 10.0)), null));
        }
        // Turns the saved portfolio and the benchmark attribute into composite assets.
        dc.createCompositeFromPortfolio("acFund.p");
        dc.createCompositeFromBenchmark("acFund.bench");

        // The composite is looked up by the upper-case form of the portfolio name, and its
        // composition attribute is named after the portfolio.
        CompositeAsset fromPortfolio = (CompositeAsset) dc.getAsset("ACFUND.P");
        assertEquals("acFund.p", fromPortfolio.getCompositionAttributeName());
        assertTrue(dc.getTagsForPortfolioName("acFund.p").contains(Tag.FUND_OF_FUND));
        Attribute<?> prices = dc.getAttribute("market.Price", d2);
        // Both new composites carry a price of 1.0 on d2, separate from A's price of 10.0.
        assertEquals(1.0, ((CurrencyValue) prices.get(fromPortfolio)).getValue());
        assertEquals(1.0, ((CurrencyValue) prices.get(dc.getAsset("ACFUND.BENCH"))).getValue());
        Set<Asset> assets = ImmutableSet.of(a, fromPortfolio, dc.getAsset("ACFUND.BENCH"));
        // getFunds keeps only the composites among the given assets, so the simple asset a is
        // dropped.
        assertEquals(ImmutableSet.of(fromPortfolio, dc.getAsset("ACFUND.BENCH")), dc.getFunds(assets));
        assertThrows(NullPointerException.class, () -> dc.createCompositeFromPortfolio(null));
    }
}
