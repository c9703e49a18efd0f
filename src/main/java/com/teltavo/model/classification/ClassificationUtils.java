package com.teltavo.model.classification;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks classification trees and derives the constituents of inner nodes.
 */
public final class ClassificationUtils {

    private ClassificationUtils() {
    }

    /**
     * Visits the node and all nodes below it, depth first. With childrenFirst a node is visited
     * after its children, otherwise before them. A null node visits nothing.
     *
     * @param level the level passed for the start node; its children get level + 1
     */
    public static void traverseDepthFirst(ClassificationNode node, ClassificationNodeVisitor visitor,
            boolean childrenFirst, int level) {
        if (node == null) {
            return;
        }
        if (!childrenFirst) {
            visitor.visit(node, level);
        }
        for (ClassificationNode child : node.getChildren()) {
            traverseDepthFirst(child, visitor, childrenFirst, level + 1);
        }
        if (childrenFirst) {
            visitor.visit(node, level);
        }
    }

    /**
     * The leaves of the scheme's tree in depth-first order; empty for a scheme without a root.
     */
    public static Set<ClassificationNode> getAllLeafNodes(ClassificationScheme scheme) {
        final Set<ClassificationNode> leaves = new LinkedHashSet<>();
        if (scheme != null) {
            traverseDepthFirst(scheme.getRoot(), new ClassificationNodeVisitor() {
                @Override
                public void visit(ClassificationNode node, int level) {
                    if (node.isLeaf()) {
                        leaves.add(node);
                    }
                }
            }, false, 0);
        }
        return leaves;
    }

    /**
     * The nodes at the given depth of the tree (the root is at depth 0), in depth-first order.
     */
    static List<ClassificationNode> getNodesAtLevel(ClassificationNode root, final int depth) {
        final List<ClassificationNode> nodes = new ArrayList<>();
        traverseDepthFirst(root, new ClassificationNodeVisitor() {
            @Override
            public void visit(ClassificationNode node, int level) {
                if (level == depth && !nodes.contains(node)) {
                    nodes.add(node);
                }
            }
        }, false, 0);
        return nodes;
    }

    /**
     * The weight of each asset in the node. A leaf gives its own attribute. An inner node sums the
     * constituents of its children, each scaled by the child's weight (a missing weight counts as
     * 1). Returns null when neither the node nor any node below it has constituents.
     */
    public static Attribute<Double> getNodeConstituents(Classification classification, ClassificationNode node) {
        if (node.isLeaf()) {
            return classification.getConstituents(node);
        }
        Attribute<Double> result = null;
        for (ClassificationNode child : node.getChildren()) {
            Attribute<Double> childConstituents = getNodeConstituents(classification, child);
            if (childConstituents == null) {
                continue;
            }
            if (result == null) {
                result = Attribute.getDoubleInstance(classification.getName() + "." + node.getName(),
                        node.getDescription(), classification.getDate(), UnitType.NUMBER);
            }
            Double weight = node.getWeight(child);
            double scale = weight == null ? 1.0 : weight;
            for (Map.Entry<Asset, Double> entry : childConstituents.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                Double previous = result.get(entry.getKey());
                double value = scale * entry.getValue();
                result.put(entry.getKey(), previous == null ? value : previous + value);
            }
        }
        return result;
    }
}
