/*
 * String codes marking a form as gathering (G) or tuning (T), with CSG_PROP as its id.
 */
package com.jalratro.crosslink.retail.competitor.types;

/**
 * 竞品销售数据表单属性接口
 */
public interface CsgProperty {
    public final static String ID_STRING = "CSG_PROP";

    public final static String GATHERING = "G"; //采集表
    public final static String TUNING = "T"; //补录表
}
