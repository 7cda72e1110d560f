/*
 * String codes for the three progress states of a gathering form, with CSG_PROG as the type's id
 * string.
 */
package com.jalratro.crosslink.retail.competitor.types;

/**
 * 竞品销售数据采集进度接口
 */
public interface CsgProgress {
    public final static String ID_STRING = "CSG_PROG";

    public final static String PENDING = "PG"; // 保存
    public final static String CONFIRMED = "CN"; // 已确认(不可再编辑)
    public final static String SUBMITTED = "SM"; // 已提交(不可编辑)
}
