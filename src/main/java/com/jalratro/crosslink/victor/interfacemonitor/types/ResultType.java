/*
 * Holds single-letter result codes matching those noted on ResultMsgItem.resultType: S, E and W,
 * where W is held by WARM.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

public interface ResultType {

    public static final String ID_STRING = "RESULT_TYPE";

    public static final String SUCC = "S";

    public static final String ERROR = "E";
    
    public static final String WARM = "W";

}
