/*
 * Declares building a CompositeAsset from a named portfolio or benchmark, and finding the
 * composites related to a set of Asset.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;

import java.util.Set;

public interface IDataControllerFundOfFunds extends IDataControllerContextAware {

    void createCompositeFromPortfolio(String portfolioName);

    void createCompositeFromBenchmark(String benchmarkName);

    Set<CompositeAsset> getFunds(Set<Asset> assets);
}
