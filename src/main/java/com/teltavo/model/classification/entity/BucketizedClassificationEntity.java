/*
 * Wraps a bucketized classification input as a ClassificationEntity: the input's name, description
 * and tags go to the base constructor, and the input itself is kept for the getter.
 */
package com.teltavo.model.classification.entity;

import com.teltavo.model.classification.BucketizedClassificationInput;

/**
 * The entity of a bucketized classification, carrying its bucket definition.
 */
public class BucketizedClassificationEntity extends ClassificationEntity {
    private static final long serialVersionUID = 1L;

    private final BucketizedClassificationInput bucketizedClassificationInput;

    public BucketizedClassificationEntity(BucketizedClassificationInput input) {
        super(input.getName(), input.getDescription(), input.getTags());
        // The input is stored by reference, so the getter returns the very object passed in.
        this.bucketizedClassificationInput = input;
    }

    public BucketizedClassificationInput getBucketizedClassificationInput() {
        return bucketizedClassificationInput;
    }
}
