package com.teltavo.model;

import java.util.Set;

/**
 * A model instance (for example an attribute on a date) whose tags are stored by name.
 */
public interface TaggableElement {

    String getName();

    Set<Tag> getTags();
}
