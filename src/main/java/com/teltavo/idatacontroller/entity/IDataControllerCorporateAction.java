/*
 * Declares saving, reading and deleting corporate actions keyed by asset and date, with a bulk
 * save whose map key is a commons-lang3 Pair of Asset and LocalDate.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.corporateaction.CorporateAction;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

public interface IDataControllerCorporateAction extends IDataControllerContextAware {

    void saveCorporateActions(Asset asset, LocalDate date, Set<CorporateAction> corporateActions, boolean encrypted);

    void saveCorporateActionsBulk(Map<Pair<Asset, LocalDate>, Set<CorporateAction>> corporateActionsMap, boolean encrypted);

    Set<CorporateAction> getCorporateActions(Set<Asset> assets, LocalDate startDate, LocalDate endDate);

    Set<CorporateAction> getCustomCorporateActions(Set<Asset> assets, LocalDate startDate, LocalDate endDate);

    /**
     * Deletes by asset, date and a boxed Integer sequence number, so the type lets a caller pass
     * null for it.
     */
    void deleteCorporateActions(Asset asset, LocalDate date, Integer sequenceNumber);
}
