/*
 * Serializable wrapper around one array of ResultMsgItem, read and written through a plain getter
 * and setter.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

import java.io.Serializable;

public class ResultMsg implements Serializable {
    private static final long serialVersionUID = -7824413363801966957L;
    /**
     * Stays null until setResultMsgItem is called, so readers must handle null as well as an empty
     * array.
     */
    private ResultMsgItem[] resultMsgItem;

    /**
     * Returns the stored array itself, so changing its elements changes this object's contents.
     */
    public ResultMsgItem[] getResultMsgItem() {
        return this.resultMsgItem;
    }

    /**
     * Keeps the caller's array reference rather than a copy.
     */
    public void setResultMsgItem(ResultMsgItem[] resultMsgItem) {
        this.resultMsgItem = resultMsgItem;
    }

}
