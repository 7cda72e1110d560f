/*
 * Scheduled task that passes sub_task_id, filter and max_rows, as an options map, to the remote
 * ExtInterfaceDocTaskGenerateJob over an RMI stub bound to the task session. A false result
 * becomes an exception carrying errMsg, and every throwable is logged to the owner instead of
 * propagating.
 */
package com.jalratro.crosslink.victor.task;

import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtInterfaceDocTaskGenerateJob;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

import java.util.HashMap;

public class GenerateJobTask extends Task{

	@Override
	public void run() {
HashMap <String,Object> options = new HashMap <String,Object>();
		
		options.put("SUB_TASK_ID",this.getParameters().getProperty("sub_task_id"));
		
		options.put("FILTER",this.getParameters().getProperty("filter"));
		
		String maxRowsStr = this.getParameters().getProperty("max_rows");
		// MAX_ROWS stays null for a missing or empty max_rows; parseInt throws on non-numeric text
		// before the try block.
		options.put("MAX_ROWS",maxRowsStr != null && maxRowsStr.length() > 0?Integer.parseInt(maxRowsStr):null);
		
		ExtInterfaceDocTaskGenerateJob generateJob = new RMIProxy(getSession()).newStub(ExtInterfaceDocTaskGenerateJob.class);
		VariantHolder<String> errMsg = new VariantHolder<String>();
		try {
			if (!generateJob.execute(options, errMsg)) {
				throw new Exception(errMsg.value);
			}
		} catch (Throwable e) {
			getOwner().log(e.getMessage(),false);
		}
	}

}
