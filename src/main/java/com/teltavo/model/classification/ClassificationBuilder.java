package com.teltavo.model.classification;

import com.teltavo.model.attribute.Attribute;

import java.util.Map;

import org.joda.time.LocalDate;

/**
 * A classification built with the classification builder: the input's tree, whose leaves take
 * their constituents from the input's leaf attributes on the classification's date.
 */
public class ClassificationBuilder extends Classification {
    private static final long serialVersionUID = 1L;

    private final ClassificationBuilderInput classificationBuilderInput;

    /**
     * @param leafNodeAttributes the attribute found for each leaf on the date; ignored, and may be
     *            null, for a header
     * @param full false for a header without constituents
     */
    public ClassificationBuilder(ClassificationBuilderInput input, LocalDate date,
            Map<ClassificationNode, Attribute<Double>> leafNodeAttributes, boolean full) {
        super(input.getName(), input.getDescription(), date,
                new ClassificationScheme(input.getName(), input.getDescription(), date, input.getRootNode(),
                        input.getClassificationLevels(), input.getTags()),
                full ? leafNodeAttributes : null, input.getTags());
        this.classificationBuilderInput = input;
    }

    public ClassificationBuilderInput getClassificationBuilderInput() {
        return classificationBuilderInput;
    }
}
