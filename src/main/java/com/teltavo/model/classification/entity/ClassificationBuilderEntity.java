package com.teltavo.model.classification.entity;

import com.teltavo.model.classification.ClassificationBuilderInput;

/**
 * The entity of a classification built with the classification builder, carrying its tree and
 * leaf attributes.
 */
public class ClassificationBuilderEntity extends ClassificationEntity {
    private static final long serialVersionUID = 1L;

    private final ClassificationBuilderInput classificationBuilderInput;

    public ClassificationBuilderEntity(ClassificationBuilderInput input) {
        super(input.getName(), input.getDescription(), input.getTags());
        this.classificationBuilderInput = input;
    }

    public ClassificationBuilderInput getClassificationBuilderInput() {
        return classificationBuilderInput;
    }
}
