package com.teltavo.model.classification;

import com.teltavo.model.Tag;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

/**
 * Defines a classification that crosses levels of other classifications: each pair names a
 * source classification and the level taken from it, outermost first. The date is set only on
 * the input of a computed classification.
 */
public class CombinedClassificationInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final List<Pair<String, String>> classificationNamesAndLevels;
    private final Set<Tag> tags;
    private final LocalDate date;

    public CombinedClassificationInput(String name, String description,
            List<Pair<String, String>> classificationNamesAndLevels, Set<Tag> tags) {
        this(name, description, classificationNamesAndLevels, tags, null);
    }

    private CombinedClassificationInput(String name, String description,
            List<Pair<String, String>> classificationNamesAndLevels, Set<Tag> tags, LocalDate date) {
        this.name = name;
        this.description = description;
        this.classificationNamesAndLevels = ImmutableList.copyOf(classificationNamesAndLevels);
        this.tags = tags == null ? Collections.<Tag>emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tags));
        this.date = date;
    }

    CombinedClassificationInput withDate(LocalDate newDate) {
        return new CombinedClassificationInput(name, description, classificationNamesAndLevels, tags, newDate);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Pair<String, String>> getClassificationNamesAndLevels() {
        return classificationNamesAndLevels;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    /**
     * Null unless this input belongs to a classification computed for a date.
     */
    public LocalDate getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "CombinedClassificationInput[" + name + ", " + classificationNamesAndLevels + ", date=" + date + "]";
    }
}
