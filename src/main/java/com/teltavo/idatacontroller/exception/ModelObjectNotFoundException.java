package com.teltavo.idatacontroller.exception;

/**
 * A named model object (attribute, portfolio, asset...) is not in the database.
 */
public class ModelObjectNotFoundException extends DataException {
    private static final long serialVersionUID = 1L;

    public ModelObjectNotFoundException(String message) {
        super(message);
    }
}
