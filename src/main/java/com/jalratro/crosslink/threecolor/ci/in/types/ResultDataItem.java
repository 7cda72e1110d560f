/*
 * Holds one result line as a type and message pair that only the two-argument constructor fills;
 * with no setters, nothing in the class changes them afterwards.
 */
package com.jalratro.crosslink.threecolor.ci.in.types;

import java.io.Serializable;

/**
 * 处理结果明细: one line of a ResultData, a type ("E" for an error) and its message.
 */
public class ResultDataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;    // 类型
    private String message; // 信息

    /**
     * Leaves both type and message null.
     */
    public ResultDataItem() {
        super();
    }

    public ResultDataItem(final String type, final String message) {
        super();
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
