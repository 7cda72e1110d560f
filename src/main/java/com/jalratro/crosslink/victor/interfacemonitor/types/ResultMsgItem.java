/*
 * Serializable pair of a result type code and its message text, held in the array carried by
 * ResultMsg.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

import java.io.Serializable;

public class ResultMsgItem implements Serializable {
    private static final long serialVersionUID = -3760698799448063668L;
    /**
     * The listed letters are the values of ResultType.SUCC, ERROR and WARM; nothing here checks
     * that the field holds one of them.
     */
    private String resultType; // S,E,W
    /**
     * Free text with no length or null check; a new item starts with both fields null.
     */
    private String resultStr;

    public String getResultType() {
        return this.resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public String getResultStr() {
        return this.resultStr;
    }

    public void setResultStr(String resultStr) {
        this.resultStr = resultStr;
    }

}
