package com.teltavo.model;

import java.util.Set;

/**
 * A model entity, the date-independent description of a named object, whose tags are stored by
 * name.
 */
public interface TaggableEntity {

    String getName();

    Set<Tag> getTags();
}
