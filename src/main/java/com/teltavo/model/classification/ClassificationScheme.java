package com.teltavo.model.classification;

import com.teltavo.model.AbstractIdentity;
import com.teltavo.model.Tag;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A dated tree of classification nodes with a name for each level. Level 0 is the root level;
 * the levels below it are given at construction. A header scheme has no root.
 */
public class ClassificationScheme extends AbstractIdentity implements Comparable<ClassificationScheme> {
    private static final long serialVersionUID = 1L;

    public static final String ROOT_LEVEL_NAME = "Root";

    private final ClassificationNode root;
    private final List<String> levels;

    /**
     * @param nonRootLevels the level names below the root, outermost first
     */
    public ClassificationScheme(String name, String description, LocalDate date, ClassificationNode root,
            List<String> nonRootLevels, Set<Tag> tags) {
        super(name, description, date, tags);
        this.root = root;
        ImmutableList.Builder<String> builder = ImmutableList.<String>builder().add(ROOT_LEVEL_NAME);
        if (nonRootLevels != null) {
            builder.addAll(nonRootLevels);
        }
        this.levels = builder.build();
    }

    public ClassificationNode getRoot() {
        return root;
    }

    /**
     * All level names, the root level first.
     */
    public List<String> getLevels() {
        return levels;
    }

    public List<String> getNonRootLevels() {
        return levels.subList(1, levels.size());
    }

    public int getNumberOfLevels() {
        return levels.size();
    }

    /**
     * @throws IndexOutOfBoundsException when the scheme has no such level
     */
    public String getLevelName(int level) {
        return levels.get(level);
    }

    @Override
    public int compareTo(ClassificationScheme other) {
        return compareIdentity(other);
    }

    @Override
    public String toString() {
        return "ClassificationScheme[" + getName() + ", " + getDate() + ", levels=" + levels + "]";
    }
}
