/*
 * Runs as a server Task that gets a DocAutoSentSync stub over the task's session and calls
 * syncList once. Any failure is printed rather than rethrown.
 */
package com.jalratro.crosslink.threecolor.ci.in.task;

import com.jalratro.crosslink.threecolor.ci.in.intf.DocAutoSentSync;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class DocAutoSentSyncTask extends Task{
	public void run() {
    	try {
    		DocAutoSentSync docAutoSentSync= new RMIProxy(getSession()).newStub(DocAutoSentSync.class);
    		VariantHolder errMsg = new VariantHolder();
    		VariantHolder list = new VariantHolder();
    		// The list holder starts with an empty TransientRecordSet before the remote call.
    		list.value=new TransientRecordSet();
    		if(!docAutoSentSync.syncList(list, errMsg)){
    			// A false result becomes an exception carrying errMsg. The catch below only prints
    			// it, so run still returns normally to its caller.
    			throw new Exception((String)errMsg.value);
    		}
    	
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    }
}
