/*
 * Serializable, comparable label identified by a non-null name. The description is ignored by
 * equals, hashCode and compareTo, so tags with the same name but different descriptions are the
 * same tag. Well-known tags are predefined as constants, and model objects keep tags in sets,
 * where this name-only equality decides membership and containsTag results.
 */
package com.teltavo.model;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A label attached to model objects by name. Tags are identified, compared and ordered by name
 * only; the description is informative.
 */
public class Tag implements Comparable<Tag>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A Tag built elsewhere with the same name equals these constants, e.g. new Tag("Holdings",
     * null) equals HOLDINGS.
     */
    public static final Tag ASSET_IDENTIFIER = new Tag("Asset Identifier", "Attribute holding an identifier of each asset");
    public static final Tag BENCHMARK = new Tag("Benchmark", "Attribute holding the weights of a benchmark");
    public static final Tag CLASSIFICATION_ATTRIBUTE = new Tag("Classification Attribute", "Attribute used to build classifications");
    public static final Tag COMPOSITE_CONSTITUENTS_ATTRIBUTE = new Tag("Composite Constituents", "Constituents and weights of a composite asset");
    public static final Tag CUSTOM_CLASSIFICATION = new Tag("Custom Classification", "Classification built by a user");
    public static final Tag CUSTOM_COMPOSITE = new Tag("Custom Composite", "Composite asset defined by a user");
    public static final Tag CUSTOM_FACTOR_RISK_MODEL = new Tag("Custom Factor Risk Model", "Factor risk model built by a user");
    public static final Tag DESCRIPTION = new Tag("Description", "Attribute holding a description of each asset");
    public static final Tag EXPOSURE = new Tag("Exposure", "Factor exposures of a factor risk model");
    public static final Tag FUND_OF_FUND = new Tag("Fund Of Fund", "Portfolio or benchmark held as an asset by other portfolios");
    public static final Tag FUTURE_ATTRIBUTE = new Tag("Future Attribute", "Attribute of future assets");
    public static final Tag GROUP_OF_FACTORS = new Tag("Group Of Factors", "Classification grouping the factors of a risk model");
    public static final Tag HOLDINGS = new Tag("Holdings", "Attribute holding the holdings of a portfolio");
    public static final Tag RMM_INTERNAL = new Tag("RMM Internal", "Internal object, hidden from name listings");
    public static final Tag SPECIFIC_RISK = new Tag("Specific Risk", "Specific risks of a factor risk model");

    private final String name;
    private final String description;

    public Tag(String name, String description) {
        // Null is rejected with NullPointerException because equals, hashCode and compareTo all
        // dereference the name; the description may be null.
        this.name = Preconditions.checkNotNull(name, "Tag name cannot be null");
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(Tag other) {
        // Case-sensitive String order consistent with equals, e.g. "Benchmark" sorts before
        // "Description".
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof makes null give false and lets a subclass instance equal a base Tag of the
        // same name.
        return obj instanceof Tag && name.equals(((Tag) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // Only the name is printed, so a tag set prints as, e.g., [Holdings, Benchmark].
        return name;
    }
}
