package com.teltavo.model.classification;

/**
 * Called once per node by {@link ClassificationUtils#traverseDepthFirst}; level is the node's
 * depth counted from the level given for the start node.
 */
public interface ClassificationNodeVisitor {

    void visit(ClassificationNode node, int level);
}
