package com.jalratro.crosslink.logistics.types;

/**
 * <p>Title: internetone</p>
 *
 * <p>Description:库存形式 </p>
 *
 *
 */

public class StockForm {
    /**
     * 名称
     */
    public final static String ID_STRING="STK_FORM";
    /**
     * 散货
     */
    public static String BULK="BN";
    /**
     * 单品散货
     */
    public static String ASSORTED="AN";
    /**
     * 整箱散货
     */
    public static String BULK_BOXED="BB";
    /**
     * 单品整箱
     */
    public static String ASSORTED_BOXED="AB";



}
