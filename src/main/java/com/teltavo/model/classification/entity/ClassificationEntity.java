package com.teltavo.model.classification.entity;

import com.teltavo.model.AbstractEntity;
import com.teltavo.model.Tag;

import java.util.Set;

/**
 * The date-independent part of a classification: name, description and tags.
 */
public class ClassificationEntity extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    public ClassificationEntity(String name, String description, Set<Tag> tags) {
        super(name, description, tags);
    }
}
