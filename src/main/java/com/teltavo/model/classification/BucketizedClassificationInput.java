package com.teltavo.model.classification;

import com.teltavo.model.Tag;
import com.teltavo.model.currency.Currency;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Defines a classification that puts the assets of a source attribute into buckets by value.
 * Currency values are first converted to the base currency with the named exchange rate
 * attribute. Made by one factory method per {@link BucketizerRule}.
 */
public class BucketizedClassificationInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String sourceAttributeName;
    private final BucketizerRule rule;
    private final List<String> bucketNames;
    private final List<Double> cutOffValues;
    private final String bucketNamesPrefix;
    private final Currency baseCurrency;
    private final String exchangeRateAttributeName;
    private final Set<Tag> tags;

    private BucketizedClassificationInput(String name, String description, String sourceAttributeName,
            BucketizerRule rule, List<String> bucketNames, List<Double> cutOffValues, String bucketNamesPrefix,
            Currency baseCurrency, String exchangeRateAttributeName, Set<Tag> tags) {
        this.name = Preconditions.checkNotNull(name, "Classification name cannot be null");
        this.description = description;
        this.sourceAttributeName = Preconditions.checkNotNull(sourceAttributeName, "Source attribute name cannot be null");
        this.rule = rule;
        this.bucketNames = ImmutableList.copyOf(bucketNames);
        this.cutOffValues = ImmutableList.copyOf(cutOffValues);
        this.bucketNamesPrefix = bucketNamesPrefix;
        this.baseCurrency = baseCurrency;
        this.exchangeRateAttributeName = exchangeRateAttributeName;
        this.tags = tags == null ? Collections.<Tag>emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    }

    /**
     * One bucket per distinct value of the source attribute, named the prefix followed by the
     * value.
     */
    public static BucketizedClassificationInput getBucketizedClassificationInputUniqueBuckets(String name,
            String description, String sourceAttributeName, String bucketNamesPrefix, Currency baseCurrency,
            String exchangeRateAttributeName, Set<Tag> tags) {
        return new BucketizedClassificationInput(name, description, sourceAttributeName, BucketizerRule.UNIQUE,
                Collections.<String>emptyList(), Collections.<Double>emptyList(),
                bucketNamesPrefix == null ? "" : bucketNamesPrefix, baseCurrency, exchangeRateAttributeName, tags);
    }

    /**
     * Buckets holding equal numbers of assets, from the lowest values to the highest.
     */
    public static BucketizedClassificationInput getBucketizedClassificationInputEqualBuckets(String name,
            String description, String sourceAttributeName, List<String> bucketNames, Currency baseCurrency,
            String exchangeRateAttributeName, Set<Tag> tags) {
        Preconditions.checkArgument(bucketNames != null && !bucketNames.isEmpty(), "Bucket names cannot be empty");
        return new BucketizedClassificationInput(name, description, sourceAttributeName, BucketizerRule.EQUAL,
                bucketNames, Collections.<Double>emptyList(), null, baseCurrency, exchangeRateAttributeName, tags);
    }

    /**
     * Bucket i holds the values up to and including cut-off i that are above cut-off i - 1; the
     * last bucket holds the values above the last cut-off. So n buckets need n - 1 increasing
     * cut-offs; further cut-offs are ignored.
     */
    public static BucketizedClassificationInput getBucketizedClassificationInputCutOffBuckets(String name,
            String description, String sourceAttributeName, List<Double> cutOffValues, List<String> bucketNames,
            Currency baseCurrency, String exchangeRateAttributeName, Set<Tag> tags) {
        Preconditions.checkArgument(bucketNames != null && !bucketNames.isEmpty(), "Bucket names cannot be empty");
        Preconditions.checkArgument(cutOffValues != null && cutOffValues.size() >= bucketNames.size() - 1,
                "%s buckets need %s cut-off values", bucketNames.size(), bucketNames.size() - 1);
        List<Double> usedCutOffs = cutOffValues.subList(0, bucketNames.size() - 1);
        for (int i = 1; i < usedCutOffs.size(); i++) {
            Preconditions.checkArgument(usedCutOffs.get(i - 1) < usedCutOffs.get(i),
                    "Cut-off values must increase: %s", usedCutOffs);
        }
        return new BucketizedClassificationInput(name, description, sourceAttributeName, BucketizerRule.CUTOFF,
                bucketNames, usedCutOffs, null, baseCurrency, exchangeRateAttributeName, tags);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSourceAttributeName() {
        return sourceAttributeName;
    }

    public BucketizerRule getRule() {
        return rule;
    }

    /**
     * Empty for UNIQUE, whose buckets come from the values.
     */
    public List<String> getBucketNames() {
        return bucketNames;
    }

    /**
     * Empty unless the rule is CUTOFF.
     */
    public List<Double> getCutOffValues() {
        return cutOffValues;
    }

    /**
     * Null unless the rule is UNIQUE.
     */
    public String getBucketNamesPrefix() {
        return bucketNamesPrefix;
    }

    public Currency getBaseCurrency() {
        return baseCurrency;
    }

    public String getExchangeRateAttributeName() {
        return exchangeRateAttributeName;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return "BucketizedClassificationInput[" + name + ", source=" + sourceAttributeName + ", rule=" + rule
                + ", buckets=" + bucketNames + ", cutOffs=" + cutOffValues + ", prefix=" + bucketNamesPrefix + "]";
    }
}
