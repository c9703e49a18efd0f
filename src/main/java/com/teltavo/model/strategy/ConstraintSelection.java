/*
 * Holds one element's share of a constraint as an immutable value: the element with its type and
 * multiplier, a lower and an upper bound, and the penalty and allowed violation used when the
 * bounds are soft. Each bound is either a fixed number or a reference to another element by name
 * and type. Every field may be null, and nothing is checked at construction. Two selections are
 * equal, and hash alike, only when all twelve fields match, so a selection can serve as a set
 * member or a map key.
 */
package com.teltavo.model.strategy;

import java.io.Serializable;
import java.util.Objects;

/**
 * The part of a constraint that applies to one element: the element, its multiplier, its bounds
 * (fixed values or taken from other elements), and the penalty and allowed violation when the
 * bounds are soft.
 */
public class ConstraintSelection implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String elementName;
    private final ElementType elementType;
    private final Double multiplier;
    private final Double minimum;
    private final Double maximum;
    private final String minElementName;
    private final ElementType minElementType;
    private final String maxElementName;
    private final ElementType maxElementType;
    private final Double penalty;
    private final Double maxViolation;
    /**
     * Place of this selection among its constraint's selections; because it takes part in
     * equality, the same element at two positions gives two distinct selections.
     */
    private final Integer elementPosition;

    /**
     * Arguments are positional and several share a type, so swapping minimum and maximum, or the
     * min and max element name and type pairs, compiles and silently changes the constraint.
     */
    public ConstraintSelection(String elementName, ElementType elementType, Double multiplier, Double minimum,
            Double maximum, String minElementName, ElementType minElementType, String maxElementName,
            ElementType maxElementType, Double penalty, Double maxViolation, Integer elementPosition) {
        this.elementName = elementName;
        this.elementType = elementType;
        this.multiplier = multiplier;
        this.minimum = minimum;
        this.maximum = maximum;
        this.minElementName = minElementName;
        this.minElementType = minElementType;
        this.maxElementName = maxElementName;
        this.maxElementType = maxElementType;
        this.penalty = penalty;
        this.maxViolation = maxViolation;
        this.elementPosition = elementPosition;
    }

    public String getElementName() {
        return elementName;
    }

    public ElementType getElementType() {
        return elementType;
    }

    public Double getMultiplier() {
        return multiplier;
    }

    public Double getMinimum() {
        return minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    public String getMinElementName() {
        return minElementName;
    }

    public ElementType getMinElementType() {
        return minElementType;
    }

    public String getMaxElementName() {
        return maxElementName;
    }

    public ElementType getMaxElementType() {
        return maxElementType;
    }

    public Double getPenalty() {
        return penalty;
    }

    public Double getMaxViolation() {
        return maxViolation;
    }

    public Integer getElementPosition() {
        return elementPosition;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConstraintSelection)) {
            return false;
        }
        ConstraintSelection o = (ConstraintSelection) obj;
        // Boxed doubles compare with Double.equals, so 0.0 and -0.0 differ while NaN matches NaN;
        // enum fields compare by identity, which also matches two nulls.
        return Objects.equals(elementName, o.elementName) && elementType == o.elementType
                && Objects.equals(multiplier, o.multiplier) && Objects.equals(minimum, o.minimum)
                && Objects.equals(maximum, o.maximum) && Objects.equals(minElementName, o.minElementName)
                && minElementType == o.minElementType && Objects.equals(maxElementName, o.maxElementName)
                && maxElementType == o.maxElementType && Objects.equals(penalty, o.penalty)
                && Objects.equals(maxViolation, o.maxViolation) && Objects.equals(elementPosition, o.elementPosition);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal selections land in the same
        // bucket.
        return Objects.hash(elementName, elementType, multiplier, minimum, maximum, minElementName, minElementType,
                maxElementName, maxElementType, penalty, maxViolation, elementPosition);
    }

    @Override
    public String toString() {
        // Each element prints as its type then its name, so an asset named A1 shows as ASSET A1
        // and an unset min element shows as null null.
        return "ConstraintSelection [element=" + elementType + " " + elementName + ", multiplier=" + multiplier
                + ", minimum=" + minimum + ", maximum=" + maximum + ", minElement=" + minElementType + " "
                + minElementName + ", maxElement=" + maxElementType + " " + maxElementName + ", penalty=" + penalty
                + ", maxViolation=" + maxViolation + ", position=" + elementPosition + "]";
    }
}
