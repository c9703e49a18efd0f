/*
 * Adds no fields and leaves details null, so equality rests on the common fields plus the exact
 * class.
 */
package com.teltavo.model.view;

import com.teltavo.model.Tag;

import java.util.Set;

/**
 * Listing summary of a classification scheme.
 */
public class ClassificationSchemeViewSummary extends ViewSummary {
    private static final long serialVersionUID = 1L;

    public ClassificationSchemeViewSummary(String name, String owner, String group, Set<Tag> tags, boolean writable) {
        super(name, owner, group, tags, writable);
    }
}
