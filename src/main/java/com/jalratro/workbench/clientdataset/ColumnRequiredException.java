/*
 * Builds a DataAwareException with code REQUIRED. Its text is the MSG_FIELD_IS_REQUIRED sentence
 * formatted with the column's caption as its only argument.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;

import java.awt.Component;
import java.text.MessageFormat;

/**
 * Thrown while checking a row when a required column is empty. The message names the column by
 * its caption; the component (or, without one, the bound control found by the exception adapter)
 * gets the focus when the error is shown.
 */
public class ColumnRequiredException extends DataAwareException {
    public ColumnRequiredException(Column column) {
        this(column, null);
    }

    public ColumnRequiredException(Column column, Component component) {
        // A null column gives an empty caption instead of failing. The null column is still passed
        // on, so with no component the adapter has nothing to search for.
        super(REQUIRED, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                column == null ? "" : column.getCaption()), column, component);
    }
}
