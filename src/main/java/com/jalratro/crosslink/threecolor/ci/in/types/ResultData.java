/*
 * Serializable result holding an interface number, a document flag and an array of ResultDataItem.
 * The constructors set any combination of these fields, and toString renders the items one per
 * line.
 */
package com.jalratro.crosslink.threecolor.ci.in.types;

import java.io.Serializable;

/**
 * 处理结果数据格式
 */
public class ResultData implements Serializable {


    private static final long     serialVersionUID = 1L;

    private String                intfNum;                // 接口编号
    private String                intfFlag;                   // 单据标识
    private ResultDataItem[] item;

    public ResultData() {
        super();
    }

    public ResultData(final String intfFlag) {
        super();
        this.intfFlag = intfFlag;
    }

    /**
     * The argument order is flag first and then number, the reverse of the field declaration
     * order.
     */
    public ResultData(final String intfFlag,final String intfNum) {
        super();
        this.intfFlag = intfFlag;
        this.intfNum = intfNum;
    }

    public ResultData(final String intfFlag, final ResultDataItem item) {
        super();
        this.intfFlag = intfFlag;
        // A null argument gives a one-element array that holds null, not a null array.
        this.item = new ResultDataItem[] { item };
    }

    public ResultData(final String intfFlag, final ResultDataItem[] item) {
        super();
        this.intfFlag = intfFlag;
        this.item = item;
    }

    public ResultData(final String intfFlag,final String intfNum,final ResultDataItem[] item) {
        super();
        this.intfFlag = intfFlag;
        this.intfNum = intfNum;
        this.item = item;
    }

    public String getIntfNum() {
        return intfNum;
    }

    public void setIntfNum(final String intfNum) {
        this.intfNum = intfNum;
    }

    public String getIntfFlag() {
        return intfFlag;
    }

    public void setIntfFlag(final String intfFlag) {
        this.intfFlag = intfFlag;
    }

    public ResultDataItem[] getItem() {
        return item;
    }

    public void setItem(final ResultDataItem[] item) {
        this.item = item;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // A null or empty item array gives an empty string.
        if ((item != null) && (item.length > 0)) {
            for (final ResultDataItem r : item) {
                // Each item becomes type, a hyphen and the message, followed by the line
                // separator; an item of type "E" with message "bad" gives "E-bad", and null parts
                // print as "null".
                sb.append(r.getType() + "-" + r.getMessage() + System.getProperty("line.separator"));
            }
        }
        return sb.toString();

    }
}
