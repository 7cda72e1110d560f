/*
 * Runs as a server Task that gets a PscSync stub over the task's session and calls syncList once.
 * Any failure is printed rather than rethrown.
 */
package com.jalratro.crosslink.threecolor.ci.in.task;

import com.jalratro.crosslink.threecolor.ci.in.intf.PscSync;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class PscSyncTask extends Task{
	public void run() {
    	try {
    		PscSync pscSync= new RMIProxy(getSession()).newStub(PscSync.class);
    		VariantHolder errMsg = new VariantHolder();
    		VariantHolder list = new VariantHolder();
    		// The list holder starts with an empty TransientRecordSet before the remote call.
    		list.value=new TransientRecordSet();
    		if(!pscSync.syncList(list,errMsg)){
    			// A false result turns errMsg into an exception. The catch below only prints it,
    			// so run returns normally.
    			throw new Exception((String)errMsg.value);
    		}
    	
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    }
}
