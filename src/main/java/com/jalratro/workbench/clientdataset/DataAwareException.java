/*
 * Carries an error code, a column and a component along with the message. DataSetExceptionAdapter
 * reads the column and component to choose the control that gets the focus. The codes are plain
 * ints kept beside the message.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

import java.awt.Component;

/**
 * A data set error that knows the column and the control it concerns, so that the exception
 * adapter can show the message and put the focus where the user has to correct the value. Code
 * 1004 is a rejected value (the code the callers pass).
 */
public class DataAwareException extends DataSetException {
    public static final int REQUIRED = 1003;
    public static final int INVALID_VALUE = 1004;

    private final int errorCode;
    /**
     * Column and component are transient, so after deserialization their getters return null.
     */
    private final transient Column column;
    private final transient Component component;

    public DataAwareException(String message) {
        // A message-only exception counts as a rejected value with nothing to focus.
        this(INVALID_VALUE, message, null, null);
    }

    public DataAwareException(int errorCode, String message, Column column) {
        this(errorCode, message, column, null);
    }

    public DataAwareException(int errorCode, String message, Column column, Component component) {
        super(message);
        this.errorCode = errorCode;
        this.column = column;
        this.component = component;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Column getColumn() {
        return column;
    }

    public Component getComponent() {
        return component;
    }
}
