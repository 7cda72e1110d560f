/*
 * An immutable, serializable pair of a result type code and its text, both fixed when the object
 * is constructed.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

import java.io.Serializable;

/**
 * Answer of the Ext* interface waiters' handleData to the sending system: a ResultType code
 * (S or E) and its text.
 */
public class ResultData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String resultType;
    private final String resultStr;

    public ResultData(String resultType, String resultStr) {
        this.resultType = resultType;
        this.resultStr = resultStr;
    }

    public String getResultType() {
        return resultType;
    }

    public String getResultStr() {
        return resultStr;
    }
}
