/*
 * Declares lookup, listing, save, delete and rename operations for Currency objects, found by a
 * String name or ISO code.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.currency.Currency;

import java.util.Set;
import java.util.SortedSet;

public interface IDataControllerCurrency extends IDataControllerContextAware {

    Currency getCurrency(String name);

    SortedSet<Currency> getCurrencySet();

    void saveCurrency(Currency entity);

    /**
     * The bounded wildcard accepts a set of any Currency subtype.
     */
    void saveCurrencySet(Set<? extends Currency> entities);

    void deleteCurrency(String isoCode);

    void renameCurrency(String oldName, String newName);
}
