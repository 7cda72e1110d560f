/*
 * Holds session agent names: WEB alone, plus seven values that prefix WEB to another tag, such as
 * WEBSW and WEBCP. Each value equals its name, and since WEB begins every other value, match whole
 * strings.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

public interface ExtSessionAgentName {

    public static final String ID_STRING = "EXT_SESSION_AGENT_NAME";

    public static final String WEB = "WEB";

    public static final String WEBSW = "WEBSW";
    
    public static final String WEBSAP = "WEBSAP";
    
    public static final String WEBOMS = "WEBOMS";
    
    public static final String WEBWMS = "WEBWMS";
    
    public static final String WEBCRM = "WEBCRM";
    
    public static final String WEBRFID = "WEBRFID";
    
    public static final String WEBCP = "WEBCP";

}
