/*
 * Holds status codes whose values equal their field names. Unlike ResultType, whose success code
 * is the single letter S, SUCC here is the four-letter word, so values from the two sets never
 * match.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

public class ExtInterfaceResult {

    public static final String ID_STRING = "EXT_INTF_RESULT";

    public static String SUCC = "SUCC";

    public static String FAIL = "FAIL";

    /**
     * 挂起(准备就绪)
     */
    public static String PEND ="PEND";

    /**
     * 忽略返回结果
     */
    public static String IGNO ="IGNO";

}
