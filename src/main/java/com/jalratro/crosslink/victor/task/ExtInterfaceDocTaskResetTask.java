/*
 * Task that asks the remote ExtInterfaceDocTask service for its error rows and resets each one by
 * its task key. listError fills the TransientRecordSet supplied by the caller. A false listError
 * or any exception ends the run and is logged to the owner, so later rows are not reset.
 */
package com.jalratro.crosslink.victor.task;

import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtInterfaceDocTask;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Task;

public class ExtInterfaceDocTaskResetTask extends Task{

	@Override
	public void run() {
		try {
			ExtInterfaceDocTask scalerInterfaceDocTask = new RMIProxy(getSession()).newStub(ExtInterfaceDocTask.class);
			
			VariantHolder<String> errMsg = new VariantHolder<String>();
			
			VariantHolder <Object> list = new VariantHolder<Object>();
			list.value = new TransientRecordSet();
			if(!scalerInterfaceDocTask.listError(list, errMsg)){
				throw new Exception(errMsg.value);
			}
			
			RecordSet rs = (RecordSet)list.value;
			for(int i = 0 ; i < rs.recordCount() ; i++){
				Record record = rs.getRecord(i);
				// The key order INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID,
				// TASK_DOC_NUM matches the task key built when a delivery note task is registered,
				// e.g. {DRP_CP, "20001", "GDN", unitId, docNum}.
				Object key = new Object[]{
						record.getField("INTF_DICT").getString(),
						record.getField("PROCESS_ID").getString(),
						record.getField("TASK_DOC_TYPE").getString(),
						record.getField("TASK_DOC_UNIT_ID").getNumber(),
						record.getField("TASK_DOC_NUM").getString()
				};
				
				scalerInterfaceDocTask.reset(key, errMsg);
			}
		} catch (Exception e) {
			getOwner().log(e.getMessage(),false);
		}
	}
}
