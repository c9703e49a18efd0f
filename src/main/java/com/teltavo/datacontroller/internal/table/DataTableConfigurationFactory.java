/*
 * Picks the DataTableConfiguration for an attribute from its name and tags. Names starting with
 * "market." get a market configuration chosen by tag precedence. Otherwise the name's prefix, as
 * IdentityName extracts it, is looked up in ModelDirectoryDAO: a known model name yields a model
 * configuration, and anything else falls back to the user asset configuration for the caller's
 * username. isUserDefinedAttribute applies the same two tests, and factor attributes require a
 * model prefix. modelDirDAO is field-injected, so the factory must come from the injector before
 * any lookup runs.
 */
package com.teltavo.datacontroller.internal.table;

import com.teltavo.dataaccess.dao.ModelDirectoryDAO;
import com.teltavo.dataaccess.table.AssetIdentifierAssetDataTableConfiguration;
import com.teltavo.dataaccess.table.BenchmarkAssetDataTableConfiguration;
import com.teltavo.dataaccess.table.ClassificationAssetDataTableConfiguration;
import com.teltavo.dataaccess.table.CompositeConstituentsAssetDataTableConfiguration;
import com.teltavo.dataaccess.table.DataTableConfiguration;
import com.teltavo.dataaccess.table.FutureAssetDataTableConfiguration;
import com.teltavo.dataaccess.table.MarketAssetDataTableConfiguration;
import com.teltavo.dataaccess.table.MarketCountryDataTableConfiguration;
import com.teltavo.dataaccess.table.MarketCurrencyDataTableConfiguration;
import com.teltavo.dataaccess.table.ModelAssetDataTableConfiguration;
import com.teltavo.dataaccess.table.ModelFactorDataTableConfiguration;
import com.teltavo.dataaccess.table.UserAssetDataTableConfiguration;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.model.Tag;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.utils.IdentityName;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class DataTableConfigurationFactory {
    private static final Logger LOG = Logger.getLogger(DataTableConfiguration.class);

    @Inject
    private ModelDirectoryDAO modelDirDAO;

    public DataTableConfiguration getTableConfiguration(final Attribute<?> attribute, final IUserCredentials credentials) throws SQLException {
        // The prefix is taken from the full name before any branch, but the market test below
        // looks at the whole name, not the prefix.
        String attributePrefix = new IdentityName(attribute.getName()).getPrefix();
        // The market test comes first, so a "market." name never reaches the model-directory query
        // even if its prefix names a model.
        if (isMarketAttribute(attribute.getName())) {
            return getTableConfigurationForMarketAttributes(attribute);
        } else if (isModelAttribute(attributePrefix)) {
            return new ModelAssetDataTableConfiguration(attributePrefix);
        }
        // Only this fallback reads credentials; the market and model branches ignore them.
        return getTableConfigurationForUserAsset(credentials, attributePrefix);
    }

    /**
     * Check if the prefix is a model
     */
    private boolean isModelAttribute(final String attributePrefix) throws SQLException {
        return modelDirDAO.nameExists(attributePrefix);
    }

    /**
     * Check if the Attribute Name starts with market
     */
    private boolean isMarketAttribute(final String attributeName) {
        return attributeName.startsWith("market.");
    }

    /**
     * Check if it is a user defined attribute, i.e. neither a market nor a model attribute
     */
    public boolean isUserDefinedAttribute(final String attributeName) throws SQLException {
        String attributePrefix = new IdentityName(attributeName).getPrefix();
        // The && short-circuits, so market names skip the DAO query; the result is true exactly
        // when getTableConfiguration would choose the user asset configuration.
        return (!isMarketAttribute(attributeName) && !isModelAttribute(attributePrefix));
    }

    public DataTableConfiguration getDataTableConfigurationForFactorAttribute(final String name) throws SQLException {
        String attributePrefix = new IdentityName(name).getPrefix();
        if (isModelAttribute(attributePrefix)) {
            return new ModelFactorDataTableConfiguration(attributePrefix);
        }
        // Unlike getTableConfiguration, a prefix absent from the model directory has no fallback
        // here and is rejected.
        throw new IllegalArgumentException("Invalid prefix for attribute name: " + name);
    }

    public DataTableConfiguration getDataTableConfigurationForCurrencyAttribute(final String name) {
        return new MarketCurrencyDataTableConfiguration();
    }

    public DataTableConfiguration getDataTableConfigurationForCountryAttribute(final String name) {
        return new MarketCountryDataTableConfiguration();
    }

    private DataTableConfiguration getTableConfigurationForUserAsset(final IUserCredentials credentials, final String attributePrefix) {
        return new UserAssetDataTableConfiguration(credentials.getUsername());
    }

    private DataTableConfiguration getTableConfigurationForMarketAttributes(final Attribute<?> attribute) {
        DataTableConfiguration o;
        // The first matching tag wins, in this order. For example, an attribute tagged both
        // BENCHMARK and CLASSIFICATION_ATTRIBUTE gets the benchmark configuration, and DESCRIPTION
        // and ASSET_IDENTIFIER both map to the asset identifier configuration.
        if (attribute.getTags().contains(Tag.COMPOSITE_CONSTITUENTS_ATTRIBUTE)) {
            o = new CompositeConstituentsAssetDataTableConfiguration();
        } else if (attribute.getTags().contains(Tag.BENCHMARK)) {
            o = new BenchmarkAssetDataTableConfiguration();
        } else if (attribute.getTags().contains(Tag.CLASSIFICATION_ATTRIBUTE)) {
            o = new ClassificationAssetDataTableConfiguration();
        } else if (attribute.getTags().contains(Tag.DESCRIPTION)) {
            o = new AssetIdentifierAssetDataTableConfiguration();
        } else if (attribute.getTags().contains(Tag.ASSET_IDENTIFIER)) {
            o = new AssetIdentifierAssetDataTableConfiguration();
        } else if (attribute.getTags().contains(Tag.FUTURE_ATTRIBUTE)) {
            o = new FutureAssetDataTableConfiguration();
        } else {
            o = new MarketAssetDataTableConfiguration();
        }

        // The set checked for conflicts leaves out FUTURE_ATTRIBUTE, so a future tag combined with
        // one of these is not reported.
        Set<Tag> tags = Sets.newHashSet(Tag.BENCHMARK, Tag.CLASSIFICATION_ATTRIBUTE, Tag.COMPOSITE_CONSTITUENTS_ATTRIBUTE, Tag.DESCRIPTION,
                Tag.ASSET_IDENTIFIER);
        // The check runs after the choice is made and only logs, so conflicting tags never change
        // or block the result.
        validateAttributeOnlyContainsOneTag(tags, attribute);

        return o;
    }

    private void validateAttributeOnlyContainsOneTag(final Set<Tag> tags, final Attribute<?> attribute) {
        Set<Tag> contained = Sets.newHashSet();
        for (Tag tag : tags) {
            if (attribute.getTags().contains(tag)) {
                contained.add(tag);
            }
        }

        // Zero or one tag from the set is normal and logs nothing; two or more are listed at debug
        // level.
        if (contained.size() > 1) {
            LOG.debug("Attribute " + attribute.getName() + " contains the following tags: " + contained);
        }
    }
}
