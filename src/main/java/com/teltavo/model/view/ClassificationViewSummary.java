/*
 * Carries the classification type beside the common listing fields.
 */
package com.teltavo.model.view;

import com.teltavo.model.Tag;
import com.teltavo.model.classification.ClassificationType;

import java.util.Set;

/**
 * Listing summary of a classification, with its classification type.
 */
public class ClassificationViewSummary extends ViewSummary {
    private static final long serialVersionUID = 1L;

    private final ClassificationType classificationType;

    public ClassificationViewSummary(String name, String owner, String group, Set<Tag> tags, boolean writable,
            ClassificationType classificationType) {
        super(name, owner, group, tags, writable);
        this.classificationType = classificationType;
    }

    public ClassificationType getClassificationType() {
        return classificationType;
    }

    /**
     * Two summaries that differ only in their type are unequal, and the type is appended to
     * toString output.
     */
    @Override
    protected Object details() {
        return classificationType;
    }
}
