/*
 * Wraps a combined classification definition as a ClassificationEntity: the input's name,
 * description and tags go to the base constructor, and the input itself is kept for the getter.
 */
package com.teltavo.model.classification.entity;

import com.teltavo.model.classification.CombinedClassificationInput;

/**
 * The entity of a combined classification, carrying its source classifications and levels.
 */
public class CombinedClassificationEntity extends ClassificationEntity {
    private static final long serialVersionUID = 1L;

    private final CombinedClassificationInput combinedClassificationInput;

    public CombinedClassificationEntity(CombinedClassificationInput input) {
        super(input.getName(), input.getDescription(), input.getTags());
        // Stored by reference, so an input dated through withDate keeps its date here.
        this.combinedClassificationInput = input;
    }

    public CombinedClassificationInput getCombinedClassificationInput() {
        return combinedClassificationInput;
    }
}
