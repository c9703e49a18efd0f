/*
 * Creates composite assets from a named portfolio or benchmark and finds composite funds for a set
 * of assets. Each call goes to an injected FundOfFundsManager with the current user's credentials
 * from the inherited context.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.FundOfFundsManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerFundOfFunds;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.inject.Inject;

/**
 * The Data Controller Fund Of Funds implements the IDataControllerFundOfFunds interface, and therefore can be
 * used to create and manage composite assets.
 */
@Transactional
public class DataControllerFundOfFunds extends AbstractDataController implements IDataControllerFundOfFunds {

    /**
     * Receives every call in this class.
     */
    @Inject
    private FundOfFundsManager fundOfFundsManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public void createCompositeFromPortfolio(String portfolioName) {
        // The portfolio name is required; a null fails here with NullPointerException before the
        // manager is reached.
        Preconditions.checkNotNull(portfolioName);

        fundOfFundsManager.createCompositeFromPortfolio(portfolioName, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createCompositeFromBenchmark(String benchmarkName) {
        // Same null check as the portfolio path, applied to the benchmark name.
        Preconditions.checkNotNull(benchmarkName);

        fundOfFundsManager.createCompositeFromBenchmark(benchmarkName, getContext().getUserCredentials());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<CompositeAsset> getFunds(Set<Asset> assets) {
        // The asset set is not checked here and reaches the manager as given.
        return fundOfFundsManager.getFunds(assets, getContext().getUserCredentials());
    }
}
