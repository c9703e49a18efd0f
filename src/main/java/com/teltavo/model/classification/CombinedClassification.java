package com.teltavo.model.classification;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

/**
 * A classification that crosses one level of each source classification. Below the root, depth k
 * holds the nodes of the k-th source's level under every node of depth k - 1, so each leaf stands
 * for one node of every source. Node names are the source node names joined with
 * {@value #NAME_SEPARATOR} along the path. An asset belongs to a leaf with the product of its
 * weights in the leaf's source nodes, and only if it belongs to all of them.
 */
public class CombinedClassification extends Classification {
    private static final long serialVersionUID = 1L;

    public static final String NAME_SEPARATOR = " / ";

    private final CombinedClassificationInput combinedClassificationInput;

    /**
     * @param classificationLevels each source classification, all of one date, with the name of
     *            the level taken from it, in the order of the input
     * @param full false for a header without constituents
     * @throws IllegalArgumentException when there are no sources, the sources have different
     *             dates, or a source scheme has no such level
     */
    public CombinedClassification(CombinedClassificationInput input,
            List<Pair<Classification, String>> classificationLevels, boolean full) {
        this(input, new Builder(input, classificationLevels, full));
    }

    private CombinedClassification(CombinedClassificationInput input, Builder builder) {
        super(input.getName(), input.getDescription(), builder.date,
                new ClassificationScheme(input.getName(), input.getDescription(), builder.date, builder.root,
                        builder.levels, input.getTags()),
                builder.constituents, input.getTags());
        this.combinedClassificationInput = input.withDate(builder.date);
    }

    /**
     * The definition, dated with this classification's date.
     */
    public CombinedClassificationInput getCombinedClassificationInput() {
        return combinedClassificationInput;
    }

    private static final class Builder {
        private final CombinedClassificationInput input;
        private final List<Classification> sources = new ArrayList<>();
        private final List<List<ClassificationNode>> levelNodes = new ArrayList<>();
        private final List<String> levels = new ArrayList<>();
        private final LocalDate date;
        private final Map<ClassificationNode, Attribute<Double>> constituents = new LinkedHashMap<>();
        private ClassificationNode root;

        Builder(CombinedClassificationInput input, List<Pair<Classification, String>> classificationLevels,
                boolean full) {
            this.input = input;
            Preconditions.checkArgument(classificationLevels != null && !classificationLevels.isEmpty(),
                    "Combined classification %s needs at least one source classification", input.getName());
            date = classificationLevels.get(0).getLeft().getDate();
            boolean allTrees = true;
            for (Pair<Classification, String> pair : classificationLevels) {
                Classification source = pair.getLeft();
                String levelName = pair.getRight();
                Preconditions.checkArgument(Objects.equals(date, source.getDate()),
                        "Source classification %s is dated %s, not %s", source.getName(), source.getDate(), date);
                ClassificationScheme scheme = source.getClassificationScheme();
                int depth = scheme == null ? -1 : scheme.getLevels().indexOf(levelName);
                Preconditions.checkArgument(depth > 0, "Source classification %s does not have the level %s",
                        source.getName(), levelName);
                sources.add(source);
                levels.add(levelName);
                allTrees &= scheme.getRoot() != null;
                levelNodes.add(scheme.getRoot() == null ? null
                        : ClassificationUtils.getNodesAtLevel(scheme.getRoot(), depth));
            }
            if (allTrees) {
                root = buildNode(input.getName(), input.getDescription(), input.getName(),
                        new ArrayList<ClassificationNode>(), full);
            }
        }

        /**
         * Builds the node for the given path of source nodes, with the subtree below it.
         */
        private ClassificationNode buildNode(String name, String description, String code,
                List<ClassificationNode> path, boolean full) {
            int depth = path.size();
            if (depth == sources.size()) {
                ClassificationNode leaf = new ClassificationNode(name, description, code);
                if (full) {
                    constituents.put(leaf, intersect(name, path));
                }
                return leaf;
            }
            Map<ClassificationNode, Double> children = new LinkedHashMap<>();
            for (ClassificationNode sourceNode : levelNodes.get(depth)) {
                List<ClassificationNode> childPath = new ArrayList<>(path);
                childPath.add(sourceNode);
                String childName = depth == 0 ? sourceNode.getName() : name + NAME_SEPARATOR + sourceNode.getName();
                children.put(buildNode(childName, sourceNode.getDescription(), sourceNode.getCode(), childPath, full),
                        1.0);
            }
            return new ClassificationNode(name, description, code, children);
        }

        private Attribute<Double> intersect(String leafName, List<ClassificationNode> path) {
            Attribute<Double> result = Attribute.getDoubleInstance(input.getName() + "." + leafName, leafName, date,
                    UnitType.NUMBER);
            List<Attribute<Double>> weights = new ArrayList<>();
            for (int i = 0; i < path.size(); i++) {
                Attribute<Double> nodeWeights = ClassificationUtils.getNodeConstituents(sources.get(i), path.get(i));
                if (nodeWeights == null) {
                    return result;
                }
                weights.add(nodeWeights);
            }
            for (Asset asset : weights.get(0).keySet()) {
                double product = 1.0;
                for (Attribute<Double> nodeWeights : weights) {
                    Double weight = nodeWeights.get(asset);
                    if (weight == null) {
                        product = Double.NaN;
                        break;
                    }
                    product *= weight;
                }
                if (!Double.isNaN(product)) {
                    result.put(asset, product);
                }
            }
            return result;
        }
    }
}
