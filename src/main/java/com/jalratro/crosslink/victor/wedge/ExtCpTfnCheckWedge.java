/*
 * Queues an inter-unit transfer note as a TFN interface task when it ships from a CP warehouse.
 * registerTask loads the note header and detail through TransferNoteHome and reads both the
 * delivering and receiving unit and warehouse. It returns without registering for notes with no
 * detail rows, transfers inside one unit, numbers starting with CP_, INTF session users, or a
 * delivering warehouse that DataHelper.isCpWareh rejects. Notes that pass every check are
 * registered as pending under process 20004 and sent at once when EXT_AUTO_EXECUTE_PROCESS_ID
 * lists that id.
 */
package com.jalratro.crosslink.victor.wedge;

import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.Wedge;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ExtCpTfnCheckWedge implements Wedge {

	@Override
	public Object run(Object value) throws Exception {
		try {
			registerTask(value);
		} catch (Exception ex) {
			// Only the message survives the rethrow; the original exception type and stack trace
			// are lost.
			throw new Exception(ex.getMessage());
		}

		return true;
	}

	public void registerTask(Object key) throws Exception {
		// Key layout: unit id at index 0 and document number at index 1; the whole array is passed
		// to TransferNoteHome.get.
		BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
		String docNum = (String) ((Object[]) key)[1];
		VariantHolder<String> errMsg = new VariantHolder<String>();
		VariantHolder<Object> data = new VariantHolder<Object>();
		// Four record sets for get to fill; index 0 is the header and index 1 holds the detail
		// lines.
		data.value = new TransientRecordSet[] { new TransientRecordSet(),
				new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };

		TransferNoteHome transferNoteHome = WaiterFactory.getWaiter(TransferNoteHome.class);

		if (!transferNoteHome.get(key, data, errMsg)) {
			throw new Exception(errMsg.value);
		}

		RecordSet rs = ((RecordSet[]) data.value)[0];
		RecordSet dtlDs = ((RecordSet[]) data.value)[1];
		Record rc = rs.getRecord(0);
		// Both the delivering and the receiving side come from the header and are passed on to the
		// task unchanged.
		BigDecimal delivWarehId = rc.getField("DELIV_WAREH_ID").getNumber();
		BigDecimal rcvWarehId = rc.getField("RCV_WAREH_ID").getNumber();
		
		BigDecimal delivUnitId = rc.getField("DELIV_UNIT_ID").getNumber();
		BigDecimal rcvUnitId = rc.getField("RCV_UNIT_ID").getNumber();

		if(dtlDs == null || dtlDs.recordCount() == 0) {
			return;
		}
		
		SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

		
		String userCode = (String) WaiterFactory.getSession().getContext()
				.getTopic("USER_CODE");
		
		String autoProcessId = sysParameterHome
				.getValue("EXT_AUTO_EXECUTE_PROCESS_ID");
		boolean autoExecute = false;
		String[] processIds = null;
		if (autoProcessId != null && autoProcessId.trim().length() > 0) {
			processIds = autoProcessId.split(";");
		}
		
		// BigDecimal.equals also compares scale, so units 5 and 5.0 count as different and the
		// note goes on toward registration.
		if(delivUnitId.equals(rcvUnitId)){
			return;
		}
		
		if(docNum != null && docNum.startsWith("CP_")) {
			return;
		}
		
		if (userCode != null && userCode.startsWith("INTF")) {
			return;
		}
		ExtInterfaceDocTaskHome extInterfaceDocTaskHome = WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);

		Map<String, Object> options = new HashMap<String, Object>();

		String intfDict = "";
		String processId = "";

		// Only the delivering warehouse is checked, so a transfer into a CP warehouse from a
		// non-CP warehouse registers nothing.
		if (DataHelper.isCpWareh(delivWarehId)) {
			intfDict = ExtInterfaceDict.DRP_CP;
			processId = "20004";
		} else {
			return;
		}

		options.put("INTF_DICT", intfDict);
		options.put("PROCESS_ID", processId);
		options.put("TASK_DOC_TYPE", "TFN");
		options.put("TASK_DOC_UNIT_ID", unitId);
		options.put("TASK_DOC_NUM", docNum);
		options.put("TASK_DOC_DATE", new java.sql.Date(rc.getField("DOC_DATE").getDate().getTime()));
		options.put("DELIV_UNIT_ID", delivUnitId);
		options.put("DELIV_WAREH_ID", delivWarehId);
		options.put("RCV_UNIT_ID", rcvUnitId);
		options.put("RCV_WAREH_ID", rcvWarehId);
		options.put("TASK_SRC_DOC_TYPE", null);
		options.put("TASK_SRC_DOC_UNIT_ID", null);
		options.put("TASK_SRC_DOC_NUM", null);
		options.put("TTL_QTY", rc.getField("TTL_QTY").getNumber());
		options.put("TTL_VAL", rc.getField("TTL_VAL").getNumber());
		options.put("HANDLED_STATUS", ExtInterfaceResult.PEND);
		options.put("HANDLED_TIME", null);
		options.put("HANDLED_LOG", null);
		options.put("REL_DOC_TYPE", null);
		options.put("REL_DOC_UNIT_ID", null);
		options.put("REL_DOC_NUM", null);
		options.put("REL_SRC_DOC_TYPE", null);
		options.put("REL_SRC_DOC_UNIT_ID", null);
		options.put("REL_SRC_DOC_NUM", null);
		options.put("REMARKS", rc.getField("REMARKS").getString());

		Object[] taskKey = new Object[] { intfDict, processId, "TFN", unitId,
				docNum };
		if (!extInterfaceDocTaskHome.register(taskKey, (HashMap<String, Object>) options, errMsg)) {
			throw new Exception(errMsg.value);
		}
		// Parameter ids are matched ignoring case but without trimming; for example "20004" in
		// "20006;20004" turns on auto-send.
		for(int i=0;processIds!=null && i<processIds.length;i++) {
			String process = processIds[i];
			if(process.equalsIgnoreCase(processId)) {
				autoExecute = true;
				break;
			}
		}
		// send runs only after a successful register, so if send fails, the exception is thrown
		// with the task left registered.
		if (autoExecute
			&& !extInterfaceDocTaskHome.send(taskKey, errMsg)) {
			throw new Exception(errMsg.value);
		}
	}
}
