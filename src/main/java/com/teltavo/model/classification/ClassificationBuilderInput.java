package com.teltavo.model.classification;

import com.teltavo.model.Tag;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines a classification computed per date from a user-built tree: each leaf takes its
 * constituents from the attribute (or factor exposure) named for it.
 */
public class ClassificationBuilderInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<String> classificationLevels;
    private final ClassificationNode rootNode;
    private final Map<ClassificationNode, String> leafNodeAttributeNameMap;
    private final String description;
    private final Set<Tag> tags;

    /**
     * @param classificationLevels the level names below the root, outermost first; there must be
     *            one for each depth of the tree
     * @param leafNodeAttributeNameMap the attribute name for each leaf of the tree
     */
    public ClassificationBuilderInput(String name, List<String> classificationLevels, ClassificationNode rootNode,
            Map<ClassificationNode, String> leafNodeAttributeNameMap, String description, Set<Tag> tags) {
        this.name = name;
        this.classificationLevels = ImmutableList.copyOf(classificationLevels);
        this.rootNode = rootNode;
        this.leafNodeAttributeNameMap = Collections.unmodifiableMap(new LinkedHashMap<>(leafNodeAttributeNameMap));
        this.description = description;
        this.tags = tags == null ? Collections.<Tag>emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    }

    public String getName() {
        return name;
    }

    public List<String> getClassificationLevels() {
        return classificationLevels;
    }

    public ClassificationNode getRootNode() {
        return rootNode;
    }

    public Map<ClassificationNode, String> getLeafNodeAttributeNameMap() {
        return leafNodeAttributeNameMap;
    }

    public String getDescription() {
        return description;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return "ClassificationBuilderInput[" + name + ", levels=" + classificationLevels + ", leaves="
                + leafNodeAttributeNameMap + "]";
    }
}
