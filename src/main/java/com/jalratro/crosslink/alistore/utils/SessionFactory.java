/*
 * Borrows and returns econnect client sessions from the "WEB" pool of Agency, logging in with the
 * domain, user and password from Configuration.
 */
package com.jalratro.crosslink.alistore.utils;

import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;

public class SessionFactory {

	public static ClientSession getCrosslinkSession() throws Exception { 
        HashMap<String, Object> application; 
        ClientSession session; 
        VariantHolder<HashMap<String, Object>> receipt; 

        application = new HashMap<String, Object>(); 

        application.put("domain", Configuration.getCfgMap().get("DOMAIN")); 
        application.put("user", Configuration.getCfgMap().get("USER")); 
        application.put("password", Configuration.getCfgMap().get("PASSWORD")); 

        receipt = new VariantHolder<HashMap<String, Object>>(); 
        // The same "WEB" key must be passed to returnSession when the session is handed back.
        session = Agency.getSession("WEB", application, receipt); //$NON-NLS-1$ 

        return session; 
	}
	
	   public static void returnCrosslinkSession(ClientSession session) { 
	        try { 
	            // A null session is ignored, and any Throwable is swallowed, so a call from a
	            // finally block cannot hide the caller's own exception.
	            if (session != null) Agency.returnSession("WEB", session); //$NON-NLS-1$ 
	        } 
	        catch (Throwable x) {}; 
	    }
}
