/*
 * Describes one element of a strategy's local universe by strategy name, element name, type,
 * action and position. It is a mutable bean with plain accessors.
 */
package com.teltavo.dataaccess.dto;

/**
 * One include or exclude entry of a strategy's local universe.
 */
public class LocalUniverseDTO {
    private String strategyName;
    private String elementName;
    private String elementType;
    /**
     * The type and the action are free Strings; nothing here limits them to a fixed set of values.
     */
    private String elementAction;
    /**
     * The position is a primitive int, so it defaults to 0 when never set and can never be null.
     */
    private int elementPosition;

    public String getStrategyName() {
        return strategyName;
    }

    public void setStrategyName(String strategyName) {
        this.strategyName = strategyName;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getElementAction() {
        return elementAction;
    }

    public void setElementAction(String elementAction) {
        this.elementAction = elementAction;
    }

    public int getElementPosition() {
        return elementPosition;
    }

    public void setElementPosition(int elementPosition) {
        this.elementPosition = elementPosition;
    }
}
