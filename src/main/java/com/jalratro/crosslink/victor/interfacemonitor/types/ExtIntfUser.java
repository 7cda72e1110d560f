/*
 * Holds user codes whose values equal their names; SWUSER and SAPUSER have no underscore, while
 * INTF_USER does.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

public interface ExtIntfUser {

    public static final String ID_STRING = "EXT_INTF_USER";

    public static final String SWUSER = "SWUSER";

    public static final String SAPUSER = "SAPUSER";
    
    public static final String INTF_USER ="INTF_USER";

}
