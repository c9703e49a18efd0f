package com.teltavo.model.classification.entity;

import com.teltavo.model.AbstractEntity;
import com.teltavo.model.Tag;

import java.util.Set;

/**
 * The date-independent part of a classification scheme: name, description and tags.
 */
public class ClassificationSchemeEntity extends AbstractEntity {
    private static final long serialVersionUID = 1L;

    public ClassificationSchemeEntity(String name, String description, Set<Tag> tags) {
        super(name, description, tags);
    }
}
