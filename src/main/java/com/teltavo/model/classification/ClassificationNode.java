package com.teltavo.model.classification;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable node of a classification tree. Each child carries the weight with which it
 * belongs to this node. Nodes are equal when their name, description, code and weighted children
 * are equal.
 */
public class ClassificationNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String code;
    private final Map<ClassificationNode, Double> children;
    private transient int hash;

    /**
     * A leaf.
     */
    public ClassificationNode(String name, String description, String code) {
        this(name, description, code, Collections.<ClassificationNode, Double>emptyMap());
    }

    /**
     * Children keep the iteration order of the given map; a null weight is allowed.
     */
    public ClassificationNode(String name, String description, String code, Map<ClassificationNode, Double> children) {
        this.name = Preconditions.checkNotNull(name, "Node name cannot be null");
        this.description = description;
        this.code = code;
        this.children = children == null || children.isEmpty() ? Collections.<ClassificationNode, Double>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public Set<ClassificationNode> getChildren() {
        return children.keySet();
    }

    /**
     * The weight of the given child, or null when it is not a child of this node.
     */
    public Double getWeight(ClassificationNode child) {
        return children.get(child);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClassificationNode)) {
            return false;
        }
        ClassificationNode other = (ClassificationNode) obj;
        return hashCode() == other.hashCode() && name.equals(other.name) && Objects.equals(description, other.description)
                && Objects.equals(code, other.code) && children.equals(other.children);
    }

    @Override
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            h = Objects.hash(name, description, code, children);
            hash = h;
        }
        return h;
    }

    @Override
    public String toString() {
        return name;
    }
}
